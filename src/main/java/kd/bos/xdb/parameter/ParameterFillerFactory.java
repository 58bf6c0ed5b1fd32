/*
 * Supplies the parameter filler for a database type. One shared, stateless PostgreSQL filler
 * serves every request.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

public class ParameterFillerFactory {

    private static final AbstractParameterFiller POSTGRESQL = new PostgreSQLParameterFiller();

    /**
     * The filler of that database type; PostgreSQL, the one type, takes JDBC's own mapping.
     */
    public static AbstractParameterFiller get(DBType type) {
        // The argument is not consulted, so any type, null included, gets the same instance.
        return POSTGRESQL;
    }

    private static class PostgreSQLParameterFiller extends AbstractParameterFiller {

        @Override
        protected void setParameter(PreparedStatement ps, int index, Object value) throws SQLException {
            // setObject leaves the type mapping to the driver.
            ps.setObject(index, value);
        }
    }
}
