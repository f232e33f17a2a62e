/*
 * A servlet context listener that ties a Quartz scheduler's lifetime to the web application. At
 * startup it builds a scheduler from a StdSchedulerFactory, starts it, stores the factory as a
 * servlet-context attribute under QUARTZ_FACTORY_KEY, and publishes the Spring context through
 * AppContext. At shutdown it stops that same scheduler.
 */
package com.fenrifen.base.schedule;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class QuartzServletContext implements ServletContextListener {

	private static Log log = LogFactory.getLog(QuartzServletContext.class);

	public static final String QUARTZ_FACTORY_KEY = "org.quartz.impl.StdSchedulerFactory.KEY";

	private ServletContext ctx = null;
	private StdSchedulerFactory factory = null;
	private Scheduler scheduler = null;

	public QuartzServletContext() {
	}

	public void contextDestroyed(ServletContextEvent sce) {
		try {
			// scheduler is still null if startup failed, and there is nothing to stop.
			if (scheduler != null)
				scheduler.shutdown();
		} catch (SchedulerException ex) {
			log.error("Error stopping Quartz", ex);
		}
	}

	public void contextInitialized(ServletContextEvent sce) {
		ctx = sce.getServletContext();
		try {
			factory = new StdSchedulerFactory();
			scheduler = factory.getScheduler();
			scheduler.start();

			log.info("Scheduler start.......");

			log.info("Storing QuartzScheduler Factory at" + QUARTZ_FACTORY_KEY);
			ctx.setAttribute(QUARTZ_FACTORY_KEY, factory);

			// This step runs only after the scheduler has started and the factory is stored. A
			// missing Spring context is therefore logged without stopping Quartz, while any
			// earlier failure skips this step as well.
			ApplicationContext appContext = WebApplicationContextUtils.getRequiredWebApplicationContext(ctx);
			AppContext.init(appContext);

		} catch (Exception ex) {
			log.error("Quartz failed to initialize", ex);
		}
	}

}
