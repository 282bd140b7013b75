/*
 * Example endpoints mapped at the root, as "/login" and "/hello". login checks the user parameter,
 * stores it in the session and returns a random UUID token with the user as a JSON string. hello
 * reads that session attribute back together with the client address as a JSON object.
 */
package com.ellator.saas.example;

import com.ellator.saas.client.annotation.ServiceMapping;
import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;
import com.ellator.saas.common.exception.SaasBizException;
import com.ellator.saas.common.util.GsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 示例服务：登录，并问候已登录的用户
 */
@ServiceMapping
public class ExampleService {

    /** 登录：用户存入会话，返回新的token */
    @ServiceMapping("login")
    public void login(HttpSaasRequest request, HttpSaasResponse response) {
        String user = request.getParameter("user");
        // A null or empty user fails before the session is touched, so the client gets the
        // business message.
        if (user == null || user.isEmpty()) {
            throw new SaasBizException("用户名不能为空");
        }
        request.getSession().setAttribute("user", user);
        response.setToken(UUID.randomUUID().toString());
        // Gson quotes the string, so "tom" becomes "\"tom\"".
        response.setContent(GsonUtil.toJson(user));
    }

    /** 问候：返回会话中的用户和客户端地址 */
    @ServiceMapping("hello")
    public void hello(HttpSaasRequest request, HttpSaasResponse response) {
        // LinkedHashMap keeps insertion order, so the JSON always lists user before remoteAddr.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("user", request.getSession().getAttribute("user"));
        result.put("remoteAddr", request.getRemoteAddr());
        response.setContent(GsonUtil.toJson(result));
    }
}
