package com.example.cas;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * CAS Demo 主应用类
 * 
 * @SpringBootApplication 注解开启 Spring Boot 自动配置
 * 
 * 说明：
 * 1. 继承 SpringBootServletInitializer 以支持外部 WAR 部署
 * 2. 可作为 JAR 文件运行(java -jar)或部署到外部 Tomcat
 */
@SpringBootApplication
public class CasDemoApplication extends SpringBootServletInitializer {

    /**
     * 内嵌容器启动入口
     */
    public static void main(String[] args) {
        // Embedded-container start only; an external Tomcat uses configure below instead.
        SpringApplication.run(CasDemoApplication.class, args);
    }

    /**
     * 外部容器部署入口
     * 
     * 当部署到外部 Tomcat 时，Tomcat 会调用此方法来配置应用
     * 
     * @param application Spring 应用构建器
     * @return 配置后的应用构建器
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // 不注册 SpringBoot 默认的 errorPageFilter
        setRegisterErrorPageFilter(false);
        return application.sources(CasDemoApplication.class);
    }
}
