/*
 * Maps a database type to its URL creator; every type gets the PostgreSQL creator.
 */
package kd.bos.db.adaptation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBType;

/**
 * What differs between database types: here, how the driver's URL is made.
 */
public class DatabaseAdaptationFactory {

    /**
     * The dialect driver's URL for PostgreSQL: jdbc:ksql:postgresql://ip:port/database, then
     * ssl=true when asked, the schema as currentSchema and any further URL parameters.
     */
    private static final DataSourceURLCreator POSTGRESQL = c -> {
        List<String> params = new ArrayList<>();
        // Parameters keep this order: ssl=true, then currentSchema, then the extra text as given.
        // With ssl and schema "s1" the URL ends in "?ssl=true&currentSchema=s1"; with none of
        // them, nothing follows the database name.
        if (c.isSsl()) {
            params.add("ssl=true");
        }
        if (c.getSchema() != null) {
            params.add("currentSchema=" + c.getSchema());
        }
        if (c.getUrlParams() != null) {
            params.add(c.getUrlParams());
        }
        return "jdbc:ksql:postgresql://" + c.getIp() + ":" + c.getPort() + "/" + c.getDatabase()
                + (params.isEmpty() ? "" : "?" + String.join("&", params));
    };

    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        // dbType is not read.
        return POSTGRESQL;
    }
}
