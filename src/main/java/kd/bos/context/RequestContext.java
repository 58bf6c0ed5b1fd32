/*
 * Carries per-request identity, tenant, session, trace and client data, and binds one instance to
 * each thread through a static ThreadLocal that get() and the Lang holder installed at class load
 * both read. The private constructor is reached only through create(boolean), and it rejects
 * customer classes when KDReflection security is on. set() reconciles the new context's trace id
 * with the context already on the thread before replacing it, and setTraceId refuses to change an
 * established id on http or RPC threads. The tenantId, userId, accountId, tenantInfo and loginOrg
 * fields can be set only once. While logSetStack is on, set, setTenantId and setAccountId record
 * call stacks that getSetStack reports.
 */
package kd.bos.context;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Objects;

import kd.bos.audit.Audit;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;
import kd.bos.lang.LangHolder;
import kd.bos.login.enums.HtmlTypeEnum;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.session.AuthMethodEnum;
import kd.bos.tenant.TenantInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable, but the static ThreadLocals, logger and flag are class state and are not written
 * with an instance.
 */
@SdkPublic
public final class RequestContext implements Serializable {

    /**
     * logger
     */
    private static Logger log = LoggerFactory.getLogger(RequestContext.class);

    /*
     * 全局租户号
     */
    public static final String key_tenantId = "tenantId";

    /*
     * 用户ID
     */
    public static final String key_userId = "userId";

    /*
     * 用户账号
     */
    public static final String key_userName = "userName";

    /*
     * 用户openid
     */
    public static final String key_userOpenId = "userOpenId";

    /*
     * 辅助信息
     */
    public static final String key_userType = "userType";

    /*
     * 当前用户组织ID
     */
    public static final String key_orgId = "orgId";

    /*
     * 登录年月日时分秒
     */
    public static final String key_loginTime = "loginTime";

    /*
     * 登录IP
     */
    public static final String key_loginIP = "loginIP";

    /*
     * 仿真ID
     */
    public static final String key_sandboxId = "sandboxId";

    public static final String key_uId = "uid";

    /*
     * 请求日志ID
     */
    public static final String key_requestId = "requestId";

    /*
     * 请求客户
     */
    public static final String key_client = "client";

    /*
     * 请求头User-Agent
     */
    public static final String key_userAgent = "userAgent";

    /*
     * 请求化URL
     */
    public static final String key_clientUrl = "clientUrl";

    public static final String MANUAL_STRING = "MA";

    private static final long serialVersionUID = 6680111403720606502L;

    private static final String keyword_tenantCode = "{tenantCode}";

    /**
     * Per-thread current context; a thread sees only what was set on it, so new worker threads
     * start empty until something such as copyAndSet binds a context.
     */
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();

    /**
     * Three slots per thread: [0] holds the stack of the last set call, [1] of setTenantId, [2] of
     * setAccountId; they are filled only while logSetStack is true.
     */
    private static final ThreadLocal<Exception[]> currentSetStack = new ThreadLocal<Exception[]>();

    /**
     * System property read at each trace-id conflict; only the text "true", in any case, turns on
     * the warnings.
     */
    private static final String traceIdLogEnable = "gov.trace.traceid.log.enable";

    /**
     * Changed at runtime by the configuration callback registered in the static block.
     */
    private static boolean logSetStack = false;

    private String requestId;

    private String traceId;

    private String sandboxId;

    private String client;

    private String userAgent;

    private String globalSessionId;

    private String localSessionId;

    private String tenantId;

    private String tenantCode;

    private String userId;

    /**
     * A primitive, so it is 0 until setOrgId is called.
     */
    private long orgId;

    private String userName;

    private String userOpenId;

    private String userType;

    private String clientFullContextPath;

    private String clientContextPath;

    private String clientUrl;

    private String queryString;

    /*
     * 语种
     */
    private Lang lang;

    private TenantInfo tenantInfo;

    private String loginIP;

    private String loginTime;

    /*
     * 调试信息
     */
    private DebugInfo debugInfo;

    /*
     * 审计类
     */
    private Audit audit;

    // 小技服AppId
    private String yzjAppId;
    // 小技服ticket
    private String yzjAppTicket;

    // 全局事务id
    private String xid;
    // 当前事务阶段
    private int xidStep;

    // 租户账号
    private String accountId;
    // user user_id
    private String uid;

