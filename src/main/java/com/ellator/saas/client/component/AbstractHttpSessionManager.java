/*
 * Session storage contract: bindSession resolves a session per request and flush saves or drops it
 * afterwards.
 */
package com.ellator.saas.client.component;

public abstract class AbstractHttpSessionManager {

    /**
     * httpSession获取:创建或者获取
     */
    public abstract HttpSaasSession bindSession(String sessionId);

    /** session值更新*/
    public abstract void flush(String sessionId, HttpSaasSession session);

}
