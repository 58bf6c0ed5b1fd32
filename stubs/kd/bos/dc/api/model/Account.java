/*
 * STAND-IN for the management-center client: an account (data center) as the management center
 * describes it, read from the local file of AccountUtils.
 */
package kd.bos.dc.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {

    private String accountId;
    private String tenantId;
    private String yzjOrgNo;
    private String dbType;
    private String dbIp;
    private String dbPort;
    private String dbName;
    private String dbUser;
    private String dbPassword;

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getYzjOrgNo() {
        return yzjOrgNo;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDbIp() {
        return dbIp;
    }

    public String getDbPort() {
        return dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }
}
