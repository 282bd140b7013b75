/*
 * Pairs each transaction status constant with its numeric code: 9001 for tenant configuration
 * errors and 9004 for an unknown URI.
 */
package com.ellator.saas.common.tran.constant;

/**
 * 交易状态码
 */
public enum TransactionStatusCode {
    /** 获取租户配置信息错误 */
    RESULT_NOTENANT_EXCEPTION(9001),
    /** 请求的服务不存在 */
    RESULT_NOTFOUND_URI(9004);

    private final int statusCode;

    TransactionStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
