package com.ellator.saas.common.component;

/**
 * ajax请求的返回状态
 */
public enum AjaxStatus {
    /** 业务异常 */
    BUSINESS_EXCEPTION,
    /** 系统错误 */
    ERROR
}
