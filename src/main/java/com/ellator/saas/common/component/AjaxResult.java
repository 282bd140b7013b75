/*
 * JSON payload of status, message and optional data, set once in the constructor and read by Gson
 * through reflection.
 */
package com.ellator.saas.common.component;

/**
 * ajax请求的返回结果，以json返回给客户端
 */
public class AjaxResult {
    /** 返回状态 */
    private AjaxStatus status;
    /** 提示信息 */
    private String message;
    /** 返回数据 */
    private Object data;

    public AjaxResult(AjaxStatus status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }
}
