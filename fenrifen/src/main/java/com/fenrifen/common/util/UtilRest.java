package com.fenrifen.common.util;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST 调用工具，返回 JSON 对象
 */
public class UtilRest {

	private static Log logger = LogFactory.getLog(UtilRest.class);

	/**
	 * 以 POST 方式请求 URL（params 作为表单请求体），返回响应体的 JSON 对象；请求失败时返回空对象
	 */
	public static JSONObject post(String url, NameValuePair... params) {
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
		PostMethod postMethod = new PostMethod(url);
		postMethod.addParameters(params);
		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
		try {
			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: " + postMethod.getStatusLine());
			}
			String resp = new String(postMethod.getResponseBody(), "UTF-8");
			return JSONObject.fromObject(resp);
		} catch (Exception e) {
			logger.error("failed to post " + url, e);
			return new JSONObject();
		} finally {
			postMethod.releaseConnection();
		}
	}
}
