package kd.bos.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class ThreadPoolsTest {

    @Test
    void tasksCarryTheSubmittersContext() throws Exception {
        ThreadPool pool = ThreadPools.newFixedThreadPool("test-pool", 1);
        CompletableFuture<RequestContext> fresh = new CompletableFuture<>();
        pool.execute(() -> fresh.complete(RequestContext.get()));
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
            assertEquals("t1,a1,trace-1,test-pool-1/trace-1", seen.get(5, TimeUnit.SECONDS));

            CompletableFuture<String> once = new CompletableFuture<>();
            ThreadPools.executeOnce("once", () -> once.complete(RequestContext.get().getTenantId()));
            assertEquals("t1", once.get(5, TimeUnit.SECONDS));
        } finally {
            RequestContext.set(null);
        }
    }
}
