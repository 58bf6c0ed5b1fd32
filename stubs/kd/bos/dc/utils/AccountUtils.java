/*
 * STAND-IN for the management-center client: accounts and tenants are read from the local JSON
 * file named by the system property "mc.stub.file" (see stubs/mc.json), e.g.
 * {"accounts": [{"accountId": "...", "tenantId": "...", ...}],
 *  "tenants": [{"id": "...", "name": "...", "createTime": 0, "createVersion": {"cosmic_bos": "5.2"}}],
 *  "data": {"key": "value"}}
 */
package kd.bos.dc.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The whole file, read anew on each call so that a changed file is seen.
     */
    static JsonNode read() {
        String file = System.getProperty("mc.stub.file");
        if (file == null) {
            return MAPPER.createObjectNode();
        }
        try {
            return MAPPER.readTree(new File(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The account of that id in the tenant; with no account id, the tenant's first account.
     */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            boolean sameAccount = accountId == null || accountId.equals(account.getAccountId());
            boolean sameTenant = tenantId == null || tenantId.equals(account.getTenantId());
            if (sameAccount && sameTenant) {
                return account;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static TenantInfo getTenantByid(String tenantId) {
        for (JsonNode node : read().path("tenants")) {
            if (node.path("id").asText().equals(tenantId)) {
                TenantInfo tenant = new TenantInfo(tenantId, node.path("name").asText(tenantId));
                if (node.hasNonNull("createTime")) {
                    tenant.setCreateTime(node.get("createTime").asLong());
                }
                if (node.hasNonNull("createVersion")) {
                    tenant.setCreateVersion(MAPPER.convertValue(node.get("createVersion"), Map.class));
                }
                return tenant;
            }
        }
        return null;
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (JsonNode node : read().path("accounts")) {
            accounts.add(MAPPER.convertValue(node, Account.class));
        }
        return accounts;
    }
}
