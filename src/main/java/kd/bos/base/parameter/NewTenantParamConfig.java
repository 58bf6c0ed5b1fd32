/*
 * Loads parameter default overrides from a bundled XML resource and decides, per tenant and per
 * cluster, whether those overrides apply. init parses the XML into NewTenantParamDef entries keyed
 * by parameter key. It then asks the database, for every account and every distinct enable
 * version, whether an initial-version marker row exists, and records the answers in two static
 * maps. __getNewTenantProperty reads those maps: cluster-level keys use the cluster flag, and
 * other keys use the tenant from the current RequestContext. The chosen default is pinned in a
 * system property, and until init has filled the maps every lookup returns null.
 */
package kd.bos.base.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * @description 新增租户参数配置表
 **/
@XmlRootElement(name = "root")
public class NewTenantParamConfig {
    private static Log log = LogFactory.getLog(NewTenantParamConfig.class);

    /**
     * Joins a tenant id to a version in map keys, and to the currentUsed prefix in system property
     * names.
     */
    public static final String SPLIT_STR = "_";

    private List<NewTenantParamDef> newTenantParameters;

    /**
     * Parameter definitions from the XML, keyed by their key attribute; a later duplicate key
     * replaces the earlier one, and the map stays empty until init runs.
     */
    private static ConcurrentHashMap<String, NewTenantParamDef> NEW_TENANT_PARAMETER_DEF_CONFIGS = new ConcurrentHashMap<>(10);

    /**
     * 存放租户版本是否是新租户的映射表
     */
    private static ConcurrentHashMap<String, Boolean> TENANT_VERSION_IS_NEW_MAP = new ConcurrentHashMap<>(1);
    /**
     * 集群版本；k:Cluster_版本；v；是否是新集群；
     */
    private static ConcurrentHashMap<String, Boolean> CLUSTER_VERSION_IS_NEW_MAP = new ConcurrentHashMap<>(1);

    /**
     * Fills the definition map and both flag maps; any exception, including one from a missing or
     * unparsable XML, is logged and leaves the maps only partly filled.
     */
    protected static void init() {
        ThreadPools.executeOnce("NewTenantParamConfig", () -> {
            try {
                // Distinct enable versions across all definitions, so each marker is queried once
                // per account rather than once per parameter.
                Set<Integer> enableVersionSet = new HashSet<>(1);
                for (NewTenantParamDef newTenantParameterDef : get().getNewTenantParameters()) {
                    NEW_TENANT_PARAMETER_DEF_CONFIGS.put(newTenantParameterDef.getKey(), newTenantParameterDef);
                    enableVersionSet.add(newTenantParameterDef.getEnableVersion());
                }
                // A failed account lookup yields an empty list, which leaves both flag maps empty,
                // so every lookup then returns null.
                for (Account account : getAllAccountsOfCurrentEnv()) {
                    RequestContext context = RequestContext.create();
                    String tenantId = account.getTenantId();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(tenantId);
                    for (int enableVersion : enableVersionSet) {
                        boolean accountIsNew = isNewAccount(enableVersion);
                        String tenantIsNewMapKey = getTenantMapKey(tenantId, enableVersion);
                        String clusterIsNewMapKey = getClusterMapKey(enableVersion);
                        // A single non-new account forces false and overwrites any earlier true,
                        // while putIfAbsent below never overwrites a false. So Cluster_5 ends true
                        // only when every account has the version-5 marker: accounts A (marked)
                        // and B (unmarked) give false in either order.
                        if (!accountIsNew) {
                            TENANT_VERSION_IS_NEW_MAP.put(tenantIsNewMapKey, false);
                            CLUSTER_VERSION_IS_NEW_MAP.put(clusterIsNewMapKey, false);
                            continue;
                        }
                        TENANT_VERSION_IS_NEW_MAP.putIfAbsent(tenantIsNewMapKey, true);
                        CLUSTER_VERSION_IS_NEW_MAP.putIfAbsent(clusterIsNewMapKey, true);
                    }
                }
                // Must run after the flag maps are filled, since it reads the cluster flag through
                // __getNewTenantProperty.
                initDBQueryTimeout();
            }catch (Exception e){
                log.error("NewTenantParamService.init error!", e);
            }
        });
    }

    /**
     * 针对db.query.timeout特殊处理，使其生效；
     */
    private static void initDBQueryTimeout(){
        String key = "db.query.timeout";
        NewTenantParamDef newTenantParamDef = getNewTenantParamDef(key);
        // Applies only when the key is defined as cluster-level and no system property already
        // sets it explicitly.
        if (newTenantParamDef != null && newTenantParamDef.isClusterParam() && StringUtils.isEmpty(System.getProperty(key))){
            String newDefaultValue = __getNewTenantProperty(key);
            if (!StringUtils.isEmpty(newDefaultValue)){
                // The value is set only around the fireChanged call and removed after it; parseInt
                // throws on a non-numeric value, and init's catch logs that.
                System.setProperty(key, newDefaultValue);
                //直接调用值变化的方法，使其生效;
                ConfigurationUtil.fireChanged(key, Integer.parseInt(newDefaultValue));
                System.clearProperty(key);
            }
        }
    }

    /**
     * 判断此参数是 否为cluster级别的参数
     *
     * @param key
     * @return
     */
    public static boolean __isClusterProperty(String key) {
        NewTenantParamDef newTenantParamDef = getNewTenantParamDef(key);
        if (newTenantParamDef != null) {
            return newTenantParamDef.isClusterParam();
        }
        // Keys absent from the definitions count as non-cluster.
        return false;
    }

