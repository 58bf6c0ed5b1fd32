/*
 * Reuses SqlExecutor's expiry delete on t_cache_sessionless; the private constructor leaves
 * instance as its only object.
 */
package kd.bos.cache.database;

/**
 * Statements on the database cache's table of values that belong to no session.
 */
class SessionLessExecutor extends SqlExecutor {

	static final SessionLessExecutor instance = new SessionLessExecutor();

	private SessionLessExecutor() {
		super("delete from t_cache_sessionless where fexpiretime < ?");
	}
}
