/*
 * Sends node-change and watch-list events to the elected master and node-change events to slave
 * instances. When the target is this instance, the matching MessageCenterMasterService or
 * MessageCenterWorkService method is called directly; otherwise the call goes through an invoke
 * method found by reflection, using the target's RPC ip and port. Calls made before the RPC
 * service has started, and calls that fail, are wrapped as Runnables and put in one shared bounded
 * queue. A background task started in the static initializer waits for the RPC service, then
 * drains that queue. Queued runners retry in rounds of three and may add themselves back to the
 * queue.
 */
package kd.bos.framework.zoowhisper.superzoo.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.instance.Instance;
import kd.bos.instance.LivingLookout;
import kd.bos.instance.ServiceStatus;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.SafeLogUtils;

/**
 * 节点事件处理工具类，利用invoke超能力对事件处理进行转发，目前是master和slave之间 <P/>
 */
public class EndPointInvokeUtil {

	private static Class<?> invokeClazz;
	private static Method invokeMethod;

	private static LinkedBlockingQueue<Runnable> queue;

	static {
		invokeMethod = null;
		invokeClazz = null;
		// Bounded to 65535 entries; LinkedBlockingQueue.add throws IllegalStateException once the
		// queue is full.
		queue = new LinkedBlockingQueue<>(65535);
		// 反射调用行为，防止出现代码依赖
		try {
			invokeClazz = Class.forName("kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper");
			for (Method m : invokeClazz.getMethods()) {
				// Takes the first public method named invoke (any case) with five parameters; if
				// none matches, invokeMethod stays null and remoteInvoke only logs.
				if (m.getName().equalsIgnoreCase("invoke") && m.getParameterTypes().length == 5) {
					invokeMethod = m;
					break;
				}
			}
			// Single drain loop for every queued runner, so queued notifications run one after
			// another in queue order.
			ThreadPools.executeOnce("ZooEventifyNotifyAsync",
				() -> {
					{
						// 等待rpc服务可用
						while (!ServiceStatus.isRpcServiceStarted()) {
							// Checks once per second (1,000,000,000 ns) until RPC is up, so
							// nothing queued runs before then.
							LockSupport.parkNanos(1 * 1000 * 1000 * 1000);
						}
						
						while (queue != null) {
							Runnable runner = queue.poll();
							if (runner != null) {
								try {
									runner.run();
								} catch (Exception | Error e) {
									SafeLogUtils.error(EndPointInvokeUtil.class, "[superzoo]ZooEventifyNotifyAsync run error", e);
								}
							} else {
								// poll returned null because the queue is empty, so the loop waits
								// one second before polling again.
								LockSupport.parkNanos(1 * 1000 * 1000 * 1000);
							}
						}
						SafeLogUtils.info(MessageCenterMasterService.class, "[superzoo]ZooEventifyNotifyAsync finish");
					}
				
			});
		} catch (Throwable e2) {
			// If the helper class cannot be loaded, the drain task is never started and
			// invokeMethod stays null.
			if (e2 instanceof InvocationTargetException) {
				e2 = ((InvocationTargetException) e2).getTargetException();
			}
			SafeLogUtils.error(MessageCenterMasterService.class, "[superzoo]cinit EndPointInvokeUtil error", e2);
		}
	}

	/**
	 * 通知master的nodeChange事件
	 * 
	 * @param eventInstanceId 事件调度的instanceid
	 * @param path            改变的节点
	 */
	public static void notifyMasterNodeChange(String eventInstanceId, String path) {
		notifyMaster(MessageCenterMasterService.class.getName(), "notifyNodeChange", eventInstanceId, path);
	}

	public static void notifyMasterUpdateWatchList(String instanceId, String path) {
		notifyMaster(MessageCenterMasterService.class.getName(), "notifyUpdateWatchList", instanceId, path);
	}

