/*
 * Wraps one Paho MQTT client. A Context operation builds it from the broker host and port
 * settings, and connectionInit connects with automatic reconnect and clean sessions. The callbacks
 * tie the broker connection to ClientConn's service: connectComplete registers it on each connect
 * or reconnect, and connectionLost withdraws it. connectionOnce rate-limits connect attempts for
 * the manager's retry loop, and connectionExit forces a disconnect.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.renrofen.tan.config.GlobalSettingBoolean;
import com.renrofen.tan.config.GlobalSettingIntRange;
import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import java8.util.Optional;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class ClientPaho extends ContextFmtLog implements MqttCallbackExtended {

	/**
	 * Reads theUnsafe from sun.misc.Unsafe by reflection and uses it to write null into the static
	 * logger field of the JDK's illegal-access logger. Any exception, for example when one of
	 * these classes or members is absent, is swallowed and leaves nothing changed.
	 */
	public static void disableAccessWarnings() {

		// This code suppresses warning messages about illegal reflective access operation
		// messages by disabling these warning.
		
		try {
			Class unsafeClass = Class.forName("sun.misc.Unsafe");
			Field field = unsafeClass.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);

			Method putObjectVolatile = unsafeClass.getDeclaredMethod("putObjectVolatile", Object.class, long.class,
					Object.class);
			Method staticFieldOffset = unsafeClass.getDeclaredMethod("staticFieldOffset", Field.class);

			Class loggerClass = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field loggerField = loggerClass.getDeclaredField("logger");
			Long offset = (Long) staticFieldOffset.invoke(unsafe, loggerField);
			putObjectVolatile.invoke(unsafe, loggerClass, offset, null);
		} catch (Exception ignored) {
		}
	}

	@Context.Index(1)
	private static class A_Build extends Context.Operation<ClientPaho> {

		@Override
		protected void exit(ClientPaho c) throws Exception {

			c.clientMQTT.close();
		}

		@Override
		protected void init(ClientPaho c) throws Exception {

			var host = ADDRESS_HOST.get();
			var port = ADDRESS_PORT.get();

			var uri = String.format("tcp://%s:%s",
					host, port);

			c.clientMQTT = new MqttClient(uri, c.clientId);
		}
	}

	public static final GlobalSettingString		ADDRESS_HOST	= new GlobalSettingString(
			"mqtt.broker.address.host", Optional.of(""));
	public static final GlobalSettingIntRange	ADDRESS_PORT	= new GlobalSettingIntRange(
			"mqtt.broker.address.port", 0, 65535, Optional.empty());
	public static final GlobalSettingBoolean	ENABLED			= new GlobalSettingBoolean(
			"mqtt.enabled", Optional.of(false));
	public static final GlobalSettingString		CLIENT_ID		= new GlobalSettingString(
			"mqtt.clientid", Optional.empty());
	public static final GlobalSettingString		PASSWORD		= new GlobalSettingString(
			"mqtt.broker.password", Optional.empty());
	public static final GlobalSettingString		USERNAME		= new GlobalSettingString(
			"mqtt.broker.username", Optional.empty());

	/**
	 * Minimum gap in milliseconds between attempts made by connectionOnce.
	 */
	private long								timeDiff		= 1000 * 4;
	/**
	 * Starts at construction time, so connectionOnce attempts nothing until 4 s after the client
	 * was created.
	 */
	private long								timePrev		= System.currentTimeMillis();

	IMqttClient									clientMQTT;

	String										clientId;

	ManagerMQTT									manager;

	public ClientPaho(ManagerMQTT manager) {
		
		disableAccessWarnings();

		// Without a configured id, every construction uses a new random UUID, so the broker sees a
		// different client id after each restart of the component.
		if (CLIENT_ID.has()) {

			this.clientId = CLIENT_ID.get();

			info("Using clinetId \"%s\"", this.clientId);
		}

		else {

			this.clientId = UUID.randomUUID().toString();

			info("Using generated clinetId \"%s\"", this.clientId);
		}

		this.manager = manager;
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {

		info("connected to MQTT broker - %s (reconnect=%s)", serverURI, reconnect);

		manager.clientConn.connectionInit();
	}

	@Override
	public void connectionLost(Throwable cause) {

		trace(cause, "disconnected from MQTT broker");

		info("disconnected from MQTT broker - %s", cause.getMessage());

		manager.clientConn.connectionExit();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
	}

	void connectionExit() throws Exception {

		// Waits up to 100 ms for in-flight work to finish and up to 100 ms for the disconnect
		// itself.
		clientMQTT.disconnectForcibly(100, 100);
	}

	boolean connectionInit() {

		var options = new MqttConnectOptions();

		options.setAutomaticReconnect(true);
		options.setCleanSession(true);
		
		// Credentials are sent only when both are configured; either one alone is ignored.
		if(USERNAME.has() && PASSWORD.has()) {
			options.setUserName(USERNAME.get());
			options.setPassword(PASSWORD.get().toCharArray());
		}

		// Set before connecting so connectComplete already fires for this first connection and
		// registers the service.
		clientMQTT.setCallback(this);

		try {
			clientMQTT.connect(options);
		} catch (MqttException e) {
			// The failure is not logged; the caller decides whether to retry.
			return false;
		}

		return true;
	}

	boolean connectionOnce() {

		var timeCurr = System.currentTimeMillis();

		// Example: with timePrev at 10000, a call at 12000 returns false without trying, while a
		// call at 14000 stores 14000 and attempts to connect.
		if (timeCurr - timePrev < timeDiff)
			return false;

		timePrev = timeCurr;

		return connectionInit();
	}
}
