/*
 * Exercises SessionManager against the environment that SessionTestEnv starts. Some calls are made
 * directly, and some go through a Jetty servlet so the cookies can be checked on real HTTP
 * responses. Two random tenant aliases get properties before the server starts: one with an https
 * context url and a cookie path, one with HttpOnly turned off. Each request names its alias in
 * X-Tenant-Code. The servlet answers with a session id or cookie value, or with the error code and
 * status 400. The tests create, read, touch, expire, edit, copy and remove sessions. They check
 * attributes, the cached user line, the gauges per client kind and the sessions listed per user,
 * and they remove the sessions they create.
 */
package kd.bos.session;

import static kd.bos.session.SessionTestEnv.ACCOUNT;
import static kd.bos.session.SessionTestEnv.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.monitor.sdk.KDGauge;
import kd.bos.util.StringUtils;

class SessionManagerTest {

    /** Tenant aliases: an https site with the cookie path "ierp"; one without HttpOnly. */
    private static final String SECURE = "s" + StringUtils.randomWord(6);
    private static final String PLAIN = "p" + StringUtils.randomWord(6);

    /**
     * A client built this way has no cookie handler, so each request sends only the cookie header
     * given to call.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        SessionTestEnv.start();
        // An https context url gives this alias Secure cookies, as the cookie tests assert.
        System.setProperty(SECURE + ".domain.contextUrl", "https://" + SECURE + ".example.com/ierp");
        // The padded value comes back as the path "/ierp", so it is trimmed and given a leading
        // slash.
        System.setProperty(SECURE + ".cookie_domain_path", " ierp ");
        // This key is the alias followed directly by config_httponly, with no dot in between.
        System.setProperty(PLAIN + "config_httponly", "false");
        // Binding port 0 on loopback picks a free port; base is built from the port actually
        // bound.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new SessionServlet()), "/s/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/s/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        SessionTestEnv.stop();
        System.clearProperty(SECURE + ".domain.contextUrl");
        System.clearProperty(SECURE + ".cookie_domain_path");
        System.clearProperty(PLAIN + "config_httponly");
    }

    /**
     * Tests bind a RequestContext on the test thread, so it is cleared after each test so it does
     * not carry over.
     */
    @AfterEach
    void unbind() {
        RequestContext.set(null);
    }

