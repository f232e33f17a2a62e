/*
 * Supplies base-controller helpers. It collects request parameters into one map, including a
 * form-encoded body for PUT requests, with text repaired toward UTF-8 by convertToUTF8. It stores
 * localized messages in request attributes and turns grid paging parameters into a PageControl.
 * The message helpers share the injected messageSource and resolve the locale on each call.
 */
package com.fenrifen.common.controller;

import com.fenrifen.common.util.page.PageControl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 公共 Controller（本类一般用作通用方法，请勿放入使用各 Entity 的内容）
 */
public class CommonController {

	/**
	 * Request attribute under which error(...) stores its resolved message; INFO_MESSAGE plays the
	 * same role for info(...) and success(...).
	 */
	private static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	
	private static final String INFO_MESSAGE = "INFO_MESSAGE";
	
	/**
	 * 国际化信息
	 */
	@Autowired 
	ResourceBundleMessageSource messageSource;
	
	/**
	 * 从请求体中解析 key=value&amp;... 形式的参数
	 */
	private Map getParameterMapFromBody(HttpServletRequest request) {

		// The body is read line by line and each line is split on '&'. Pairs with no '=' or a
		// leading '=' (such as "flag" or "=x") are skipped, and a value keeps everything after the
		// first '=', so "a=b=c" maps a to "b=c". Any read failure is swallowed and the pairs
		// parsed so far are returned.
		Map paramMap = new HashMap();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(request
					.getInputStream()));
			for (String line; (line = in.readLine()) != null;) {
				for (String kv : line.split("&")) {
					if (kv.indexOf("=") > 0) {
						String key = kv.substring(0, kv.indexOf("="));
						String value = kv.substring(kv.indexOf("=") + 1);
						try {
							value = URLDecoder.decode(convertToUTF8(value),
									"UTF-8");
							paramMap.put(key, value);
						} catch (Exception e2) {
							// If URL-decoding fails, for example on a stray '%', the raw value is
							// stored with only the charset repair applied.
							paramMap.put(key, convertToUTF8(value));
						}
					}
				}
			}
		} catch (Exception e1) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return paramMap;

	}

	public Map getParameterMap(HttpServletRequest request) {
		Map paramMap = new HashMap();
		// Body pairs go in first, so a key that the container also reports is overwritten by the
		// loop below.
		if ("PUT".equals(request.getMethod())) {
			Map bodyParam = this.getParameterMapFromBody(request);
			for (Object key : bodyParam.keySet()) {
				paramMap.put(key, bodyParam.get(key));
			}
		}
		Enumeration enums = request.getParameterNames();
		while (enums.hasMoreElements()) {
			String key = (String) enums.nextElement();
			try {
				String value = request.getParameter(key);
				if (value != null)
					value = value.trim();
				// The container has already decoded the value. Only this path trims; the fallback
				// below stores the untrimmed parameter.
				paramMap.put(key, convertToUTF8(value));
			} catch (Exception e2) {
				paramMap.put(key, convertToUTF8(request.getParameter(key)));
			}
		}
		return paramMap;
	}

	public void error(HttpServletRequest request, String key) {
		Locale locale = RequestContextUtils.getLocaleResolver(request)
				.resolveLocale(request);
		// ResourceBundleMessageSource throws NoSuchMessageException for an unknown key unless it
		// is set to use the code as the default message.
		String message = this.messageSource.getMessage(key, null, locale);
		request.setAttribute(ERROR_MESSAGE, message);
	}

	public void error(HttpServletRequest request, String key, Object[] objs) {
		Locale locale = RequestContextUtils.getLocaleResolver(request)
				.resolveLocale(request);
		String message = this.messageSource.getMessage(key, objs, locale);
		request.setAttribute(ERROR_MESSAGE, message);
	}

	public void info(HttpServletRequest request, String key) {
		Locale locale = RequestContextUtils.getLocaleResolver(request)
				.resolveLocale(request);
		String message = this.messageSource.getMessage(key, null, locale);
		request.setAttribute(INFO_MESSAGE, message);
	}

	public void info(HttpServletRequest request, String key, Object[] objs) {
		Locale locale = RequestContextUtils.getLocaleResolver(request)
				.resolveLocale(request);
		String message = this.messageSource.getMessage(key, objs, locale);
		request.setAttribute(INFO_MESSAGE, message);
	}

	public void success(HttpServletRequest request) {
		this.info(request, "common.success");
	}

	/**
	 * Repairs text whose UTF-8 bytes were read as ISO-8859-1. If any char maps to a byte of 0x80
	 * or above, the bytes are decoded again as UTF-8, so the chars 0xC3 0xA9 become "é". Null,
	 * empty and ASCII-only input come back unchanged.
	 */
	protected String convertToUTF8(String s) {
		try {
			if (s == null || s.length() == 0)
				return s;
			byte b[] = s.getBytes("ISO8859_1");
			for (int i = 0; i < b.length; i++)
				if (b[i] < 0)
					return new String(b, "UTF-8");

			// Reached when no ISO-8859-1 byte has the high bit set, which also covers chars
			// outside that charset because getBytes replaces them with '?'. Decoding their own
			// UTF-8 bytes gives the text back.
			b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++)
				if (b[i] < 0)
					return new String(b, "UTF-8");

			return s;
		} catch (Exception e) {
		}
		return s;
	}

	/*
	 * getPageControl 获取pageControl
	 */
	public PageControl getPageControl(HttpServletRequest request) {
		PageControl pc = new PageControl();
		// 1.获取数据
		String page = request.getParameter("page");
		String rows = request.getParameter("rows");
		String sf = request.getParameter("sidx");
		String sord = request.getParameter("sord");
		// 2开始设置值
		// 页数
		if (page != null && !"".equals(page.trim())){
			// The client sends 1-based pages while PageControl counts from 0, so page=3 becomes
			// pagenum 2. A non-numeric page or rows value makes Integer.parseInt throw
			// NumberFormatException.
			pc.setPagenum(Integer.parseInt(page)-1);
		}
		// 页行数
		if (rows != null && !"".equals(rows.trim()))
			pc.setPagesize(Integer.parseInt(rows));
		// 排序字段
		if (sf != null && !"".equalsIgnoreCase(sf))
			pc.setSortfield(sf);
		// 排序顺序（2 降序，1 升序）
		if (sord != null && !"".equalsIgnoreCase(sord))
			if ("desc".equalsIgnoreCase(sord))
				pc.setSortorder(2);
			else
				pc.setSortorder(1);
		return pc;
	}

}
