/*
 * Checks how GrayStrategy maps an account, user and app id to an app group, using a JSON strategy
 * placed in a system property and announced through ConfigurationUtil. Each strategy key lists
 * app:group pairs, and maps accounts, joined by ";", to user ids, "*" or a base64 user bitset. The
 * expected results show "*" as the app standing for the apps in cluster.appIds. Users not listed
 * fall back to upgrade.appgroup.<app>, and every lookup gives "defaultGroup" while gray routing is
 * off. The AfterEach clears the properties and unbinds the context.
 */
package kd.bos.framework.gray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.BitSet;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

class GrayStrategyTest {

    @AfterEach
    void clear() {
        RequestContext.set(null);
        for (String key : new String[] {"upgrade.gray.enable", "upgrade.graystrategy", "upgrade.appgroup.fi", "cluster.appIds"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Setting the property and firing the change makes the new strategy take effect now. The last
     * step of the test relies on this to replace the old strategy.
     */
    private static void strategy(String json) {
        System.setProperty("upgrade.graystrategy", json);
        ConfigurationUtil.fireChanged("upgrade.graystrategy", json);
    }

    /**
     * getAppGroup reads the account and user from the bound context, so each call binds a fresh
     * one.
     */
    private static String groupOf(String accountId, String userId, String appid) {
        RequestContext rc = RequestContext.create();
        rc.setAccountId(accountId);
        rc.setUserId(userId);
        return GrayStrategy.getAppGroup(appid);
    }

    @Test
    void routesListedUsersToTheGrayGroup() {
        // users 1000000000000001 and 1000000000000005: base id, then the bits of offsets 0 and 4
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(4);
        byte[] set = bits.toByteArray();
        // The encoded value is an 8-byte base user id followed by the bitset bytes, and bit n
        // stands for user base + n.
        String bitset = Base64.getEncoder().encodeToString(ByteBuffer.allocate(8 + set.length).putLong(1000000000000001L).put(set).array());
        strategy("{\"fi:g1,hr:g1\":{\"A1\":[\"u1\"]},\"*:g2\":{\"A2;A3\":[\"u2\"]},\"gl:g3\":{\"A4\":[\"userbitset:" + bitset + "\"]}}");
        System.setProperty("upgrade.appgroup.fi", "main");
        System.setProperty("cluster.appIds", "fi,gl");

        // Gray routing stays off until upgrade.gray.enable is true, so even a listed user gets
        // "defaultGroup".
        assertEquals("defaultGroup", groupOf("A1", "u1", "fi"));
        System.setProperty("upgrade.gray.enable", "true");
        assertEquals("g1", groupOf("A1", "u1", "fi"));
        // A user not listed for A1 falls back to upgrade.appgroup.fi, which is "main".
        assertEquals("main", groupOf("A1", "u9", "fi"));
        assertEquals("g2", groupOf("A3", "u2", "fi"));
        assertEquals("main", groupOf("A3", "u9", "fi"));

        // getUserAppGroup returns every app the user is grayed for, here fi and hr from
        // "fi:g1,hr:g1". Without a user, only the account is matched.
        assertEquals(Map.of("fi", "g1", "hr", "g1"), GrayStrategy.getUserAppGroup("u1", "A1"));
        assertEquals(Map.of(), GrayStrategy.getUserAppGroup("u9", "A1"));
        assertEquals(Map.of("fi", "g2", "gl", "g2"), GrayStrategy.getUserAppGroup("u2", "A2"));
        assertEquals(Map.of("fi", "g2", "gl", "g2"), GrayStrategy.getUserAppGroup("A3"));
        // User ...005 is offset 4, a set bit; ...002 is offset 1, which is unset, so it gets no
        // group.
        assertEquals(Map.of("gl", "g3"), GrayStrategy.getUserAppGroup("1000000000000005", "A4"));
        assertEquals(Map.of(), GrayStrategy.getUserAppGroup("1000000000000002", "A4"));

        // a changed strategy replaces the old one
        strategy("{\"hr:g5\":{\"A1\":[\"*\"]}}");
        // Under the new strategy, A1/u1 is no longer grayed for fi and falls back to "main", while
        // any user of A1 goes to g5 for hr.
        assertEquals("main", groupOf("A1", "u1", "fi"));
        assertEquals("g5", groupOf("A1", "u7", "hr"));
        assertEquals(Map.of("hr", "g5"), GrayStrategy.getUserAppGroup("A1"));
    }
}
