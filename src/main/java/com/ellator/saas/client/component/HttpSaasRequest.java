/*
 * Request wrapper that copies an incoming Netty request's version, method, URI and headers, and
 * takes the auth token from the X-Auth-Token header or, failing that, from a cookie of the same
 * name. Other code fills in the rest of its per-request data: form parameters through
 * resolveMultipart, an uploaded file, an input stream, the bound session and the channel context
 * used to find the client address. getPath strips the query string and yields the key that routing
 * uses.
 */
package com.ellator.saas.client.component;

import com.ellator.saas.client.netty.NettyHttpHeaders;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.FileUpload;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 框架中的request：对HttpRequest进行包装
 * 
 */
public final class HttpSaasRequest extends DefaultFullHttpRequest {
	/**
	 * Parameter name to all of its values, filled only through resolveMultipart.
	 */
	private final Map<String, List<String>> multipartParameters = new HashMap<String, List<String>>();
	private FileUpload fileUpload;
	private InputStream inputStream;
	private String token;
	private HttpSaasSession session;
	/**
	 * Held so getRemoteAddr can read the socket's remote address.
	 */
	private ChannelHandlerContext ctx;

    public HttpSaasRequest(HttpRequest request) {
        super(request.getProtocolVersion(), request.getMethod(), request.getUri());
        headers().set(request.headers());
        String requestToken = request.headers().get(NettyHttpHeaders.Names.X_AUTH_TOKEN);
        // A header token counts only if it has non-whitespace characters; a blank header falls
        // through to the cookies, and with neither present the token stays null.
        if (null != requestToken && requestToken.trim().length() > 0) {
            this.token = requestToken;
        } else {
            String value = request.headers().get("Cookie");
            Set<Cookie> cookies;
            if (value == null) {
                cookies = Collections.emptySet();
            } else {
                cookies = CookieDecoder.decode(value);
            }
            if (!cookies.isEmpty()) {
                for (Cookie cookie : cookies) {
                    if (NettyHttpHeaders.Names.X_AUTH_TOKEN.equals(cookie.getName())) {
                		this.token = cookie.getValue();
                		// The first matching cookie wins, and returning here stops the search.
                		return;
                    }
                }
            }
        }
    }
    
    public HttpSaasRequest(HttpRequest request,ChannelHandlerContext ctx) {
    	this(request);
    	this.ctx = ctx;
    }
    
	/**
	 * This constructor copies no headers and resolves no token, so getToken returns null until
	 * resolveToken is called.
	 */
	public HttpSaasRequest(HttpVersion httpVersion, HttpMethod method, String uri) {
		super(httpVersion, method, uri);
	}

	public String getParameter(String name) {
		List<String> values = multipartParameters.get(name);
		if (values != null) {
			// Returns the first value, or null when the name is absent or its list is empty.
			return values.size() > 0 ? values.get(0) : null;
		} else {
			return null;
		}
	}

	public List<String> getParameterValues(String name) {
		// Returns the stored list itself, or null for an unknown name.
		return multipartParameters.get(name);
	}

	public void resolveMultipart(String name, List<String> values) {
		// Replaces any earlier values for this name.
		multipartParameters.put(name, values);
	}

	public void resolveMultipart(Map<String,List<String>> params) {
		// Merges the given map in; keys present in both take the new values, and keys only in the
		// old map remain.
		for (String key : params.keySet()) {
			multipartParameters.put(key, params.get(key));
		}
	}
	
	public String getToken() {
		return token;
	}

    /** 根据 request解析出token信息，来自请求头或cookie*/
	@Deprecated
    public void resolveToken(HttpRequest request) {
        // Uses the same rules as the constructor; when neither a header nor a matching cookie is
        // found, the current token is left unchanged.
        String requestToken = request.headers().get(NettyHttpHeaders.Names.X_AUTH_TOKEN);
        if (null != requestToken && requestToken.trim().length() > 0) {
            this.token = requestToken;
        } else {
            String value = request.headers().get("Cookie");
            Set<Cookie> cookies;
            if (value == null) {
                cookies = Collections.emptySet();
            } else {
                cookies = CookieDecoder.decode(value);
            }
            if (!cookies.isEmpty()) {
                for (Cookie cookie : cookies) {
                    if (NettyHttpHeaders.Names.X_AUTH_TOKEN.equals(cookie.getName())) {
                    	this.token = cookie.getValue();
                        return;
                    }
                }
            }
        }
    }	

	public FileUpload getFileUpload() {
		return fileUpload;
	}

	public void setFileUpload(FileUpload fileUpload) {
		this.fileUpload = fileUpload;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public HttpSaasSession getSession() {
		return session;
	}

	public void setSession(HttpSaasSession session) {
		// Only the first session is kept, and later calls are ignored.
		if(this.session == null){
			this.session = session;
		}
	}

	public String getRemoteAddr(){
		// The X-Forwarded-For value is returned as sent and takes priority over the socket
		// address; the result is null without a channel or when the address is not an
		// InetSocketAddress.
		String clientIP = headers().get(NettyHttpHeaders.Names.X_FORWARDED_FOR);
		if (clientIP == null){
			if(ctx == null || ctx.channel() == null){
				return null;
			}else if(ctx.channel().remoteAddress() instanceof InetSocketAddress){
				InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
				clientIP = insocket.getAddress().getHostAddress();
			}
		}
		return clientIP;
	}
	
	/**
	 * 获取请求URI中的除请求参数之外的部分
	 * 
	 * @return 请求URI中的除请求参数之外的部分
	 */
	public String getPath() {
		String uri = getUri();
		String unParamsURI = "";
		// "/a/b?x=1" gives "/a/b", and a URI without '?' is returned whole.
		int pathEndPos = uri.indexOf('?');
		if (pathEndPos < 0) {
			unParamsURI = uri;
		} else {
			unParamsURI = uri.substring(0, pathEndPos);
		}
		return unParamsURI;
	}
	
	/**
	 * 获取请求的参数名集合
	 * @return 请求参数名集合
	 */
    public Set<String> getParameterNames() {
    	// This is the map's live key set, so later resolveMultipart calls show up in it.
    	return multipartParameters.keySet();
    }	
}
