/*
 * Starts message-queue consumers from sysconf.properties when constructed. For each nonblank topic
 * key mq.topic.i (i from 0 to 999), it reads the queue keys mq.topic.i.queue.j (j from 0 to 99)
 * and their .class entries. It then instantiates each named TopicConsumer, calls init(topic,
 * queue) and runs it on a new thread of its own.
 */
package com.fenrifen.common.mq;

import com.fenrifen.common.util.UtilProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQServer {

	private static Log logger = LogFactory.getLog(MQServer.class);

	public MQServer() {
		logger.info("start init MQ Daemon...");

		final String SYSCONF = "sysconf.properties";

		// Every index is probed, so the numbering may have gaps, such as topics 0 and 5 with
		// nothing between them.
		for (int i = 0; i < 1000; i++) {
			String prefix = "mq.topic";
			String topic = UtilProperties.getProperty(SYSCONF, prefix + "."
					+ Integer.toString(i));

			if (topic != null && !"".equalsIgnoreCase(topic)) {
				for (int j = 0; j < 100; j++) {
					String queuePrefix = prefix + "." + Integer.toString(i)	+ ".queue." + Integer.toString(j);
					String queue = UtilProperties.getProperty(SYSCONF,queuePrefix);
					String className = UtilProperties.getProperty(SYSCONF,queuePrefix + ".class");

					if (queue != null && !"".equalsIgnoreCase(queue)
							&& className != null
							&& !"".equalsIgnoreCase(className)) {
						try {
							TopicConsumer consumer = (TopicConsumer) (Class
									.forName(className).newInstance());
							consumer.init(topic, queue);
							Thread t = new Thread(consumer);
							t.start();
							logger.info("success start consumer at '" + topic
									+ "' with queue '" + queue + "'.");
						} catch (InstantiationException e) {
							logger.error(e);
						} catch (IllegalAccessException e) {
							logger.error(e);
						} catch (ClassNotFoundException e) {
							logger.error(e);
						}
					}
				}
			}
		}

		logger.info("end init MQ Daemon.");

	}

}
