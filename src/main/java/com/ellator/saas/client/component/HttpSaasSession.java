/*
 * Per-client store of named attributes kept between requests, with a validity flag cleared by
 * invalidate, a new-session flag and a last-visit timestamp.
 */
package com.ellator.saas.client.component;

import java.util.Map;
import java.util.HashMap;

/**
 * 框架中的session：在请求之间保存数据
 */
public class HttpSaasSession {
	/**
	 * Backed by a plain HashMap, so a missing name reads back as null and setting an existing name
	 * replaces its value.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/** 最后访问时间 */
	private long lastVisitTime;
	/** 是否有效，失效后不再保存 */
	private boolean valid = true;
	/** 是否新建（尚未以token保存） */
	private boolean isNew = true;

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** 使session失效（注销） */
	public void invalidate() {
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public long getLastVisitTime() {
		return lastVisitTime;
	}

	public void setLastVisitTime(long lastVisitTime) {
		this.lastVisitTime = lastVisitTime;
	}
}
