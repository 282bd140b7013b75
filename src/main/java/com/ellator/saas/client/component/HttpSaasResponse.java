/*
 * Mutable holder that a dispatched service fills with status, body text and session token; when
 * the response is written, a null status becomes 200 OK and null content becomes an empty body.
 */
package com.ellator.saas.client.component;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * 框架中的response：业务处理的返回状态、内容和会话token
 */
public class HttpSaasResponse {
	/** 返回状态，未设置时为null */
	private HttpResponseStatus status;
	/** 返回内容 */
	private String content;
	/** 返回给客户端的会话id */
	private String token;

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
