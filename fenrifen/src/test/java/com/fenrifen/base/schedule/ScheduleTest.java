package com.fenrifen.base.schedule;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class ScheduleTest {

	static final BlockingQueue<Object> SEEN = new LinkedBlockingQueue<Object>();

	public static class GreetingJob extends BaseSechedulerJob implements Job {
		public void execute(JobExecutionContext context) {
			SEEN.add(getAppContext().getBean("greeting"));
		}
	}

	private static MockServletContext servletContext(String greeting) {
		StaticWebApplicationContext wac = new StaticWebApplicationContext();
		wac.getBeanFactory().registerSingleton("greeting", greeting);
		wac.refresh();
		MockServletContext sc = new MockServletContext();
		sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
		return sc;
	}

	@Test
	public void listenerStartsSchedulerAndJobsReachSpring() throws Exception {
		MockServletContext sc = servletContext("hello");
		QuartzServletContext listener = new QuartzServletContext();
		listener.contextInitialized(new ServletContextEvent(sc));
		Scheduler scheduler = ((StdSchedulerFactory) sc.getAttribute(QuartzServletContext.QUARTZ_FACTORY_KEY)).getScheduler();
		assertTrue(scheduler.isStarted());
		assertSame(sc.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE), AppContext.getAppContext());

		ScheduleFactory.getInstance().addSchedule(JobBuilder.newJob(GreetingJob.class).withIdentity("greet").build(),
				TriggerBuilder.newTrigger().startNow()
						.withSchedule(SimpleScheduleBuilder.repeatMinutelyForever()).build());
		assertEquals("hello", SEEN.poll(10, TimeUnit.SECONDS));
		assertTrue(scheduler.checkExists(new JobKey("greet")));
		ScheduleFactory.getInstance().removeSchedule("greet");
		assertFalse(scheduler.checkExists(new JobKey("greet")));

		listener.contextDestroyed(new ServletContextEvent(sc));
		assertTrue(scheduler.isShutdown());
	}

	@Test
	public void appContextServletStoresContextOnly() {
		MockServletContext sc = servletContext("other");
		new AppContextServlet().contextInitialized(new ServletContextEvent(sc));
		assertEquals("other", new BaseSechedulerJob().getAppContext().getBean("greeting"));
		assertNull(sc.getAttribute(QuartzServletContext.QUARTZ_FACTORY_KEY));
	}
}
