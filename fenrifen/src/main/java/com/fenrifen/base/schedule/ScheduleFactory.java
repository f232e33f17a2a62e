/*
 * An eagerly created singleton that wraps one Quartz Scheduler obtained from a
 * StdSchedulerFactory. Callers add jobs with a trigger and remove them by job name. The scheduler
 * is never started here, so jobs fire only once some other code starts it.
 */
package com.fenrifen.base.schedule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleFactory {

	private StdSchedulerFactory factory = null;
	private Scheduler scheduler = null;
	private static Log log = LogFactory.getLog(ScheduleFactory.class);
	private static ScheduleFactory instance = new ScheduleFactory();

	/**
	 * A failed getScheduler is logged and leaves scheduler null, so every later add or remove
	 * throws NullPointerException.
	 */
	private ScheduleFactory() {
		if (scheduler == null) {
			factory = new StdSchedulerFactory();
			try {
				scheduler = factory.getScheduler();
			} catch (SchedulerException e) {
				log.error("Quartz failed to initialize", e);
			}
		}
	}

	public static ScheduleFactory getInstance() {
		return instance;
	}

	public void addSchedule(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		scheduler.scheduleJob(jobDetail, trigger);
	}

	public void removeSchedule(String name) throws SchedulerException {
		// new JobKey(name) puts the key in Quartz's default group, so only jobs scheduled without
		// a group are found. deleteJob also removes the job's triggers.
		scheduler.deleteJob(new JobKey(name));
	}
}
