/*
 * One abstract method, so a lambda can implement it; SQLExceptions must be wrapped inside it.
 */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads a query's result into a value; it declares no checked exception.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs);
}
