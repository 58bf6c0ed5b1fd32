/*
 * Extracts a Jetty websocket's login token from its upgrade request. It prefers a cookie whose
 * name the client passes in the query string and falls back to the "token" query parameter.
 * getToken makes the choice and may close the session itself, while the helpers only read the
 * request.
 */
package kd.bos.msgjet.websocket.jetty;

import java.util.List;

import org.eclipse.jetty.websocket.api.CloseStatus;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;

/**
 * Reads the token and the query parameters of a Jetty websocket's upgrade request.
 */
public class JettyParamManager {

    private static final String TENANTSESSIONKEY = "tenantsessionkey";

    /**
     * The cookie named by the query parameter "tenantsessionkey", else the query parameter
     * "token"; a connection that names a cookie and has neither is closed with 4001.
     */
    public static String getToken(Session session) {
        UpgradeRequest request = session.getUpgradeRequest();
        String tenantKey = getParamterFromQueryStr(request, TENANTSESSIONKEY);
        String token = null;
        // Without tenantsessionkey, the query token is used directly, and a missing one returns
        // null without closing the session.
        if (tenantKey != null) {
            String wstk = getFromCookie(request, tenantKey);
            if (wstk != null) {
                token = wstk;
            } else {
                token = getParamterFromQueryStr(request, "token");
                if (token == null) {
                    // The session is closed but null is still returned, so callers must treat null
                    // as having no token.
                    session.close(new CloseStatus(4001, "not Authed cannot got tenant session of "));
                }
            }
        } else {
            token = getParamterFromQueryStr(request, "token");
        }
        return token;
    }

    public static String getParamterFromQueryStr(UpgradeRequest request, String key) {
        List<String> tokenLs = request.getParameterMap().get(key);
        if (tokenLs != null) {
            // When a parameter repeats, only its first value counts, so ?token=a&token=b gives a.
            return tokenLs.get(0);
        }
        return null;
    }

    public static String getFromCookie(UpgradeRequest req, String wstkid) {
        // Only the first Cookie header is read, so cookies sent in later headers are not seen.
        List<String> list = req.getHeaders("cookie");
        if (wstkid == null || list == null || list.size() == 0) {
            return null;
        }
        String[] cookieStrs = list.get(0).split(";");
        for (String cookieStr : cookieStrs) {
            if (!cookieStr.contains("=")) {
                continue;
            }
            // The split is at the first '=' only, so "k=a=b" yields the value "a=b".
            String[] cookieArr = cookieStr.split("=", 2);
            // The name is trimmed of the space that follows each ';', but the returned value is
            // not trimmed.
            if (wstkid.equals(cookieArr[0].trim())) {
                return cookieArr[1];
            }
        }
        return null;
    }
}
