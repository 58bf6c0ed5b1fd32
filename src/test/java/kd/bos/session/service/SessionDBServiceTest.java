/*
 * Runs SessionDBService against the local PostgreSQL database that SessionTestEnv sets up. A
 * session made through SessionManager is looked for in T_BAS_SESSIONS, and direct saves, expiry
 * refreshes and removals are checked by user id. History rows are read back decoded, and an
 * account whose database does not exist is shown to give null or false instead of throwing. Each
 * test takes a fresh user id, so its rows stay apart from those of other tests, and a test that
 * binds a request context clears it in finally.
 */
package kd.bos.session.service;

import static kd.bos.session.SessionTestEnv.ACCOUNT;
import static kd.bos.session.SessionTestEnv.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.session.SessionTestEnv;
import kd.bos.util.StringUtils;

class SessionDBServiceTest {

    /**
     * Must run before any test calls account(), which reads the file that start writes.
     */
    @BeforeAll
    static void start() throws Exception {
        SessionTestEnv.start();
    }

    @AfterAll
    static void stop() {
        SessionTestEnv.stop();
    }

    /**
     * Reads the account file anew on each call. It gives null if start has not run.
     */
    private static Account account() {
        return AccountUtils.getCorrectAccount(ACCOUNT, TENANT);
    }

    /**
     * The session expires 60 seconds ahead. Its global id is the account id, an underscore and 20
     * random characters.
     */
    private static SessionInfo session(String accountId, String userId) {
        SessionInfo si = new SessionInfo();
        si.setTenantId(TENANT);
        si.setAccountId(accountId);
        si.setUserId(userId);
        si.setGloableSessionId(accountId + "_" + StringUtils.randomWord(20));
        si.setExpiredTime(DateUtils.formatDateTime(DateUtils.plusSecondsWithDate(new Date(), 60)));
        return si;
    }

    @Test
    void aSyncedNewSessionsRowHoldsItsIdAndTokenEncoded() throws Exception {
        // Only the binding matters here: newSession and the rows it writes on pool threads need
        // the tenant and account of the current context.
        SessionTestEnv.context();
        try {
            String user = SessionTestEnv.userId();
            // A mutable map, because newSession puts the kdCsrfToken into it, and the token check
            // below reads it back from here.
            Map<String, String> info = new HashMap<>(Map.of("tenantId", TENANT, "accountId", ACCOUNT, "userId", user));
            String id = SessionManager.newSession(info);
            // The row is written asynchronously, so the test waits until the user's lookup holds
            // exactly this one id.
            assertTrue(SessionTestEnv.await(() -> List.of(id).equals(SessionDBService.getAllSessionsByUserId(account(), user))));
            // Reads the raw row. It shows the id column holds Encrypters.encode(id) and the token
            // column decodes to the token newSession made.
            try (Connection connection = TX.__getConnection(DBRoute.base.getRouteKey(), true);
                 PreparedStatement stmt = connection.prepareStatement("select top 1 fid, fkdcsrftoken from T_BAS_SESSIONS where fuserid = ?")) {
                stmt.setLong(1, Long.parseLong(user));
                ResultSet rs = stmt.executeQuery();
                assertTrue(rs.next());
                assertEquals(Encrypters.encode(id), rs.getString(1));
                assertEquals(info.get("kdCsrfToken"), Encrypters.decode(rs.getString(2)));
            }
            SessionManager.removeSession(id);
            // Removal is also asynchronous, so the test waits for the list to empty.
            assertTrue(SessionTestEnv.await(() -> SessionDBService.getAllSessionsByUserId(account(), user).isEmpty()));
        } finally {
            // Keeps the tenant of this test from leaking into later tests run on the same thread.
            RequestContext.set(null);
        }
    }

