/*
 * Runs the application end to end over real HTTP: the CAS server from stubs starts on a free port,
 * then the application starts through main on another port, with the CAS addresses passed as
 * command-line properties. Each test uses HttpClient as a browser that keeps cookies but leaves
 * redirects unfollowed, so every 302 is checked and followed by hand.
 */
package com.example.cas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import cas.CasServer;

/**
 * 端到端测试：经 main() 内嵌启动的服务（真实端口）与 stubs/ 中的 CAS 替身
 *
 * 跨域请求发往 127.0.0.1，来源为客户端地址（localhost），二者是不同来源
 */
class CasDemoApplicationTests {

    private static HttpServer cas;
    private static String app;
    private static String casUrl;

    @BeforeAll
    static void start() throws Exception {
        // CasServer.start reads stubs/cas/users.properties relative to the working directory, so
        // these tests must run from the project root.
        cas = CasServer.start(0);
        casUrl = "http://localhost:" + cas.getAddress().getPort() + "/cas";
        int port;
        // The port is found and the socket closed before main runs, because the application's own
        // URL must be known ahead of startup for cas.client-host-url.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        app = "http://localhost:" + port;
        CasDemoApplication.main(new String[] {"--server.port=" + port, "--cas.client-host-url=" + app,
                "--cas.server-url-prefix=" + casUrl, "--cas.server-logout-url=" + casUrl + "/logout"});
    }

    @AfterAll
    static void stop() {
        cas.stop(0);
    }

    /** 带 Cookie、不自动跟随重定向的浏览器 */
    private final HttpClient browser = newBrowser();

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own cookie
     * jar.
     */
    private static HttpClient newBrowser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String url) throws Exception {
        return get(browser, url);
    }

    /**
     * On success CAS sets its CASTGC cookie in this client and redirects to the login endpoint
     * with a ticket.
     */
    private HttpResponse<String> signIn(String password) throws Exception {
        String form = "username=alice&password=" + password + "&service=" + app + "/api/user/login";
        return browser.send(HttpRequest.newBuilder(URI.create(casUrl + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Throws NoSuchElementException if a 302 carries no Location header.
     */
    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void redirectsToCasLoginExceptIgnoredPaths() throws Exception {
        assertEquals(casUrl + "/login?service=" + URLEncoder.encode(app + "/api/user/login", StandardCharsets.UTF_8),
                location(get(app + "/api/user/login")));
        // The info path answers a JSON 401 even with a query string, while infox below still
        // redirects, so the ignore rule does not match by prefix.
        assertTrue(get(app + "/api/user/info?t=1").body().contains("\"code\":401"));
        location(get(app + "/api/user/infox"));
    }

    private HttpResponse<String> preflight(String origin) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(app.replace("localhost", "127.0.0.1") + "/api/user/info"))
                .header("Origin", origin).header("Access-Control-Request-Method", "GET")
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void corsAllowsOnlyClientOrigin() throws Exception {
        HttpResponse<String> allowed = preflight(app);
        assertEquals(200, allowed.statusCode());
        assertEquals(app, allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("true", allowed.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
        assertEquals("3600", allowed.headers().firstValue("Access-Control-Max-Age").orElse(null));
        // Any origin other than the client host URL is refused.
        assertEquals(403, preflight("http://other.test").statusCode());
    }

    @Test
    void signInThenSingleSignOut() throws Exception {
        assertTrue(signIn("wrong").body().contains("用户名或密码错误"));
        String ticketUrl = location(signIn("alice123"));
        assertTrue(ticketUrl.startsWith(app + "/api/user/login?ticket=ST-"), ticketUrl);
        // Following the ticket URL makes the application validate the ticket with CAS and redirect
        // to the login URL without the ticket, which then redirects to the site root.
        String back = location(get(ticketUrl));
        assertTrue(back.startsWith(app + "/api/user/login") && !back.contains("ticket"), back);
        assertEquals(app + "/", location(get(back)));
        String info = get(app + "/api/user/info").body();
        // isFromNewLogin is true because this ticket came from a password POST rather than an
        // existing CAS cookie.
        assertTrue(info.contains("\"code\":200") && info.contains("\"username\":\"alice\"")
                && info.contains("\"isFromNewLogin\":\"true\""), info);

        // The CASTGC cookie reaches CAS because its path is /cas; CAS posts each logout request
        // before it answers, so the session is already gone on the next call.
        location(get(casUrl + "/logout?service=" + app));
        assertTrue(get(app + "/api/user/info").body().contains("\"code\":401"));
    }

    @Test
    void localLogoutEndsSession() throws Exception {
        get(location(signIn("alice123")));
        assertTrue(get(app + "/api/user/logout").body()
                .contains("\"logoutUrl\":\"" + casUrl + "/logout?service=" + app + "\""));
        assertTrue(get(app + "/api/user/info").body().contains("\"code\":401"));
    }

    @Test
    void madeUpOrUsedTicketIsRefused() throws Exception {
        String ticketUrl = location(signIn("alice123"));
        get(ticketUrl);
        for (String url : new String[] {ticketUrl, app + "/api/user/login?ticket=ST-made-up"}) {
            // A fresh client has no session cookie, so each URL is judged by its ticket alone; the
            // used ticket was removed by CAS when first validated.
            HttpClient other = newBrowser();
            assertTrue(get(other, url).statusCode() >= 400, url);
            assertTrue(get(other, app + "/api/user/info").body().contains("\"code\":401"));
        }
    }
}
