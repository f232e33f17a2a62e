package com.fenrifen.common.cache;

/**
 * 缓存操作失败时抛出，包装客户端的原始异常
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public CacheException(Throwable cause) {
		super(cause);
	}
}