    @Test
    void rowsAreSavedRefreshedAndRemoved() throws Exception {
        String user = SessionTestEnv.userId();
        SessionInfo si = session(ACCOUNT, user);
        String id = si.getGloableSessionId();
        assertTrue(SessionDBService.saveSession(si));
        assertEquals(List.of(id), SessionDBService.getAllSessionsByUserId(account(), user));
        // Setting the expiry one second in the past hides the row from getAllSessionsByUserId, yet
        // the row stays, because the batch refresh below updates it.
        assertTrue(SessionDBService.refreshSession(account(), id, new Date(System.currentTimeMillis() - 1000)));
        assertEquals(List.of(), SessionDBService.getAllSessionsByUserId(account(), user));
        SessionInfo other = session(ACCOUNT, user);
        assertTrue(SessionDBService.saveSession(other));
        Date expiry = DateUtils.plusSecondsWithDate(new Date(), 120);
        // Both rows get the same parameters: the same expiry 120 seconds ahead, each with its own
        // id.
        List<Object[]> rows = List.of(SessionDBService.getSqlParameter(id, expiry), SessionDBService.getSqlParameter(other.getGloableSessionId(), expiry));
        assertTrue(SessionDBService.refreshBatchSession(account(), rows));
        try (Connection connection = TX.getConnection(account(), true);
             PreparedStatement stmt = connection.prepareStatement("select fexpiredtime from T_BAS_SESSIONS where fuserid = ?")) {
            stmt.setLong(1, Long.parseLong(user));
            ResultSet rs = stmt.executeQuery();
            // Exactly two rows are expected, the expired one and the new one. Times are compared
            // in whole seconds, so any millisecond rounding in the stored timestamp does not
            // matter.
            for (int i = 0; i < 2; i++) {
                assertTrue(rs.next());
                assertEquals(expiry.getTime() / 1000, rs.getTimestamp(1).getTime() / 1000);
            }
        }
        assertTrue(SessionDBService.removeSession(account(), id));
        assertEquals(List.of(other.getGloableSessionId()), SessionDBService.getAllSessionsByUserId(account(), user));
        assertTrue(SessionDBService.removeSession(account(), other.getGloableSessionId()));

        // Edge cases. A null session saves as true, a null account gives an empty list, and a
        // non-numeric user id gives an empty list instead of an error.
        assertTrue(SessionDBService.saveSession(null));
        assertEquals(List.of(), SessionDBService.getAllSessionsByUserId(null, user));
        assertEquals(List.of(), SessionDBService.getAllSessionsByUserId(account(), "u1"));
    }

    @Test
    void onlineHistoryRowsAreReadDecoded() {
        String user = SessionTestEnv.userId();
        // Rows go straight into the history table. Two are open (web and api), and the third, a
        // web row, has a logout time.
        String sql = "insert into t_bas_session_history (fid, fsessionid, fuserid, fclient, fkdcsrftoken, flogouttime) values (?,?,?,?,?,?)";
        // Adding i to one nanoTime gives the three rows distinct fids.
        long fid = System.nanoTime();
        String[][] rows = {{"web", "w"}, {"api", "a"}, {"web", "gone"}};
        for (int i = 0; i < rows.length; i++) {
            Object logout = "gone".equals(rows[i][1]) ? new Date() : null;
            assertTrue(DBUtils.execute(account(), DBRoute.basedata, sql,
                    new Object[]{fid + i, Encrypters.encode(user + rows[i][1]), Long.parseLong(user), rows[i][0], Encrypters.encode("tok"), logout}));
        }
        SessionTestEnv.context();
        try {
            // With no argument, the bound context picks the account. Only rows without a logout
            // time come back, with session id and token decoded; the web variant keeps only the
            // client "web".
            assertEquals(Map.of(user + "w", "tok", user + "a", "tok"), ofUser(SessionDBService.getAllSessions(), user));
            assertEquals(Map.of(user + "w", "tok"), ofUser(SessionDBService.getAllWEBSessions(account()), user));
        } finally {
            RequestContext.set(null);
            // The delete runs even when an assertion fails, so the table does not keep this user's
            // rows.
            DBUtils.execute(account(), DBRoute.basedata, "delete from t_bas_session_history where fuserid = ?", new Object[]{Long.parseLong(user)});
        }
    }

    /**
     * Filters by user because the table may hold other rows. toMap would throw on two rows with
     * the same session id.
     */
    private static Map<String, String> ofUser(List<SessionInfo> sessions, String user) {
        return sessions.stream().filter(s -> user.equals(s.getUserId()))
                .collect(Collectors.toMap(SessionInfo::getGloableSessionId, SessionInfo::getKdCsrfToken));
    }

    @Test
    void aFailedQueryGivesNullAndAFailedWriteFalse() {
        // BAD resolves from the file, but its database "nodb" does not exist. Reads give null
        // rather than an empty list, and writes give false.
        Account bad = AccountUtils.getCorrectAccount(SessionTestEnv.BAD, TENANT);
        assertNull(SessionDBService.getAllSessions(bad));
        assertNull(SessionDBService.getAllSessionsByUserId(bad, "1"));
        assertFalse(SessionDBService.saveSession(session(SessionTestEnv.BAD, "1")));
        assertFalse(SessionDBService.removeSession(bad, "x"));
    }
}
