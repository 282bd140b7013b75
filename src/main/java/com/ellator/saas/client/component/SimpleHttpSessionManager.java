/*
 * In-memory session store kept in a ConcurrentHashMap keyed by session id. bindSession returns the
 * stored session or a fresh one and stamps its visit time, and flush stores valid sessions and
 * removes invalid ones. schedule starts a timer that evicts sessions idle longer than the timeout.
 */
package com.ellator.saas.client.component;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存的httpSession管理:创建或者获取session，并定时清除过期的session
 */
public class SimpleHttpSessionManager extends AbstractHttpSessionManager {

	private Map<String, HttpSaasSession> sessionMap = new ConcurrentHashMap<String, HttpSaasSession>();
	public void setTimeout(int timeout){
		// Takes minutes and stores milliseconds, so 30 becomes 1,800,000.
		this.timeout = timeout * 60 * 1000;
	}
	/** session闲置失效时间，默认30分钟 */
	private long timeout = 1800000;
	/** Session过期清理的时间，默认5分钟 */
	private long gcPeriod = 300000;

    /**
     * httpSession获取:创建或者获取
     * @param sessionId
     * @return
     */
	@Override
	public HttpSaasSession bindSession(String sessionId) {
		HttpSaasSession session = null;
		if (sessionId != null) {
			session = sessionMap.get(sessionId);
			// An unknown or expired id gets a fresh session, which is stored only if flush is
			// called later.
			if (session == null) {
				session = new HttpSaasSession();
			}
		} else {
			session = new HttpSaasSession();
		}
		// Stamped on every bind, and this stamp is what keeps a stored session from eviction.
		session.setLastVisitTime(System.currentTimeMillis());
		return session;
	}

	@Override
	public void flush(String sessionId,HttpSaasSession session) {
		if (session.isValid()) {
			// A flushed session stops being new before it is stored.
			session.setNew(false);
			sessionMap.put(sessionId, session);
		} else {
			sessionMap.remove(sessionId);
		}
	}
	
	/** 定时清除过期的session 服务在部署的时候调用一下 */
	public void schedule() {
		// 启动定时器
		Timer t = new Timer();
		// The first sweep runs after timeout ms and then every gcPeriod ms; removing entries while
		// iterating is allowed on a ConcurrentHashMap.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// Any session last visited before now minus timeout is evicted; with the 30-minute
				// default, one idle for 31 minutes goes.
				long timeoutTime = System.currentTimeMillis() - timeout;
				Set<Map.Entry<String, HttpSaasSession>> entrySet = sessionMap.entrySet();
				for (Map.Entry<String, HttpSaasSession> entry : entrySet) {
					HttpSaasSession session = entry.getValue();
					if (session.getLastVisitTime() < timeoutTime) {
						sessionMap.remove(entry.getKey());
						System.out.println(entry.getKey());
					}
				}

			}
		}, timeout, gcPeriod);
	}

}
