/*
 * Annotation kept at runtime on classes and methods; the class value is the URI prefix and each
 * method value the suffix.
 */
package com.ellator.saas.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 项目中校验服务的注解,被该注解标识的方法会被识别到
 */

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceMapping {
    // Path part; the default is empty.
    String value() default "";

}
