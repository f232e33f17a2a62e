package com.fenrifen.common.mq;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MQServerTest {

	static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<String>();

	public static class Consumer implements TopicConsumer {
		private String name;

		public void init(String topic, String queue) {
			name = topic + "/" + queue;
		}

		public void run() {
			RUNS.add(name + "@" + (Thread.currentThread() != mainThread));
		}
	}

	static Thread mainThread;

	@Test
	public void startsConfiguredConsumersAndSkipsUnknownClass() throws Exception {
		mainThread = Thread.currentThread();
		new MQServer();
		Set<String> runs = new TreeSet<String>();
		runs.add(RUNS.poll(10, TimeUnit.SECONDS));
		runs.add(RUNS.poll(10, TimeUnit.SECONDS));
		assertEquals("[audit/login@true, orders/created@true]", runs.toString());
		assertNull(RUNS.poll(200, TimeUnit.MILLISECONDS));
	}
}
