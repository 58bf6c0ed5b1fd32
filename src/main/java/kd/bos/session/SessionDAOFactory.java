/*
 * Creates SessionDAO instances, either for a given global session id or for the one in the current
 * RequestContext.
 */
package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

public class SessionDAOFactory {

    /**
     * Returns a new instance on each call. Two instances for one id share the Redis hash but not
     * the owner that initSessionId sets.
     */
    public static SessionDAO getSessionDAO(String globalSessionId) {
        return new SessionDAO(globalSessionId);
    }

    /**
     * The session of the current RequestContext's global session id, or null without one.
     */
    public static SessionDAO get() {
        RequestContext rc = RequestContext.get();
        if (rc == null || StringUtils.isEmpty(rc.getGlobalSessionId())) {
            return null;
        }
        return getSessionDAO(rc.getGlobalSessionId());
    }
}
