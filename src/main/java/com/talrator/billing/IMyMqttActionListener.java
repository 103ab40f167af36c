/*
 * Package-private; its throws clause lets an implementation publish over MQTT and encode text
 * without catching those exceptions itself.
 */
package com.talrator.billing;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * A channel's action once the payment's MQTT subscription has succeeded.
 */
interface IMyMqttActionListener {
	void onSuccess(IMqttToken asyncActionToken, PayInfo payInfo, AbstractChinaBillingPayCallback callBack)
			throws MqttException, UnsupportedEncodingException;
}
