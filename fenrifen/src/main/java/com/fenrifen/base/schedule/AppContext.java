/*
 * Holds one Spring ApplicationContext in a static field that init sets and getAppContext reads;
 * both methods synchronize on the class.
 */
package com.fenrifen.base.schedule;

import org.springframework.context.ApplicationContext;

public class AppContext {
	private static AppContext instance;
	private static ApplicationContext appContext;

	public synchronized static void init(ApplicationContext paramAppContext) {
		appContext = paramAppContext;
	}

	public synchronized static ApplicationContext getAppContext() {
		return appContext;
	}
}
