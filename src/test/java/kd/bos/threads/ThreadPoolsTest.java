/*
 * Checks that ThreadPools carry the submitting thread's request and operation contexts into each
 * task. It also checks that a pool thread keeps nothing of an earlier task, and that a cached pool
 * starts threads up to its maximum. Results come back through futures with a five-second limit, so
 * a task that never runs fails the test instead of hanging it.
 */
package kd.bos.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

class ThreadPoolsTest {

    @Test
    void tasksCarryTheSubmittersContext() throws Exception {
        ThreadPool pool = ThreadPools.newFixedThreadPool("test-pool", 1);
        CompletableFuture<RequestContext> fresh = new CompletableFuture<>();
        pool.execute(() -> fresh.complete(RequestContext.get()));
        // With nothing bound on the submitter, the task still sees a context with a trace id but
        // no tenant.
        RequestContext none = fresh.get(5, TimeUnit.SECONDS);
        assertNotNull(none.getTraceId());
        assertNull(none.getTenantId());

        RequestContext rc = RequestContext.create();
        rc.setTenantId("t1");
        rc.setAccountId("a1");
        rc.setTraceId("trace-1");
        try {
            CompletableFuture<String> seen = new CompletableFuture<>();
            pool.execute(() -> {
                RequestContext ctx = RequestContext.get();
                seen.complete(ctx.getTenantId() + "," + ctx.getAccountId() + "," + ctx.getTraceId()
                        + "," + Thread.currentThread().getName());
            });
            // The thread name is built from the pool name, the thread's number and the submitter's
            // trace id: "test-pool" + "-1" + "/trace-1".
            assertEquals("t1,a1,trace-1,test-pool-1/trace-1", seen.get(5, TimeUnit.SECONDS));

            CompletableFuture<String> once = new CompletableFuture<>();
            // executeOnce carries the submitter's context too.
            ThreadPools.executeOnce("once", () -> once.complete(RequestContext.get().getTenantId()));
            assertEquals("t1", once.get(5, TimeUnit.SECONDS));
        } finally {
            // Unbinds the context on the submitting thread so it does not reach later tests.
            RequestContext.set(null);
        }
    }

    @Test
    void aTaskSeesNothingOfTheTaskBeforeIt() throws Exception {
        // Each pool has one thread, so the second task runs on the thread that served the first.
        // Its null app id shows the earlier operation context was not kept.
        for (String name : new String[]{"plain-pool", "http-pool"}) {
            ThreadPool pool = ThreadPools.newFixedThreadPool(name, 1);
            OperationContext oc = new OperationContext();
            oc.setAppId("fi");
            assertEquals("t1,a1,fi,trace-main-03", seenBy(pool, "t1", "a1", oc, "trace-main-03"));
            assertEquals("t2,a2,null,trace-main-04", seenBy(pool, "t2", "a2", null, "trace-main-04"));
        }
    }

    private static String seenBy(ThreadPool pool, String tenantId, String accountId, OperationContext oc, String traceId) throws Exception {
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        rc.setTraceId(traceId);
        // Binds the operation context on the submitting thread, or clears it when oc is null.
        OperationContext.set(oc);
        try {
            CompletableFuture<String> seen = new CompletableFuture<>();
            pool.execute(() -> {
                RequestContext ctx = RequestContext.get();
                OperationContext app = OperationContext.get();
                seen.complete(ctx.getTenantId() + "," + ctx.getAccountId() + "," + (app == null ? null : app.getAppId()) + "," + ctx.getTraceId());
            });
            return seen.get(5, TimeUnit.SECONDS);
        } finally {
            RequestContext.set(null);
            OperationContext.set(null);
        }
    }

    @Test
    void aCachedPoolGrowsToItsMaximum() throws Exception {
        // A core of 1 and a maximum of 3 threads.
        ExecutorService pool = ThreadPools.newCachedExecutorService("cached-pool", 1, 3);
        CountDownLatch running = new CountDownLatch(3);
        CountDownLatch release = new CountDownLatch(1);
        try {
            for (int i = 0; i < 3; i++) {
                pool.execute(() -> {
                    running.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            // All three blocked tasks count down only if the pool runs three threads at once.
            assertTrue(running.await(5, TimeUnit.SECONDS));
        } finally {
            // Releases the tasks even when the wait times out, so no thread stays blocked.
            release.countDown();
        }
    }
}
