/*
 * Checks that the started database cache service deletes rows whose expiry time has passed from
 * both cache tables and keeps rows that have not expired. It inserts rows straight over JDBC, all
 * keyed with a random per-run prefix, then starts the service. It polls until the sessionless
 * count falls and asserts that one row is left in each table. System properties point the service
 * at the same database, and the finally block clears them again.
 */
package kd.bos.cache.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.util.StringUtils;

class DatabaseCacheServiceTest {

    /**
     * A random prefix keeps this run's rows apart from any other rows in the shared tables. The
     * count queries and the final deletes match it with the LIKE pattern ID followed by "%".
     */
    private static final String ID = "dbcache-" + StringUtils.randomWord(8);

    /**
     * Binds the prefix pattern to the query's single parameter and reads the first column of the
     * first row, so the query must return exactly one row, as count(*) does.
     */
    private static int count(Connection db, String sql) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, ID + "%");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * expireIn is in milliseconds relative to now, so a negative value makes a row that has
     * already expired: -1000 means one second ago.
     */
    private static void insert(Connection db, String sql, String key, long expireIn) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() + expireIn));
            ps.executeUpdate();
        }
    }

    @Test
    void expiredRowsAreDeletedEverySecond() throws Exception {
        // These are set before the service is constructed, so its start sees them.
        System.setProperty("ha.component.db.alone.enable", "true");
        System.setProperty("db.serversForSession", "dbType=PostgreSQL\nip=127.0.0.1\nport=5432\nschema=security\nuserName=postgres\npassword=postgres");
        String sessionable = "insert into t_cache_sessionable (fsessionid, fkey, fexpiretime) values (?, 'k', ?)";
        String sessionless = "insert into t_cache_sessionless (fkey, fexpiretime) values (?, ?)";
        String countSessionable = "select count(*) from t_cache_sessionable where fsessionid like ?";
        String countSessionless = "select count(*) from t_cache_sessionless where fkey like ?";
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/security", "postgres", "postgres")) {
            try {
                insert(db, sessionable, ID + "-old", -1000);
                insert(db, sessionable, ID + "-live", 3600000);
                insert(db, sessionless, ID + "-old", -1000);
                // This row expires 1.5 s after it is inserted, so it is gone only if a later purge
                // pass runs, not just the first one.
                insert(db, sessionless, ID + "-soon", 1500);
                insert(db, sessionless, ID + "-live", 3600000);

                DatabaseCacheService service = new DatabaseCacheService();
                service.start();
                assertTrue(service.isStarted());
                // Polls at most 100 times at 100 ms, about 10 s, and stops once only the "-live"
                // sessionless row is left. The loop does not fail by itself; the assertions below
                // do.
                for (int i = 0; i < 100 && count(db, countSessionless) > 1; i++) {
                    Thread.sleep(100);
                }
                // Of two sessionable rows only "-live" may survive, and of three sessionless rows
                // likewise only "-live".
                assertEquals(1, count(db, countSessionable));
                assertEquals(1, count(db, countSessionless));
            } finally {
                // Each entry is a table name plus the column that comes before "like ?", so the
                // concatenation gives a full delete statement. It runs even after a failed
                // assertion.
                for (String table : new String[] {"t_cache_sessionable where fsessionid", "t_cache_sessionless where fkey"}) {
                    try (PreparedStatement ps = db.prepareStatement("delete from " + table + " like ?")) {
                        ps.setString(1, ID + "%");
                        ps.executeUpdate();
                    }
                }
                System.clearProperty("ha.component.db.alone.enable");
                System.clearProperty("db.serversForSession");
            }
        }
    }
}
