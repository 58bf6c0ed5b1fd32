/*
 * Starts the database cache's expired-row cleaning at most once per process, because the
 * class-wide lock and the started flag are static and shared by every instance.
 */
package kd.bos.cache.database;

import java.sql.Connection;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Starts ExpireClearService, which deletes the database cache's expired rows every second, when
 * DbConnectionFactory has a database for the cache: its own ("ha.component.db.alone.enable" with
 * "db.serversForSession") or the monitor database that the management center names.
 */
public class DatabaseCacheService implements Service {

	private static final Log log = LogFactory.getLog(DatabaseCacheService.class);

	private static boolean started;

	@Override
	public String getName() {
		return "DatabaseCacheService";
	}

	@Override
	public void start() {
		synchronized (DatabaseCacheService.class) {
			if (started) {
				return;
			}
			// The connection only proves that a database can be reached and is closed again at
			// once. started turns true only after ExpireClearService.start returns, so after a
			// failure a later start() tries again.
			try (Connection connection = DbConnectionFactory.getInstance().getConnection()) {
				ExpireClearService.start();
				started = true;
			} catch (Exception e) {
				log.warn("The database cache has no database, its expired rows are not cleared: " + e);
			}
		}
	}

	/**
	 * The cleaning runs until the process ends.
	 */
	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		return started;
	}
}
