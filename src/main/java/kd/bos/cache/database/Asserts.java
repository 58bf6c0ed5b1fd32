/*
 * Package-private guard that throws KDException with BosErrorCode.systemError and the caller's
 * message when StringUtils.isEmpty holds for the value.
 */
package kd.bos.cache.database;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

class Asserts {

    static void notEmpty(String value, String message) {
        if (StringUtils.isEmpty(value)) {
            throw new KDException(BosErrorCode.systemError, message);
        }
    }
}
