package com.example.cas.config;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

/**
 * CAS 完整配置类
 * 
 * 集中管理所有 CAS 相关的 Filter 和 Listener 配置
 * Filter 执行顺序说明（值越小优先级越高）：
 * 
 * 1. corsFilter: 处理跨域请求（最高优先级）
 * 2. singleSignOutFilter: 处理单点登出请求
 * 3. ticketValidationFilter: 验证 Service Ticket (ST)
 * 4. authenticationFilter: 检查用户认证状态
 * 5. httpServletRequestWrapperFilter: 包装请求对象
 * 
 * 另外注册 sessionListener: 监听 Session 销毁事件，配合单点登出
 * 
 * 认证流程：
 * 用户访问 -> AuthenticationFilter 拦截
 *   -> 未登录? 重定向到 CAS 登录页
 *   -> CAS 登录成功 -> 跳回带 ticket 的 URL
 *   -> TicketValidationFilter 验证 ticket
 *   -> 验证通过，允许访问受保护资源
 * 
 * 单点登出流程：
 * CAS 发送登出请求 -> SingleSignOutFilter 处理
 *   -> 匹配 session -> SingleSignOutHttpSessionListener 销毁 session
 */
@Configuration
public class CasConfig {

    @Value("${cas.server-url-prefix}")
    private String serverUrlPrefix;

    @Value("${cas.client-host-url}")
    private String clientHostUrl;

    @Value("${cas.filter.ignore-url-patterns}")
    private String ignoreUrlPatterns;

    /**
     * 配置跨域过滤器
     * 
     * 配置说明：
     * - 仅允许客户端主机地址（cas.client-host-url）所在来源进行跨域请求
     * - 允许携带认证信息（Cookie、Session等）
     * - 允许所有 HTTP 方法和请求头
     * - 预检请求（OPTIONS）结果缓存 1 小时
     * 
     * 注意：允许的来源取自客户端主机地址配置，不使用通配符
     */
    @Bean
    public FilterRegistrationBean<CorsFilter> corsFilterRegistration() {
        // Runs before every CAS filter so a preflight OPTIONS request gets its CORS answer instead
        // of a redirect to the CAS login page.
        FilterRegistrationBean<CorsFilter> bean = new FilterRegistrationBean<>();
        
        CorsConfiguration config = new CorsConfiguration();
        config.setAllowedOrigins(Collections.singletonList(originOf(clientHostUrl))); // 允许的源
        config.setAllowCredentials(true); // 允许携带 Cookie
        config.addAllowedHeader("*"); // 允许所有请求头
        config.addAllowedMethod("*"); // 允许所有 HTTP 方法
        config.setMaxAge(3600L); // 预检请求缓存时间（秒）
        
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // No URL pattern is set on the registration, so the filter maps to every path.
        source.registerCorsConfiguration("/**", config);
        
        bean.setFilter(new CorsFilter(source));
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE); // 最高优先级
        return bean;
    }

    /**
     * 从 URL 中提取来源（协议 + 主机 + 端口）
     */
    private static String originOf(String url) {
        // Throws IllegalArgumentException at startup if the configured URL is malformed.
        URI uri = URI.create(url.trim());
        // getPort() is -1 when no port is written, so no port is appended; an explicit port is
        // kept as written.
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    /**
     * 配置单点登出过滤器
     * 
     * 用于处理 CAS 发起的单点登出请求
     * 当用户在 CAS 服务器登出时，CAS 会向所有已认证的应用发送登出请求
     */
    @Bean
    public FilterRegistrationBean<SingleSignOutFilter> singleSignOutFilter() {
        FilterRegistrationBean<SingleSignOutFilter> bean = new FilterRegistrationBean<>();
        // Must come before ticket validation so it sees the ticket request and records which
        // session it belongs to. It also handles the logout request CAS sends.
        bean.setFilter(new SingleSignOutFilter());

        Map<String, String> initParams = new HashMap<>();
        initParams.put("casServerUrlPrefix", serverUrlPrefix);

        bean.setInitParameters(initParams);
        bean.addUrlPatterns("/*");
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1); // 高优先级
        return bean;
    }

    /**
     * 配置单点登出 Session 监听器
     * 
     * 作用：
     * - 监听 Session 创建和销毁事件
     * - 配合 SingleSignOutFilter，实现登出时销毁对应的 Session
     * - 确保单点登出功能正常工作
     */
    @Bean
    public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> singleSignOutListener() {
        ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> bean = new ServletListenerRegistrationBean<>();
        // Removes a destroyed session from the single sign-out mapping; without it, entries for
        // sessions that expired or were invalidated would stay.
        bean.setListener(new SingleSignOutHttpSessionListener());
        return bean;
    }

    /**
     * 配置票据验证过滤器
     */
    @Bean
    public FilterRegistrationBean<Cas30ProxyReceivingTicketValidationFilter> ticketValidationFilter() {
        FilterRegistrationBean<Cas30ProxyReceivingTicketValidationFilter> bean = new FilterRegistrationBean<>();
        Cas30ProxyReceivingTicketValidationFilter filter = new Cas30ProxyReceivingTicketValidationFilter();
        bean.setFilter(filter);

        Map<String, String> initParams = new HashMap<>();
        initParams.put("casServerUrlPrefix", serverUrlPrefix);
        // Must match serverName in authenticationFilter, because the service URL sent to CAS at
        // login has to match the one used for validation.
        initParams.put("serverName", clientHostUrl);
        // The validated assertion goes into the session under "_const_cas_assertion_", the key
        // CasUserController reads as a fallback.
        initParams.put("useSession", "true"); // 使用 Session 保存认证信息

        bean.setInitParameters(initParams);
        bean.addUrlPatterns("/*");
        // Validates before authenticationFilter, so a request that returns with a ticket already
        // has its assertion when the authentication check runs.
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 2); // 高优先级
        return bean;
    }

    /**
     * 配置认证过滤器
     * 
     * 最终效果：
     * - 未认证：访问需要认证的资源会自动重定向到 CAS 登录页
     * - 认证中：正常访问，不会触发 CAS 服务器
     * - 免认证：直接访问，不需要登录
     */
    @Bean
    public FilterRegistrationBean<AuthenticationFilter> authenticationFilter() {
        FilterRegistrationBean<AuthenticationFilter> bean = new FilterRegistrationBean<>();

        AuthenticationFilter filter = new AuthenticationFilter();
        bean.setFilter(filter);

        Map<String, String> initParams = new HashMap<>();
        initParams.put("casServerUrlPrefix", serverUrlPrefix);
        initParams.put("serverName", clientHostUrl);
        // Requests whose URL matches skip the redirect to CAS and reach the app without a
        // principal.
        initParams.put("ignorePattern", ignoreUrlPatterns); // 免认证路径

        bean.setInitParameters(initParams);
        bean.addUrlPatterns("/*");
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 3); // 高优先级
        return bean;
    }

    /**
     * 配置 HTTP Servlet 请求包装过滤器
     * 
     * 作用：
     * - 封装后 request.getRemoteUser() 得到的就是当前登录用户
     * - 最低优先级执行，在其他过滤器之后
     */
    @Bean
    public FilterRegistrationBean<HttpServletRequestWrapperFilter> httpServletRequestWrapperFilter() {
        FilterRegistrationBean<HttpServletRequestWrapperFilter> bean = new FilterRegistrationBean<>();
        bean.setFilter(new HttpServletRequestWrapperFilter());
        // No order is set, so the default lowest precedence applies and it wraps the request after
        // the assertion exists.
        bean.addUrlPatterns("/*");
        return bean;
    }

}
