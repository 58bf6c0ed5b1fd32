/*
 * Gives each session test class its own tenant, with one working account and one broken one, and
 * the tenant's session settings. start writes a temporary account file and points the system
 * property "mc.stub.file" at it, so it must run before any account lookup. stop clears those
 * properties and unbinds the thread's request context. context builds a request context for the
 * tenant, userId makes numeric user ids, and await polls for rows written on other threads.
 */
package kd.bos.session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

/**
 * A tenant and account of their own for a test class: the account's database is the local
 * PostgreSQL "security"; the account BAD names a database that does not exist. Session rows are
 * synced for the tenant and its sessions time out after 60 seconds.
 */
public class SessionTestEnv {

    /**
     * A random suffix gives each run its own tenant and account ids, so the property keys and the
     * rows of one run keep apart from those of another.
     */
    public static final String TENANT = "t" + StringUtils.randomWord(8);
    public static final String ACCOUNT = "a" + StringUtils.randomWord(8);
    public static final String BAD = ACCOUNT + "bad";

    public static void start() throws Exception {
        Path mc = Files.createTempFile("mc", ".json");
        // Both accounts go into one "accounts" array, the shape the account file reader expects.
        // BAD points at the database "nodb".
        Files.writeString(mc, "{\"accounts\":[" + account(ACCOUNT, "security") + "," + account(BAD, "nodb") + "]}");
        System.setProperty("mc.stub.file", mc.toString());
        // Session settings are keyed by tenant id, so they apply only to this tenant.
        System.setProperty(TENANT + ".bos.svc.session.isSyncDB", "true");
        System.setProperty(TENANT + ".bos.svc.session.timeout", "60");
    }

    public static void stop() {
        System.clearProperty("mc.stub.file");
        System.clearProperty(TENANT + ".bos.svc.session.isSyncDB");
        System.clearProperty(TENANT + ".bos.svc.session.timeout");
        // Unbinds any context that context() left on the calling thread.
        RequestContext.set(null);
    }

    private static String account(String id, String db) {
        return "{\"accountId\":\"" + id + "\",\"tenantId\":\"" + TENANT + "\",\"dbType\":\"PostgreSQL\",\"dbIp\":\"127.0.0.1\","
                + "\"dbPort\":\"5432\",\"dbName\":\"" + db + "\",\"dbUser\":\"postgres\",\"dbPassword\":\"postgres\"}";
    }

    /** A RequestContext of the tenant and account, bound to this thread. */
    public static RequestContext context() {
        RequestContext rc = RequestContext.create();
        rc.setTenantId(TENANT);
        rc.setAccountId(ACCOUNT);
        return rc;
    }

    public static String userId() {
        // The id is always digits, because the tests parse it with Long.parseLong. For example, a
        // nanoTime of 12345678901234 gives 678901234 + 1 = 678901235.
        return String.valueOf(System.nanoTime() % 1_000_000_000L + 1);
    }

    /** Waits up to ten seconds for the condition, for the rows written on pool threads. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 checks with a 100 ms sleep after each make about ten seconds. A condition that is
        // already true returns at once, and after the last sleep there is no further check.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
