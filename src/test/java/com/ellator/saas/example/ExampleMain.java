/*
 * Starts the example context from saas-example.xml and registers a shutdown hook that closes the
 * context when the JVM exits.
 */
package com.ellator.saas.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例启动类：加载saas-example.xml并持续提供服务
 */
public class ExampleMain {

    public static void main(String[] args) {
        new ClassPathXmlApplicationContext("saas-example.xml").registerShutdownHook();
    }
}
