/*
 * Makes session ids and resolves an id's account from the text before its first underscore, using
 * the current request's tenant.
 */
package kd.bos;

import java.time.LocalTime;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.util.StringUtils;

public class SessionIdUtils {

    /**
     * 100 random letters and digits and the hour suffix; it holds no "_".
     */
    public static String newSessionId() {
        return StringUtils.randomWord(100) + getHourSubOfDay();
    }

    /**
     * The hour of the day, two digits: "00" to "23".
     */
    public static String getHourSubOfDay() {
        // LocalTime.now uses the default time zone; at nine o'clock the pattern gives "09", so the
        // suffix is always two characters.
        return String.format("%02d", LocalTime.now().getHour());
    }

    /**
     * The account named before the first "_" of the id (SessionManager's ids start with the account
     * id and "_"), or null.
     */
    public static Account getAccountByKey(String sessionId) {
        int end = sessionId == null ? -1 : sessionId.indexOf('_');
        // end is -1 for null or an id without "_", and 0 when "_" comes first, so an empty account
        // id also gives null.
        if (end <= 0) {
            return null;
        }
        RequestContext rc = RequestContext.get();
        return AccountUtils.getCorrectAccount(sessionId.substring(0, end), rc == null ? null : rc.getTenantId());
    }
}
