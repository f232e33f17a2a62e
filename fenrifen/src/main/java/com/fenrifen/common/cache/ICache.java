/*
 * Declares a string-keyed cache with single and bulk reads, writes with an expiry, deletes and
 * server flushes. Most operations come in a blocking form, a form with a caller-given timeout, or
 * a no-reply form that does not wait for the server. The interface also supplies four named
 * default expiry values and a helper that derives an int key from selected map entries.
 */
package com.fenrifen.common.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public interface ICache {

	// 同步获取缓存，允许指定超时时间
	public <T> T get(String key, long timeout);

	// 同步获取缓存
	public <T> T get(String key);

	// 批量获取缓存
	public <T> Map<String, T> get(Collection<String> keyCollections);

	// 批量获取缓存，允许指定超时时间
	public <T> Map<String, T> get(Collection<String> keyCollections, long timeout);

	// 设置键值对
	public boolean set(String key, int exp, Object value);

	// 设置键值对，允许指定超时时间
	public boolean set(String key, int exp, Object value, long timeout);

	// 设置键值对，不等待服务器应答
	public void setWithNoReply(String key, int exp, Object value);

	// 清空失效所有的数据
	public void flushAll() throws TimeoutException, InterruptedException, CacheException;

	// 断开服务器连接
	public void shutdown() throws IOException;

	// 清空失效所有的数据，不等待应答
	public void flushAllWithNoReply() throws InterruptedException, CacheException;

	/**
	 * 清理指定服务器上的数据，不等待应答
	 */
	public void flushAllWithNoReply(InetSocketAddress address, int exptime) throws CacheException, InterruptedException;

	/**
	 * 清理指定服务器上的数据
	 */
	public void flushAll(InetSocketAddress address, long timeout, int exptime) throws CacheException, InterruptedException,
			TimeoutException;

	public boolean delete(String key);

	public void deleteWithNoReply(String key);

	public int getDefaultLongExpireTime();

	public int getDefaultShortExpireTime();

	public int getDefaultNormalExpireTime();

	public int getDefaultMiddleExpireTime();

	/**
	 * Combines the values that t holds for the names listed in properties into one int, for use in
	 * a cache key.
	 */
	public int getHashCodeCacheKey(Map t, List properties);
}
