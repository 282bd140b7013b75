/*
 * Turns each aggregated request into an HttpSaasRequest, then passes it to the dispatcher with a
 * fresh HttpSaasResponse and writes the result back. Parameters come first from the query string
 * and then, for urlencoded or multipart bodies, from a form decoder that is destroyed after the
 * service call. The raw body is also exposed as a stream. The written response is always JSON,
 * carries any token as both header and cookie, and honours keep-alive. An exception that escapes
 * the service skips the write, and exceptionCaught then logs it and closes the connection.
 */
package com.ellator.saas.client.netty;

import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求处理：把netty的请求包装成HttpSaasRequest，交给分发业务处理，再写回响应
 * 
 */
public class NettyHttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private Logger logger = LoggerFactory.getLogger(NettyHttpServerHandler.class);
    /** 分发业务处理对象 */
    private final NettyDispatcherService dispatcherService;

    public NettyHttpServerHandler(NettyDispatcherService dispatcherService) {
        this.dispatcherService = dispatcherService;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest fullRequest) throws Exception {
        HttpSaasRequest request = new HttpSaasRequest(fullRequest, ctx);
        request.resolveMultipart(new QueryStringDecoder(fullRequest.uri()).parameters());
        // duplicate() shares the bytes but keeps its own reader index, so reading the stream does
        // not move the index the form decoder reads from. The message is released when
        // channelRead0 returns, so the stream is usable only during the call.
        request.setInputStream(new ByteBufInputStream(fullRequest.content().duplicate()));
        HttpPostRequestDecoder decoder = null;
        // A missing header defaults to "", so no decoder is built. Lower-casing and startsWith
        // accept values with parameters, such as "multipart/form-data; boundary=B".
        String contentType = fullRequest.headers().get(HttpHeaderNames.CONTENT_TYPE, "").toLowerCase();
        if (contentType.startsWith(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString())
                || contentType.startsWith(HttpHeaderValues.MULTIPART_FORM_DATA.toString())) {
            decoder = new HttpPostRequestDecoder(fullRequest);
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                // Every file part reaches setFileUpload in body order, so a form with several
                // files calls it once per file.
                if (data instanceof FileUpload) {
                    request.setFileUpload((FileUpload) data);
                } else if (data instanceof Attribute) {
                    // Repeated field names collect into one list in arrival order; two fields c=3
                    // and c=4 give c -> [3, 4].
                    if (!params.containsKey(data.getName())) {
                        params.put(data.getName(), new ArrayList<String>());
                    }
                    params.get(data.getName()).add(((Attribute) data).getValue());
                }
            }
            request.resolveMultipart(params);
        }
        HttpSaasResponse response = new HttpSaasResponse();
        // The finally block frees the decoder's parts even when the service throws. In that case
        // writeResponse never runs and the exception propagates to exceptionCaught.
        try {
            dispatcherService.service(request, response);
        } finally {
            if (decoder != null) {
                decoder.destroy();
            }
        }
        writeResponse(ctx, fullRequest, response);
    }

    /** 写回响应：状态(默认200)、json内容，以及请求头和cookie中的token */
    private void writeResponse(ChannelHandlerContext ctx, FullHttpRequest fullRequest, HttpSaasResponse response) {
        HttpResponseStatus status = response.getStatus() == null ? HttpResponseStatus.OK : response.getStatus();
        String content = response.getContent() == null ? "" : response.getContent();
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(fullRequest.protocolVersion(), status,
                Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json;charset=UTF-8");
        // The length counts the UTF-8 bytes, not the characters: "文件内容" is 4 characters but 12
        // bytes.
        httpResponse.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, httpResponse.content().readableBytes());
        String token = response.getToken();
        if (token != null) {
            httpResponse.headers().set(NettyHttpHeaders.Names.X_AUTH_TOKEN, token);
            // The cookie has path "/" so a browser returns it for every URI, letting later
            // requests carry the token without setting the header themselves.
            DefaultCookie cookie = new DefaultCookie(NettyHttpHeaders.Names.X_AUTH_TOKEN, token);
            cookie.setPath("/");
            httpResponse.headers().set(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
        }
        // HTTP/1.1 stays open unless the request says "Connection: close", while HTTP/1.0 needs an
        // explicit keep-alive. Otherwise the channel closes once the write completes.
        boolean keepAlive = HttpUtil.isKeepAlive(fullRequest);
        HttpUtil.setKeepAlive(httpResponse, keepAlive);
        ChannelFuture future = ctx.writeAndFlush(httpResponse);
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("http request exception", cause);
        // No HTTP error response is written here; the client only sees the connection close.
        ctx.close();
    }
}
