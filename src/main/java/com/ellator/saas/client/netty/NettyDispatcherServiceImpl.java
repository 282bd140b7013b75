/*
 * Runs one request through session binding, the optional filter, reflective dispatch to the
 * handler registered for the request path, session flushing and the after-filter. The session
 * manager and the filter are each optional, and their steps are skipped when they are unset. Every
 * failure is caught here and written to the response as a JSON AjaxResult, with handler exceptions
 * unwrapped to choose the message, so nothing propagates to the caller.
 */
package com.ellator.saas.client.netty;

import com.ellator.saas.client.annotation.ServiceProcessorDispatcher;
import com.ellator.saas.client.component.AbstractHttpSessionManager;
import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;
import com.ellator.saas.client.component.HttpSaasSession;
import com.ellator.saas.client.component.SaasFilter;
import com.ellator.saas.common.component.AjaxResult;
import com.ellator.saas.common.component.AjaxStatus;
import com.ellator.saas.common.exception.SaasBizException;
import com.ellator.saas.common.exception.SaasException;
import com.ellator.saas.common.exception.UriNotFoundException;
import com.ellator.saas.common.tran.constant.TransactionStatusCode;
import com.ellator.saas.common.util.GsonUtil;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分发业务处理的实现类，处理逻辑的入口
 * 
 */
public class NettyDispatcherServiceImpl implements NettyDispatcherService {
    private Logger logger = LoggerFactory.getLogger(NettyDispatcherServiceImpl.class);
    /** 会话管理对象 */
    private AbstractHttpSessionManager httpSessionManager;
    /** 拦截对象 */
    private SaasFilter saasFilter;

    @Override
    public void service(HttpSaasRequest request, HttpSaasResponse response) {
        try {
            if (httpSessionManager != null) {
                // The client's token serves as the session id, and a null token always yields a
                // fresh session.
                String sessionId = request.getToken();
                HttpSaasSession session = httpSessionManager.bindSession(sessionId);
                request.setSession(session);
                response.setToken(session.isNew() ? null : sessionId);// 未知的token不沿用，防止会话固定
            }
            String uri = request.getPath();
            boolean filter = true;// 是否拦截 false 拦截
            if (saasFilter != null) {
                filter = saasFilter.filter(uri, request, response);
            }
            if (!filter) {
                // A rejected request gets 401 unless the filter already set a status.
                if (null == response.getStatus()) {
                    response.setStatus(HttpResponseStatus.UNAUTHORIZED);
                }
            } else {
                // The handler's return value is discarded; handlers write their result into the
                // response.
                ServiceProcessorDispatcher.dispatcherAndHandle(uri, request, response);
                if (httpSessionManager != null) {
                    String sessionId = response.getToken();
                    // Flushing depends on the response token, so a new session, whose token was
                    // set to null above, is saved only if handling set a token.
                    if (sessionId != null) {
                        httpSessionManager.flush(sessionId, request.getSession());
                    }
                }
                // Runs only after successful handling, and is skipped when the filter rejects or
                // the handler throws.
                if (saasFilter != null) {
                    saasFilter.afterFilter(uri, request, response);
                }
            }
        } catch (InvocationTargetException e) {// 反射异常
            // Unwraps the handler's own exception to choose the message.
            Throwable t = e.getTargetException();
            if (t instanceof SaasBizException) {
                logger.error("SaasBizException", t);
                response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.BUSINESS_EXCEPTION, t.getMessage(),
                   null)));
            }else if(t instanceof SaasException){
            	logger.error("SaasException", t);
            	SaasException se = (SaasException) t;
            	// Two known status codes map to fixed messages, and any other code shows the
            	// exception's message.
            	if(se.getCode() == TransactionStatusCode.RESULT_NOTENANT_EXCEPTION.getStatusCode()){
            		response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.BUSINESS_EXCEPTION, "系统内部发生错误,获取租户配置信息错误",null)));
            	}else if(se.getCode() == TransactionStatusCode.RESULT_NOTFOUND_URI.getStatusCode()){
            		response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.BUSINESS_EXCEPTION, "系统内部发生错误,请求的服务不存在",null)));
            	}else{
                    response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.BUSINESS_EXCEPTION, "系统内部发生异常:" + se.getMessage(),
                            null)));
            	}
            } else {
                logger.error("internal exception", e);
                response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.ERROR, "系统内部发生异常:" + e.getMessage(),
                        null)));
            }
        } catch (UriNotFoundException e) {
            // Thrown by the dispatcher when no route matches the path.
            logger.error("uri not found exception", e);
            response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.BUSINESS_EXCEPTION, "系统内部发生错误:" + e.getMessage(),
                    null)));
        } catch (Exception e) {
            // Also catches IllegalAccessException from reflective invocation.
            logger.error("internal exception", e);
            response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.ERROR, "系统内部发生异常:" + e.getMessage(), null)));
        } catch (Throwable t) {
            // Catches Errors too, so a body is still written for them.
            logger.error("internal throwable", t);
            response.setContent(GsonUtil.toJson(new AjaxResult(AjaxStatus.ERROR, "系统内部发生异常:" + t.getMessage(), null)));
        }
    }

    /** 设置httpsession管理器 */
    public void setHttpSessionManager(AbstractHttpSessionManager httpSessionManager) {
        // Leaving this unset (null) skips all session handling.
        this.httpSessionManager = httpSessionManager;
    }

    /** 设置过滤器 */
    public void setFilter(SaasFilter saasFilter) {
        // Leaving this unset (null) lets every request through.
        this.saasFilter = saasFilter;
    }
}
