/*
 * Base class that gives subclasses the Spring context stored in AppContext.
 */
package com.fenrifen.base.schedule;

import org.springframework.context.ApplicationContext;

public class BaseSechedulerJob {
	public ApplicationContext getAppContext() {
		return AppContext.getAppContext();
	}
}
