/*
 * Immutable database address, built only through of, which checks nothing. TX fills it from an
 * account, and DatabaseAdaptationFactory turns it into a URL.
 */
package kd.bos.db.datasource;

import kd.bos.db.DBType;

/**
 * The address of a database: type, host, port, database name, schema (null for the default),
 * whether to use SSL, and further URL parameters ("k=v&k2=v2", or null).
 */
public class DBConfig {

    private final DBType dbType;
    private final String ip;
    /**
     * The port is an int here; TX parses the account's port text into it.
     */
    private final int port;
    private final String database;
    /**
     * A null schema, which is what TX passes, leaves currentSchema out of the URL.
     */
    private final String schema;
    private final boolean ssl;
    /**
     * Joined into the URL verbatim after the other parameters, so it must already be text in
     * "k=v&k2=v2" form.
     */
    private final String urlParams;

    private DBConfig(DBType dbType, String ip, int port, String database, String schema, boolean ssl, String urlParams) {
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.database = database;
        this.schema = schema;
        this.ssl = ssl;
        this.urlParams = urlParams;
    }

    public static DBConfig of(DBType dbType, String ip, int port, String database, String schema, boolean ssl, String urlParams) {
        return new DBConfig(dbType, ip, port, database, schema, ssl, urlParams);
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUrlParams() {
        return urlParams;
    }
}
