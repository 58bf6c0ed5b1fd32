/*
 * PostgreSQL is the only type, so every choice made by DBType has one case.
 */
package kd.bos.db;

/**
 * The database types that a data source can be made for.
 */
public enum DBType {
    PostgreSQL
}