    /**
     * 获取此租户的值，无法获取则返回空。
     *
     * @param key
     * @return
     */
    public static String __getNewTenantProperty(String key) {
        NewTenantParamDef newTenantParamDef = getNewTenantParamDef(key);
        if (newTenantParamDef != null) {
            boolean isUseNewDefault = false;
            String currentUsedKey = null;
            int enableVersion = newTenantParamDef.getEnableVersion();
            // Cluster-level keys ignore the request context, and their cached value is stored
            // under currentUsed_ plus the key.
            if (newTenantParamDef.isClusterParam()) {
                currentUsedKey = "currentUsed_" + key;
                // A missing flag, as before init has run, counts as not new.
                Boolean clusterIsNew = CLUSTER_VERSION_IS_NEW_MAP.get(getClusterMapKey(enableVersion));
                isUseNewDefault = clusterIsNew != null && clusterIsNew;
            } else {
                // Tenant-level keys need a current context with a non-empty tenant id, otherwise
                // the result is null; for tenant t1 and key k the cached name is t1_currentUsed_k.
                RequestContext requestContext = RequestContext.get();
                if (requestContext != null) {
                    String tenantId = requestContext.getTenantId();
                    if (!StringUtils.isEmpty(tenantId)) {
                        Boolean accountIsNew = TENANT_VERSION_IS_NEW_MAP.get(getTenantMapKey(tenantId, enableVersion));
                        isUseNewDefault = accountIsNew != null && accountIsNew;
                        currentUsedKey = tenantId + SPLIT_STR + "currentUsed_" + key;
                    }
                }
            }

            // The first call stores the definition's new default in a system property and later
            // calls return that stored value, so a value already placed there by other code wins
            // over the definition.
            if (isUseNewDefault) {
                String currentUsed = System.getProperty(currentUsedKey);
                if (StringUtils.isEmpty(currentUsed)) {
                    currentUsed = newTenantParamDef.getNewDefaultValue();
                    System.setProperty(currentUsedKey, currentUsed);
                }
                return currentUsed;
            }
        }
        return null;
    }

    /**
     * 获取此集群的key
     *
     * @param enableVersion
     * @return
     */
    private static String getClusterMapKey(int enableVersion) {
        // Example: version 5 gives Cluster_5.
        return "Cluster_" + enableVersion;
    }

    /**
     * 获取此租户的key
     *
     * @param tenantId
     * @param enableVersion
     * @return
     */
    private static String getTenantMapKey(String tenantId, int enableVersion) {
        // Example: tenant t1 with version 5 gives t1_5.
        return tenantId + SPLIT_STR + enableVersion;
    }

    /**
     * 查询默认参数表中是否存在该版本的初始化标记
     *
     * @param enableVersion
     * @return
     */
    private static boolean isNewAccount(int enableVersion) {
        // A version counts as new when T_BAS_DEFAULT_PARAMS holds a row keyed
        // cosmic_initial_version_ followed by the version number. The query runs on the base route
        // with a ten-second JDBC timeout.
        String selectSql = "select fid from T_BAS_DEFAULT_PARAMS  where fparam_key = 'cosmic_initial_version_" + enableVersion + "'";
        try (Connection connection = TX.__getConnection(DBRoute.base.getRouteKey(), false);
             Statement stmt = getStatement(connection, 10);
             ResultSet rs = stmt.executeQuery(selectSql);) {
            return rs.next();
        } catch (SQLException e) {
            log.error("Select from T_BAS_DEFAULT_PARAMS error!", e);
            return false;
        }
    }

    private static Statement getStatement(Connection connection, int queryTimeout) throws SQLException {
        Statement stmt = connection.createStatement();
        stmt.setQueryTimeout(queryTimeout);
        return stmt;
    }

    /**
     * 获取这个环境下的所有账套
     *
     * @return 账套信息
     */
    private static List<Account> getAllAccountsOfCurrentEnv() {

        try {
            return AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            log.error("can not get account info: ", e);
        }
        return Collections.emptyList();
    }

    private static NewTenantParamDef getNewTenantParamDef(String key) {
        return NEW_TENANT_PARAMETER_DEF_CONFIGS.get(key);
    }

    /**
     * JAXB fills this list from each parameter element under the root element.
     */
    @XmlElements({
            @XmlElement(name = "parameter", type = NewTenantParamDef.class)})
    private List<NewTenantParamDef> getNewTenantParameters() {
        return newTenantParameters;
    }

    private void setNewTenantParameters(List<NewTenantParamDef> newTenantParameters) {
        this.newTenantParameters = newTenantParameters;
    }

    /**
     * When reading throws IOException, it is logged and null is returned.
     */
    private static NewTenantParamConfig get() {
        String xml = null;
        String xmlPath = "/kd/bos/resource/balancer/KDNewTenantParamConfig.xml";
        try (InputStream in = NewTenantParamConfig.class.getResourceAsStream(xmlPath)) {
            xml = StringUtils.fromInputStream(in, "UTF-8");
        } catch (IOException e) {
            log.error("Can't load KDNewTenantParamConfig.xml", e);
        }
        if (xml == null) {
            return null;
        }
        return parse(xml);
    }

    private static NewTenantParamConfig parse(String xml) {
        return parse(new StringReader(xml));
    }

    private static NewTenantParamConfig parse(Reader reader) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(NewTenantParamConfig.class);
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // The stream reader is built with external entity support off and DTD support on, then
            // handed to JAXB; any exception is wrapped in a KDException.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, true);
            XMLStreamReader xsr = xif.createXMLStreamReader(reader);
            Unmarshaller un = jaxbContext.createUnmarshaller();
            return (NewTenantParamConfig) un.unmarshal(xsr);
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.resourceThreadPoolConfiguration, "NewTenantParameters config parse error,", ex);
        }
    }

}
