/*
 * Looks up a user's session ids in an account's database. It first resolves the account through
 * AccountUtils against the tenant of the current request.
 */
package kd.bos.session;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.service.SessionDBService;

public class SessionQuery {

    /**
     * The ids of the user's live sessions in the account, from the account's session rows.
     */
    public static List<String> getUserSessions(String accountId, String userId) {
        RequestContext rc = RequestContext.get();
        // With no RequestContext on the thread, the tenant passed on is null.
        return SessionDBService.getAllSessionsByUserId(AccountUtils.getCorrectAccount(accountId, rc == null ? null : rc.getTenantId()), userId);
    }
}
