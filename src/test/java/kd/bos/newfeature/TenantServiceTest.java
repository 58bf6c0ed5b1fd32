/*
 * Checks how TenantService decides whether the current tenant was created after a feature date,
 * and comes from a later version than the one given. A temporary JSON file named by mc.stub.file
 * lists tenants with their creation time and their creation version per product. isNew binds a
 * RequestContext for a tenant id and asks about the feature date and a version. clear() unbinds
 * the context and removes both properties after each test, whatever the result.
 */
package kd.bos.newfeature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.login.utils.DateUtils;

class TenantServiceTest {

    @AfterEach
    void clear() {
        RequestContext.set(null);
        System.clearProperty("mc.stub.file");
        // The override property's name is the tenant id, the version and the feature date joined
        // with no separators.
        System.clearProperty("told.5.22023-06-01");
    }

    private static boolean isNew(String tenantId, String version) {
        RequestContext.create().setTenantId(tenantId);
        return TenantService.isNewTenantByFeatureOFCosmic("2023-06-01", version);
    }

    @Test
    void newTenantsAreThoseCreatedAfterTheFeature() throws Exception {
        // told is created one second before the feature date; tnew and tbare are created at its
        // very start.
        long before = DateUtils.parseDate("2023-05-31 23:59:59").getTime();
        long after = DateUtils.parseDate("2023-06-01").getTime();
        Path mc = Files.createTempFile("mc", ".json");
        Files.writeString(mc, "{\"tenants\":["
                + "{\"id\":\"told\",\"createTime\":" + before + ",\"createVersion\":{\"cosmic_bos\":\"5.3\"}},"
                + "{\"id\":\"tnew\",\"createTime\":" + after + ",\"createVersion\":{\"cosmic_bos\":\"5.2.1\"}},"
                + "{\"id\":\"tbare\",\"createTime\":" + after + "}]}");
        System.setProperty("mc.stub.file", mc.toString());

        // tnew was created with 5.2.1. It counts as new against 5.2 but not against 5.2.1, so an
        // equal version does not make a tenant new.
        assertTrue(isNew("tnew", "5.2"));
        assertFalse(isNew("tnew", "5.2.1"));
        // told has the higher version 5.3 but was created before the date, so it is not new.
        assertFalse(isNew("told", "5.2"));
        // tbare has no creation version, and tnone is not in the file; neither is new.
        assertFalse(isNew("tbare", "5.2"));
        assertFalse(isNew("tnone", "5.2"));
        // A product absent from createVersion gives false.
        assertFalse(TenantService.isNewTenantByFeature("2023-06-01", "5.2", "other_product"));
        // the tenant's own property fixes the answer
        System.setProperty("told.5.22023-06-01", "true");
        assertTrue(isNew("told", "5.2"));
        // The file is deleted only when every assertion before this line passed.
        Files.delete(mc);
    }

    @Test
    void versionsCompareNumberByNumber() {
        // For example, "V5.2.10-beta" becomes [5, 2, 10]: the letter prefix and the text suffix
        // are dropped.
        assertEquals(List.of(5, 2, 10), TenantService.getVersionArray("V5.2.10-beta"));
        // 10 > 9 decides at the second place; the numbers are compared as numbers, not as text,
        // and the third element of the longer list is never reached.
        assertEquals(TenantService.GE, TenantService.compareVersion(List.of(5, 10), List.of(5, 9, 1)));
        // [5, 2] against [5, 2, 0] gives LE: a shorter list that matches the leading numbers
        // counts as lower, even when the extra number is 0.
        assertEquals(TenantService.LE, TenantService.compareVersion(List.of(5, 2), List.of(5, 2, 0)));
        assertEquals(TenantService.EQ, TenantService.compareVersion(List.of(5, 2), List.of(5, 2)));
        // A null version counts as lower.
        assertEquals(TenantService.LE, TenantService.compareVersion(null, List.of(5)));
    }
}
