/*
 * Subscribes to one chain's receive topic on construction and turns each arriving MQTT message
 * into a JSON event that is passed to the bound consumer. recv accepts only topics with exactly
 * four slashes after offset, and payloads made of an optional minus sign, at least one digit and
 * an optional comma-separated tail. Anything else is dropped silently. close unsubscribes the same
 * topic, recomputed from the template.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class Pull implements IMqttMessageListener {

	private String						chainId;
	private ClientPaho					client;
	private IMqttClient					clientMQTT;
	private Consumer<JsonElement>		listener;
	private int							offset;
	private Template					template;
	private Charset						utf8					= Charset.forName("utf8");

	Pull(String chainId, ClientConn conn, Consumer<JsonElement> listener) {

		this.chainId = chainId;
		this.client = conn.manager.clientPaho;
		this.clientMQTT = client.clientMQTT;
		// A null consumer fails here, before any subscription is made.
		this.listener = Objects.requireNonNull(listener);

		this.template = conn.manager.template;

		var topic = template.recvTopic(chainId);
		// Position of the last character of the subscription topic, where the board part begins.
		offset = topic.length() - 1;

		try {
			clientMQTT.subscribe(topic, this);
		} catch (MqttException e) {
			// A failed subscription is only logged: execBind still stores the Pull, and close will
			// later try to unsubscribe.
			conn.error(e, "failed to subscribe to '%s'", topic);
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {

		try {
			recv(topic, message.getPayload());
		} catch (Exception e) {
			// Exceptions from recv or from the consumer are logged rather than passed back to
			// Paho.
			client.error(e, "failure while handling MQTT message %s:%s\n", topic, message);
		}
	}

	private void recv(String topic, byte[] data) {
		
		// Check the topic.
		//
		int boardEnd = -1;
		int boardIdxEnd = -1;
		int comEnd = -1;
		int idxEnd = -1;

		do {

			if (data.length == 0)
				return;

			// Example with offset 4 and topic rootbrd/2/io/7/set: the slashes fall at 7, 9, 12 and
			// 14 with none after, giving board_type brd, board_idx 2, com io, idx 7 and cmd set.
			boardEnd = topic.indexOf('/', offset);

			if (boardEnd == -1)
				return;

			boardIdxEnd = topic.indexOf('/', boardEnd + 1);

			if (boardIdxEnd == -1)
				return;

			comEnd = topic.indexOf('/', boardIdxEnd + 1);

			if (comEnd == -1)
				return;

			idxEnd = topic.indexOf('/', comEnd + 1);

			if (idxEnd == -1)
				return;

			var slashLast = topic.indexOf('/', idxEnd + 1);

			if (slashLast != -1)
				return;

		} while (false);

		// Extract the "val" and "ext" payload.
		//
		String payload;

		try {
			payload = new String(data, utf8);
		}

		catch (Exception ex) {
			return;
		}

		var len = payload.length();

		if (len == 0)
			return;

		int pos = 0;

		var minLen = 1;

		// A leading minus needs at least one digit after it, so minLen rises to 2.
		if (payload.charAt(0) == '-') {
			++pos;
			++minLen;
		}

		while (pos < len) {
			if (Character.isDigit(payload.charAt(pos)))
				++pos;
			else
				break;
		}

		if (pos < minLen)
			return;

		String val = null;
		String ext = null;

		// Examples: 42 gives val 42 and no ext; -12,on gives val -12 and ext on; 12x and a lone
		// minus are dropped.
		if (pos == len) {
			val = payload;
		}

		else {
			if (payload.charAt(pos) != ',')
				return;
			else {
				val = payload.substring(0, pos);
				ext = payload.substring(pos + 1);
			}
		}

		// Construct the final JSON message.
		//
		var json = new JsonObject();
		json.addProperty("msg_type", "event");
		json.addProperty("chain_id", chainId);
		json.addProperty("board_type", topic.substring(offset, boardEnd));
		json.addProperty("board_idx", topic.substring(boardEnd + 1, boardIdxEnd));
		json.addProperty("com", topic.substring(boardIdxEnd + 1, comEnd));
		json.addProperty("idx", topic.substring(comEnd + 1, idxEnd));
		json.addProperty("cmd", topic.substring(idxEnd + 1));
		json.addProperty("val", val);
		// ext stays null when there is no comma, and Gson then stores a JSON null.
		json.addProperty("ext", ext);

		client.debug("<<< %s", json);

		listener.accept(json);
	}

	void close() {

		var topic = template.recvTopic(chainId);

		try {
			clientMQTT.unsubscribe(topic);
		} catch (MqttException e) {
			client.debug(e, "failed to subscribe to '%s'", topic);
		}
	}
}
