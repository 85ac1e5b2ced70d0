/*
 * Posts to "/rest", where a "method" value such as "goods.query" names a service bean and one of
 * its methods. GoodsProbe is the "goods" bean: it echoes session fields and body values, or throws
 * chosen exceptions. With it the tests see how the session is built from request parameters or
 * from a JSON "session" parameter, how versionCode picks a different method, and how exceptions
 * turn into returncode and data. One test goes over real HTTP on the random port through
 * RestBaseUtils; the others use MockMvc. serviceAssertRules checks the exception class and code
 * that each ServiceAssert check throws.
 */
package com.product.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.RestBaseUtils;
import com.product.util.ServiceAssert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Service;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public class ProductControllerTest {

    /**
     * The bean name "goods" is the part of "method" before the dot, so this class must be picked
     * up under exactly that name.
     */
    @Service("goods")
    public static class GoodsProbe {
        /**
         * Echoes the session's ent_id and user_name and the body's code, so a test can see what
         * the controller put in each.
         */
        public ServiceResponse query(ServiceSession session, JSONObject param) {
            JSONObject data = new JSONObject();
            data.put("ent_id", session.getEnt_id());
            data.put("user_name", session.getUser_name());
            data.put("code", param.get("code"));
            return ServiceResponse.buildSuccess(data);
        }

        /**
         * The call with versionCode 2 expects this method's answer instead of query's, with the
         * shop code taken from the JSON session parameter.
         */
        public ServiceResponse query_2(ServiceSession session, JSONObject param) {
            return ServiceResponse.buildSuccess("v2 " + session.getShop_code());
        }

        public ServiceResponse coded(ServiceSession session, JSONObject param) {
            throw new ServiceRuntimeException("20001", "coded failure");
        }

        public ServiceResponse illegal(ServiceSession session, JSONObject param) {
            throw new IllegalArgumentException("bad argument");
        }

        /**
         * The test expects the cause's message, "inner cause", in data rather than "outer".
         */
        public ServiceResponse broken(ServiceSession session, JSONObject param) {
            throw new IllegalStateException("outer", new RuntimeException("inner cause"));
        }
    }

    @Autowired
    private MockMvc mvc;

    @LocalServerPort
    private int port;

    /**
     * The varargs are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException. A
     * null body is sent as an empty body, and the response text is parsed as JSON.
     */
    private JSONObject call(String body, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/rest").content(body == null ? "" : body);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void dispatchesToTheServiceBean() throws Exception {
        // ent_id arrives as the string "1" and comes back as the number 1, so the controller
        // converts parameters into the session's types.
        JSONObject response = call("{\"code\":\"A1\"}", "method", "goods.query", "ent_id", "1", "user_id", "2", "user_name", "u");
        assertEquals("0", response.getString("returncode"));
        assertEquals(1, response.getJSONObject("data").getIntValue("ent_id"));
        assertEquals("u", response.getJSONObject("data").getString("user_name"));
        assertEquals("A1", response.getJSONObject("data").getString("code"));

        response = call(null, "method", "goods.query", "versionCode", "2", "session", "{\"shop_code\":\"001\"}");
        assertEquals("v2 001", response.getString("data"));
    }

    @Test
    public void takesTheSessionThatRestBaseUtilsSends() {
        JSONObject session = new JSONObject();
        session.put("ent_id", 7);
        // The "{session}" placeholder is expected to be filled from the session object, and the
        // service reads ent_id 7 from it.
        String answer = RestBaseUtils.onHttpPost("http://127.0.0.1:" + port + "/rest?method=goods.query&session={session}",
                session, "{\"code\":\"A1\"}", String.class);
        assertEquals(7, JSON.parseObject(answer).getJSONObject("data").getIntValue("ent_id"));
    }

    @Test
    public void failuresComeBackWithTheirCodes() throws Exception {
        // A ServiceRuntimeException's own code and message become returncode and data unchanged.
        JSONObject response = call(null, "method", "goods.coded");
        assertEquals("20001", response.getString("returncode"));
        assertEquals("coded failure", response.getString("data"));

        // Any other exception is reported as 10000 with its message.
        response = call(null, "method", "goods.illegal");
        assertEquals("10000", response.getString("returncode"));
        assertEquals("bad argument", response.getString("data"));

        response = call(null, "method", "goods.broken");
        assertEquals("10000", response.getString("returncode"));
        assertEquals("inner cause", response.getString("data"));

        // An unknown method or an unknown bean also gives 10000 instead of an HTTP error.
        assertEquals("10000", call(null, "method", "goods.missing").getString("returncode"));
        assertEquals("10000", call(null, "method", "nobean.query").getString("returncode"));
    }

    @Test
    public void serviceAssertRules() {
        expect(() -> ServiceAssert.notNull(null, "was null"), ServiceRuntimeException.class, "10000");
        expect(() -> ServiceAssert.isTrue(false, "was false"), ServiceRuntimeException.class, "10000");
        // Failure code 10003 becomes NotDataRuntimeException and keeps that code, while another
        // code such as 50003 becomes a plain ServiceRuntimeException with 10000.
        expect(() -> ServiceAssert.isSuccess(ServiceResponse.buildFailure(null, "10003", "none")), NotDataRuntimeException.class, "10003");
        expect(() -> ServiceAssert.isSuccess(ServiceResponse.buildFailure(null, "50003", "missing")), ServiceRuntimeException.class, "10000");
        // Checks that pass must throw nothing.
        ServiceAssert.isSuccess(ServiceResponse.buildSuccess(null));
        ServiceAssert.notNull("x", "not null");
    }

    /**
     * The class is compared exactly, so a subclass where the parent is expected fails. An
     * exception outside ServiceRuntimeException propagates and fails the test, and no exception at
     * all ends in AssertionError.
     */
    private void expect(Runnable action, Class<? extends ServiceRuntimeException> type, String code) {
        try {
            action.run();
        } catch (ServiceRuntimeException e) {
            assertEquals(type, e.getClass());
            assertEquals(code, e.getCode());
            return;
        }
        throw new AssertionError("no exception");
    }
}
