/*
 * Finds the ProductLine and ServiceDomain implementations with ServiceLoader once, in the static
 * initializer, and keeps them in static fields. Both lookup methods start from DefaultConfigPath's
 * path for a ConfigSense. getConfigByType adds a variant prefixed with the product line, and
 * getConfigByDomains builds one path per service domain. If more than one product line is found,
 * class initialization throws and the class cannot be used.
 */
package kd.bos.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.ProductLine;
import kd.bos.ServiceDomain;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc SaaS架构相关能力封装类
 */

public class SaasLayer {
    private static Log log = LogFactory.getLog(SaasLayer.class);
    private static String productLine;
    /**
     * Unmodifiable once initialized; it is empty when no implementations exist or loading failed
     * early.
     */
    private static final List<ServiceDomain> domains;

    static{

        // 产品线初始化
        List<ProductLine> productLines = new ArrayList<>(1);
        // Load failures are only logged, and any implementations added before the failure are
        // kept.
        try {
            ServiceLoader<ProductLine> loader = ServiceLoader.load(ProductLine.class);
            loader.forEach(productLine -> productLines.add(productLine));
        } catch (Exception e) {
            log.error("Load productLine error", e);
        }
        if (productLines.size() > 1) {
            KDException e = new KDException(BosErrorCode.systemError,
                "There are more than one product line in the system, please check the configuration");
            log.error("Load productLine error", e);
            throw e;
        } else if (productLines.size() == 1) {
            // With exactly one provider its name becomes the path prefix; with none, productLine
            // stays null and only base paths are returned.
            productLine = productLines.get(0).productLineName();
        } else {
            productLine = null;
        }

        //服务域初始化加载并设置为常量
        List<ServiceDomain> domainList = new ArrayList<>();
        try {
            ServiceLoader.load(ServiceDomain.class)
                .forEach(domainList::add);
        } catch (Exception e) {
            log.error("Load ServiceDomain error", e);
        }
        domains = Collections.unmodifiableList(domainList);
    }

    public static String[] getConfigByType(ConfigSense configSense){
        String basePath = DefaultConfigPath.getDefaultConfigPath(configSense);
        if (productLine != null) {
            // The base path comes first, then the prefixed one. For example, product line "pl"
            // with ActionConfig gives {"/action/actionconfig.xml", "/pl/action/actionconfig.xml"}.
            return new String[]{basePath, "/" + productLine + basePath};
        }
        return new String[]{basePath};
    }

    public static String[] getConfigByDomains(ConfigSense configSense) {
        if (SaasLayer.domains.isEmpty()) {
            return new String[0];
        }

        String basePath = DefaultConfigPath.getDefaultConfigPath(configSense);
        if (basePath == null || basePath.trim().isEmpty()) {
            return new String[0];
        }

        List<String> paths = new ArrayList<>();
        for (ServiceDomain domain : SaasLayer.domains) {
            String domainName = domain.domainName();
            if (domainName == null || domainName.trim().isEmpty()) {
                log.warn("ServiceDomain returned empty domainName, ignored: " + domain.getClass().getName());
            } else {
                // For example, domain "fi" with UnifiedThreadPool gives
                // "/_domain_/fi/config/threadpoolconfig.xml"; the order follows the loader's
                // discovery order.
                paths.add("/_domain_/" + domainName + basePath);
            }
        }
        return paths.toArray(new String[0]);
    }

}
