/*
 * Exercises RequestContext's binding to the current thread, its write-once identity fields,
 * copying, trace ids on threads with HTTP-style names, optional recording of set stacks, URL
 * templating, language and org lookup, and the refusal of customer classes when security is on.
 * Most tests leave a context bound to the test thread, so the AfterEach unbinds it to keep tests
 * independent. Behaviour switched on through properties or config is turned on inside try blocks
 * and off again in finally.
 */
package kd.bos.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import customer.CustomerCode;
import kd.bos.lang.Lang;
import kd.bos.util.ConfigurationUtil;

class RequestContextTest {

    @AfterEach
    void unbind() {
        RequestContext.set(null);
    }

    @Test
    void createGetSetAndCopy() {
        // create(false) builds a context without binding it, which is why get still returns null.
        // getOrCreate then binds a new context and returns that same instance on later calls.
        RequestContext unbound = RequestContext.create(false);
        assertNull(RequestContext.get());
        RequestContext rc = RequestContext.getOrCreate();
        assertNotSame(unbound, rc);
        assertSame(rc, RequestContext.get());
        assertSame(rc, RequestContext.getOrCreate());

        rc.setTenantId("t1");
        rc.setAccountId("a1");
        rc.setUserId("42");
        rc.setTraceId("trace-1");
        // Tenant, account and user ids can each be set only once. A second set throws even with
        // the same value, as the tenant case shows.
        assertThrows(RuntimeException.class, () -> rc.setTenantId("t1"));
        assertThrows(RuntimeException.class, () -> rc.setAccountId("a2"));
        assertThrows(RuntimeException.class, () -> rc.setUserId("43"));
        // The user id stored as the string "42" is read back as the long 42.
        assertEquals(42L, rc.getCurrUserId());

        // copy carries the ids over but leaves the thread's binding alone. copyAndSet binds its
        // copy, and that copy gets a new trace id instead of "trace-1".
        RequestContext copy = RequestContext.copy(rc);
        assertEquals("t1", copy.getTenantId());
        assertEquals("a1", copy.getAccountId());
        assertSame(rc, RequestContext.get());

        RequestContext bound = RequestContext.copyAndSet(rc);
        assertSame(bound, RequestContext.get());
        assertEquals("a1", bound.getAccountId());
        assertNotEquals("trace-1", bound.getTraceId());
    }

    @Test
    void traceIdIsKeptOnHttpThreads() throws Exception {
        // On a thread named like an HTTP worker, a context bound through
        // RequestContextThreadBinder fixes the trace id. Contexts set later on that thread report
        // "first" whatever they were given, and even after their own setter is called again.
        runOn("http-worker-1", () -> {
            RequestContext first = RequestContext.create();
            first.setTraceId("first");
            RequestContextThreadBinder.bind(first);
            RequestContext second = RequestContext.create(false);
            second.setTraceId("second");
            RequestContext.set(second);
            assertEquals("first", second.getTraceId());
            second.setTraceId("third");
            assertEquals("first", second.getTraceId());
        });
        // nothing bound through TraceIdUtil: the bound context's trace id is the thread's
        runOn("http-nio-1", () -> {
            // create() binds this context, so "X" becomes the thread's trace id, and the later
            // context and its copy report it instead of "Y".
            RequestContext.create().setTraceId("X");
            RequestContext other = RequestContext.create(false);
            other.setTraceId("Y");
            RequestContext.set(other);
            assertEquals("X", RequestContext.get().getTraceId());
            RequestContext.copyAndSet(RequestContext.copy(other));
            assertEquals("X", RequestContext.get().getTraceId());
        });

        // On the test thread, whose name is not HTTP-like, a context keeps its own trace id.
        RequestContext first = RequestContext.create();
        first.setTraceId("first");
        RequestContext second = RequestContext.create(false);
        second.setTraceId("second");
        RequestContext.set(second);
        assertEquals("second", second.getTraceId());
    }

