/*
 * Shares one static Gson for object-to-JSON conversion; Gson instances are thread-safe, so every
 * caller can use the same one.
 */
package com.ellator.saas.common.util;

import com.google.gson.Gson;

/**
 * json转换工具
 */
public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {}

    /** 对象转json */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
