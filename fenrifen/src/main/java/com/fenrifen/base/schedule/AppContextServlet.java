/*
 * A servlet context listener that, when the web application starts, looks up the required Spring
 * web application context and publishes it through AppContext.init for code Spring does not
 * create.
 */
package com.fenrifen.base.schedule;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AppContextServlet implements ServletContextListener {

	private static Log log = LogFactory.getLog(AppContextServlet.class);

	private ServletContext ctx = null;

	public AppContextServlet() {
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}

	public void contextInitialized(ServletContextEvent sce) {
		ctx = sce.getServletContext();
		try {
			// This call throws if no root Spring context is registered in the servlet context; the
			// catch only logs the error, and this listener leaves AppContext unchanged.
			ApplicationContext appContext = WebApplicationContextUtils.getRequiredWebApplicationContext(ctx);
			AppContext.init(appContext);
		} catch (Exception ex) {
			log.error("Quartz failed to initialize", ex);
		}
	}

}
