/*
 * Resolves a tenant's site URL from system properties through SystemPropertyUtils and trims it;
 * tenant "t1" reads "t1.domain.contextUrl" before "domain.contextUrl".
 */
package kd.bos.url;

import kd.bos.session.SystemPropertyUtils;

public class UrlService {

    /**
     * The tenant's site URL: the property "domain.contextUrl" (tenant's own first), else "".
     */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        String url = SystemPropertyUtils.getProptyByTenant("domain.contextUrl", tenantCode);
        return url == null ? "" : url.trim();
    }
}
