/*
 * Runs, on one scheduler thread, a watch over every instance InstanceManager knows, and removes
 * the store state of instances that LivingLookout reports as not alive. Each 10-second run first
 * clears again the instances found dead in the previous run. It then checks all instances, clears
 * the dead ones and keeps them for that second pass. It also reloads InstanceManager's instance
 * list when more than three minutes have passed since the last reload. startInstanceWatchEvent
 * replaces any earlier scheduler, and stopInstanceWatchEvent halts it.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.framework.zoowhisper.superzoo.rpc.EndPointInvokeUtil;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.instance.LivingLookout;
import kd.bos.instance.ServiceStatus;
import kd.bos.util.SafeLogUtils;

public class InstanceManagerTaskService {

    private static ScheduledExecutorService es;
    /**
     * volatile, so the scheduler thread sees the change made by stopInstanceWatchEvent on its next
     * run.
     */
    private static volatile boolean isRunning=false;
    public static synchronized void startInstanceWatchEvent(){
        isRunning=true;
        // A restart shuts down the earlier scheduler, letting a run in progress finish, before a
        // new one is created.
        if(es != null){
            try {
                es.shutdown();
            }catch (Exception e){
                SafeLogUtils.error(InstanceManagerTaskService.class,"[superzoo]shut done exception",e);
            }
        }
        es = getEs();
        AtomicLong reloadTime = new AtomicLong(System.currentTimeMillis());
        // Carried between runs. Only the single scheduler thread reads or changes it.
        Set<String> clearInstances = new HashSet<>();
        es.scheduleWithFixedDelay(() -> {
            // A skipped run stays scheduled. It only logs until the RPC service is up and
            // isRunning is true.
            if(!isRunning || !ServiceStatus.isRpcServiceStarted()){
                SafeLogUtils.info(InstanceManagerTaskService.class,"[superzoo]this task is stopped ,not isRunning");
            } else {
                try {
                    clearInstances.forEach( instanceId->{
                        // repeat is true here, so the second pass deletes again whatever the
                        // instance has left in the store. It does not remove the instance from
                        // InstanceManager a second time.
                        clearInstance(instanceId,true);
                    });
                    clearInstances.clear();
                } catch (Exception | Error e) {
                    SafeLogUtils.error(InstanceManagerTaskService.class,"[superzoo]doWatch peat excetion",e);
                }
                try {
                    clearInstances.addAll(doWatch());
                    // 1000*60*3 is 180000 ms. With runs every 10 seconds, the first reload comes
                    // on the run at about 190 seconds.
                    if(System.currentTimeMillis()-reloadTime.get()>1000*60*3){
                        reloadTime.set(System.currentTimeMillis());
                        InstanceManager.reloadInstances();
                    }
                } catch (Exception | Error e) {
                    SafeLogUtils.error(InstanceManagerTaskService.class,"[superzoo]doWatch excetion",e);
                }
            }
        },0,10, TimeUnit.SECONDS);
    }
    private static Set<String> doWatch(){

        Set<String> clearInstances = new HashSet<>();
        Set<String> instances = InstanceManager.getAllInstances();
        instances.forEach((instanceId)->{
            // A failure while checking or clearing one instance is logged, and the loop goes on to
            // the next.
            try {
                boolean isLiving = LivingLookout.isInstanceAlive(instanceId);
                if (!isLiving){
                    clearInstances.add(instanceId);
                    clearInstance(instanceId,false);
                }
            } catch (Exception e) {
                SafeLogUtils.error(InstanceManagerTaskService.class,"[superzoo]watchException:"+instanceId,e);
            }
        });
        return clearInstances;
    }

    private static void clearInstance(String instanceId,boolean repeat){

        // Uses the store of the region with the empty name.
        StoreManager storeManager = StoreManager.getInstance("");
        Set<String> ephemeralPaths = storeManager.getEphemeralPaths(instanceId);
        // All ephemeral nodes are deleted before any watcher is told, so a notified instance that
        // reads the path finds it gone.
        ephemeralPaths.forEach((p)->{
            storeManager.deleteNode(p);
        });
        //队列消息处理

        ephemeralPaths.forEach((p)->{
            Set<String> watchInstances = LocalWatchListManager.getWatchSet(p);
            EndPointInvokeUtil.notifySlaveNodeChangeEvent(watchInstances,p);
        });
        // Parent directories are collected into a set, so a directory holding several of the nodes
        // has its watch path removed once.
        Set<String> parentPaths = ephemeralPaths.stream().map(StoreManager::getParent).collect(Collectors.toSet());

        if(!parentPaths.isEmpty()){
            storeManager.removeNodeWathPath(instanceId,parentPaths.toArray(new String[0]));
            LocalWatchListManager.removeInstanceWatch(instanceId,parentPaths);
        }
        storeManager.removeEphemeralPaths(instanceId);
        storeManager.deleteNodeByInstanceId(instanceId);
        // The first clear removes the instance from InstanceManager, and the repeat pass leaves
        // that alone.
        if(!repeat) {
            InstanceManager.remove(instanceId);
        }

    }

    /**
     * Static, so thread names keep counting across restarts: ClusterMessageEventService-1, then -2
     * after a restart.
     */
    private static AtomicInteger atomicInteger = new AtomicInteger(0);
    private static ScheduledExecutorService getEs(){
        return Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r,"ClusterMessageEventService-"+atomicInteger.incrementAndGet());
            }
        });
    }


    public static synchronized void stopInstanceWatchEvent(){
        isRunning=false;
        // es is only assigned by startInstanceWatchEvent, so that method must run first.
        es.shutdown();
    }
}
