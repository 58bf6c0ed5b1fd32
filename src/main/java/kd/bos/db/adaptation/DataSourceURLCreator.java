/*
 * Has one method, so the PostgreSQL creator in DatabaseAdaptationFactory is a lambda.
 */
package kd.bos.db.adaptation;

import kd.bos.db.datasource.DBConfig;

/**
 * Makes the JDBC URL of the SQL-dialect driver (kd.bos.ksql.shell.Driver) for a database.
 */
public interface DataSourceURLCreator {

    String createKsqlConnectionURL(DBConfig dbConfig);
}
