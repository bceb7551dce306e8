/*
 * Serves a minimal CAS login, CAS 3.0 ticket validation and logout with back-channel single
 * sign-out from in-memory maps on the JDK HttpServer.
 */
package cas;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * CAS 服务端替身（stand-in，并非真正的 CAS 服务端）
 *
 * 仅用于本机开发与测试，只实现本项目 CAS 客户端用到的部分：
 * 1. /cas/login: 登录表单、校验 users.properties 中的用户、签发一次性 Service Ticket (ST)
 * 2. /cas/p3/serviceValidate: CAS 3.0 票据验证（XML 应答，含用户属性）
 * 3. /cas/logout: 结束登录，并向每个取得过票据的服务 POST logoutRequest（单点登出）
 *
 * 启动（项目根目录）：java stubs/cas/CasServer.java [端口，默认 8081]
 */
public class CasServer {

    /** 登录状态 Cookie 名 */
    private static final String TGC = "CASTGC";

    /** 一次登录（TGT）：用户、登录时间、签发过的票据 -> 服务地址 */
    private record Login(String user, Instant time, Map<String, String> services) {
    }

    /** 一张服务票据：所属服务地址、所属登录、是否来自新登录 */
    private record Ticket(String service, Login login, boolean newLogin) {
    }

    private final Properties users = new Properties();
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final HttpClient client = HttpClient.newHttpClient();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("CAS 替身已启动: http://localhost:" + server.getAddress().getPort() + "/cas");
    }

    /**
     * 在指定端口启动（0 为任意空闲端口），用户取自 stubs/cas/users.properties
     */
    public static HttpServer start(int port) throws IOException {
        CasServer cas = new CasServer();
        try (InputStream in = Files.newInputStream(Path.of("stubs/cas/users.properties"))) {
            cas.users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cas/login", cas::login);
        server.createContext("/cas/p3/serviceValidate", cas::serviceValidate);
        server.createContext("/cas/logout", cas::logout);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * 登录：已登录（带 CASTGC）则直接签发票据，否则显示或校验登录表单
     */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        // A POST is checked without the execution token the real CAS login flow requires, so the
        // form can be posted directly as the tests do.
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String name = params.getOrDefault("username", "");
            String password = params.getOrDefault("password", "");
            if (name.isEmpty() || !password.equals(users.getProperty(name))) {
                form(ex, params.get("service"), "用户名或密码错误");
                return;
            }
            // Logins never expire in this stub, unlike CAS, whose ticket-granting tickets time
            // out.
            String tgt = "TGT-" + UUID.randomUUID();
            Login login = new Login(name, Instant.now(), new ConcurrentHashMap<>());
            logins.put(tgt, login);
            ex.getResponseHeaders().add("Set-Cookie", TGC + "=" + tgt + "; Path=/cas; HttpOnly");
            issueTicket(ex, login, params.get("service"), true);
            return;
        }
        Login login = logins.get(cookie(ex));
        // Any service URL is accepted here; CAS issues tickets only for services in its registry.
        if (login != null && params.get("service") != null) {
            issueTicket(ex, login, params.get("service"), false);
        } else {
            form(ex, params.get("service"), login != null ? "已登录: " + login.user() : "");
        }
    }

    private void issueTicket(HttpExchange ex, Login login, String service, boolean newLogin) throws IOException {
        if (service == null) {
            send(ex, 200, "text/html", "<p>登录成功: " + login.user() + "</p>");
            return;
        }
        // Service tickets here have no time limit, whereas CAS expires them shortly after issue.
        String st = "ST-" + UUID.randomUUID();
        tickets.put(st, new Ticket(service, login, newLogin));
        login.services().put(st, service);
        ex.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
        send(ex, 302, "text/plain", "");
    }

    private void form(HttpExchange ex, String service, String message) throws IOException {
        send(ex, 200, "text/html", "<html><body><h3>CAS 登录（替身）</h3><p>" + message + "</p>"
                + "<form method=\"post\" action=\"/cas/login\">"
                + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service == null ? "" : service) + "\">"
                + "用户名 <input name=\"username\"> 密码 <input type=\"password\" name=\"password\">"
                + " <button type=\"submit\">登录</button></form></body></html>");
    }

    /**
     * CAS 3.0 票据验证：票据只能使用一次，无论成功与否
     */
    private void serviceValidate(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        Ticket ticket = tickets.remove(params.getOrDefault("ticket", ""));
        String body;
        if (ticket == null) {
            body = failure("INVALID_TICKET", "票据无效或已使用");
        } else if (!withoutSessionId(ticket.service()).equals(withoutSessionId(params.getOrDefault("service", "")))) {
            body = failure("INVALID_SERVICE", "票据不属于该服务");
        } else {
            body = "<cas:authenticationSuccess><cas:user>" + ticket.login().user() + "</cas:user><cas:attributes>"
                    + "<cas:authenticationDate>" + ticket.login().time() + "</cas:authenticationDate>"
                    + "<cas:isFromNewLogin>" + ticket.newLogin() + "</cas:isFromNewLogin>"
                    + "</cas:attributes></cas:authenticationSuccess>";
        }
        send(ex, 200, "application/xml",
                "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
    }

    private static String failure(String code, String message) {
        return "<cas:authenticationFailure code=\"" + code + "\">" + message + "</cas:authenticationFailure>";
    }

    /**
     * 登出：结束登录，向每个服务发送单点登出请求，清除 Cookie
     */
    private void logout(HttpExchange ex) throws IOException {
        Login login = logins.remove(cookie(ex));
        if (login != null) {
            // Logout requests go out one after another before the response is sent, whereas CAS by
            // default sends them asynchronously.
            login.services().forEach((ticket, service) -> sendLogoutRequest(login.user(), ticket, service));
        }
        ex.getResponseHeaders().add("Set-Cookie", TGC + "=; Path=/cas; Max-Age=0");
        String service = params(ex.getRequestURI().getRawQuery()).get("service");
        if (service != null) {
            // This stub always follows the service parameter, while CAS by default ignores it
            // unless following redirects after logout is enabled.
            ex.getResponseHeaders().add("Location", service);
            send(ex, 302, "text/plain", "");
        } else {
            send(ex, 200, "text/html", "<p>已退出登录</p>");
        }
    }

    private void sendLogoutRequest(String user, String ticket, String service) {
        String saml = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\">"
                + "<saml:NameID>" + user + "</saml:NameID><samlp:SessionIndex>" + ticket
                + "</samlp:SessionIndex></samlp:LogoutRequest>";
        HttpRequest request = HttpRequest.newBuilder(URI.create(withoutSessionId(service)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(
                        "logoutRequest=" + URLEncoder.encode(saml, StandardCharsets.UTF_8)))
                .build();
        try {
            client.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            System.err.println("单点登出请求失败: " + service + " " + e);
        }
    }

    /** 去掉服务地址中的 ;jsessionid=...（CAS 客户端在新 Session 时会附加） */
    private static String withoutSessionId(String url) {
        return url.replaceFirst(";jsessionid=[^?#]*", "");
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(TGC)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
