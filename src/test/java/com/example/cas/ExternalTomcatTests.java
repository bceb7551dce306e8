/*
 * Starts an embedded Tomcat with an empty root context and lets SpringServletContainerInitializer
 * start the application as a WAR deployment would, then checks that the info path answers a JSON
 * 401 and the login path redirects.
 */
package com.example.cas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.SpringServletContainerInitializer;

/**
 * 外部容器部署测试：如同 Tomcat 部署 WAR，经 SpringServletContainerInitializer 调用 configure() 启动
 */
class ExternalTomcatTests {

    @Test
    void startsThroughConfigureInOutsideTomcat(@TempDir File dir) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.getPath());
        tomcat.setPort(0);
        Context context = tomcat.addContext("", dir.getPath());
        // The initializer instantiates only given classes that implement
        // WebApplicationInitializer, so CasDemoApplication must be one for anything to start.
        context.addServletContainerInitializer(new SpringServletContainerInitializer(),
                Set.of(CasDemoApplication.class));
        // Creates the default connector, which Tomcat does not add by itself; without it start()
        // opens no port.
        tomcat.getConnector();
        tomcat.start();
        try {
            // Port 0 picks a free port, so the real one is read from the connector after start.
            String base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/user/";
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> info = client.send(HttpRequest.newBuilder(URI.create(base + "info")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(info.body().contains("\"code\":401"), info.body());
            HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "login")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(302, login.statusCode());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
