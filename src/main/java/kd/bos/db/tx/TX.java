/*
 * Opens JDBC connections for an account. The request's account is resolved and turned into a
 * DBConfig, whose URL comes from the adaptation factory, and the connection is opened through
 * DriverManager with the decoded password. Nothing is pooled, so each call opens a new connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.context.RequestContext;
import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.DbType;

/**
 * Connections to an account's database: the account's address becomes a DBConfig, its URL is made
 * by the database's adaptation factory and opened by the SQL-dialect driver.
 */
public class TX {

    private static final String DRIVER = "kd.bos.ksql.shell.Driver";

    /**
     * A connection to the database of the current RequestContext's account, which the caller
     * closes. All routes of an account lead to its one database.
     */
    public static Connection __getConnection(String routeKey, boolean readOnly) throws SQLException {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            // routeKey is used only in this message; the route doesn't pick the database.
            throw new SQLException("no request context for route " + routeKey);
        }
        return getConnection(AccountUtils.getCorrectAccount(rc.getAccountId(), rc.getTenantId()), readOnly);
    }

    /**
     * A connection to the account's database, which the caller closes.
     */
    public static Connection getConnection(Account account, boolean readOnly) throws SQLException {
        if (account == null) {
            throw new SQLException("no account");
        }
        try {
            // When the dialect driver class is missing, the failure surfaces as a SQLException.
            Class.forName(DRIVER);
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        // A database type other than PostgreSQL throws KDException from the conversion, and a port
        // that isn't a number throws NumberFormatException; neither is a SQLException. Schema, SSL
        // and URL parameters are left unset.
        DBConfig config = DBConfig.of(DBTypeAdaptationConvertUtil.convertTypeKsqlToDB(DbType.getValue(account.getDbType())),
                account.getDbIp(), Integer.parseInt(account.getDbPort()), account.getDbName(), null, false, null);
        String url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(config.getDBType()).createKsqlConnectionURL(config);
        // Encrypters.decode returns a password without the "{aes}" prefix unchanged, so plain and
        // encoded passwords both work.
        Connection connection = DriverManager.getConnection(url, account.getDbUser(), Encrypters.decode(account.getDbPassword()));
        connection.setReadOnly(readOnly);
        return connection;
    }
}