    private String loginOrg;

    // TCC 事务 ID
    private String tccTransactionId;

    private String tccBranchId;

    //访问客户批次
    private String accCompanyId;

    // 来源3rdapp
    private String api3rdAppId;

    // 伙伴ID
    private Long bizPartnerId;

    private String clientImageServer;

    // 操作类型
    private String operationType;

    //认证方式
    private String authType;
    //认证方式
    private AuthMethodEnum authMethod;
    //来源客户端
    private HtmlTypeEnum htmlType;

    //请求超时时间上下文
    private RequestTimeoutContext requestTimeoutContext;

    static {
        // Makes Lang lookups resolve through the current thread's context, falling back to
        // Lang.defaultLang() when no context is bound.
        Lang.setHolder(new LangHolder() {
            @Override
            public Lang get() {
                RequestContext ctx = RequestContext.get();
                return ctx == null ? Lang.defaultLang() : ctx.getLang();
            }
        });
        // Registers a callback so each value reported for requestContext.logSetStack is written
        // into logSetStack, turning stack recording on or off while running.
        ConfigurationUtil.observeBoolean("requestContext.logSetStack", logSetStack, v -> {
            logSetStack = v;
        });
    }

    private RequestContext() {
        if (KDReflection.isEnableSecurity()) {
            // Skips frames of RequestContext and RequestContextCreator so the check sees the class
            // that asked for a context, not the factory it went through.
            KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[]{RequestContext.class, RequestContextCreator.class});
            // 自定义类不允许创建RequestContext
            if (KDReflection.isCustomerClass(caller.getCallerClass())) {
                String msg = Resources.getString("禁止创建RequestContext: ", "RequestContext_0", "bos-framework") + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                // The message names the offending class and method as Class#method after the
                // localized prefix.
                throw KDReflection.securityException(msg);
            }
        }
    }

    // copy属性
    public static RequestContext copy(RequestContext rc) {
        // The copy is not bound to the thread. Fields are assigned directly, so the set-once and
        // trace-id guards are bypassed and objects such as tenantInfo, lang and debugInfo are
        // shared, not cloned. The fields xid, xidStep, loginOrg, clientImageServer, audit,
        // htmlType and requestTimeoutContext are not copied.
        RequestContext copy = RequestContext.create(false);
        // A null source yields an empty, unbound context.
        if (rc != null) {
            copy.requestId = rc.requestId;
            copy.traceId = rc.traceId;
            copy.sandboxId = rc.sandboxId;
            copy.client = rc.client;
            copy.userAgent = rc.userAgent;
            copy.globalSessionId = rc.globalSessionId;
            copy.localSessionId = rc.localSessionId;
            copy.tenantId = rc.tenantId;
            copy.tenantCode = rc.tenantCode;
            copy.userId = rc.userId;
            copy.orgId = rc.orgId;
            copy.userName = rc.userName;
            copy.userOpenId = rc.userOpenId;
            copy.userType = rc.userType;
            copy.clientFullContextPath = rc.clientFullContextPath;
            copy.clientContextPath = rc.clientContextPath;
            copy.clientUrl = rc.clientUrl;
            copy.queryString = rc.queryString;
            copy.lang = rc.lang;
            copy.tenantInfo = rc.tenantInfo;
            copy.loginIP = rc.loginIP;
            copy.loginTime = rc.loginTime;
            copy.debugInfo = rc.debugInfo;
            copy.yzjAppId = rc.yzjAppId;
            copy.yzjAppTicket = rc.yzjAppTicket;
            copy.accountId = rc.accountId;
            copy.uid = rc.uid;
            copy.tccTransactionId = rc.tccTransactionId;
            copy.tccBranchId = rc.tccBranchId;
            copy.accCompanyId = rc.accCompanyId;
            copy.api3rdAppId = rc.api3rdAppId;
            copy.operationType = rc.operationType;
            copy.bizPartnerId = rc.bizPartnerId;
            copy.authType = rc.authType;
            if (rc.authMethod != null) {
                copy.authMethod = rc.authMethod;
            }
        }
        return copy;
    }

    // copy属性，且boudThreadLocal
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = RequestContext.copy(rc);
        // Gives the copy its own trace id instead of the source's.
        copy.traceId = TraceIdUtil.createTraceIdString();
        // On http or RPC threads, set may still swap that new trace id for the one already bound
        // (see bindCurrentTraceId).
        RequestContext.set(copy);
        RequestContextThreadBinder.bind(copy);
        return copy;
    }

    public static RequestContext create() {
        return create(true);
    }

    /**
     * Passing false builds a context without replacing the one the thread already holds.
     */
    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        if (setCurrent) {
            RequestContext.set(rc);
        }
        return rc;
    }

    public static RequestContext get() {
        return current.get();
    }

    /**
     * The created context is also bound, so the next get() returns it.
     */
    public static RequestContext getOrCreate() {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            rc = RequestContext.create();
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        // Must run before current.set, because it compares rc with the context still bound to the
        // thread; after the set it would see only rc itself.
        bindCurrentTraceId(rc);
        RequestContext.current.set(rc);
        // Each recording replaces the whole array, dropping earlier setTenantId and setAccountId
        // stacks; set(null) records nothing and leaves the old array in place.
        if (RequestContext.logSetStack && rc != null) {
            RequestContext.currentSetStack.set(new Exception[]{new Exception("RequestContext.set: tenantId=" + rc.getTenantId() + ", accountId=" + rc.getAccountId()), null, null});
        }
    }

    /**
     * 绑定当前线程中的 TraceId
     *
     * @param rc 当前线程的RequestContext
     */
    private static void bindCurrentTraceId(RequestContext rc) {
        if (rc == null) {
            return;
        }
        RequestContext currentRc = RequestContext.current.get();
        // 当前线程尚无rc，无需绑定
        if (currentRc == null) {
            return;
        }

        String currentTraceId = currentRc.getTraceId();
        // There is nothing to reconcile unless both contexts carry a trace id.
        if (currentTraceId == null || rc.getTraceId() == null) {
            return;
        }
        String currentThreadName = Thread.currentThread().getName();
        // Applies only on threads whose names start with "http" or contain "RpcRequest". For
        // example, with a bound trace id "A", a new one "B" and thread "http-exec-1", rc gets "A";
        // on "pool-2-thread-1", rc keeps "B".
        if ((currentThreadName.startsWith("http") || currentThreadName.contains("RpcRequest")) && !currentTraceId.equals(rc.getTraceId())) {
            if (Boolean.parseBoolean(System.getProperty(traceIdLogEnable, "false"))) {
                log.warn("当前bindCurrentTraceId方法中TraceId为 {},当前Http或Rpc请求已经存在上下文,traceId复用当前的，调用堆栈为：", currentTraceId, new Exception());
            }
            // This goes through setTraceId, so that method's own guard still decides whether the
            // value is stored.
            rc.setTraceId(currentTraceId);
        }
    }

    /**
     * Returns null when this thread recorded nothing; otherwise it returns the set stack, followed
     * by the tenantId and accountId stacks when present.
     */
    public static String getSetStack() {
        Exception[] es = RequestContext.currentSetStack.get();
        if (es != null) {
            StringBuilder sb = new StringBuilder(8192);
            sb.append("\n#set\n").append(RequestContext.getStack(es[0]));
            if (es[1] != null) {
                sb.append("\n#setTentantId\n").append(RequestContext.getStack(es[1]));
            }
            if (es[2] != null) {
                sb.append("\n#setAccountId\n").append(RequestContext.getStack(es[2]));
            }
            return sb.toString();
        }
        return null;
    }

    private static String getStack(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // Keeps at most 2048 characters of each trace, so the combined report stays bounded.
        if (s.length() > 2048) {
            s = s.substring(0, 2048);
        }
        return s;
    }

    @SdkInternal
    public int getXidStep() {
        return xidStep;
    }

    @SdkInternal
    public void setXidStep(int xidStep) {
        this.xidStep = xidStep;
    }

    @SdkInternal
    public String getXid() {
        return xid;
    }

    @SdkInternal
    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getTraceId() {
        return this.traceId;
    }

    public void setTraceId(String traceId) {
        String currentThreadName = Thread.currentThread().getName();
        String currentThreadTraceId = TraceIdUtil.getCurrentTraceIdString();
        // An existing trace id on an http or RPC thread is kept unless the new value equals it or
        // equals TraceIdUtil's current thread trace id. For example, with traceId "T1" and thread
        // trace "T2", setTraceId("T3") is ignored and setTraceId("T2") is stored. Elsewhere, or
        // while traceId is null, the value is always stored.
        if (this.traceId != null && (currentThreadName.startsWith("http") || currentThreadName.contains("RpcRequest")) && !this.traceId.equals(traceId) && !currentThreadTraceId.equals(traceId)) {
            if (Boolean.parseBoolean(System.getProperty(traceIdLogEnable, "false"))) {
                log.warn("当前SetTraceId方法,currentTraceId为 {},paramTraceId为 {},当前Http或Rpc请求上下文已存在TraceId,调用setTraceId方法无效,调用堆栈为：", this.traceId, traceId, new Exception());
            }
        } else {
            this.traceId = traceId;
        }
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String openID) {
        this.userOpenId = openID;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @SdkInternal
    public boolean isSandbox() {
        // Always false.
        return false;
    }

    @Deprecated
    @SdkInternal
    public String getSandboxId() {
        // Returns the account id, not the sandboxId field.
        return this.getAccountId();
    }

    /**
     * Ignores its argument, so sandboxId changes only through copy.
     */
    @Deprecated
    @SdkInternal
    public void setSandboxId(String sandboxId) {
        // no-op
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    @SdkInternal
    public String getLocalSessionId() {
        return localSessionId;
    }

    @SdkInternal
    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        // A second non-null assignment throws RuntimeException, while setting null leaves the
        // field open for a later value; userId, accountId, tenantInfo and loginOrg follow the same
        // rule.
        if (this.tenantId != null) {
            throw new RuntimeException("Can't reset the tenantId.");
        }

        this.tenantId = tenantId;

        // Writes slot 1 of this thread's array, which belongs to the last set call on the thread
        // and not necessarily to this context.
        if (RequestContext.logSetStack) {
            Exception[] es = RequestContext.currentSetStack.get();
            if (es != null) {
                es[1] = new Exception("setTenantId=" + tenantId);
            }
        }
    }

    @Deprecated
    @SdkInternal
    public String getUserId() {
        return userId;
    }

    @SdkInternal
    public void setUserId(String userId) {
        // Set-once like tenantId; getCurrUserId parses whatever is stored here.
        if (this.userId != null) {
            throw new RuntimeException("Can't reset the userId.");
        }
        this.userId = userId;
    }

    public long getCurrUserId() {
        if (this.userId == null) {
            // When no user id is set this returns -101101; otherwise userId is parsed, so
            // non-numeric text throws NumberFormatException.
            return -101101L;
        }
        return Long.parseLong(this.userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    @SdkInternal
    @Deprecated
    public String getClientContextPath() {
        return clientContextPath;
    }

    @SdkInternal
    @Deprecated
    public void setClientContextPath(String clientContextPath) {
        this.clientContextPath = clientContextPath;
    }

    public String getAccCompanyId() {
        return accCompanyId;
    }

    public void setAccCompanyId(String accCompanyId) {
        this.accCompanyId = accCompanyId;
    }

    // >> -- 仅为适配原有接口 --

    @SdkInternal
    @Deprecated
    public String getId() {
        // Reads tenantInfo directly rather than through getTenantInfo, so these legacy accessors
        // need tenantInfo to be set first.
        return this.tenantInfo.getId();
    }

    @SdkInternal
    @Deprecated
    public void setId(String id) {
        this.tenantInfo.setId(id);
    }

    @SdkInternal
    @Deprecated
    public String getName() {
        return this.tenantInfo.getName();
    }

    @SdkInternal
    @Deprecated
    public void setName(String name) {
        this.tenantInfo.setName(name);
    }

    @Deprecated
    @SdkInternal
    public String getTenantOrgid() {
        // Also needs tenantInfo set; the account is looked up from accountId and the tenant info's
        // id.
        Account account = AccountUtils.getCorrectAccount(this.accountId, this.tenantInfo.getId());
        return account.getYzjOrgNo();
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgid) {
        this.orgId = orgid;
    }

    @SdkInternal
    @Override
    public int hashCode() {
        // hashCode and equals depend only on tenantInfo, so contexts for different users or
        // requests are equal when they share tenant info.
        return Objects.hashCode(this.tenantInfo);
    }

    public Lang getLang() {
        if (lang == null) {
            // Stores the default on first use, so later reads return that same object.
            lang = Lang.defaultLang();
        }
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public TenantInfo getTenantInfo() {
        if (this.tenantInfo == null) {
            // Builds TenantInfo with tenantId as both arguments, even while tenantId is null.
            // After this runs, setTenantInfo throws, and toString also triggers it.
            this.tenantInfo = new TenantInfo(tenantId, tenantId);
        }

        return this.tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        if (this.tenantInfo != null) {
            throw new RuntimeException("Can't reset the tenantInfo.");
        }

        this.tenantInfo = tenantInfo;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    @SdkInternal
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RequestContext) {
            return Objects.equals(this.tenantInfo, ((RequestContext) obj).tenantInfo);
        }
        // Against a non-RequestContext object, such as a TenantInfo, it is equal when its own
        // tenantInfo equals that object.
        return this.tenantInfo != null && this.tenantInfo.equals(obj);
    }

    // >> -- end

    @Override
    public String toString() {
        // Calling this fixes tenantInfo through getTenantInfo, so setTenantInfo must come before
        // the context is logged or printed.
        return this.getTenantInfo().toString();
    }

    @SdkInternal
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    @SdkInternal
    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    @SdkInternal
    public Audit getAudit() {
        if (this.audit == null) {
            // Created once, from the trace id current at the first call.
            this.audit = new Audit(this.traceId);
        }
        return audit;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String convertTenantURL(String url) {
        // Replaces every "{tenantCode}" occurrence; for example, "/{tenantCode}/home" with
        // tenantCode "t01" gives "/t01/home". The url must not be null, and without a tenant code
        // it is returned unchanged.
        if (this.tenantCode != null && url.contains(RequestContext.keyword_tenantCode)) {
            return url.replace(RequestContext.keyword_tenantCode, this.tenantCode);
        } else {
            return url;
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        // Set-once, like tenantId.
        if (this.accountId != null) {
            throw new RuntimeException("Can't reset the accountId.");
        }

        this.accountId = accountId;

        // Like setTenantId, but the stack goes into slot 2.
        if (RequestContext.logSetStack) {
            Exception[] es = RequestContext.currentSetStack.get();
            if (es != null) {
                es[2] = new Exception("setAccountId=" + accountId);
            }
        }
    }

    @SdkInternal
    public String getUid() {
        return uid;
    }

    @SdkInternal
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(String orgNoAndNumberStr) {
        // Set-once, like tenantId.
        if (this.loginOrg != null) {
            throw new RuntimeException("Can't reset the loginOrg.");
        }

        this.loginOrg = orgNoAndNumberStr;
    }

    @SdkInternal
    public String getTccBranchId() {
        return tccBranchId;
    }

    @SdkInternal
    public void setTccBranchId(String tccBranchId) {
        this.tccBranchId = tccBranchId;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(Long bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    @SdkInternal
    public String getClientImageServer() {
        return clientImageServer;
    }

    @SdkInternal
    public void setClientImageServer(String clientImageServer) {
        this.clientImageServer = clientImageServer;
    }

    @SdkInternal
    public String getTccTransactionId() {
        return tccTransactionId;
    }

    @SdkInternal
    public void setTccTransactionId(String tccTransactionId) {
        this.tccTransactionId = tccTransactionId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    @SdkInternal
    public String getAuthType() {
        return authType;
    }

    @SdkInternal
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    @ScriptDeprecated
    public RequestTimeoutContext getRequestTimeoutContext() {
        return requestTimeoutContext;
    }

    @ScriptDeprecated
    public void setRequestTimeoutContext(RequestTimeoutContext requestTimeoutContext) {
        // A timeout context already returned by RequestTimeoutContext.get() wins, and the argument
        // is then ignored.
        RequestTimeoutContext currentContext = RequestTimeoutContext.get();
        if (currentContext == null){
            this.requestTimeoutContext = requestTimeoutContext;
        } else {
            this.requestTimeoutContext = currentContext;
        }
    }

    @ScriptDeprecated
    public AuthMethodEnum getAuthMethod() {
        return authMethod;
    }

    @ScriptDeprecated
    public void setAuthMethod(AuthMethodEnum authMethod) {
        this.authMethod = authMethod;
    }

    @ScriptDeprecated
    public HtmlTypeEnum getHtmlType() {
        return htmlType;
    }

    @ScriptDeprecated
    public void setHtmlType(HtmlTypeEnum htmlType) {
        this.htmlType = htmlType;
    }
}
