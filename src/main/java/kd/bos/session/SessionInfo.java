/*
 * A mutable bean holding one login session's attributes as text, plus bookkeeping for the stored
 * row: the modifying user and the creation and change times. Callers fill it through the setters
 * and turn it into a name/value map with toMap. The bookkeeping fields and the global session id
 * stay out of that map. No field is checked or defaulted, so any of them may be null.
 */
package kd.bos.session;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A login session's attributes, as SessionManager stores them and SessionDBService keeps them in rows.
 */
public class SessionInfo {

    /**
     * Every attribute field is plain text with no parsing or checks, including loginTime and
     * expiredTime, whatever format a caller writes into them.
     */
    private String tenantId;
    private String accountId;
    private String accCompany;
    private String orgId;
    private String userId;
    private String userName;
    private String userOpenId;
    private String userType;
    private String loginIP;
    private String language;
    private String uid;
    private String kdCsrfToken;
    private String loginTime;
    private String yzjAppId;
    private String yzjAppTicket;
    private String client;
    private String api3rdAppId;
    private String api3rdAppNum;
    private String bizPartnerId;
    private String loginOrg;
    private String expiredTime;
    /**
     * Not part of toMap's output; it is reached only through its own getter and setter.
     */
    private String gloableSessionId;
    /**
     * Like the two dates below, this is row bookkeeping rather than a session attribute, and toMap
     * leaves it out.
     */
    private String modifyUser;
    /**
     * Both dates can only be set; the class offers no getter for either of them.
     */
    private Date creatTime;
    private Date modifyTime;

    /**
     * The getters and setters only read and write their field, with no copy or check. A setter
     * given null clears the attribute, and toMap then yields null for it.
     */
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccCompany() {
        return accCompany;
    }

    public void setAccCompany(String accCompany) {
        this.accCompany = accCompany;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKdCsrfToken() {
        return kdCsrfToken;
    }

    public void setKdCsrfToken(String kdCsrfToken) {
        this.kdCsrfToken = kdCsrfToken;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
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

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public String getApi3rdAppNum() {
        return api3rdAppNum;
    }

    public void setApi3rdAppNum(String api3rdAppNum) {
        this.api3rdAppNum = api3rdAppNum;
    }

    public String getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(String bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public String getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(String loginOrg) {
        this.loginOrg = loginOrg;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getGloableSessionId() {
        return gloableSessionId;
    }

    public void setGloableSessionId(String gloableSessionId) {
        this.gloableSessionId = gloableSessionId;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
    }

    /**
     * Keeps the reference it is given, so a caller that later changes that Date also changes the
     * one held here.
     */
    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * The attributes under the names of SesssionAttributes; a value not set is null.
     */
    public Map<String, String> toMap() {
        // Builds a new HashMap on each call, so callers may change it freely, and its entries come
        // in no fixed order.
        Map<String, String> map = new HashMap<>();
        // All 21 attribute keys are put even when their values are null, so the key set is always
        // the same: an info with only tenantId set gives 21 entries, 20 of them null.
        map.put(SesssionAttributes.key_tenantId, tenantId);
        map.put(SesssionAttributes.key_accountId, accountId);
        map.put(SesssionAttributes.KEY_ACC_COMPANY, accCompany);
        map.put(SesssionAttributes.key_orgId, orgId);
        map.put(SesssionAttributes.key_userId, userId);
        map.put(SesssionAttributes.key_userName, userName);
        map.put(SesssionAttributes.key_userOpenId, userOpenId);
        map.put(SesssionAttributes.key_userType, userType);
        map.put(SesssionAttributes.key_loginIP, loginIP);
        map.put(SesssionAttributes.key_language, language);
        map.put(SesssionAttributes.key_uId, uid);
        map.put(SesssionAttributes.KEY_KD_CSRF_TOKEN, kdCsrfToken);
        map.put(SesssionAttributes.key_loginTime, loginTime);
        map.put(SesssionAttributes.key_yzjAppId, yzjAppId);
        map.put(SesssionAttributes.key_yzjAppTicket, yzjAppTicket);
        map.put(SesssionAttributes.KEY_CLIENT, client);
        map.put(SesssionAttributes.KEY_API_3RD_APPID, api3rdAppId);
        map.put(SesssionAttributes.KEY_API_3RD_APPNUM, api3rdAppNum);
        map.put(SesssionAttributes.KEY_USER_BIZPARTNERID, bizPartnerId);
        map.put(SesssionAttributes.KEY_LOGIN_ORG, loginOrg);
        map.put(SesssionAttributes.KEY_EXPIRED_TIME, expiredTime);
        // Unset fields come out as null entries rather than missing ones. Passed to
        // SessionDAO.setAttributes, such a map would delete those attributes from the hash instead
        // of leaving them alone.
        return map;
    }
}
