/*
 * Unchecked exception carrying an integer status code next to its message, fixed when it is
 * constructed.
 */
package com.ellator.saas.common.exception;

/**
 * 框架异常，带有状态码
 */
public class SaasException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /** 状态码 */
    private final int code;

    public SaasException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
