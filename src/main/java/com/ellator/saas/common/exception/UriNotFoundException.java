/*
 * Unchecked exception for an unmapped URI, with code 9004 from RESULT_NOTFOUND_URI and a fixed
 * message.
 */
package com.ellator.saas.common.exception;

import com.ellator.saas.common.tran.constant.TransactionStatusCode;

/**
 * 请求的URI没有对应的服务
 */
public class UriNotFoundException extends SaasException {
    private static final long serialVersionUID = 1L;

    public UriNotFoundException() {
        super(TransactionStatusCode.RESULT_NOTFOUND_URI.getStatusCode(), "请求的服务不存在");
    }
}
