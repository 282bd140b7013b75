/*
 * Exercises NettyDispatcherServiceImpl directly, without any network. registerServices starts a
 * Spring context once so ServiceMappingProcessor registers the mapped methods of TestService and
 * OtherService. Those mappings stay usable after the context closes, because every test dispatches
 * afterwards. call builds a GET request, resolves its query parameters the way the HTTP handler
 * does, runs service and returns the filled response. The tests cover path joining, signature
 * checks, error JSON, token sessions and filters.
 */
package com.ellator.saas.client.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellator.saas.client.annotation.ServiceMapping;
import com.ellator.saas.client.annotation.ServiceMappingProcessor;
import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;
import com.ellator.saas.client.component.SaasFilter;
import com.ellator.saas.client.component.SimpleHttpSessionManager;
import com.ellator.saas.common.exception.SaasBizException;
import com.ellator.saas.common.exception.SaasException;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationConfigurationException;

/**
 * 路由注册、分发、错误返回、会话和过滤器的测试
 */
public class NettyDispatcherServiceImplTest {
    /**
     * Expected body for an unmapped URI. It is returned as content rather than as a 404 status,
     * uses a colon after the prefix, and has no data field.
     */
    private static final String NOT_FOUND = "{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"系统内部发生错误:请求的服务不存在\"}";
    /**
     * JUnit 4 builds a new test instance for each test method, so a filter or session manager
     * installed by one test does not reach the others.
     */
    private NettyDispatcherServiceImpl dispatcher = new NettyDispatcherServiceImpl();

    /**
     * The prefix "/test/" plus the method path "/ok" must resolve to "/test/ok", so slashes on
     * either side of the parts collapse to one.
     */
    @ServiceMapping("/test/")
    public static class TestService {
        @ServiceMapping("/ok")
        public void ok(HttpSaasRequest request, HttpSaasResponse response) {
            response.setContent("ok");
        }

        @ServiceMapping("fail")
        public void fail(HttpSaasRequest request, HttpSaasResponse response) {
            // With no code parameter the method throws a business exception; otherwise it throws a
            // SaasException carrying the parsed code.
            String code = request.getParameter("code");
            if (code == null) {
                throw new SaasBizException("余额不足");
            }
            throw new SaasException(Integer.parseInt(code), "code " + code);
        }

        @ServiceMapping("error")
        public void error(HttpSaasRequest request, HttpSaasResponse response) {
            throw new IllegalStateException("boom");
        }

        @ServiceMapping("login")
        public void login(HttpSaasRequest request, HttpSaasResponse response) {
            request.getSession().setAttribute("user", request.getParameter("user"));
            // A fixed token, so the session test knows which token the dispatcher should hand out.
            response.setToken("t1");
        }

        @ServiceMapping("user")
        public void user(HttpSaasRequest request, HttpSaasResponse response) {
            // String.valueOf turns a missing attribute into the text "null", which the logout
            // assertion relies on.
            response.setContent(String.valueOf(request.getSession().getAttribute("user")));
        }

        @ServiceMapping("logout")
        public void logout(HttpSaasRequest request, HttpSaasResponse response) {
            request.getSession().invalidate();
        }
    }

    /**
     * A prefix with no slashes, combined with method paths written with and without a leading
     * slash.
     */
    @ServiceMapping("other")
    public static class OtherService {
        @ServiceMapping("/x")
        public void x(HttpSaasRequest request, HttpSaasResponse response) {
            response.setContent("x");
        }

        @ServiceMapping("y")
        public void y(HttpSaasRequest request, HttpSaasResponse response) {
            response.setContent("y");
        }
    }

    /**
     * Its mapped method lacks the response parameter. It is left out of registerServices and used
     * only to check that startup fails.
     */
    @ServiceMapping("bad")
    public static class BadService {
        @ServiceMapping("x")
        public void x(HttpSaasRequest request) {}
    }

    /** 过滤器：allow决定是否放行，status为拒绝时自己设置的状态 */
    static class TestFilter implements SaasFilter {
        /**
         * Defaults to false, so a fresh filter refuses every request until the test sets it.
         */
        boolean allow;
        HttpResponseStatus status;
        int afterCount;

        public boolean filter(String uri, HttpSaasRequest request, HttpSaasResponse response) {
            // The status is written even when null, so a refusal with no status shows what the
            // dispatcher itself puts in.
            response.setStatus(status);
            return allow;
        }

        public int filterStatus(String uri, HttpSaasRequest request, HttpSaasResponse response) {
            return 0;
        }

        public void afterFilter(String uri, HttpSaasRequest request, HttpSaasResponse response) {
            // Counts the calls, so the test can tell which requests reached afterFilter.
            afterCount++;
        }
    }

