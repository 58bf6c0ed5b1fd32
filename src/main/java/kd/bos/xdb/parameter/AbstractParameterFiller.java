/*
 * Template for binding parameters: fill walks the values in order and hands each one to the
 * subclass's setParameter with its JDBC index.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sets a statement's parameters in the way of one database type.
 */
public abstract class AbstractParameterFiller {

    /**
     * Sets the values as the statement's parameters, in order.
     */
    public void fill(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // Indexes are 1-based, so params[0] goes to index 1; an empty argument list leaves the
            // statement untouched.
            setParameter(ps, i + 1, params[i]);
        }
    }

    protected abstract void setParameter(PreparedStatement ps, int index, Object value) throws SQLException;
}
