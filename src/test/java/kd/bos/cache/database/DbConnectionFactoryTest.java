/*
 * With a management-center stub that holds no monitor database config, getting a connection from
 * the factory throws SQLException, and the database cache service's start then leaves it not
 * started instead of throwing.
 */
package kd.bos.cache.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DbConnectionFactoryTest {

    @Test
    void noMonitorDatabaseIsAnSqlError() {
        // the management center keeps no monitor database config
        System.setProperty("mc.stub.file", "stubs/mc.json");
        try {
            assertThrows(SQLException.class, () -> DbConnectionFactory.getInstance().getConnection());
            DatabaseCacheService service = new DatabaseCacheService();
            service.start();
            assertFalse(service.isStarted());
        } finally {
            System.clearProperty("mc.stub.file");
        }
    }
}
