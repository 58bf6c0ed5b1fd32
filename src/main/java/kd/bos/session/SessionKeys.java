/*
 * Builds the cookie names for a tenant's browser session. There is one cookie per account for its
 * global session id, and one that names the account in use. Both names share the tenant prefix
 * from prefix.
 */
package kd.bos.session;

import kd.bos.util.StringUtils;

/**
 * Cookie names, each prefixed with the tenant alias and "_" when the request has one.
 */
public class SessionKeys {

    /**
     * The cookie of an account's global session id: e.g. "t1_sessionid_a1".
     */
    public static String getGlobalCookieSessionkey(String tenantAlias, String accountId) {
        return prefix(tenantAlias) + "sessionid_" + accountId;
    }

    /**
     * The cookie of the account that the tenant's browser session is on: e.g. "t1_accountid".
     */
    public static String getGlobalCookieAccountIsolatorKey(String tenantAlias) {
        return prefix(tenantAlias) + "accountid";
    }

    /**
     * A null, empty or whitespace-only alias gives no prefix, so accountId "a1" yields just
     * "sessionid_a1", and a null accountId yields "sessionid_null".
     */
    private static String prefix(String tenantAlias) {
        return StringUtils.isBlank(tenantAlias) ? "" : tenantAlias + "_";
    }
}