    @Test
    void setStackIsRecordedOnceSwitchedOn() {
        // While the switch is off, creating and binding a context records nothing.
        RequestContext.create();
        assertNull(RequestContext.getSetStack());
        // fireChanged passes the new value on at once, so the next create and setter are recorded.
        // The finally block turns it off again so later tests record nothing.
        ConfigurationUtil.fireChanged("requestContext.logSetStack", true);
        try {
            RequestContext rc = RequestContext.create();
            rc.setTenantId("t1");
            String stack = RequestContext.getSetStack();
            // The recorded stack holds a "#set" line for the binding and a "setTenantId=t1" entry
            // for the setter call.
            assertTrue(stack.contains("#set\n"));
            assertTrue(stack.contains("setTenantId=t1"));
        } finally {
            ConfigurationUtil.fireChanged("requestContext.logSetStack", false);
        }
    }

    @Test
    void tenantUrlLangAndOrg() throws Exception {
        RequestContext rc = RequestContext.create();
        // With no tenant code set, the placeholder is left as it is; once a code is set, every
        // occurrence is replaced.
        assertEquals("/{tenantCode}/home", rc.convertTenantURL("/{tenantCode}/home"));
        rc.setTenantCode("c1");
        assertEquals("/c1/home/c1", rc.convertTenantURL("/{tenantCode}/home/{tenantCode}"));

        rc.setTenantId("t1");
        assertEquals("t1", rc.getTenantInfo().getId());
        // Tenant info follows the tenant id and, like the ids, cannot be set again once present.
        assertThrows(RuntimeException.class, () -> rc.setTenantInfo(rc.getTenantInfo()));

        // Lang.get follows the bound context's language and falls back to the default once nothing
        // is bound. rc itself is still used directly below.
        assertEquals(Lang.defaultLang(), Lang.get());
        rc.setLang(Lang.en_US);
        assertEquals(Lang.en_US, Lang.get());
        RequestContext.set(null);
        assertEquals(Lang.defaultLang(), Lang.get());

        // The stub lists two accounts of tenant t1, and the org is picked by account, so a1 gives
        // o1 and not a0's o0.
        Path mc = Files.createTempFile("mc", ".json");
        Files.writeString(mc, "{\"accounts\":[{\"accountId\":\"a0\",\"tenantId\":\"t1\",\"yzjOrgNo\":\"o0\"},"
                + "{\"accountId\":\"a1\",\"tenantId\":\"t1\",\"yzjOrgNo\":\"o1\"}]}");
        System.setProperty("mc.stub.file", mc.toString());
        try {
            rc.setAccountId("a1");
            assertEquals("o1", rc.getTenantOrgid());
        } finally {
            System.clearProperty("mc.stub.file");
        }
    }

    @Test
    void customerClassesAreRefusedWithSecurityOn() {
        // Without the security switch, customer code can be created. With it on, the framework's
        // own context is still created, while CustomerCode is refused with SecurityException.
        assertNotNull(CustomerCode.create());
        System.setProperty("bos.security.enable", "true");
        try {
            assertNotNull(RequestContext.create(false));
            assertThrows(SecurityException.class, CustomerCode::create);
        } finally {
            System.clearProperty("bos.security.enable");
        }
    }

    /**
     * An assertion that fails inside the task would only kill the other thread. The uncaught
     * exception handler records it, and it is checked after join so it fails the test.
     */
    private static void runOn(String threadName, Runnable task) throws InterruptedException {
        Thread t = new Thread(task, threadName);
        Throwable[] failure = new Throwable[1];
        t.setUncaughtExceptionHandler((th, e) -> failure[0] = e);
        t.start();
        t.join();
        assertNull(failure[0]);
    }

    /**
     * Checks reference identity with !=, not equals.
     */
    private static void assertNotSame(Object a, Object b) {
        assertTrue(a != b);
    }
}
