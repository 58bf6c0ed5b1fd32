/*
 * Holds a parameter's name, java.sql.Types code and value, all fixed at construction; only the
 * value has a getter.
 */
package kd.bos.db;

/**
 * A named SQL parameter with its java.sql.Types type.
 */
public class SqlParameter {

    private final String name;
    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
