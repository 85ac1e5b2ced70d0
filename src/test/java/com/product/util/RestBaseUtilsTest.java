/*
 * Tests RestBaseUtils against a local HTTP server started once per class. The server echoes each
 * request as "method rawQuery contentType body", but /hang gets no reply. The tests check the
 * encoding of query variables, the per-call timeouts, URL decoding and the rewriting of discovery
 * error messages.
 */
package com.product.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpServer;

public class RestBaseUtilsTest {

    private static HttpServer server;

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The context is built only for its side effect, and its reference is not kept.
        new AnnotationConfigApplicationContext(RestTemplate.class, SpringContext.class);
        // Port 0 lets the OS pick a free port, and base is later built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The body is read before the /hang check, so every request is fully consumed.
            String body = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // /hang sends no headers and leaves the exchange open, so the client waits until its
            // read timeout.
            if (ex.getRequestURI().getPath().equals("/hang")) {
                return;
            }
            // A missing query or Content-Type prints as "null", and an empty body leaves a
            // trailing space.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void callsTheEndpoint() {
        // Each call's timeouts stay off the shared template.
        ClientHttpRequestFactory shared = RestBaseUtils.getRestTemplate().getRequestFactory();
        String post = RestBaseUtils.onHttpPost(base + "/echo?session={session}",
                Collections.singletonMap("k", "v"), "{\"a\": 1}", String.class);
        // The JSON map is escaped twice, so "{" becomes %7B and then %257B. The body is
        // re-serialized without whitespace.
        assertEquals("POST session=%257B%2522k%2522:%2522v%2522%257D application/json;charset=UTF-8 {\"a\":1}", post);
        assertEquals("session={'k':'v'}", RestBaseUtils.onURLDecoder(post.split(" ")[1], "UTF-8"));
        String get = RestBaseUtils.onHttpGet(0, 1000, 1000, null, base + "/echo?id={id}",
                Collections.singletonMap("id", "7"), String.class, null, RestBaseUtilsTest.class);
        // The GET sends no body and no Content-Type, so the echo ends "null ".
        assertEquals("GET id=7 null ", get);
        try {
            RestBaseUtils.onHttpPost(base + "/hang?session={session}", "s", "{}", String.class);
            fail();
        } catch (ResourceAccessException e) {
            assertTrue(e.getMessage().contains("Read timed out"));
        }
        // The same factory instance afterwards shows that the per-call timeouts did not replace
        // the shared one.
        assertSame(shared, RestBaseUtils.getRestTemplate().getRequestFactory());
    }

    @Test
    public void decodesLowerCaseEscapes() {
        // Lower-case escapes decode through both layers, so "%257b" becomes "%7b" and then "{".
        assertEquals("{'k':1}", RestBaseUtils.onURLDecoder("%257b%2522k%2522%253a1%257d", "UTF-8"));
        // An unknown charset returns the input unchanged.
        assertEquals("%7b", RestBaseUtils.onURLDecoder("%7b", "no-such-charset"));
    }

    @Test
    public void rewritesDiscoveryErrors() {
        assertEquals("未发现可用的商品服务:goods", RestBaseUtils.onErrorDiscovery("商品", "",
                "com.netflix.client.ClientException: Load balancer does not have available server for client: goods"));
        assertEquals("执行商品远程POST请求【http://goods/rest】超时",
                RestBaseUtils.onErrorDiscovery("商品", "", "Read timed out executing POST http://goods/rest"));
        assertEquals("注册中心【eureka】服务商品【goods】不可用", RestBaseUtils.onErrorDiscovery("商品",
                "http://goods/rest", "java.lang.IllegalStateException: No instances available for eureka"));
        // A message matching no known pattern is returned as is.
        assertEquals("other", RestBaseUtils.onErrorDiscovery("商品", "http://goods/rest", "other"));
    }
}
