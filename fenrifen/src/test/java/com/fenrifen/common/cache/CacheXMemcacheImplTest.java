package com.fenrifen.common.cache;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.fenrifen.common.cache.impl.CacheXMemcacheImpl;

/**
 * Runs against a memcached server of its own on a loopback port.
 */
public class CacheXMemcacheImplTest {

	private static Process memcached;
	private static int port;
	private static AnnotationConfigApplicationContext ctx;
	private static ICache cache;

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		memcached = new ProcessBuilder("memcached", "-u", "root", "-l", "127.0.0.1", "-p", String.valueOf(port))
				.inheritIO().start();
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		ctx = new AnnotationConfigApplicationContext();
		ctx.registerBean(MemcachedClient.class, () -> {
			try {
				return new XMemcachedClientBuilder("127.0.0.1:" + port).build();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ctx.registerBean(CacheXMemcacheImpl.class);
		ctx.refresh();
		cache = ctx.getBean(ICache.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		cache.shutdown();
		assertTrue(ctx.getBean(MemcachedClient.class).isShutdown());
		memcached.destroy();
	}

	@Test
	public void setGetDelete() throws Exception {
		assertTrue(cache.set("k1", 60, "v1"));
		assertTrue(cache.set("k2", 60, 2, 1000));
		assertEquals("v1", cache.get("k1"));
		assertEquals(Integer.valueOf(2), cache.get("k2", 1000));
		Map<String, Object> both = cache.get(Arrays.asList("k1", "k2", "none"));
		assertEquals(2, both.size());
		assertEquals(both, cache.get(Arrays.asList("k1", "k2"), 1000));
		cache.setWithNoReply("k3", 60, "v3");
		assertEquals("v3", cache.get("k3"));
		assertTrue(cache.delete("k1"));
		assertFalse(cache.delete("k1"));
		assertNull(cache.get("k1"));
		cache.deleteWithNoReply("k3");
		assertNull(cache.get("k3"));
	}

	@Test
	public void refusesNullAndLongKeys() {
		String longKey = StringUtils.repeat("a", 250);
		assertFalse(cache.set(null, 60, "v"));
		assertFalse(cache.set(longKey, 60, "v", 1000));
		assertNull(cache.get(longKey));
		assertNull(cache.get((String) null, 1000));
		assertFalse(cache.delete(longKey));
		cache.setWithNoReply(longKey, 60, "v");
		assertTrue(cache.set(longKey.substring(1), 60, "v"));
		assertEquals("v", cache.get(longKey.substring(1)));
	}

	@Test
	public void flushAll() throws Exception {
		cache.set("f", 60, "v");
		cache.flushAll();
		assertNull(cache.get("f"));
		cache.set("f", 60, "v");
		cache.flushAll(new InetSocketAddress("127.0.0.1", port), 1000, 0);
		assertNull(cache.get("f"));
	}

	@Test
	public void settingsAndHashKey() {
		assertEquals(100, cache.getDefaultLongExpireTime());
		assertEquals(5, cache.getDefaultShortExpireTime());
		assertEquals(3600, cache.getDefaultNormalExpireTime());
		assertEquals(43200, cache.getDefaultMiddleExpireTime());

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", 5);
		map.put("b", "x");
		map.put("n", null);
		assertEquals(17, cache.getHashCodeCacheKey(map, Collections.emptyList()));
		assertEquals(634, cache.getHashCodeCacheKey(map, Arrays.asList("a", "n")));
		assertFalse(cache.getHashCodeCacheKey(map, Arrays.asList("a", "b")) == cache.getHashCodeCacheKey(map,
				Arrays.asList("b", "a")));
	}
}
