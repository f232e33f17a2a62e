/*
 * Logs in to the user platform as the configured administrator and caches the returned token. The
 * token and its expiry live in static fields shared by every caller. auth reuses them while the
 * current time is before the expiry, unless force is set. Otherwise it posts the password in the
 * body to app/authorize with the encoded user name in the query. A "success" reply refreshes both
 * fields; any other reply clears the token, so the next call logs in again.
 */
package com.fenrifen.ucid.client;

import com.fenrifen.common.util.UtilProperties;
import com.fenrifen.common.util.UtilRest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 管理员连接用户平台，权限系统
 */
public class AdminClient {

	private static Log log = LogFactory.getLog(AdminClient.class);
	//过期时间
	private static Timestamp expire = null;
	//连接用户平台，权限系统的TOKEN
	private static String token = null;
	 //登录
	public static String auth(boolean force) {
		log.debug("start to login with admin...");
		//查看权限系统是否用过管理员登录
		if(!force && expire != null && System.currentTimeMillis()<expire.getTime() && token != null) {
			log.debug("get token from cache");
			//从缓存获得token
			return token;
		}
		//获得连接权限系统的URL
		String authUrl = UtilProperties.getVariable("menu.ucid.url");
		//获得管理员的用户名
		String adminUser = UtilProperties.getVariable("sys.admin.user","hqadmin");
		//获得管理员的密码
		String adminPassword = UtilProperties.getVariable("sys.admin.password");
		try {
			authUrl += "app/authorize?user="+URLEncoder.encode(adminUser,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
			return null;
		}

		//密码放在请求体中，不出现在URL里
		JSONObject response = UtilRest.post(authUrl, new NameValuePair("password", adminPassword));
		if("success".equalsIgnoreCase(response.optString("result"))) {
			token = response.getJSONObject("data").getString("token");
			// expire is read as epoch milliseconds, the same scale that System.currentTimeMillis
			// uses in the cache check.
			long expireTime = response.getJSONObject("data").getLong("expire");
			expire = new Timestamp(expireTime);
		} else {
			token = null;
		}
		log.debug("end to login with admin '"+adminUser+"'");
		return token;
	}
	
	public static String auth() {
		return auth(false);
	}
}
