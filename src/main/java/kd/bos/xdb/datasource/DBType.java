/*
 * Lists the database types that the parameter fillers know, of which PostgreSQL is the only one.
 */
package kd.bos.xdb.datasource;

/**
 * The database types of the sharding layer (xdb), which chooses its parameter filler by them.
 */
public enum DBType {
    PostgreSQL
}
