package com.fenrifen.common.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 读取 classpath 上的 properties 文件，每个文件只加载一次
 */
public class UtilProperties {

	private static Log logger = LogFactory.getLog(UtilProperties.class);

	private static final String SYSCONF = "sysconf.properties";

	private static Map<String, Properties> resources = new HashMap<String, Properties>();

	/**
	 * 文件或键不存在时返回 null
	 */
	public static String getProperty(String resource, String name) {
		return getProperties(resource).getProperty(name);
	}

	/**
	 * 从 sysconf.properties 读取配置
	 */
	public static String getVariable(String name) {
		return getProperty(SYSCONF, name);
	}

	/**
	 * 配置不存在或为空时返回默认值
	 */
	public static String getVariable(String name, String defaultValue) {
		String value = getVariable(name);
		if (value == null || "".equals(value)) {
			return defaultValue;
		}
		return value;
	}

	private static synchronized Properties getProperties(String resource) {
		Properties props = resources.get(resource);
		if (props == null) {
			props = new Properties();
			InputStream in = UtilProperties.class.getClassLoader().getResourceAsStream(resource);
			if (in == null) {
				logger.warn("properties file not found: " + resource);
			} else {
				try {
					props.load(in);
					in.close();
				} catch (Exception e) {
					logger.error("failed to load " + resource, e);
				}
			}
			resources.put(resource, props);
		}
		return props;
	}
}
