/*
 * Holds one expiry delete per cache table. Subclasses pass their own statement and share
 * deleteExpired, which binds the current time as the statement's one parameter.
 */
package kd.bos.cache.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Statements on the database cache's table of session values, through DbConnectionFactory's pool.
 */
class SqlExecutor {

	static final SqlExecutor instance = new SqlExecutor("delete from t_cache_sessionable where fexpiretime < ?");

	private final String deleteExpiredSql;

	SqlExecutor(String deleteExpiredSql) {
		this.deleteExpiredSql = deleteExpiredSql;
	}

	/**
	 * Deletes the rows whose expiry time has passed.
	 */
	void deleteExpired() {
		try (Connection connection = DbConnectionFactory.getInstance().getConnection();
				PreparedStatement ps = connection.prepareStatement(deleteExpiredSql)) {
			// A row whose fexpiretime equals this instant stays, because the statement compares
			// with "<".
			DbConnectionFactory.parameter.fill(ps, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			connection.commit();
		} catch (SQLException e) {
			// The SQL text becomes the message, so the log names the table whose delete failed.
			throw new DbSessionableCacheException(deleteExpiredSql, e);
		}
	}
}
