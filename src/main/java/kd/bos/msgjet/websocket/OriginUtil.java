/*
 * Decides whether a request origin appears in a comma-separated allow list, where a "*" entry
 * allows any origin, even a blank one.
 */
package kd.bos.msgjet.websocket;

import org.apache.commons.lang3.StringUtils;

public class OriginUtil {

    public static boolean isOriginAllowed(String realOrigin, String allowedOrigins) {
        // A blank list rejects every origin.
        if (StringUtils.isBlank(allowedOrigins)) {
            return false;
        }
        // StringUtils.split drops empty tokens, so "a,,b" gives two entries.
        String[] origins = StringUtils.split(allowedOrigins, ',');

        //含'*'时，全部允许
        if (isContainsMatchAll(origins)) {
            return true;
        }

        //不含'*'时，当realOrigin为空时，拒绝
        if (StringUtils.isBlank(realOrigin)) {
            return false;
        }

        //检查realOrigin 是否属于指定的origins
        return isMatch(origins, realOrigin.trim());
    }

    private static boolean isContainsMatchAll(String[] allowedOrigins) {
        for (String allowedOrigin : allowedOrigins) {
            if (allowedOrigin.trim().equalsIgnoreCase("*")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMatch(String[] allowedOrigins, String origin) {
        for (String allowedOrigin : allowedOrigins) {
            // Entries are trimmed and compared ignoring case, so the entry " Foo " matches origin
            // "foo".
            if (allowedOrigin.trim().equalsIgnoreCase(origin)) {
                return true;
            }
        }
        return false;
    }
}
