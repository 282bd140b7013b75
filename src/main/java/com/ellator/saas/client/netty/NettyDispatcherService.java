/*
 * Handles one wrapped request by writing the outcome into the given response.
 */
package com.ellator.saas.client.netty;

import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;

/** 
 * 业务处理接口，一个用于实际业务处理的分发接口
 */
public interface NettyDispatcherService {
    void service(HttpSaasRequest request, HttpSaasResponse response);
}
