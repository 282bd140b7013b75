package com.ellator.saas.client.netty;

/**
 * netty自定义Http协议头
 * 
 */
public class NettyHttpHeaders {

    /**
     * 常用的 Http 协议 key 名称
     */
    public static class Names {

        /**
         * Saas自定义登录认证token标识
         */
        public static final String X_AUTH_TOKEN = "X-Auth-Token";

        /**
         * 获取客户端真实ip地址
         */
        public static final String X_FORWARDED_FOR = "X-Forwarded-For";

    }

}