	/**
	 * 通知master
	 */
	private static void notifyMaster(String classname, String methodname, String instanceId, String path) {
		// Each run tries up to three times, one second apart; after the third failure it re-queues
		// itself, with no limit on how often.
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				{
					int i = 0;
					while (i < 3) {
						try {
							_notifyMaster(classname, methodname, instanceId, path);
							break;
						} catch (Exception | Error e1) {
							SafeLogUtils.error(EndPointInvokeUtil.class, "[superzoo]" + methodname + " notifyMasterChangeEvent error " + i, e1);
							LockSupport.parkNanos(1 * 1000 * 1000 * 1000);
							if (i == 2) {
								queue.add(this);
							}
							i++;
						}
					}
				}
			}
		};
		
		// Once RPC is up, the first attempt runs on the caller's thread; any failure sends the
		// runner to the queue.
		if (ServiceStatus.isRpcServiceStarted()) {
			try {
				_notifyMaster(classname, methodname, instanceId, path);
			} catch (Exception | Error e) {
				queue.add(runner);
			}
		} else {
			queue.add(runner);
		}
	}

	private static void _notifyMaster(String classname, String methodname, String instanceId, String path)
			throws InvocationTargetException, IllegalAccessException {
		String masterId = ElectorManager.getMasterInstanceId();
		// Waits in 100 ms steps, with no time limit, until an election has produced a master id.
		while (masterId == null) {
			LockSupport.parkNanos(100 * 1000 * 1000);
			masterId = ElectorManager.getMasterInstanceId();
		}
		if (Instance.getInstanceId().equals(masterId)) {
			// Only these two method names are handled locally; any other name does nothing on the
			// master itself.
			if ("notifyNodeChange".equals(methodname)) {
				MessageCenterMasterService.notifyNodeChange(instanceId, path);
			} else if ("notifyUpdateWatchList".equals(methodname)) {
				MessageCenterMasterService.notifyUpdateWatchList(instanceId, path);
			}
		} else {
			// Passing true makes a missing master address throw, which sends the caller into its
			// retry path.
			EndPointInvokeUtil.remoteInvoke(true, classname, methodname, masterId, instanceId, path);
		}
	}
	
	/**
	 * 通知slave节点变化事件
	 * 
	 * @param nodePath    改变的节点
	 */
	public static void notifySlaveNodeChangeEvent(Set<String> instanceIds, String nodePath) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				_notifySlaveNodeChangeEvent(instanceIds, nodePath);
			}
		};
		
		// When RPC is already running the runner is not used, so a failed notification here is
		// only logged and not retried.
		if (ServiceStatus.isRpcServiceStarted()) {
			_notifySlaveNodeChangeEvent(instanceIds, nodePath);
		} else {
			queue.add(runner);
		}
	}

	private static void _notifySlaveNodeChangeEvent(Set<String> instanceIds, String nodePath) {
		instanceIds.forEach(instanceId -> {
				// Each instance is handled separately, so one failure does not stop the rest of
				// the set.
				try {
					if (Instance.getInstanceId().equals(instanceId)) {
						MessageCenterWorkService.reciveNodeChangeEvent(nodePath);
					} else {
						EndPointInvokeUtil.remoteInvoke(false, MessageCenterWorkService.class.getName(), "reciveNodeChangeEvent", instanceId, nodePath);
					}
				} catch (Exception | Error e) {
					SafeLogUtils.error(EndPointInvokeUtil.class, "[supperzooo]notifySlaveNodeChangeEvent error for " + instanceId, e);
				}
		});
	}

	/**
	 * remoteInvoke 调用
	 * 
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private static void remoteInvoke(boolean isRequestMaster, String classname, String methodName, String remoteInstanceId, Object... paras) throws InvocationTargetException, IllegalAccessException {
		if (invokeMethod == null) {
			SafeLogUtils.info(EndPointInvokeUtil.class, "[superzoo]cant invoke because of invokeMethod is nulll");
			return;
		}
		// Makes sure the outgoing call carries a trace id, creating one when the context has none.
		RequestContext rc = RequestContext.getOrCreate();
		if (rc.getTraceId() == null) {
			rc.setTraceId(TraceIdUtil.createTraceIdString());
		}
		Object ipPort = getRpcIpPort(remoteInstanceId);
		// For a master request this throws so the caller retries; for a slave an absent or dead
		// instance is only logged and skipped.
		if (ipPort == null || !LivingLookout.isInstanceAlive(remoteInstanceId)) {
			
			if (isRequestMaster) {
				throw new KDException(BosErrorCode.bOS, remoteInstanceId + " instance has`t got ip and port");
			} else {
				SafeLogUtils.info(EndPointInvokeUtil.class, "[supperzoo]" + remoteInstanceId + " maybe not exits,and not " + methodName);
			}
			return;
		}

		String ipPortStr = (String) ipPort;
		int lastColonIndex = ipPortStr.lastIndexOf(':');
		final String ip = ipPortStr.substring(0, lastColonIndex);
		final String port = ipPortStr.substring(lastColonIndex + 1);
		Runnable runner = new Runnable() {
			
			// Kept on the runner, so it counts rounds across re-queues of this same object.
			private int retryCount = 0;
			
			@Override
			public void run() {
				{
					int i = 0;
					while (i < 3) {
						try {
							invokeMethod.invoke(invokeClazz, ip, port, classname, methodName, paras);
							break;
						} catch (Throwable e2) {
							if (e2 instanceof InvocationTargetException) {
								e2 = ((InvocationTargetException) e2).getTargetException();
							}
							SafeLogUtils.error(EndPointInvokeUtil.class, "[superzoo]" + methodName + " remoteInvoke error,retryCount: " + retryCount + ", i: " + i, e2);
							// Back-off grows with i: 1 s after the first failure, 3 s after the
							// second, 5 s after the third.
							LockSupport.parkNanos(1000L * 1000 * 1000 + 2L * i * 1000 * 1000 * 1000);
							if (i == 2) {
								retryCount++;
								// With the default of 7, rounds 1 to 7 re-queue and round 8 drops
								// the call, giving 24 queued attempts after the first direct one.
								if (retryCount <= Integer.getInteger("bos.zoowhisper.endpoint.invoke.retrycount", 7)) {
									queue.add(this);
								}
							}
							i++;
						}
					}
				}
			}
		};
		try {
			// Any failure here is queued rather than thrown, so a master request whose address was
			// found does not fail its caller.
			invokeMethod.invoke(invokeClazz, ip, port, classname, methodName, paras);
		
		} catch (Exception | Error e) {
			queue.add(runner);
		}
	}

	private static Object getRpcIpPort(String remoteInstanceId)
			throws InvocationTargetException, IllegalAccessException {
		return LivingLookout.getRpcIpPort(remoteInstanceId);
	}

}
