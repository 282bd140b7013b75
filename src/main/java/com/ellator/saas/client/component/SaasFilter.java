package com.ellator.saas.client.component;

/**
 * 监口Filter实现 
 */
public interface SaasFilter {
	
	/** saas过滤 */
	boolean filter(String uri,HttpSaasRequest request,HttpSaasResponse response);
	
	/** 过滤状态*/
	int filterStatus(String uri ,HttpSaasRequest request,HttpSaasResponse response);
	/** 
	 * after filter
	 */
	void afterFilter(String uri,HttpSaasRequest request,HttpSaasResponse response);
}
