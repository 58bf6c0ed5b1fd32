/*
 * Wraps a task so it runs on a pool thread under a given request and operation context, inside a
 * trace span named after the pool. The constructor captures the contexts. run clears leftover
 * per-thread counters, installs the context, optionally brackets the task with
 * ThreadLifeCycleManager start and end, and then runs the task.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

public class ContextRunnable implements Runnable {

	private final Runnable r;
	private Object threadLocal;
	private RequestContext rc;
	private final OperationContext oc;
	private boolean isManaged;

	public ContextRunnable(final Runnable r, final RequestContext rc, OperationContext oc) {
		// A null rc stays null, so run builds a fresh context with a new trace id and binds it.
		if (rc != null) {
			this.rc = RequestContext.copy(rc);
		}

		this.r = r;
		this.oc = oc;
	}

	public ContextRunnable bind(Object threadLocal) {
		this.threadLocal = threadLocal;
		return this;
	}

	public ContextRunnable setManaged(boolean managed) {
		this.isManaged = managed;
		return this;
	}


	@Override
	public void run() {
		//移除线程中残留的CACHE_ACCESS_COUNT等线程变量
		ThreadTruck.remove("CACHE_ACCESS_COUNT");
		ThreadTruck.remove("CACHE_ACCESS_SIZE");
		ThreadTruck.remove("DB_ACCESS_COUNT");
		ThreadTruck.remove("limiter.is_web_rpc");

		// A managed task calls start here and end in the finally block, which also runs when the
		// task throws.
		if (this.isManaged) {
			ThreadLifeCycleManager.start();
		}
		if (this.rc == null) {
			this.rc = RequestContext.create();
			this.rc.setTraceId(TraceIdUtil.createTraceIdString());
			RequestContextThreadBinder.bind(this.rc);
		} else {
			RequestContext.set(this.rc);
		}
		SetThreadName.setTraceId(RequestContext.get().getTraceId());
		String threadName = Thread.currentThread().getName();
		// Keeps the thread name up to the first "/", so "pool-3/x" gives the span name "pool-3". A
		// name starting with "/" stays whole, since index 0 fails the test.
		int index = threadName.indexOf("/");
		String spanName = threadName;
		if (index > 0) {
			spanName = threadName.substring(0, index);
		}
		try (TraceSpan span = Tracer.create("ThreadPool", spanName)) {
			span.addTag("threadName", threadName);
			span.addTag("tenantId", this.rc.getTenantId());
			span.addTag("accountId", this.rc.getAccountId());

			// A null oc clears what an earlier task left on this thread.
			OperationContext.set(this.oc);
			if (this.oc != null) {
				span.addTag("appId", oc.getAppId());
			}
			this.r.run();
		} finally {
			if (this.isManaged) {
				ThreadLifeCycleManager.end();
			}
		}

    }

}
