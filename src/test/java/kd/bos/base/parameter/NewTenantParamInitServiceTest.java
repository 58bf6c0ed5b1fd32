package kd.bos.base.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

class NewTenantParamInitServiceTest {

    private static String account(String id) {
        // Builds one account's JSON; the tenant id is "t" plus the id, so account "ntp1" belongs
        // to tenant "tntp1".
        return "{\"accountId\":\"" + id + "\",\"tenantId\":\"t" + id + "\",\"dbType\":\"PostgreSQL\",\"dbIp\":\"127.0.0.1\","
                + "\"dbPort\":\"5432\",\"dbName\":\"security\",\"dbUser\":\"postgres\",\"dbPassword\":\"postgres\"}";
    }

    private static String tenantValue(String tenantId, String key) {
        // Creates a fresh RequestContext carrying the tenant before each lookup, so consecutive
        // lookups in the test can use different tenants.
        RequestContext.create().setTenantId(tenantId);
        return NewTenantParamConfig.__getNewTenantProperty(key);
    }

    @Test
    void accountsWithTheInitialVersionRowGetTheNewDefaults() throws Exception {
        // A random fid in [2^40, 2^50); the finally block deletes the row by this same value.
        long fid = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
        Path mc = Files.createTempFile("mc", ".json");
        Files.writeString(mc, "{\"accounts\":[" + account("ntp1") + "," + account("ntp2") + "]}");
        System.setProperty("mc.stub.file", mc.toString());
        CompletableFuture<Object> fired = new CompletableFuture<>();
        // Registered before start so that the first change of db.query.timeout completes the
        // future with its new value.
        ConfigurationUtil.observeChange("db.query.timeout", (key, value) -> fired.complete(value));
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/security", "postgres", "postgres");
             PreparedStatement insert = db.prepareStatement("insert into T_BAS_DEFAULT_PARAMS (fid, fparam_key) values (?, 'cosmic_initial_version_1')");
             PreparedStatement delete = db.prepareStatement("delete from T_BAS_DEFAULT_PARAMS where fid = ?")) {
            insert.setLong(1, fid);
            insert.executeUpdate();
            try {
                NewTenantParamInitService service = new NewTenantParamInitService();
                service.start();
                // Waits up to 30 s; assertEquals boxes 60, so the fired value must be the Integer
                // 60, not the string "60".
                assertEquals(60, fired.get(30, TimeUnit.SECONDS));
                assertTrue(service.isStarted());
                // the service's thread clears the property once the observers have run
                for (int i = 0; i < 50 && System.getProperty("db.query.timeout") != null; i++) {
                    Thread.sleep(20);
                }
                // The poll above gives the service about 1 s (50 × 20 ms) to clear the property.
                assertNull(System.getProperty("db.query.timeout"));

                assertTrue(NewTenantParamConfig.__isClusterProperty("db.query.timeout"));
                assertFalse(NewTenantParamConfig.__isClusterProperty("test.tenant.param"));
                // With the system property gone, the config still reports the cluster value "60".
                assertEquals("60", NewTenantParamConfig.__getNewTenantProperty("db.query.timeout"));
                // test.tenant.param is "on" for tntp1; another tenant, test.later.param and an
                // unknown key all give null.
                assertEquals("on", tenantValue("tntp1", "test.tenant.param"));
                assertNull(tenantValue("tother", "test.tenant.param"));
                assertNull(tenantValue("tntp1", "test.later.param"));
                assertNull(tenantValue("tntp1", "no.such.param"));
                // a value already in use is kept
                System.setProperty("tntp2_currentUsed_test.tenant.param", "off");
                // The tenant-prefixed currentUsed property wins over the default that the tenant
                // would otherwise get.
                assertEquals("off", tenantValue("tntp2", "test.tenant.param"));
            } finally {
                // Runs even when an assertion fails. It deletes the inserted row, unbinds the
                // context, clears the file property and the currentUsed properties that the test
                // or the service may have set, and deletes the temp file.
                delete.setLong(1, fid);
                delete.executeUpdate();
                RequestContext.set(null);
                System.clearProperty("mc.stub.file");
                System.clearProperty("currentUsed_db.query.timeout");
                System.clearProperty("tntp1_currentUsed_test.tenant.param");
                System.clearProperty("tntp2_currentUsed_test.tenant.param");
                Files.delete(mc);
            }
        }
    }
}
