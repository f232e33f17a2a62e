/*
 * Fetches shared page fragments (menu, script and footer HTML) from JSPs on the user-center server
 * so a client page can embed them. Each public method starts from SSOClient.getUcidURL, adds the
 * current token under CUR_TOKEN and hands the URL to getHtml; the menu variant also forwards
 * currentMenu and hiddenMenu. getHtml returns the body as text, or an empty string on a non-200
 * status or any exception, so a failed fetch yields an empty fragment instead of an error.
 */
package com.fenrifen.ucid.client;

import com.fenrifen.ucid.SSOUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 *  菜单Client类型支持Ajax的主要是常用权限导航菜单
 */
public class MenuClient {


    public static String ajaxMenuHtml(HttpServletRequest request) {
    	String url =  SSOClient.getUcidURL();
    	url += "common/AjaxCommonMenu.jsp";
    	url +="?"+SSOUtils.CUR_TOKEN+"="+encodeParam(SSOClient.getToken(request));
    	String currentMenu = request.getParameter("currentMenu");
    	// A non-empty request parameter wins; a missing or empty one falls back to the request
    	// attribute of the same name.
    	if(currentMenu == null || "".equalsIgnoreCase(currentMenu)) {
    		currentMenu = (String)request.getAttribute("currentMenu");
    	}
    	// Left out of the URL when neither source has a value.
    	if(currentMenu != null && !"".equalsIgnoreCase(currentMenu)) {
    		url +="&currentMenu="+encodeParam(currentMenu);
    	}
    	
    	String hiddenMenu = request.getParameter("hiddenMenu");
    	if(hiddenMenu == null || "".equalsIgnoreCase(hiddenMenu)) {
    		hiddenMenu = (String)request.getAttribute("hiddenMenu");
    	}
    	if(hiddenMenu != null && !"".equalsIgnoreCase(hiddenMenu)) {
    		url +="&hiddenMenu="+encodeParam(hiddenMenu);
    	}
        return getHtml(request, url);
    }
    public static String ajaxScriptHtml(HttpServletRequest request) {
    	String url =  SSOClient.getUcidURL();
    	url += "common/AjaxCommonScript.jsp";
    	url +="?"+SSOUtils.CUR_TOKEN+"="+encodeParam(SSOClient.getToken(request));
        return getHtml(request, url);
    }
    
    public static String ajaxFooterHtml(HttpServletRequest request) {
    	String url =  SSOClient.getUcidURL();
    	url += "common/AjaxCommonFooter.jsp";
    	url +="?"+SSOUtils.CUR_TOKEN+"="+encodeParam(SSOClient.getToken(request));
        return getHtml(request, url);
    }

    private static String encodeParam(String value) {
    	if (value == null) {
    		return null;
    	}
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }
    /**
     * 通过URL获得HTML代码，使用GETMETHOD
     * @param request
     * @param url
     * @return
     */
    private static String getHtml(HttpServletRequest request,String url) {
    	// A new client is made per call; true closes the connection when released, so nothing is
    	// pooled.
    	HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
        GetMethod getMethod = new GetMethod(url);
        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
                new DefaultHttpMethodRetryHandler()); 
        
        try {
        	 int statusCode = httpClient.executeMethod(getMethod);
             // Unlike the property calls, a non-200 reply returns "" at once without reading the
             // body; a 200 body is decoded as UTF-8 regardless of any charset header.
             if(statusCode != HttpStatus.SC_OK) { 
                 System.err.println("Method failed: " + getMethod.getStatusLine()); 
                 return "";
             }
             
             // 응답 바디 읽기
             byte[] responseBody = getMethod.getResponseBody(); 
             // 응답 바디를 문자열로 변환
             return new String(responseBody, "UTF-8");
        }catch(Exception e) {
        	return "";
        }finally {
        	getMethod.releaseConnection();
        }
    }
}
