/*
 * Decides whether a request comes from a logged-in user. isLogin first trusts the CUR_USER session
 * attribute. Without it, validateRemote checks the CUR_TOKEN request parameter remotely: it sends
 * the token in a GET to the configured app/validate endpoint, parses the JSON reply into
 * DataResponse and reports true only when its result equals "success" ignoring case. Any exception
 * during the call or the parsing counts as not logged in, and the connection is released in every
 * case.
 */
package com.fenrifen.ucid;

import com.fenrifen.common.controller.DataResponse;
import com.fenrifen.common.util.UtilProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SSOUtils {
   
	public static final String CUR_USER = "FENRIFEN_USER";
	public static final String CUR_TOKEN = "FENRIFEN_TOKEN";
    private static int MAX_TIMEOUT = 3600000; // 1H
	
    private static Log logger = LogFactory.getLog(SSOUtils.class);
    
    public boolean isLogin(HttpServletRequest request){
    	// getSession() creates a session when none exists, so this check never sees a null
    	// session.
    	HttpSession session =  request.getSession();
    	if (session.getAttribute(CUR_USER)!=null) {
			return true;
    	} 
    	
		String token = request.getParameter(CUR_TOKEN);
    	return validateRemote(token);
    }
    
    private boolean validateRemote(String token) {
    	logger.debug("start to validate token");
    	// A new client is made per call; passing true makes the connection manager close the
    	// connection once released, so nothing is pooled between validations.
    	HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
    	String validateUrl = UtilProperties.getVariable("menu.ucid.url","http://localhost:8080/ucid/");
    	validateUrl += "app/validate";
    	validateUrl +="?"+CUR_TOKEN+"="+encodeParam(token);
    	
        GetMethod getMethod = new GetMethod(validateUrl);
        
        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
                new DefaultHttpMethodRetryHandler()); 
        
        try {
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

             // A missing (null) result also fails this test and returns false.
             if(!"success".equalsIgnoreCase(response.getResult())){
            	 return false;
             }
             
        }catch(Exception e) {
        	return false;
        }finally {
        	getMethod.releaseConnection();
        }
        
		return true;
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
}
