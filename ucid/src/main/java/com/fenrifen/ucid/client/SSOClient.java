/*
 * Resolves the logged-in user from a single sign-on token. getLogin takes the token from getToken,
 * then validateRemote sends it as a GET query parameter to the ucid server's app/validate endpoint
 * and parses the JSON reply. On a "success" result it builds a UserDTO from the reply's data map
 * and stores both the user and the token in the HTTP session, where getToken can find the token on
 * later requests. UCID_URL is shared static state that getUcidURL fills lazily from configuration.
 */
package com.fenrifen.ucid.client;

import com.fenrifen.common.controller.DataResponse;
import com.fenrifen.common.util.UtilProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * get current account by the SSO token found in the request or session,
 * validated against the ucid server
 * 
 */
public class SSOClient {
	public final static String CUR_USER = "FENRIFEN_USER";
	public final static String CUR_TOKEN = "FENRIFEN_TOKEN";
	public final static String CUR_OWNER = "FENRIFEN_OWNER";
	public final static String CUR_JSESSIONID = "JSESSIONID";
	/**
	 * An empty string means not yet loaded; getUcidURL replaces it on first use and keeps the
	 * result.
	 */
	public static String UCID_URL = "";
	private static Log logger = LogFactory.getLog(SSOClient.class);

	public static UserDTO getLogin(HttpServletRequest req) {
		String token = getToken(req);
		if (token == null || "".equalsIgnoreCase(token))
			return null;
		return validateRemote(token, req);
	}

	private static UserDTO validateRemote(String token, HttpServletRequest req) {
		// With this flag the connection manager closes the socket on release, so nothing is pooled
		// between calls.
		HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
		String url = getValidateURL();
		logger.info("validate toke "+url);
		GetMethod method = new GetMethod(url);
		method.setQueryString(new NameValuePair[] { new NameValuePair(
				CUR_TOKEN, token) });
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		try {
			int statusCode = client.executeMethod(method);
			// A non-200 status is only logged; the body is still parsed, and if parsing fails the
			// catch below returns null.
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: " + method.getStatusLine());
			}
			byte[] responseBody = method.getResponseBody();
			String result = new String(responseBody, "UTF-8");
			logger.info("validate token, result:" + result);
			ObjectMapper mapper = new ObjectMapper();
			DataResponse resp = mapper.readValue(result, DataResponse.class);
			// Any other result, compared case-insensitively, returns null and leaves the session
			// untouched.
			if ("success".equalsIgnoreCase(resp.getResult())) {
				Map<String, Object> accountData = (Map<String, Object>) resp
						.getData();
				// A key that is absent yields null for that field, while a value of another type
				// throws ClassCastException, which the catch turns into a null result.
				UserDTO user = new UserDTO((String) accountData.get("contactName"),
						(String) accountData.get("user"), (String) accountData.get("email"),
						(String) accountData.get("mobile"),
						(Integer)accountData.get("subjectId"), (String) accountData.get("uuid"),
						(String) accountData.get("owner"),
						(Integer) accountData.get("level"),
						(String) accountData.get("companyName"),
						(Integer) accountData.get("ext"));
				// Caching the token in the session lets later requests without the parameter still
				// validate.
				req.getSession().setAttribute(CUR_USER, user);
				req.getSession().setAttribute(CUR_TOKEN, token);
				return user;
			} else {
				logger.info("invalid token");
				return null;
			}
		} catch (Exception e) {
			logger.error("failed to validate token." + url + "," + e);
		} finally {
			// Runs on every path, including the early returns above.
			method.releaseConnection();
		}
		return null;
	}

	public static String getToken(HttpServletRequest req) {
		// Lookup order is the JSESSIONID parameter, then the FENRIFEN_TOKEN parameter, then the
		// session attribute; an empty string counts as absent.
		String token = req.getParameter(CUR_JSESSIONID);
		logger.info("find token in " + CUR_JSESSIONID + ":" + (token != null && !"".equals(token)));
		if (token == null || "".equalsIgnoreCase(token)) {
			token = req.getParameter(CUR_TOKEN);
			logger.info("find token in " + CUR_TOKEN + ":" + (token != null && !"".equals(token)));
		}
		if (token == null || "".equalsIgnoreCase(token)) {
			// Filled by validateRemote after an earlier successful validation.
			token = (String) req.getSession().getAttribute(CUR_TOKEN);
			logger.info("find token in session." + CUR_TOKEN + ":" + (token != null && !"".equals(token)));
		}
		return token;
	}

	public static String getUcidURL() {
		if ("".equalsIgnoreCase(UCID_URL))
			UCID_URL = UtilProperties.getVariable("menu.ucid.url",
					"http://localhost:8080/ucid/");
		try {
			// A malformed value is replaced by the configured one, which is not checked again.
			new URL(UCID_URL);
		} catch (MalformedURLException e) {
			// reload the configured url
			UCID_URL = UtilProperties.getVariable("menu.ucid.url",
					"http://localhost:8080/ucid/");
		}
		if (!UCID_URL.endsWith("/"))
			UCID_URL = UCID_URL + '/';
		return UCID_URL;
	}

	private static String getValidateURL() {
		return getUcidURL() + "app/validate";
	}
}
