/*
 * Reads the tenant code that the reverse proxy puts in the request headers, and treats a missing
 * or blank header as absent.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

    /**
     * The tenant code that the reverse proxy passes in the header "X-Tenant-Code", or null.
     */
    public static String getTenantCode(HttpServletRequest request) {
        String code = request.getHeader("X-Tenant-Code");
        // e.g. " t1 " becomes "t1".
        return StringUtils.isBlank(code) ? null : code.trim();
    }
}
