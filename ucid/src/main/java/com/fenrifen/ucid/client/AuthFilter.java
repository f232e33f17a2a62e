/*
 * Servlet filter that sends unauthenticated requests to the single sign-on login page. init must
 * run before doFilter: it fixes LOGIN_URL from the login parameter or from SSOClient, fills the
 * exclude prefix list from the comma-separated exclude parameter and always adds LOGIN_URL to it.
 * doFilter passes excluded paths, and requests for which SSOClient.getLogin returns non-null,
 * straight down the chain. Any other request is redirected to LOGIN_URL with the encoded current
 * URL, its other parameters and any code/state pair.
 */
package com.fenrifen.ucid.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自定义 认证Filter
 *  => 系统未登录时，直接跳转到 单点登录登面
 *
 *  在web.xml中配置的参数说明
 *  1. login:  登录页面地址（不配置时为平台设定的登录地址）
 *  2. success： 登录成功后的跳转页面
 *  3. exclude： 排除不进行认证检查的URL
 *  
 *  请在日志中打印sso查询URL，检查是否跳转正确（获取参数是否正确）
 *  
 *  
 */
public class AuthFilter implements Filter {

    private static Log logger = LogFactory.getLog(AuthFilter.class);

    private FilterConfig config = null;

    /**
     * Always overwritten in init, either by the login parameter or by SSOClient's URL plus
     * app/login.
     */
    private String LOGIN_URL = "/app/login";

    private String SUCCESS_URL = "/index.jsp";
    
    /**
     * Path prefixes that ignore compares with startsWith.
     */
    private List<String> exclude = new ArrayList<String>();
    
    public void destroy() {
        config = null;
    }
    
