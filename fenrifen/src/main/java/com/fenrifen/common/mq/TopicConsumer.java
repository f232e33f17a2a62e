package com.fenrifen.common.mq;

/**
 * MQ 消费者：由 MQServer 按 sysconf.properties 中配置的类名创建，init 后在独立线程中运行
 */
public interface TopicConsumer extends Runnable {

	public void init(String topic, String queue);
}
