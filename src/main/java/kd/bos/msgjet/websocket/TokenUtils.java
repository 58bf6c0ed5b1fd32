/*
 * Decides whether a websocket token belongs to a live login session by asking SessionManager's
 * cache for its user.
 */
package kd.bos.msgjet.websocket;

import kd.bos.session.SessionManager;

public class TokenUtils {

    /**
     * True for the id of a live login session, found in SessionManager's cache.
     */
    public static boolean checkToken(String token) {
        return SessionManager.getUserIdFromCach(token) != null;
    }
}
