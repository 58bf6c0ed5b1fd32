/*
 * Holds the attribute key names stored in session maps; SessionManager writes the same keys as
 * string literals, so the values here must stay equal to those literals for lookups to match.
 */
package kd.bos.session;

public class SesssionAttributes
{
  public static final String key_tenantId = "tenantId";
  public static final String key_accountId = "accountId";
  public static final String key_language = "language";
  public static final String key_userId = "userId";
  public static final String key_uId = "uid";
  public static final String key_userName = "userName";
  public static final String key_userOpenId = "userOpenId";
  public static final String key_userType = "userType";
  public static final String key_orgId = "orgId";
  public static final String key_loginTime = "loginTime";
  public static final String key_loginIP = "loginIP";
  public static final String key_sandboxId = "sandboxId";
  public static final String key_yzjAppId = "yzjAppId";
  public static final String key_yzjAppTicket = "yzjAppTicket";
  /**
   * Holds the code set by editLoginOrgSession, kept apart from orgId.
   */
  public static final String KEY_LOGIN_ORG = "loginOrg";
  public static final String KEY_CLIENT = "client";
  public static final String KEY_ACC_COMPANY = "accCompanyId";
  /**
   * SessionManager.newSession stores a fresh 32-character random value under this key, and
   * getCSRFTokenValue reads it back.
   */
  public static final String KEY_KD_CSRF_TOKEN = "kdCsrfToken";
  public static final String KEY_API_3RD_APPID = "api3rdAppId";
  public static final String KEY_API_3RD_APPNUM = "api3rdAppNum";
  public static final String KEY_USER_BIZPARTNERID = "bizPartnerId";
  public static final String AUTH_TYPE = "authType";
  public static final String LIGHT_APPID = "lightAppId";
  public static final String THIRD_APPTYPE_ID = "thirdAppTypeID";
  public static final String SESSION_TYPE = "sessionType";
  public static final String SSO_PARMAS = "ssoParmas";
  /**
   * Stored as epoch milliseconds in string form, calculated as creation time plus the timeout.
   */
  public static final String KEY_EXPIRED_TIME = "expiredTime";
  public static final String KEY_APP_TYPE = "apptype";
  public static final String KEY_AUTHMETHOD = "authmethod";
}
