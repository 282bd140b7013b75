/*
 * Business exception with fixed code 0, whose message is shown to the client unchanged.
 */
package com.ellator.saas.common.exception;

/**
 * 业务异常，其信息返回给客户端
 */
public class SaasBizException extends SaasException {
    private static final long serialVersionUID = 1L;

    public SaasBizException(String message) {
        super(0, message);
    }
}