    /** The web layer, in the test account's context: the body is the id or cookie value, or the error code. */
    static class SessionServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Requests run on Jetty's threads, so each request binds the account context again.
            SessionTestEnv.context();
            String id = req.getParameter("id");
            try {
                switch (req.getPathInfo()) {
                    case "/new":
                        Map<String, String> info = new HashMap<>();
                        // The first value of each query parameter becomes a session info entry.
                        req.getParameterMap().forEach((k, v) -> info.put(k, v[0]));
                        id = SessionManager.newSession(req, resp, info);
                        break;
                    case "/copy":
                        SessionManager.copySession(req, resp, id);
                        break;
                    case "/remove":
                        SessionManager.removeSession(req, resp, id);
                        break;
                    default:
                        // Any other path reads the cookie named by the name parameter.
                        // String.valueOf turns an absent cookie into "null".
                        id = SessionManager.getCookieDataByName(req, req.getParameter("name"));
                }
                // For /copy and /remove, the id given in the request is echoed back.
                resp.getWriter().write(String.valueOf(id));
            } catch (KDException e) {
                // A KDException becomes status 400 with its error code as the body, for example
                // "create session error".
                resp.setStatus(400);
                resp.getWriter().write(e.getErrorCode().getCode());
            }
        }
    }

    private static HttpResponse<String> call(String alias, String path, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("X-Tenant-Code", alias);
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, HttpCookie> cookies(HttpResponse<String> response) {
        // Only the first cookie of each Set-Cookie header is kept. toMap throws if two headers set
        // the same name.
        return response.headers().allValues("Set-Cookie").stream().map(h -> HttpCookie.parse(h).get(0))
                .collect(Collectors.toMap(HttpCookie::getName, c -> c));
    }

    private static String query(Map<String, String> info) {
        return info.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    /**
     * loginIP holds two addresses; the cached user line keeps only the first.
     */
    private static Map<String, String> info(String userId, String client) {
        Map<String, String> info = new HashMap<>();
        info.put("tenantId", TENANT);
        info.put("accountId", ACCOUNT);
        info.put("userId", userId);
        info.put("orgId", "100");
        info.put("client", client);
        info.put("loginIP", "10.0.0.1,10.0.0.2");
        info.put("language", "zh_CN");
        return info;
    }

    private static long gauge(String client) {
        return KDGauge.build("dataset_total_session_" + client, "size").getValue();
    }

    /**
     * An unknown, empty or removed id gives "", as the later assertions show.
     */
    private static String attr(String id, String key) {
        return SessionManager.getAttributeFromSession(id, key);
    }

    @Test
    void createsSessionsInEveryForm() {
        long web = gauge("web");
        long api = gauge("api");
        long other = gauge("other");
        Map<String, String> map = info("11", "web");
        map.put("kdCsrfToken", "old");
        long before = System.currentTimeMillis();
        // newSession writes a new 32-character kdCsrfToken into the caller's map in place of
        // "old".
        String id = SessionManager.newSession(map);
        assertTrue(id.startsWith(ACCOUNT + "_"), id);
        assertEquals(32, map.get("kdCsrfToken").length());
        assertEquals(map.get("kdCsrfToken"), SessionManager.getCSRFTokenValue(id));
        long expires = Long.parseLong(attr(id, "expiredTime"));
        assertTrue(expires >= before + 60_000 && expires <= System.currentTimeMillis() + 60_000, "tenant timeout 60 s");
        // The cached line is userId, orgId, client, account, tenant, first login IP and language,
        // joined by commas.
        assertEquals("11,100,web," + ACCOUNT + "," + TENANT + ",10.0.0.1,zh_CN", SessionManager.getUserIdFromCach(id));

        SessionInfo si = SessionManager.getSessionInfo(info("12", "api"));
        String fromInfo = SessionManager.newSession(si);
        // Both sessions built from si have client api, so the api gauge rises by 2.
        String fromInfoTimed = SessionManager.newSession(si, 30);
        assertEquals("12", attr(fromInfo, "userId"));
        String byArgs = SessionManager.newSession(TENANT, ACCOUNT, "13", 30);
        // With no org, client or language given, those places read "null" and the IP is empty.
        assertEquals("13,null,null," + ACCOUNT + "," + TENANT + ",,null", SessionManager.getUserIdFromCach(byArgs));
        String byTenant = SessionManager.newSession("100", TENANT, "14", "name", "open", "10.0.0.3");
        assertEquals("name", attr(byTenant, "userName"));
        // A session made this way gets an empty CSRF token.
        assertEquals("", SessionManager.getCSRFTokenValue(byTenant));

        // The five sessions move the web, api and other gauges by 1, 2 and 1.
        assertEquals(web + 1, gauge("web"));
        assertEquals(api + 2, gauge("api"));
        assertEquals(other + 1, gauge("other"));
        for (String s : new String[]{id, fromInfo, fromInfoTimed, byArgs, byTenant}) {
            SessionManager.removeSession(s);
        }
    }

    @Test
    void cookiesFollowTheTenantsPropertiesAndSiteUrl() throws Exception {
        HttpResponse<String> secure = call(SECURE, "new?" + query(info("21", "web")), null);
        assertEquals(200, secure.statusCode());
        assertEquals("CP=CAO PSA OUR", secure.headers().firstValue("P3P").orElse(null));
        // The session cookie is named alias + "_sessionid_" + account, and its value is the id.
        HttpCookie session = cookies(secure).get(SECURE + "_sessionid_" + ACCOUNT);
        assertEquals(secure.body(), session.getValue());
        assertEquals("/ierp", session.getPath());
        assertTrue(session.getSecure() && session.isHttpOnly());
        assertEquals(ACCOUNT, cookies(secure).get(SECURE + "_accountid").getValue());

        HttpResponse<String> plain = call(PLAIN, "new?" + query(info("22", "web")), null);
        HttpCookie account = cookies(plain).get(PLAIN + "_accountid");
        // Without a context url the cookie path is "/", and the property turns HttpOnly off.
        assertEquals("/", account.getPath());
        assertFalse(account.getSecure() || account.isHttpOnly());

        Map<String, String> noAccount = info("23", "web");
        noAccount.put("accountId", "");
        // An empty accountId is refused with 400.
        HttpResponse<String> refused = call(PLAIN, "new?" + query(noAccount), null);
        assertEquals(400, refused.statusCode());
        assertEquals("create session error", refused.body());

        // When a name appears twice, the last value, 3, is returned.
        assertEquals("3", call(PLAIN, "cookie?name=x", "x=1; y=2; x=3").body());
        assertEquals("null", call(PLAIN, "cookie?name=x", null).body());
        SessionManager.removeSession(secure.body());
        SessionManager.removeSession(plain.body());
    }

    @Test
    void readsTouchesAndTimesOut() throws Exception {
        // The session lives 2 s from creation.
        String id = SessionManager.newSession(info("31", "web"), 2);
        assertEquals("31", attr(id, "userId"));
        assertEquals("", attr("", "userId"));
        // The cached user line is given 1 s, so it expires before the session does.
        SessionManager.expireCacheValue(id, 1);
        Thread.sleep(1200);
        SessionManager.touchSession(id);
        // Touching renews the session but does not bring the expired cached line back.
        assertNull(SessionManager.getUserIdFromCach(id));
        Thread.sleep(1200);
        assertEquals("31", attr(id, "userId"), "touched at 1.2 s, the session lives to 3.2 s");
        Thread.sleep(2000);
        // At about 5.2 s the session is past its 3.2 s end and reads as "".
        assertEquals("", attr(id, "userId"));

        String other = SessionManager.newSession(info("32", "web"), 60);
        // Only the cached line is dropped; the session itself is removed afterwards.
        SessionManager.removeCacheValue(other);
        assertNull(SessionManager.getUserIdFromCach(other));
        SessionManager.removeSession(other);
    }

    @Test
    void editsTheCurrentSessionAndAllOfAUsersSessions() throws Exception {
        RequestContext rc = SessionTestEnv.context();
        String user = SessionTestEnv.userId();
        String first = SessionManager.newSession(info(user, "web"));
        String second = SessionManager.newSession(info(user, "api"));
        // The per-user session list is awaited, so it may lag behind creation.
        assertTrue(SessionTestEnv.await(() -> SessionQuery.getUserSessions(ACCOUNT, user).size() == 2));
        // The org is changed in every session of the user.
        SessionManager.editOrgSessionByUserId(ACCOUNT, user, "300");
        assertEquals(Map.of(first, "300", second, "300"), SessionManager.getSessionOrgByUserId(ACCOUNT, user));

        // Setting the global session id makes first the session the next three calls edit.
        rc.setGlobalSessionId(first);
        SessionManager.editOrgSession("400");
        SessionManager.editLoginOrgSession("LO");
        SessionManager.editSessionValue(first, "userName", "renamed");
        assertEquals("400", attr(first, "orgId"));
        assertEquals("LO", attr(first, "loginOrg"));
        assertEquals("renamed", attr(first, "userName"));
        // second keeps 300, so only the current session was edited.
        assertEquals("300", attr(second, "orgId"));

        SessionManager.removeSession(first);
        SessionManager.removeSession(second);
        SessionManager.editSessionValue(second, "orgId", "500");
        // Editing a removed session does not bring it back.
        assertEquals("", attr(second, "orgId"), "a removed session stays gone");
        RequestContext.set(null);
        // With no context bound there is no current session, and the call must return without
        // throwing.
        SessionManager.editOrgSession("600");
    }

    @Test
    void copiesSessions() throws Exception {
        String id = SessionManager.newSession(info("51", "web"), 60);
        SessionInfo si = SessionManager.getSessionInfo(info("51", "web"));
        si.setKdCsrfToken("token");
        // The copy gets a new id and carries the CSRF token set on si.
        String copy = SessionManager.copySession(si, 60);
        assertNotEquals(id, copy);
        assertEquals("token", SessionManager.getCSRFTokenValue(copy));
        assertEquals("51", attr(copy, "userId"));
        assertTrue(SessionManager.getUserIdFromCach(copy).startsWith("51,100,web,"));

        Map<String, HttpCookie> cookies = cookies(call(PLAIN, "copy?id=" + id, null));
        // /copy sets cookies for the id it was given, not for a new one.
        assertEquals(id, cookies.get(PLAIN + "_sessionid_" + ACCOUNT).getValue());
        assertEquals(ACCOUNT, cookies.get(PLAIN + "_accountid").getValue());
        // An id with no session is refused the same way an incomplete new session is.
        HttpResponse<String> unknown = call(PLAIN, "copy?id=" + id + "x", null);
        assertEquals(400, unknown.statusCode());
        assertEquals("create session error", unknown.body());
        SessionManager.removeSession(id);
        SessionManager.removeSession(copy);
    }

    @Test
    void removesSessionsWithTheirCacheRowsAndCookie() throws Exception {
        SessionTestEnv.context();
        String user = SessionTestEnv.userId();
        String id = SessionManager.newSession(info(user, "web"));
        String other = SessionManager.newSession(info(user, "api"));
        assertTrue(SessionTestEnv.await(() -> SessionQuery.getUserSessions(ACCOUNT, user).size() == 2));
        long web = gauge("web");

        // The removal cookie keeps the session cookie's path, Secure and HttpOnly, and sets max
        // age 0 so a browser replaces and drops it.
        HttpCookie expired = cookies(call(SECURE, "remove?id=" + id, null)).get(SECURE + "_sessionid_" + ACCOUNT);
        assertEquals(0, expired.getMaxAge());
        assertEquals("/ierp", expired.getPath());
        assertTrue(expired.getSecure() && expired.isHttpOnly());
        // Removing the web session lowers the web gauge by one.
        assertEquals(web - 1, gauge("web"));
        SessionManager.removeSession(other);
        for (String s : new String[]{id, other}) {
            assertEquals("", attr(s, "userId"));
            assertNull(SessionManager.getUserIdFromCach(s));
        }
        // The per-user list empties only after some delay, so it is awaited.
        assertTrue(SessionTestEnv.await(() -> SessionQuery.getUserSessions(ACCOUNT, user).isEmpty()));
    }
}
