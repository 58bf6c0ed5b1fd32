/*
 * STAND-IN for the SQL-dialect JDBC driver: it accepts the URLs that
 * DatabaseAdaptationFactory makes (jdbc:ksql:postgresql://...), opens the PostgreSQL connection
 * with org.postgresql, and rewrites the one dialect form that the project's SQL uses:
 * "select top N ..." becomes "select ... limit N".
 */
package kd.bos.ksql.shell;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:ksql:";

    private static final Pattern TOP = Pattern.compile("^\\s*select\\s+top\\s+(\\d+)\\s+(.*?)[\\s;]*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final java.sql.Driver postgresql = new org.postgresql.Driver();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static String rewrite(String sql) {
        Matcher m = TOP.matcher(sql);
        return m.matches() ? "select " + m.group(2) + " limit " + m.group(1) : sql;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return wrap(Connection.class, postgresql.connect(target(url), info));
    }

    /**
     * The connection or plain statement, rewriting the SQL text that any of its methods takes
     * first; the statements that a connection makes are wrapped the same way.
     */
    private static <T> T wrap(Class<T> type, Object target) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("set")) {
                args[0] = rewrite((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof Statement && !(result instanceof PreparedStatement)) {
                return wrap(Statement.class, result);
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static String target(String url) {
        return "jdbc:" + url.substring(PREFIX.length());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX + "postgresql:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return postgresql.getPropertyInfo(target(url), info);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