    @BeforeClass
    public static void registerServices() {
        // The context exists only so the processor sees the service beans, and it is closed at
        // once.
        new AnnotationConfigApplicationContext(ServiceMappingProcessor.class, TestService.class, OtherService.class)
                .close();
    }

    private HttpSaasResponse call(String uri, String header, String value) {
        DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
        if (header != null) {
            httpRequest.headers().set(header, value);
        }
        // Built without a channel context, unlike the handler, so nothing here depends on a live
        // connection.
        HttpSaasRequest request = new HttpSaasRequest(httpRequest);
        request.resolveMultipart(new QueryStringDecoder(uri).parameters());
        HttpSaasResponse response = new HttpSaasResponse();
        dispatcher.service(request, response);
        return response;
    }

    private String content(String uri) {
        return call(uri, null, null).getContent();
    }

    @Test
    public void registersPrefixAndPathWithOrWithoutSlashes() {
        // The query string "?a=1" must not affect which method the path selects.
        assertEquals("ok", content("/test/ok?a=1"));
        assertEquals("x", content("/other/x"));
        assertEquals("y", content("/other/y"));
    }

    @Test
    public void mappedMethodWithOtherSignatureFailsContextStart() {
        try {
            new AnnotationConfigApplicationContext(ServiceMappingProcessor.class, BadService.class);
            // This runs only if startup accepted the bad signature; the AssertionError is not a
            // BeanCreationException, so it escapes the catch and fails the test.
            throw new AssertionError("context started");
        } catch (BeanCreationException e) {
            assertTrue(e.getMostSpecificCause() instanceof AnnotationConfigurationException);
        }
    }

    @Test
    public void errorsAnswerAjaxResults() {
        assertEquals(NOT_FOUND, content("/nope"));
        // A SaasBizException message is passed through as-is.
        assertEquals("{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"余额不足\"}", content("/test/fail"));
        // Known codes 9001 and 9004 map to the generic error prefix, a comma and the code's
        // description. An unknown code such as 7 gets the exception prefix, a colon and the
        // exception message.
        assertEquals("{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"系统内部发生错误,获取租户配置信息错误\"}",
                content("/test/fail?code=9001"));
        assertEquals("{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"系统内部发生错误,请求的服务不存在\"}",
                content("/test/fail?code=9004"));
        assertEquals("{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"系统内部发生异常:code 7\"}",
                content("/test/fail?code=7"));
        // Any other exception gives status ERROR. Only the prefix is checked, because the rest
        // depends on the exception text.
        assertTrue(content("/test/error").startsWith("{\"status\":\"ERROR\",\"message\":\"系统内部发生异常:"));
    }

    @Test
    public void sessionFollowsTokenInHeaderOrCookieUntilInvalidated() {
        // Sessions are enabled only in this test, by installing the manager on this test's own
        // dispatcher.
        dispatcher.setHttpSessionManager(new SimpleHttpSessionManager());
        // A token the server never issued brings back no token.
        assertNull(call("/test/user", NettyHttpHeaders.Names.X_AUTH_TOKEN, "chosen").getToken());
        String token = call("/test/login?user=tom", null, null).getToken();
        assertEquals("t1", token);
        assertEquals("tom", call("/test/user", NettyHttpHeaders.Names.X_AUTH_TOKEN, token).getContent());
        // The token is also found inside a Cookie header that holds other cookies, here "a=b;
        // X-Auth-Token=t1".
        assertEquals("tom", call("/test/user", "Cookie", "a=b; X-Auth-Token=" + token).getContent());
        call("/test/logout", NettyHttpHeaders.Names.X_AUTH_TOKEN, token);
        // Once the session is invalidated, the same token no longer finds the stored user, so the
        // content is "null".
        assertEquals("null", call("/test/user", NettyHttpHeaders.Names.X_AUTH_TOKEN, token).getContent());
    }

    @Test
    public void filterRefusesOrLetsThroughAndCallsAfterFilter() {
        TestFilter filter = new TestFilter();
        dispatcher.setFilter(filter);
        HttpSaasResponse response = call("/test/ok", null, null);
        // A refusal without a status from the filter yields 401, and the null content shows the
        // service never ran.
        assertEquals(HttpResponseStatus.UNAUTHORIZED, response.getStatus());
        assertNull(response.getContent());
        filter.status = HttpResponseStatus.FORBIDDEN;
        // A status the filter sets itself is kept.
        assertEquals(HttpResponseStatus.FORBIDDEN, call("/test/ok", null, null).getStatus());
        filter.allow = true;
        assertEquals("ok", content("/test/ok"));
        // Three calls were made but only the allowed one counts, so afterFilter runs only for
        // requests that pass the filter.
        assertEquals(1, filter.afterCount);
    }
}
