/*
 * Implements ICache on an xmemcached MemcachedClient, which Spring injects or the constructor
 * receives. Keyed single-item calls first require a non-null key under 250 bytes, then delegate to
 * the client; their failures are logged and become null or false. Flush methods instead wrap
 * MemcachedException in CacheException. Default expiry times are read lazily from UtilProperties.
 */
package com.fenrifen.common.cache.impl;

import com.fenrifen.common.cache.CacheException;
import com.fenrifen.common.cache.ICache;
import com.fenrifen.common.util.UtilProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheXMemcacheImpl implements ICache {

	private static Log logger = LogFactory.getLog(CacheXMemcacheImpl.class);

	/** The cache client. */
	@Autowired
	private MemcachedClient memcachedClient;

	/**
	 * Each default-expiry field stays null until its getter first parses the configured value, and
	 * then keeps that value.
	 */
	private Integer defaultLongExpireTime;

	private Integer defaultShortExpireTime;

	private Integer defaultNormalExpireTime;

	private Integer defaultMiddleExpireTime;

	public CacheXMemcacheImpl() {

	}

	public CacheXMemcacheImpl(MemcachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	/**
	 * Returns true only when the client reports the key deleted. A rejected key or any caught
	 * exception also gives false, so a missing key and a failure look the same to the caller.
	 */
	public boolean delete(String key) {
		try {
			// getBytes uses the platform default charset, so under UTF-8 a key of 90 Chinese
			// characters is 270 bytes and is refused.
			if (key != null && key.getBytes().length < 250) {
				return getMemcachedClient().delete(key);
			} else {
				logger.warn("key is null or out of 250 ,'" + key + "'");
				return false;
			}
		} catch (MemcachedException e) {
			logger.warn(e);
		} catch (TimeoutException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (Exception e) {
			logger.warn(e);
		}
		return false;
	}

	/**
	 * The server's answer is never read, so deleting a key that does not exist goes unreported.
	 */
	public void deleteWithNoReply(String key) {
		try {
			if (key != null && key.getBytes().length < 250) {
				getMemcachedClient().deleteWithNoReply(key);
			} else {
				logger.warn("key is null or out of 250 ,'" + key + "'");
			}
		} catch (MemcachedException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (Exception e) {
			logger.warn(e);
		}

	}

	/**
	 * Timeout and interruption reach the caller unchanged; only MemcachedException is wrapped as
	 * CacheException.
	 */
	@Override
	public void flushAll() throws TimeoutException, InterruptedException, CacheException {
		try {
			getMemcachedClient().flushAll();
		} catch (MemcachedException e) {
			throw new CacheException(e);
		}

	}

	@Override
	public void flushAll(InetSocketAddress address, long timeout, int exptime) throws CacheException, InterruptedException,
			TimeoutException {
		try {
			getMemcachedClient().flushAll(address, timeout, exptime);
		} catch (MemcachedException e) {
			throw new CacheException(e);
		}

	}

	@Override
	public void flushAllWithNoReply() throws InterruptedException, CacheException {
		try {
			getMemcachedClient().flushAllWithNoReply();
		} catch (MemcachedException e) {
			throw new CacheException(e);
		}

	}

	@Override
	public void flushAllWithNoReply(InetSocketAddress address, int exptime) throws CacheException, InterruptedException {
		try {
			getMemcachedClient().flushAllWithNoReply(address, exptime);
		} catch (MemcachedException e) {
			throw new CacheException(e);
		}

	}

	/**
	 * timeout bounds the wait for the reply. A timeout is logged and returns null, which looks the
	 * same as a cache miss or a rejected key.
	 */
	@Override
	public <T> T get(String key, long timeout) {
		try {
			if (key != null && key.getBytes().length < 250) {
				// The unchecked cast is erased at runtime, so a stored value of another type fails
				// with ClassCastException at the caller's assignment, outside this catch.
				return (T) getMemcachedClient().get(key, timeout);
			} else {
				logger.warn("key is null or out of 250 ,'" + key + "'");
				return null;
			}
		} catch (TimeoutException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (MemcachedException e) {
			logger.warn(e);
		} catch (Exception e) {
			logger.warn(e);
		}
		return null;
	}

	@Override
	public <T> T get(String key) {
		if (key != null && key.getBytes().length < 250) {
			try {
				return (T) getMemcachedClient().get(key);
			} catch (TimeoutException e) {
				logger.warn(e);
			} catch (InterruptedException e) {
				logger.warn(e);
			} catch (MemcachedException e) {
				logger.warn(e);
			} catch (Exception e) {
				logger.warn(e);
			}
		} else {
			logger.warn("key is null or out of 250 ,'" + key + "'");
			return null;
		}
		return null;
	}

	/**
	 * Bulk reads apply no key-length check and catch only the three checked exceptions, so runtime
	 * exceptions reach the caller. A caught failure returns null, not a partial map.
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keyCollections) {
		try {
			return getMemcachedClient().get(keyCollections);
		} catch (TimeoutException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (MemcachedException e) {
			logger.warn(e);
		}
		return null;
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keyCollections, long timeout) {
		try {
			return getMemcachedClient().get(keyCollections, timeout);
		} catch (TimeoutException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (MemcachedException e) {
			logger.warn(e);
		}
		return null;
	}

	/**
	 * A rejected key or a caught failure gives false. Unlike the timed overload, this method does
	 * not catch a runtime exception from the client.
	 */
	@Override
	public boolean set(String key, int exp, Object value) {
		try {
			if (key != null && key.getBytes().length < 250) {
				return getMemcachedClient().set(key, exp, value);
			} else {
				logger.warn("key is null or out of 250 ,'" + key + "'");
				return false;
			}
		} catch (TimeoutException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (MemcachedException e) {
			logger.warn(e);
		}
		return false;
	}

	@Override
	public boolean set(String key, int exp, Object value, long timeout) {
		try {
			if (key != null && key.getBytes().length < 250) {
				return getMemcachedClient().set(key, exp, value, timeout);
			} else {
				logger.warn("key is null or out of 250 ,'" + key + "'");
				return false;
			}
		} catch (TimeoutException e) {
			logger.warn(e);
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (MemcachedException e) {
			logger.warn(e);
		} catch (Exception e) {
			logger.warn(e);
		}
		return false;
	}

	@Override
	public void setWithNoReply(String key, int exp, Object value) {
		try {
			if (key != null && key.getBytes().length < 250) {
				getMemcachedClient().setWithNoReply(key, exp, value);
			} else {
				logger.warn("key is null or out of 250 ,'" + key + "'");
			}
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (MemcachedException e) {
			logger.warn(e);
		} catch (Exception e) {
			logger.warn(e);
		}

	}

	@Override
	public void shutdown() throws IOException {
		getMemcachedClient().shutdown();
	}

	public MemcachedClient getMemcachedClient() {
		return memcachedClient;
	}

	public void setMemcachedClient(MemcachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	/**
	 * Passes 604800 as the default to UtilProperties.getVariable. A non-numeric setting throws
	 * NumberFormatException on every call, because the field stays null.
	 */
	public int getDefaultLongExpireTime() {
		if (defaultLongExpireTime == null) {
			defaultLongExpireTime = Integer.parseInt(UtilProperties.getVariable("cache.default.longExpireTime", "604800"));
		}
		return defaultLongExpireTime;
	}

	/**
	 * Works the same lazy way with 900 as the default; the normal getter uses 3600 and the middle
	 * getter 43200.
	 */
	public int getDefaultShortExpireTime() {
		if (defaultShortExpireTime == null) {
			defaultShortExpireTime = Integer.parseInt(UtilProperties.getVariable("cache.default.shortExpireTime", "900"));
		}
		return defaultShortExpireTime;
	}

	public int getDefaultNormalExpireTime() {
		if (defaultNormalExpireTime == null) {
			defaultNormalExpireTime = Integer.parseInt(UtilProperties.getVariable("cache.default.normalExpireTime", "3600"));
		}
		return defaultNormalExpireTime;
	}

	public int getDefaultMiddleExpireTime() {
		if (defaultMiddleExpireTime == null) {
			defaultMiddleExpireTime = Integer.parseInt(UtilProperties.getVariable("cache.default.middleExpireTime", "43200"));
		}
		return defaultMiddleExpireTime;
	}

	/**
	 * Appends, in the order of properties, each non-null value that paramMap holds for that name;
	 * missing and null values are skipped. For example, properties [a, b] with map {a=1} hashes
	 * the same as properties [b] with map {b=1}. Each element of properties must be a String, or
	 * the cast fails.
	 */
	public int getHashCodeCacheKey(Map paramMap, List properties) {
		HashCodeBuilder hcb = new HashCodeBuilder();
		for (int i = 0; i < properties.size(); i++) {
			String paramK = (String) properties.get(i);
			Object paramV = paramMap.get(paramK);
			if (paramV != null) {
				hcb.append(paramV);
			}
		}
		return hcb.toHashCode();
	}
}