    /**
     * Prefix match, not segment match: an entry "/app/static" also matches "/app/staticfiles/x".
     */
    protected boolean ignore(String url){
    	boolean flag = false;
    	for(String exUrl:exclude) {
    		if(url.startsWith(exUrl)) {
    			flag = true;
    			break;
    		}
    	}
    	return flag;
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
    		FilterChain chain) throws IOException, ServletException {

    	HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        
        // 容器规范化后的路径（已去除 ../ 与 ;参数），避免绕过排除规则
        String uri = request.getContextPath() + request.getServletPath()
        		+ (request.getPathInfo() == null ? "" : request.getPathInfo());

        //1.URL是否排除
        if(ignore(uri)) {
        	chain.doFilter(servletRequest, servletResponse);
        }else {
        	//2.检查用户是否登录
             if (SSOClient.getLogin(request) == null) {
            	//2.1 未登录，获取参数拼装跳转到单点登录地址
            	 String redirect = LOGIN_URL;
            	 //当前页面参数拼装
            	 String url = request.getRequestURL().toString();
            	 
            	 String queryStr = "";
            	 //获得URL中的参数
            	 Map params = getParameterMap(request);
            	 String code = (String)params.get("code");
            	 String state = (String)params.get("state");
            	 if(state == null) {
            		 state = "";
            	 }
            	 if(code != null && !"".equalsIgnoreCase(code)) {
            		 redirect = LOGIN_URL;
            	 }
            	 
            	 // Keys are appended as they are and values URL-encoded, each pair prefixed by
            	 // "&"; the leading "&" is removed below.
            	 Iterator it = params.keySet().iterator();
            	 while (it.hasNext()) {
            		 String key = (String)it.next();
            		 //code和state需要特殊保留
            		 if(!key.equalsIgnoreCase("code") && !key.equalsIgnoreCase("state")) {
            			 String value = (String)params.get(key);
            			 queryStr += "&"+key+"="+URLEncoder.encode(value, "UTF-8");
            		 }
				}
            	// <-- 当前URL
            	 if(url != null) {
            		 // E.g. params a=1 and b=2 give "&a=1&b=2", trimmed to "a=1&b=2" and appended
            		 // as "?a=1&b=2"; their order follows HashMap iteration.
            		 if(queryStr != null && !"".equalsIgnoreCase(queryStr.trim()) && queryStr.startsWith("&")) {
            			 queryStr = queryStr.replaceFirst("&", "");
            			 url += "?"+queryStr;
            		 }
            		 // 再进行UTF-8转换
            		 url = URLEncoder.encode(url, "UTF-8");
            		 
            		 //获取当前URL
            		 redirect += "?url="+url;
            	 }
            	 // code and state travel as separate top-level parameters of the login URL rather
            	 // than inside the encoded url; a missing state is sent as an empty value.
            	 if(code != null) {
            		 if(redirect.indexOf("?")!=-1) {
            			 redirect +="&code="+URLEncoder.encode(code, "UTF-8")+"&state="+URLEncoder.encode(state, "UTF-8");
            		 }else {
            			 redirect +="?code="+URLEncoder.encode(code, "UTF-8")+"&state="+URLEncoder.encode(state, "UTF-8");
            		 }
            	 }
            	 logger.info("redirect:"+redirect);
            	 //跳转重定向
                 response.sendRedirect(redirect);
                 // Returning here keeps the chain from running for a redirected request.
                 return;
             } else {
                 // 2.2 已登录，运行操作请求
                 chain.doFilter(servletRequest, servletResponse);
             }
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    	config = filterConfig;
    	
    	if(config.getInitParameter("login")!=null){
    		LOGIN_URL = config.getInitParameter("login");
    	}else{
    		LOGIN_URL = SSOClient.getUcidURL()+"app/login";
    	}
    	
        if (config.getInitParameter("success") != null) {
            SUCCESS_URL = config.getInitParameter("success");
        }
        
        String excludeStr = config.getInitParameter("exclude");
        
        if (excludeStr != null  && !"".equalsIgnoreCase(excludeStr.trim())) {
        	
        	// Entries are trimmed, so "/a, /b" yields "/a" and "/b"; an empty item, as in
        	// "/a,,/b", becomes "" and then matches every path.
        	String[] arr = excludeStr.trim().split(",");
        	for(String item:arr) {
        		exclude.add(item.trim());
        	}
        }
        //登录URL也加入排除
        exclude.add(LOGIN_URL);
    }

    public FilterConfig getConfig() {
        return config;
    }

    public void setConfig(FilterConfig config) {
        this.config = config;
    }

   /**
    * Parses the raw request body as form pairs: each line is split on "&" and each pair at its
    * first "=". Pairs without "=" or with an empty key are skipped, values that fail to decode are
    * kept raw, and a later duplicate key overwrites an earlier one. Any read error is swallowed
    * and whatever was parsed so far is returned.
    */
   private Map getParameterMapFromBody(HttpServletRequest request) {
   	BufferedReader in = null;
   	Map paramMap = new HashMap();
   	try {
   		in = new BufferedReader(new InputStreamReader(request.getInputStream()));
   		String line = null;
   		while((line=in.readLine())!=null) {
   			String[] kvs = line.split("&");
   			for(String kv:kvs) {
   				if(kv.indexOf('=')>0) {
	   				String key = kv.substring(0,kv.indexOf('='));
	   				String value = kv.substring(kv.indexOf('=')+1);
	   				try {
	   					//进行UTF-8转换
	   					value = URLDecoder.decode(value, "UTF-8");
	   				}catch(Exception e) {
	   					
	   				}
	   				paramMap.put(key, value);
   				}
   			}
   		}
   	}catch(Exception e) {
   		
   	}finally {
   		try {
   			if(in!=null) {
   				in.close();
   			}
   		}catch(Exception e) {
   			
   		}
   	}
   	return paramMap;
   }
    /**
     * 获取request中所有的参数，以Map返回
     * @param request
     * @return
     */
    public Map getParameterMap(HttpServletRequest request){
    	Map paramMap = new HashMap();
    	//从body中获取
    	if("PUT".equals(request.getMethod())) {
    		Map bodyParam = getParameterMapFromBody(request);
    		for(Object key:bodyParam.keySet()) {
    			paramMap.put(key, bodyParam.get(key));
    		}
    	}
    	Enumeration  enums = request.getParameterNames();
    	while(enums.hasMoreElements()){
    		String key = (String) enums.nextElement();
    	
    		try {
    			String value = request.getParameter(key);
    			if(value != null) {
    				value = value.trim();
    			}
    			// 容器已完成解码，不再进行UTF-8转换
   			    
    			paramMap.put(key, value);
			} catch (Exception e) {
				paramMap.put(key, request.getParameter(key));
			}
    	}
    	return paramMap;
    }
    
}
