/*
 * All three setters must be called before openConnection: the callback is attached as the client
 * is created, and both listeners are called directly when connecting and subscribing finish. The
 * client keeps its state in memory only, so nothing survives a restart of the process.
 * setDisconnectedBufferOptions needs the client that openConnection creates.
 */
package com.talrator.common;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A thin wrapper on paho's MqttAsyncClient: connects to tcp://host:port as clientId, tells the
 * connection listener, then subscribes to the personal topic players/clientId.
 */
public class MyMqttConnector {

	public enum MqttPaymentStatus { None, Paying }

	private final String serverUri;
	private final String clientId;
	private MqttAsyncClient client;
	private IMqttActionListener connectionActionListener;
	private IMqttActionListener subcribtionActionListener;
	private MqttCallback mqttCallback;

	public MyMqttConnector(String host, String port, String clientId) {
		this.serverUri = "tcp://" + host + ":" + port;
		this.clientId = clientId;
	}

	public void setConnectionActionListener(IMqttActionListener listener) {
		this.connectionActionListener = listener;
	}

	public void setSubcribtionActionListener(IMqttActionListener listener) {
		this.subcribtionActionListener = listener;
	}

	public void setMqttCallback(MqttCallback callback) {
		this.mqttCallback = callback;
	}

	public void openConnection(Context context) throws MqttException {
		client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
		client.setCallback(mqttCallback);
		// Default connect options and no user context; the outcome arrives asynchronously.
		client.connect(new MqttConnectOptions(), null, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken token) {
				connectionActionListener.onSuccess(token);
				try {
					// QoS 1 delivers each message on the player's topic at least once, so the
					// callback may see duplicates.
					client.subscribe("players/" + clientId, 1, null, subcribtionActionListener);
				} catch (MqttException e) {
					// A subscribe call that throws at once is reported to the subscription
					// listener with the connect token.
					subcribtionActionListener.onFailure(token, e);
				}
			}

			@Override
			public void onFailure(IMqttToken token, Throwable exception) {
				connectionActionListener.onFailure(token, exception);
			}
		});
	}

	public void closeConnection() {
		try {
			// Only a connected client is disconnected; before openConnection or after a lost
			// connection this does nothing, and errors are logged with their trace.
			if (client != null && client.isConnected()) {
				client.disconnect();
			}
		} catch (MqttException e) {
			ExceptionHandler.HandleException(MyMqttConnector.class.getName(), "closeConnection", e, true);
		}
	}

	/**
	 * Keeps messages published while the connection is down until it is back.
	 */
	public void setDisconnectedBufferOptions() {
		// Only buffering is switched on; paho's other buffer defaults stay.
		DisconnectedBufferOptions options = new DisconnectedBufferOptions();
		options.setBufferEnabled(true);
		client.setBufferOpts(options);
	}
}
