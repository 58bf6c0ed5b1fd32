/*
 * Both conversions accept only DbType.PostgreSQL and map it to the PostgreSQL constant of the
 * target enum; any other number throws.
 */
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.DbType;

/**
 * Turns a type number of the SQL dialect (kd.bos.ksql.DbType) into the other layers' types.
 */
public class DBTypeAdaptationConvertUtil {

    public static DBType convertTypeKsqlToDB(int ksqlDbType) {
        check(ksqlDbType);
        return DBType.PostgreSQL;
    }

    public static kd.bos.xdb.datasource.DBType convertTypeKsqlToXDB(int ksqlDbType) {
        check(ksqlDbType);
        return kd.bos.xdb.datasource.DBType.PostgreSQL;
    }

    private static void check(int ksqlDbType) {
        if (ksqlDbType != DbType.PostgreSQL) {
            // With systemError's "%s" pattern, the message reads "unsupported database type n" for
            // the rejected number n.
            throw new KDException(BosErrorCode.systemError, "unsupported database type " + ksqlDbType);
        }
    }
}
