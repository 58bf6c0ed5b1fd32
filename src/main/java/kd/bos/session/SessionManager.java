/*
 * Creates, copies, edits and removes user login sessions, keeping each one in four places:
 * attributes in a SessionDAO, a comma-separated summary in the CacheLoginData region, an optional
 * database row written on background threads, and per-client session gauges. The HTTP overloads
 * also write or expire the session and account cookies, with Secure, HttpOnly and path set per
 * tenant. Most newSession overloads build a map and end in newSession(Map, int), which adds a CSRF
 * token and expiry before storing anything. Removal resolves the account first, because the
 * database row can only be removed for a known account.
 */
package kd.bos.session;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.DateUtils;
import kd.bos.monitor.sdk.KDGauge;
import kd.bos.session.service.SessionDBService;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class SessionManager
{
  /**
   * The cached login entry lives this many times the tenant's session timeout.
   */
  private static final int TIMEOUT_TIMES = 2;
  
  /**
   * The cache region of the login entries.
   */
  private static final String USER_ID = "user_id";
  
  private static final Log log = LogFactory.getLog(SessionManager.class);
  
  private static final String HTTPS = "https";
  
  private static final String IS_THREADPOOL = "bos.svc.session.isTreadPool";
  
  private static final String IS_SYNC_DB = "bos.svc.session.isSyncDB";
  
  /**
   * Each call to saveDBSession with the database sync setting on uses the shared pool below, sized
   * from this count: with 8 processors the pool is built with 8 and 32.
   */
  public static final int CPU_NUM = Runtime.getRuntime().availableProcessors();
  
  private static final ExecutorService exec =  ThreadPools.newCachedExecutorService("saveDBSessionPool", CPU_NUM, CPU_NUM * 4);
  
  /**
   * Sets the session cookies by default; the accountId check happens only after the session has
   * already been stored.
   */
  public static String newSession(HttpServletRequest request, HttpServletResponse response, Map<String, String> sessionInfo)
  {
    return newSession(request, response, sessionInfo, true);
  }
  
  /** A tenant-specific system property overrides the global one; only "false" disables HttpOnly. */
  private static boolean getHttpOnly(String tenantAlias)
  {
    boolean httpOnly = true;
    String config_httponly = "config_httponly";
    String httpString = System.getProperty(tenantAlias + config_httponly);
    if ((httpString == null) || (httpString.trim().length() == 0))
    {
      httpString = System.getProperty(config_httponly);
    }
    if ("false".equalsIgnoreCase(httpString)) {
      httpOnly = false;
    }
    return httpOnly;
  }
  
  /**
   * True only when the tenant's domain URL parses and its scheme is https, in any case; a URL that
   * fails to parse is logged and yields false.
   */
  private static boolean isSecure(String tenantAlias)
  {
    boolean isSecure = false;
    String domain = UrlService.getDomainContextUrlByTenantCode(tenantAlias);
    try
    {
      URI url = new URI(domain);
      if (HTTPS.equalsIgnoreCase(url.getScheme())) {
        isSecure = true;
      }
    }
    catch (URISyntaxException e)
    {
      log.warn(e);
    }
    return isSecure;
  }
  
  /**
   * Stores the session first, then needs a non-blank accountId because both cookie names and the
   * isolator value are built from it.
   */
  public static String newSession(HttpServletRequest request, HttpServletResponse response, Map<String, String> sessionInfo, boolean needCopyToClient)
  {
    String globalSessionId = newSession(sessionInfo);
    
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    
    String accountId = sessionInfo.get("accountId");
    if (StringUtils.isBlank(accountId)) {
      throw new KDException(new ErrorCode("create session error", "No attributes found for data center!"));
    }
    if (needCopyToClient)
    {
      writeCookieData(request, response, SessionKeys.getGlobalCookieSessionkey(tenantAlias, accountId), globalSessionId);
      
      writeCookieData(request, response, SessionKeys.getGlobalCookieAccountIsolatorKey(tenantAlias), accountId);
    }
    return globalSessionId;
  }
  
  /**
   * Uses the tenant's configured timeout, in seconds, for both the stored session and its
   * expiredTime.
   */
  public static String newSession(Map<String, String> sessionInfo)
  {
    return newSession(sessionInfo, SessionDAO.getSessionTimeout(sessionInfo.get("tenantId")));
  }
  
  /**
   * Changes the caller's map: it gains kdCsrfToken and expiredTime, the expiry in epoch
   * milliseconds; with a timeout of 1800 it is now plus 1,800,000 ms.
   */
  public static String newSession(Map<String, String> sessionInfo, int timeout)
  {
    sessionInfo.put("kdCsrfToken", StringUtils.randomWord(32));
    sessionInfo.put("expiredTime", String.valueOf(DateUtils.plusSecondsWithDate(new Date(), timeout).getTime()));
    
    String globalSessionId = getSessionIDString(sessionInfo);
    
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    // session is keyed by tenant and account, joined with "@@@"
    sessionDAO.initSessionId(sessionInfo.get("tenantId") + SESSION_ACCOUNT_SPLITSTR + sessionInfo.get("accountId"));
    sessionDAO.setAttributes(sessionInfo);
    sessionDAO.expireAfter(timeout);
    // The cache entry lasts twice the tenant timeout, whatever timeout was passed in here.
    setCacheValue(getSaveString(sessionInfo), globalSessionId, sessionInfo.get("tenantId"));
    
    SessionInfo sessionObj = getSessionInfo(sessionInfo);
    // The database row takes its expiry from loginTime, not from now, so it can differ from the
    // expiredTime attribute.
    if ((sessionObj != null) && (isSyncDB()))
    {
      Date expDate = getExpiredTime(timeout, sessionObj.getLoginTime());
      sessionObj.setExpiredTime(DateUtils.formatDateTime(expDate));
      sessionObj.setGloableSessionId(globalSessionId);
      saveDBSession(sessionObj);
    }
    // Counted once per session created here; removeSession decrements by the stored client value.
    statSessionByGauge(sessionInfo.get("client"), INC);
    return globalSessionId;
  }
  
  /** Login time (or now, if it is missing or unparsable) plus the timeout in seconds. */
  private static Date getExpiredTime(int timeout, String loginTime)
  {
    Date expDate = null;
    if (null != loginTime) {
      expDate = DateUtils.parseDate(loginTime);
    }
    if (null == expDate) {
      expDate = new Date();
    }
    return DateUtils.plusSecondsWithDate(expDate, timeout);
  }
  
  /**
   * Copies the known keys into a SessionInfo, returning null only for a null map; keys that are
   * absent leave their fields null, and sandboxId, loginOrg and expiredTime are not copied.
   */
  public static SessionInfo getSessionInfo(Map<String, String> sessionInfo)
  {
    SessionInfo si = null;
    if (sessionInfo != null)
    {
      si = new SessionInfo();
      si.setTenantId(sessionInfo.get("tenantId"));
      
      si.setAccCompany(sessionInfo.get("accCompanyId"));
      
      si.setAccountId(sessionInfo.get("accountId"));
      si.setOrgId(sessionInfo.get("orgId"));
      si.setUserId(sessionInfo.get("userId"));
      si.setUserName(sessionInfo.get("userName"));
      si.setUserOpenId(sessionInfo.get("userOpenId"));
      si.setUserType(sessionInfo.get("userType"));
      si.setLoginIP(sessionInfo.get("loginIP"));
      si.setLanguage(sessionInfo.get("language"));
      si.setUid(sessionInfo.get("uid"));
      si.setKdCsrfToken(sessionInfo.get("kdCsrfToken"));
      si.setLoginTime(sessionInfo.get("loginTime"));
      si.setYzjAppId(sessionInfo.get("yzjAppId"));
      si.setYzjAppTicket(sessionInfo.get("yzjAppTicket"));
      si.setClient(sessionInfo.get("client"));
      si.setApi3rdAppId(sessionInfo.get("api3rdAppId"));
      si.setApi3rdAppNum(sessionInfo.get("api3rdAppNum"));
      si.setBizPartnerId(sessionInfo.get("bizPartnerId"));
    }
    return si;
  }
  
  /**
   * The id is the accountId, an underscore, 100 random characters and then
   * SessionIdUtils.getHourSubOfDay(); a null accountId makes the StringBuilder constructor throw.
   */
  private static String getSessionIDString(Map<String, String> sessionInfo)
  {
    return new StringBuilder(sessionInfo.get("accountId")).append("_").append(StringUtils.randomWord(100)).append(SessionIdUtils.getHourSubOfDay()).toString();
  }
  
  /** Comma-separated userId, orgId, client, accountId, tenantId, first login IP and language. */
  private static String getSaveString(Map<String, String> sessionInfo)
  {
    String returnString = "";
    if (sessionInfo != null)
    {
      // A null userId throws here, while other missing values are written as "null".
      StringBuilder sb = new StringBuilder(sessionInfo.get("userId"));
      sb.append(",").append(sessionInfo.get("orgId"));
      
      sb.append(",").append(sessionInfo.get("client"));
      
      sb.append(",").append(sessionInfo.get("accountId"));
      
      sb.append(",").append(sessionInfo.get("tenantId"));
      if (StringUtils.isNotEmpty(sessionInfo.get("loginIP"))) {
        // Only the first comma-separated entry of loginIP is kept, so "a,b" is stored as "a" and
        // the field count stays at seven.
        sb.append(",").append(sessionInfo.get("loginIP").split(",")[0]);
      } else {
        sb.append(",").append("");
      }
      sb.append(",").append(sessionInfo.get("language"));
      returnString = sb.toString();
    }
    return returnString;
  }
  
  public static String newSession(HttpServletRequest request, HttpServletResponse response, SessionInfo sessionInfo, boolean needCopyToClient)
  {
    return newSession(request, response, sessionInfo.toMap(), needCopyToClient);
  }
  
  public static String newSession(SessionInfo sessionInfo)
  {
    return newSession(sessionInfo.toMap());
  }
  
  public static String newSession(SessionInfo sessionInfo, int timeout)
  {
    return newSession(sessionInfo.toMap(), timeout);
  }
  
  /**
   * Unlike newSession(Map, int), this keys the DAO by tenantId alone and adds no accountId, CSRF
   * token, expiredTime, database row or gauge increment.
   */
  public static String newSession(String orgId, String tenantId, String userId, String userName, String userOpenID, String IP)
  {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    Map<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("orgId", orgId);
    sessionInfo.put("tenantId", tenantId);
    sessionInfo.put("userId", userId);
    sessionInfo.put("userName", userName);
    sessionInfo.put("userOpenId", userOpenID);
    sessionInfo.put("loginTime", df.format(new Date()));
    sessionInfo.put("loginIP", IP);
    
    String globalSessionId = SessionIdUtils.newSessionId();
    
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    sessionDAO.initSessionId(tenantId);
    sessionDAO.setAttributes(sessionInfo);
    sessionDAO.expireAfter(SessionDAO.getSessionTimeout(tenantId));
    setCacheValue(getSaveString(sessionInfo), globalSessionId, tenantId);
    return globalSessionId;
  }
  
  /**
   * Returns the whole comma-separated summary written by setCacheValue, not a bare userId; it
   * returns null for an empty id.
   */
  public static String getUserIdFromCach(String globalSessionId)
  {
    String userId = null;
    if (StringUtils.isNotEmpty(globalSessionId)) {
      userId = CacheLoginData.getAttribute(USER_ID, globalSessionId);
    }
    return userId;
  }
  
  /** The cached entry lives twice as long as the tenant's session timeout. */
  private static void setCacheValue(String value, String globalSessionId, String tenantId)
  {
    CacheLoginData.setAttribute(USER_ID, globalSessionId, value, SessionDAO.getSessionTimeout(tenantId) * TIMEOUT_TIMES);
  }
  
  /**
   * Resets the cache entry's lifetime to the given timeout.
   */
  public static void expireCacheValue(String globalSessionId, int timeout)
  {
    CacheLoginData.expire(USER_ID, globalSessionId, timeout);
  }
  
  /**
   * Reads a fixed set of attributes but uses only accountId and tenantId; it returns null when the
   * DAO or id is missing or no accountId is stored.
   */
  private static Account getAccountBySessionId(SessionDAO sessionDAO, String globalSessionId)
  {
    Account account = null;
    if ((sessionDAO != null) && (StringUtils.isNotEmpty(globalSessionId)))
    {
      Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { "tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg", "client" });
      if ((sessionInfo != null) && (sessionInfo.get("accountId") != null))
      {
        String accountId = sessionInfo.get("accountId");
        String tenantId = sessionInfo.get("tenantId");
        account = AccountUtils.getCorrectAccount(accountId, tenantId);
      }
    }
    return account;
  }
  
  public static void removeCacheValue(String globalSessionId)
  {
    CacheLoginData.remove(USER_ID, globalSessionId);
  }
  
  /**
   * The database row is removed only when the account resolves; otherwise the cookie name is built
   * with an empty accountId.
   */
  public static String removeSession(HttpServletRequest request, HttpServletResponse response, String globalSessionId)
  {
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    Account account = getAccountBySessionId(sessionDAO, globalSessionId);
    String accountId = "";
    if (account != null)
    {
      accountId = account.getAccountId();
      removeDBSession(account, globalSessionId);
    }
    String clientType = sessionDAO.getAttribute("client");
    statSessionByGauge(clientType, "dec");
    sessionDAO.remove();
    removeCacheValue(globalSessionId);
    
    // The expiry cookie reuses the path and Secure flag from writeCookieData so that it replaces
    // the cookie the browser holds; only the session cookie is expired, not the account isolator
    // cookie.
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    
    boolean isSecure = isSecure(tenantAlias);
    
    // expire the session cookie on the client
    Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias, accountId), null);
    cookie.setSecure(isSecure);
    cookie.setPath(getPath(tenantAlias));
    cookie.setMaxAge(0);
    boolean httpOnly = getHttpOnly(tenantAlias);
    if(httpOnly) {
      cookie.setHttpOnly(true);
    }
    response.addCookie(cookie);
    return globalSessionId;
  }
  
  /**
   * Same clean-up as the HTTP overload but without touching cookies; the account is resolved
   * before sessionDAO.remove() so the database row can still be found.
   */
  public static void removeSession(String globalSessionId)
  {
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    Account account = getAccountBySessionId(sessionDAO, globalSessionId);
    statSessionByGauge(sessionDAO.getAttribute("client"), "dec");
    sessionDAO.remove();
    if (account != null) {
      removeDBSession(account, globalSessionId);
    }
    removeCacheValue(globalSessionId);
  }
  
  /**
   * loginTime uses the yyyy-MM-dd HH:mm:ss format, and the map then goes through the full
   * newSession path with this timeout.
   */
  public static String newSession(String tenantId, String accountId, String userId, int timeout)
  {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    Map<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("accountId", accountId);
    sessionInfo.put("tenantId", tenantId);
    sessionInfo.put("userId", userId);
    sessionInfo.put("loginTime", df.format(new Date()));
    
    return newSession(sessionInfo, timeout);
  }
  
  /**
   * Sets orgId on every session SessionQuery returns for this account and user; a null or empty
   * list changes nothing.
   */
  public static void editOrgSessionByUserId(String accountId, String userId, String orgId)
  {
    List<String> sessionList = SessionQuery.getUserSessions(accountId, userId);
    if ((sessionList != null) && (sessionList.size() > 0)) {
      for (String sessionId : sessionList) {
        editSessionValue(sessionId, "orgId", orgId);
      }
    }
  }
  
  /**
   * Only the session behind SessionDAOFactory.get() is changed, and nothing happens when that
   * returns null.
   */
  public static void editOrgSession(String orgId)
  {
    Map<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("orgId", orgId);
    SessionDAO sessionDAO = SessionDAOFactory.get();
    if (sessionDAO != null) {
      sessionDAO.setAttributes(sessionInfo);
    }
  }
  
  public static void editLoginOrgSession(String orgCode)
  {
    Map<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("loginOrg", orgCode);
    SessionDAO sessionDAO = SessionDAOFactory.get();
    if (sessionDAO != null) {
      sessionDAO.setAttributes(sessionInfo);
    }
  }
  
  /**
   * Writes cookies for an existing session, taking the account from its stored attributes; it
   * throws when the account cannot be resolved.
   */
  public static void copySession(HttpServletRequest request, HttpServletResponse response, String globalSessionId)
  {
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    Account account = getAccountBySessionId(sessionDAO, globalSessionId);
    if (account == null) {
      throw new KDException(new ErrorCode("create session error", "No attributes found for data center!"));
    }
    writeCookieData(request, response, SessionKeys.getGlobalCookieSessionkey(tenantAlias, account.getAccountId()), globalSessionId);
    
    writeCookieData(request, response, SessionKeys
      .getGlobalCookieAccountIsolatorKey(tenantAlias), account.getAccountId());
  }
  
  public static String copySession(SessionInfo sessionInfo, int timeout)
  {
    String globalSessionId = SessionIdUtils.newSessionId();
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    sessionDAO.initSessionId(sessionInfo.getTenantId() + SESSION_ACCOUNT_SPLITSTR + sessionInfo.getAccountId());
    sessionDAO.setAttributes(sessionInfo.toMap());
    sessionDAO.expireAfter(timeout);
    setCacheValue(getSaveString(sessionInfo.toMap()), globalSessionId, sessionInfo.getTenantId());
    return globalSessionId;
  }
  
  /**
   * Only the one key is written; other stored attributes are left as they are.
   */
  public static void editSessionValue(String sessionId, String key, String value)
  {
    Map<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put(key, value);
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
    if (sessionDAO != null) {
      sessionDAO.setAttributes(sessionInfo);
    }
  }
  
  public static String getCSRFTokenValue(String sessionId)
  {
    return getAttributeFromSession(sessionId, "kdCsrfToken");
  }
  
  /**
   * Returns "" for an empty id or an empty result map, but can return null when the map exists
   * without this key.
   */
  public static String getAttributeFromSession(String sessionId, String key)
  {
    String returnValue = "";
    if (StringUtils.isNotEmpty(sessionId))
    {
      SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
      Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { key });
      if ((sessionInfo != null) && (sessionInfo.size() > 0)) {
        returnValue = sessionInfo.get(key);
      }
    }
    return returnValue;
  }
  
  /**
   * Maps each of the user's session ids to its orgId, and is empty when the user has no sessions.
   */
  public static Map<String, String> getSessionOrgByUserId(String accountId, String userId)
  {
    Map<String, String> returnMap = new HashMap<>();
    
    List<String> sessionList = SessionQuery.getUserSessions(accountId, userId);
    if ((sessionList != null) && (sessionList.size() > 0)) {
      for (String sessionId : sessionList)
      {
        String org = getAttributeFromSession(sessionId, "orgId");
        returnMap.put(sessionId, org);
      }
    }
    return returnMap;
  }
  
  /**
   * Secure follows the tenant's URL scheme, HttpOnly follows getHttpOnly, and the path comes from
   * getPath; the P3P header is set on every cookie write.
   */
  public static void writeCookieData(HttpServletRequest request, HttpServletResponse response, String name, String value)
  {
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    Cookie cookie = new Cookie(name, value);
    
    boolean isSecure = isSecure(tenantAlias);
    boolean httpOnly = getHttpOnly(tenantAlias);
    cookie.setSecure(isSecure);
    if (httpOnly) {
      cookie.setHttpOnly(true);
    }
    cookie.setPath(getPath(tenantAlias));
    response.setHeader("P3P", CP_CAO_PSA_OUR);
    response.addCookie(cookie);
  }
  
  /**
   * The tenant's cookie_domain_path is trimmed and put after "/", so "app" gives "/app"; an empty
   * setting gives "/".
   */
  private static String getPath(String tenantAlias)
  {
    String root = "/";
    String pathString = SystemPropertyUtils.getProptyByTenant("cookie_domain_path", tenantAlias);
    if (StringUtils.isNotEmpty(pathString)) {
      return root + pathString.trim();
    }
    return root;
  }
  
  /**
   * Scans every cookie, so when a name repeats, the last match wins; null means none matched or
   * the request has no cookies.
   */
  public static String getCookieDataByName(HttpServletRequest request, String name)
  {
    String value = null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(name)) {
          value = cookie.getValue();
        }
      }
    }
    return value;
  }
  
  public static void touchSession(String sessionId)
  {
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
    if (sessionDAO != null) {
      sessionDAO.touchSession();
    }
  }
  
  /**
   * Runs only when isSyncDB() is true, checked on the calling thread, where the request context is
   * present.
   */
  public static void removeDBSession(final Account currentAccount, final String sessionId)
  {
    if (isSyncDB()) {
      ThreadPools.executeOnce("removeDBSession", new Runnable()
      {
        public void run()
        {
          SessionDBService.removeSession(currentAccount, sessionId);
        }
      });
    }
  }
  
  /**
   * Not gated by isSyncDB(); the new expiry is the time of the run plus timeout seconds, and
   * scheduling errors are ignored.
   */
  public static void refressSessionBySessionId(final String key, final int timeout)
  {
    try
    {
      ThreadPools.executeOnce("refressSessionBySessionId", new Runnable()
      {
        public void run()
        {
          SessionDBService.refreshSession(SessionIdUtils.getAccountByKey(key), key, DateUtils.plusSecondsWithDate(new Date(), timeout));
        }
      });
    }
    catch (Exception e) {}
  }
  
  /**
   * Gated by isSyncDB() like removeDBSession; errors from scheduling are ignored.
   */
  public static void refreshBatchSession(final Account account, final List<Object[]> insertData)
  {
    try
    {
      if (isSyncDB()) {
        ThreadPools.executeOnce("refreshBatchSession", new Runnable()
        {
          public void run()
          {
            SessionDBService.refreshBatchSession(account, insertData);
          }
        });
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * With sync on, the row is saved on the shared pool; otherwise it is saved in a one-off task. In
   * both branches save errors are logged, not thrown.
   */
  public static void saveDBSession(final SessionInfo sessionObj)
  {
    if (isSyncDB())
    {
      exec.execute(new Runnable()
      {
        public void run()
        {
          try
          {
            SessionDBService.saveSession(sessionObj);
          }
          catch (Exception e)
          {
            SessionManager.log.error(e);
          }
        }
      });
    }
    else
    {
      try
      {
        ThreadPools.executeOnce("saveDBSession", new Runnable()
        {
          public void run()
          {
            try
            {
              SessionDBService.saveSession(sessionObj);
            }
            catch (Exception e)
            {
              SessionManager.log.error(e);
            }
          }
        });
      }
      catch (Exception ex)
      {
        log.error(ex);
      }
    }
  }
  
  /** True only with a request context whose tenant has "bos.svc.session.isSyncDB" set to "true". */
  private static boolean isSyncDB()
  {
    // Any error while reading the setting counts as false.
    try
    {
      if (RequestContext.get() == null) {
        return false;
      }
      return "true".equals(SystemPropertyUtils.getProptyByTenant(IS_SYNC_DB, RequestContext.get().getTenantId()));
    }
    catch (Exception e)
    {
      DisCardUtil.discard();
    }
    return false;
  }
  
  /**
   * Joins tenant and account when keying sessions.
   */
  private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";
  
  private static final String CP_CAO_PSA_OUR = "CP=CAO PSA OUR";
  
  private static final KDGauge GAUGE_WEB = KDGauge.build("dataset_total_session_web", "size");
  
  private static final KDGauge GAUGE_API = KDGauge.build("dataset_total_session_api", "size");
  
  private static final KDGauge GAUGE_OTHER = KDGauge.build("dataset_total_session_other", "size");
  
  private static final String INC = "inc";
  
  /**
   * "web" and "api" have their own gauges; any other value, including null, goes to the other
   * gauge, and gauge errors are only logged.
   */
  private static void statSessionByGauge(String clientType, String operate)
  {
    try
    {
      if ("web".equals(clientType))
      {
        operateGauge(GAUGE_WEB, operate);
        return;
      }
      if ("api".equals(clientType))
      {
        operateGauge(GAUGE_API, operate);
        return;
      }
      operateGauge(GAUGE_OTHER, operate);
    }
    catch (Exception e)
    {
      log.info("statSessionByGauge#", e);
    }
  }
  
  /**
   * Any operate other than "inc" decrements, so removeSession's "dec" relies on this else branch.
   */
  private static void operateGauge(KDGauge gauge, String operate)
  {
    if (INC.equals(operate)) {
      gauge.inc();
    } else {
      gauge.dec();
    }
  }
}
