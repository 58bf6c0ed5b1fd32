/*
 * Runs the session service's SQL on an account's database over plain JDBC. query and execute
 * prepare their statement through prepare, which binds the values with setParams; executeBatch
 * calls setParams itself for each row. Every call opens its own connection from TX and closes it
 * before returning, so calls share no state. A read reports failure by throwing a KDException, and
 * a write reports it by logging and returning false.
 */
package kd.bos.session.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * JDBC on an account's database for the session rows.
 */
public class DBUtils {

    private static final Log log = LogFactory.getLog(DBUtils.class);

    /**
     * The column of a field: "f" and the field's name.
     */
    public static String getColumn(String name) {
        // e.g. "name" gives "fname".
        return "f" + name;
    }

    public static String getNonNullString(String value) {
        // Null becomes "" and any other value is returned unchanged.
        return value == null ? "" : value;
    }

    /**
     * The handler's value for the query's result; a failed query is thrown as a KDException.
     */
    public static <T> T query(Account account, DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The handler runs while the result set is still open, so it must read everything it needs
        // before returning; the resources then close in reverse order, result set first.
        try (Connection connection = TX.getConnection(account, true);
             PreparedStatement stmt = prepare(connection, sql, params);
             ResultSet rs = stmt.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException | RuntimeException e) {
            // Driver errors and runtime exceptions thrown by the handler are both wrapped, with
            // the route key and the cause's message in the text.
            throw new KDException(e, BosErrorCode.systemError, "query on route " + route.getRouteKey() + " failed: " + e.getMessage());
        }
    }

    /**
     * True when the statement ran; a failure is logged and gives false.
     */
    public static boolean execute(Account account, DBRoute route, String sql, Object[] params) {
        try (Connection connection = TX.getConnection(account, false);
             PreparedStatement stmt = prepare(connection, sql, params)) {
            stmt.executeUpdate();
            return true;
        } catch (SQLException | RuntimeException e) {
            // Only the SQL is logged, not the bound values.
            log.error("execute on route " + route.getRouteKey() + " failed: " + sql, e);
            return false;
        }
    }

    /**
     * Runs the statement once for each row of parameters, as one batch; true when it ran.
     */
    public static boolean executeBatch(Account account, DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = TX.getConnection(account, false);
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            // An empty list adds no rows and still returns true; any failure logs and returns
            // false, with no count of the rows that ran.
            for (Object[] params : paramsList) {
                setParams(stmt, params);
                stmt.addBatch();
            }
            stmt.executeBatch();
            return true;
        } catch (SQLException | RuntimeException e) {
            log.error("batch on route " + route.getRouteKey() + " failed: " + sql, e);
            return false;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql);
        setParams(stmt, params);
        return stmt;
    }

    /**
     * A SqlParameter is passed by its value; a java.util.Date as a timestamp.
     */
    private static void setParams(PreparedStatement stmt, Object[] params) throws SQLException {
        // A null array leaves every placeholder unbound, so the statement is run as written.
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            // The class test is exact, so java.sql.Date and java.sql.Timestamp, both subclasses of
            // Date, pass through unchanged; new Date(0) becomes a Timestamp of 0 ms.
            if (value != null && value.getClass() == Date.class) {
                value = new Timestamp(((Date) value).getTime());
            }
            // JDBC indexes start at 1, so params[0] fills the first placeholder.
            stmt.setObject(i + 1, value);
        }
    }
}
