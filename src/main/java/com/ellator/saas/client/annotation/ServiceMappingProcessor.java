/*
 * Spring bean post-processor that, after each bean is initialized, checks whether the bean's class
 * carries @ServiceMapping and, if so, registers each of its annotated public methods as a route.
 * The route URI is the class prefix joined to the method suffix, and the bean and Method are
 * stored in the static maps of ServiceProcessorDispatcher, so a URI becomes reachable only once
 * its bean has passed through here. A method with the wrong signature makes this processor throw
 * AnnotationConfigurationException.
 */
package com.ellator.saas.client.annotation;

import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;

import java.lang.reflect.Method;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationConfigurationException;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 该类用于获取URI
 */
public class ServiceMappingProcessor implements BeanPostProcessor {

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		Class<?> clazz = bean.getClass();
		// 该类中有ServiceMapping,继续检查其方法的注解
		if (null != AnnotationUtils.findAnnotation(clazz, ServiceMapping.class)) {
			ServiceMapping annotation = AnnotationUtils
					.findAnnotation(clazz, ServiceMapping.class);

			// Force a leading slash, so a prefix of "orders" becomes "/orders".
			String preUri = annotation.value();
			if (!preUri.startsWith("/")) {
				preUri = "/" + preUri;
			}
			// getMethods returns only public methods, including inherited ones, so an annotated
			// non-public method is never registered.
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				ServiceMapping att = AnnotationUtils
						.findAnnotation(method, ServiceMapping.class);
				if (null != att) {
					// Handlers must take exactly (HttpSaasRequest, HttpSaasResponse) in that
					// order, because the dispatcher invokes them with those two arguments.
					Class<?>[] clazzes = method.getParameterTypes();
					if (clazzes.length != 2
							|| HttpSaasRequest.class != clazzes[0]
							|| HttpSaasResponse.class != clazzes[1]) {
						throw new AnnotationConfigurationException(
								"Annotation @ServiceMapping not suit for class "
										+ clazz + ":" + method.getName());
					}
					String sufUri = att.value();
					// Join with exactly one slash: "/a/" + "/b" and "/a" + "b" both give "/a/b".
					if (preUri.endsWith("/") && sufUri.startsWith("/")) {
						sufUri = sufUri.substring(1);
					}else if (!preUri.endsWith("/") && !sufUri.startsWith("/")) {
						sufUri = "/"+ sufUri;
					}
					// 拼URI 并保存
					String uri = preUri + sufUri;
					// A URI registered twice keeps only the last bean and method.
					ServiceProcessorDispatcher.setHandlerMapping(uri, bean,
							method);
				}
			}
		}
		return bean;
	}
}
