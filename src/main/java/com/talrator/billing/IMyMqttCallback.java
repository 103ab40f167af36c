/*
 * Unlike paho's MqttCallback, it also receives the payment and its pay callback, and may throw any
 * exception.
 */
package com.talrator.billing;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A channel's handling of the MQTT messages that arrive during a payment.
 */
interface IMyMqttCallback {
	void mqttMessageArrived(String topic, MqttMessage message, PayInfo payInfo, AbstractChinaBillingPayCallback callBack) throws Exception;
}
