/*
 * Converts between the one known database type number and its name.
 */
package kd.bos.ksql;

/**
 * The database types of the SQL dialect, by number and by name. PostgreSQL is the one type that
 * its driver reaches.
 */
public class DbType {

    public static final int PostgreSQL = 1;

    private static final String POSTGRESQL_NAME = "PostgreSQL";

    /**
     * The name of that type, or null for an unknown number.
     */
    public static String getName(int dbType) {
        // 1 gives "PostgreSQL"; 2 gives null.
        return dbType == PostgreSQL ? POSTGRESQL_NAME : null;
    }

    /**
     * The number of the type of that name, in any case; -1 for an unknown or missing name.
     */
    public static int getValue(String name) {
        // "postgresql" gives 1; null gives -1, since equalsIgnoreCase is false for null.
        return POSTGRESQL_NAME.equalsIgnoreCase(name) ? PostgreSQL : -1;
    }
}
