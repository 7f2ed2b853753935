/*
 * Serializable base for the model types, giving each one an id field and a cache key string that
 * subclasses and callers fill in.
 */
package com.wu.family.model;

import java.io.Serializable;

/**
 * 所有实体基类
 */
public abstract class Entity implements Serializable{	
	protected int eid;
	protected String cacheKey;
	
	public int getEntityId(){
		return eid;
	}
	
	/**
	 * 获取当前缓存key
	 */
	public String getCacheKey(){
		return cacheKey;
	}
	
	/**
	 * 缓存key
	 */
	public void setCacheKey(String cacheKey){
		this.cacheKey = cacheKey;
	}
		
}
