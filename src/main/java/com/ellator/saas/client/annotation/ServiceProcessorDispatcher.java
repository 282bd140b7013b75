/*
 * Static route table that maps a URI to a bean and a Method and invokes that method reflectively
 * with the request and response. ServiceMappingProcessor fills both maps at startup, and the
 * request dispatcher reads them for each call.
 */
package com.ellator.saas.client.annotation;

import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;
import com.ellator.saas.common.exception.UriNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProcessorDispatcher {
    private static Logger logger = LoggerFactory.getLogger(ServiceProcessorDispatcher.class);
    private static Map<String, Object> processorMap = new HashMap<String, Object>();
    private static Map<String, Method> methodMap = new HashMap<String, Method>();

    private ServiceProcessorDispatcher() {}

    /**
     * Looks up only the bean and not its method; an unknown key throws UriNotFoundException.
     */
    public Object getProcessor(String processorKey) throws UriNotFoundException {
        Object processor = processorMap.get(processorKey);
        if (processor == null) {
            throw new UriNotFoundException();
        }
        return processor;
    }

    /** 路由到方法 */
    public static Object dispatcherAndHandle(String uri, HttpSaasRequest request, HttpSaasResponse response)
            throws UriNotFoundException, IllegalAccessException, InvocationTargetException {
        try {
            Object bean = processorMap.get(uri);
            Method method = methodMap.get(uri);
            // Both entries must exist, and a missing bean or a missing method gives the same
            // exception.
            if (bean == null || method == null) {
                throw new UriNotFoundException();
            }
            // An exception thrown inside the handler arrives wrapped in InvocationTargetException,
            // is logged with the URI and is rethrown for the caller to unwrap.
            return method.invoke(bean, request, response);
        } catch (IllegalAccessException e) {
        	logger.error("service method access error:{}",uri);
            throw e;
        } catch (InvocationTargetException e) {
            logger.error("reflect invoke service method error:{}",uri);
            throw e;
        }

    }

    /**
     * Keeps both maps in step under the same key; a repeated URI replaces the earlier pair.
     */
    public static void setHandlerMapping(String uri, Object bean, Method method) {
        processorMap.put(uri, bean);
        methodMap.put(uri, method);
    }
}
