/*
 * Serves the /api/user endpoints that report and end the CAS login of the current browser session.
 * The login handler only logs what it can see and then sends the browser to the root of the client
 * host. The info handler looks for the user first in the request principal and then in a CAS
 * Assertion stored in the session, and answers with a code field of 200 or 401 inside the body.
 * Logout invalidates the local session and returns the CAS server logout URL for the front end to
 * follow. Both URLs come from injected properties.
 */
package com.example.cas.controller;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * CAS 用户管理控制器
 * 
 * 提供用户信息查询和登录/登出的前后端分离接口
 */
@RestController
@RequestMapping("/api/user")
public class CasUserController {

    private static final Logger log = LoggerFactory.getLogger(CasUserController.class);

    @Value("${cas.server-logout-url}")
    private String serverLogoutUrl;

    @Value("${cas.client-host-url}")
    private String clientHostUrl;

    /**
     * 登录入口（前后端分离版）
     * 
     * 设计说明：
     * - CAS AuthenticationFilter 会自动拦截未认证请求并跳转到 CAS 登录页
     * - 无论是否取得用户信息，都重定向到前端首页
     * 
     * @param request HttpServletRequest
     */
    @GetMapping("/login")
    public void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The cast assumes that any principal present is an AttributePrincipal; any other
        // Principal type would throw ClassCastException.
        AttributePrincipal principal = (AttributePrincipal) request.getUserPrincipal();

        // 调试日志
        log.debug("登录入口 - UserPrincipal: {}", principal);
        // getSession(false) is used so that this logging never creates a session.
        log.debug("登录入口 - Session ID: {}", request.getSession(false) != null ? request.getSession(false).getId() : "no session");
        log.debug("登录入口 - Request URI: {}", request.getRequestURI());
        log.debug("登录入口 - Query String: {}", request.getQueryString());

        if (principal != null) {
            log.info("登录成功，用户: {}, 重定向到首页", principal.getName());
        } else {
            log.warn("登录入口 - principal 为空，重定向到首页");
        }

        // 重定向到首页
        response.sendRedirect(clientHostUrl + "/");
    }

    /**
     * 获取当前登录用户信息
     * 
     * @param request HttpServletRequest
     * @return 用户信息
     */
    @GetMapping("/info")
    public Map<String, Object> getCurrentUser(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<>();

        // 尝试从 request 获取 UserPrincipal
        AttributePrincipal principal = (AttributePrincipal) request.getUserPrincipal();

        // 如果 request 中没有，尝试从 session 获取 Assertion
        HttpSession session = request.getSession(false);
        Object assertionFromSession = null;
        if (session != null) {
            // Fallback source for the user: whatever the session holds under this key, read
            // without creating a session. The instanceof check below rejects null or any other
            // type.
            assertionFromSession = session.getAttribute("_const_cas_assertion_");

            // 调试日志
            log.debug("获取用户信息 - Session attributes: {}", Collections.list(session.getAttributeNames()));
            log.debug("获取用户信息 - Assertion from session: {}", assertionFromSession);
        }

        // 调试日志
        log.debug("获取用户信息 - UserPrincipal: {}", principal);
        log.debug("获取用户信息 - Session ID: {}", session != null ? session.getId() : "no session");

        // The request principal wins, and the session assertion is read only when the principal is
        // null. Both success branches fill the same username and attributes keys.
        if (principal != null) {
            // 从 request 中获取用户信息
            String username = principal.getName();
            Map<String, Object> attributes = principal.getAttributes();

            result.put("code", 200);
            result.put("msg", "获取用户信息成功");
            result.put("username", username);
            result.put("attributes", attributes);
        } else if (assertionFromSession instanceof Assertion) {
            // 从 session 中获取用户信息
            Assertion sessAssertion = (Assertion) assertionFromSession;
            AttributePrincipal sessPrincipal = sessAssertion.getPrincipal();

            result.put("code", 200);
            result.put("msg", "获取用户信息成功（从session）");
            result.put("username", sessPrincipal.getName());
            result.put("attributes", sessPrincipal.getAttributes());
        } else {
            // The HTTP status stays 200, so only the code field in the body signals that no user
            // is logged in.
            result.put("code", 401);
            result.put("msg", "用户未登录或登录已失效");
        }

        return result;
    }

    /**
     * 登出
     * 
     * @param session HttpSession
     * @return 登出URL
     */
    @GetMapping("/logout")
    public Map<String, Object> logout(HttpSession session) {
        Map<String, Object> result = new HashMap<>();

        // 清除本地 session
        if (session != null) {
            // This ends only the local session; the CAS server's own login stays until the browser
            // visits logoutUrl.
            session.invalidate();
        }

        // 返回 CAS 服务器的登出 URL
        result.put("code", 200);
        result.put("msg", "登出成功，即将跳转至CAS全局登出");
        // With serverLogoutUrl L and clientHostUrl H, the value is L?service=H, and H is appended
        // as is.
        result.put("logoutUrl", serverLogoutUrl + "?service=" + clientHostUrl);

        return result;
    }

}
