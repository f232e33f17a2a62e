/*
 * Reads and writes per-user properties through the server's app/property REST path. The
 * request-based overloads take the token from the CUR_TOKEN parameter, falling back to the session
 * attribute of that name, then delegate to the token-based versions. Each of those builds a URL
 * from getURL, runs a GET or PUT with a fresh client, parses the JSON reply into DataResponse and
 * maps its data into UserPropertyDTO objects. Reads report both a non-success result and any
 * exception as null, and save reports them as false; the connection is released in finally.
 */
package com.fenrifen.ucid.client;

import com.fenrifen.common.controller.DataResponse;
import com.fenrifen.ucid.SSOUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class PropertyClient {
	private static Log logger = LogFactory.getLog(PropertyClient.class);

	public static UserPropertyDTO getProperty(String username,String property,HttpServletRequest request) {
		
		// A non-empty parameter takes precedence; getSession() creates a session if none exists,
		// and the attribute may still be null.
		String token = request.getParameter(SSOUtils.CUR_TOKEN);
		if(token == null || "".equalsIgnoreCase(token)) {
			token = (String)request.getSession().getAttribute(SSOUtils.CUR_TOKEN);
		}
		
		return getProperty(username,property,token);
	}
	
	public static UserPropertyDTO getProperty(String username,String property,String token) {
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
    	String url =  getURL();
    	// Kept null until the URL is built, so finally can skip the release when encoding fails
    	// first.
    	GetMethod getMethod = null;
        
        try {
			// Names are form-encoded path segments, e.g. user "a b" and property "theme" give
			// "app/property/a+b/theme?FENRIFEN_TOKEN=...".
			url += "app/property/"+URLEncoder.encode(username,"UTF-8")+"/"+URLEncoder.encode(property,"UTF-8")+"?"
					+SSOUtils.CUR_TOKEN+"="+encodeParam(token);
    	
	        getMethod = new GetMethod(url);
	        
	        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
	                new DefaultHttpMethodRetryHandler()); 
	        
        	 int statusCode = httpClient.executeMethod(getMethod);
             // 응답 상태 출력
             if(statusCode != HttpStatus.SC_OK) { 
                 System.err.println("Method failed: " + getMethod.getStatusLine()); 
             }
             
             // 응답 바디 읽기
             byte[] responseBody = getMethod.getResponseBody(); 
             // 응답 바디를 문자열로 변환
             String resp = new String(responseBody, "UTF-8");
             
             ObjectMapper mapper = new ObjectMapper();
             DataResponse response = mapper.readValue(resp, DataResponse.class);

             if(!"success".equalsIgnoreCase(response.getResult())){
            	 return null;
             }
             @SuppressWarnings("unchecked")
			 Map<String,String> data = (Map<String,String>)response.getData();
             
             // Keys absent from data leave the matching DTO field null.
             return new UserPropertyDTO(
            		data.get("user"),
            		data.get("property"),
            		data.get("description"),
            		data.get("value"));
             
        }catch(Exception e) {
        	logger.error("failed to get property " + property + " of " + username + "," + e);
        	return null;
        }finally {
        	if (getMethod != null) getMethod.releaseConnection();
        }
	}
	
	public static List<UserPropertyDTO> getProperties(String username,HttpServletRequest request) {
		String token = request.getParameter(SSOUtils.CUR_TOKEN);
		if(token == null || "".equalsIgnoreCase(token)) {
			token = (String)request.getSession().getAttribute(SSOUtils.CUR_TOKEN);
		}
		return getProperties(username,token);
	}
	
	public static List<UserPropertyDTO> getProperties(String username,String token) {
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
    	String url =  getURL();
    	// On success an empty data list yields this empty list, which callers can tell apart from
    	// the null failure result.
    	List<UserPropertyDTO> result = new ArrayList<UserPropertyDTO>();
    	GetMethod getMethod = null;
        
        try {
			url += "app/property/"+URLEncoder.encode(username,"UTF-8")+"?"
					+SSOUtils.CUR_TOKEN+"="+encodeParam(token);
    	
	        getMethod = new GetMethod(url);
	        
	        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
	                new DefaultHttpMethodRetryHandler()); 
	        
        	 int statusCode = httpClient.executeMethod(getMethod);
             // 응답 상태 출력
             if(statusCode != HttpStatus.SC_OK) { 
                 System.err.println("Method failed: " + getMethod.getStatusLine()); 
             }
             
             // 응답 바디 읽기
             byte[] responseBody = getMethod.getResponseBody(); 
             // 응답 바디를 문자열로 변환
             String resp = new String(responseBody, "UTF-8");
             
             ObjectMapper mapper = new ObjectMapper();
             DataResponse response = mapper.readValue(resp, DataResponse.class);

             if(!"success".equalsIgnoreCase(response.getResult())){
            	 return null;
             }
             @SuppressWarnings("unchecked")
			 List<Map<String,String>> list = (List<Map<String,String>>)response.getData();
             // A null data value throws here and, like a non-list, ends in the null failure
             // result.
             for(Map<String,String> data:list) {
            	 UserPropertyDTO userProperty = new UserPropertyDTO(
                		data.get("user"),
                		data.get("property"),
                		data.get("description"),
                		data.get("value"));
            	 result.add(userProperty);
             }
             
             return result;
             
        }catch(Exception e) {
        	logger.error("failed to get properties of " + username + "," + e);
        	return null;
        }finally {
        	if (getMethod != null) getMethod.releaseConnection();
        }
	}

	/**
	 * Returns true only for a "success" result, and a failing status alone does not make it false
	 * if the body still reports success.
	 */
	public static boolean save(String username,String property,String value,String token) {
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
    	String url =  getURL();
    	PutMethod putMethod = null;
        
        try {
			url += "app/property/"+URLEncoder.encode(username,"UTF-8")+"/"+URLEncoder.encode(property,"UTF-8")+"?"
					+SSOUtils.CUR_TOKEN+"="+encodeParam(token);
			// The value travels as a query parameter of the PUT, not in the body, e.g.
			// save("u","p","x y","t") requests "app/property/u/p?FENRIFEN_TOKEN=t&value=x+y"; a
			// null value throws and save returns false.
			url += "&value="+URLEncoder.encode(value,"UTF-8");
    	
	        putMethod = new PutMethod(url);
	        
	        putMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
	                new DefaultHttpMethodRetryHandler()); 
	        
        	 int statusCode = httpClient.executeMethod(putMethod);
             // 응답 상태 출력
             if(statusCode != HttpStatus.SC_OK) { 
                 System.err.println("Method failed: " + putMethod.getStatusLine()); 
             }
             
             // 응답 바디 읽기
             byte[] responseBody = putMethod.getResponseBody(); 
             // 응답 바디를 문자열로 변환
             String resp = new String(responseBody, "UTF-8");
             
             ObjectMapper mapper = new ObjectMapper();
             DataResponse response = mapper.readValue(resp, DataResponse.class);

             if(!"success".equalsIgnoreCase(response.getResult())){
            	 return false;
             }
           
             return true;
             
        }catch(Exception e) {
        	logger.error("failed to save property " + property + " of " + username + "," + e);
        	return false;
        }finally {
        	if (putMethod != null) putMethod.releaseConnection();
        }
	}
	
	private static String getURL() {
		if(!"".equalsIgnoreCase(SSOClient.UCID_URL)) {
			String url = SSOClient.UCID_URL;
			if(!SSOClient.UCID_URL.endsWith("/")) {
				url+="/";
			}
			return url;
		}
		return SSOClient.getUcidURL();
	}

	/**
	 * Null passes through unchanged; unlike the helpers in the other clients, this one declares
	 * the checked exception, which the callers' catch blocks absorb.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		if(value == null) {
			return null;
		}
		return URLEncoder.encode(value,"UTF-8");
	}
}
