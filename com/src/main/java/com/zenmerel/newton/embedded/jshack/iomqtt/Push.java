/*
 * Publishes the three outgoing message kinds on the Paho client captured at construction, with
 * topic and payload built by the Template. Chain messages are serialized to JSON with Gson and
 * published with QoS 1. Events use the template's own topic and payload and are published with QoS
 * 0.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrofen.tan.jshack.bridge.MsgChainExit;
import com.renrofen.tan.jshack.bridge.MsgChainInit;
import com.renrofen.tan.jshack.bridge.MsgEvent;

import java.nio.charset.Charset;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.paho.client.mqttv3.MqttException;

class Push {

	private ClientPaho	client;
	private Gson		gson	= new Gson();
	private Template	template;
	private Charset		utf8	= Charset.forName("utf8");

	Push(ManagerMQTT manager) {

		this.client = manager.clientPaho;
		this.template = manager.template;
	}

	private String obj2txt(Object msg) {

		var json = gson.toJsonTree(msg);
		return json.toString();
	}

	private byte[] txt2arr(String text) {

		return text.getBytes(utf8);
	}

	void send(MsgChainExit msg) {

		var topic = template.sendTopic(msg.chain_id);
		var payload = obj2txt(msg);

		client.debug(">>> %s: %s", topic, payload);

		try {
			// QoS 1 and not retained, so a chain-exit is delivered at least once but is not kept
			// by the broker.
			client.clientMQTT.publish(topic, txt2arr(payload), 1, false);
		} catch (MqttException e) {
			client.error("failed to send chain-exit - '%s'",
					e.getMessage());
		}
	}

	void send(MsgChainInit msg) {

		var topic = template.sendTopic(msg.chain_id);
		var payload = obj2txt(msg);

		client.debug(">>> %s: %s", topic, payload);

		try {
			// Retained, so the broker keeps the latest chain-init on this topic and hands it to
			// clients that subscribe later.
			client.clientMQTT.publish(topic, txt2arr(payload), 1, true);
		} catch (MqttException e) {
			client.error("failed to send chain-init - '%s'",
					e.getMessage());
		}
	}

	void send(MsgEvent msg) {

		Pair<String, String> pair = template.sendTopicPayload(msg);
		var topic = pair.getLeft();
		var payload = pair.getRight();

		client.debug(">>> %s: %s", topic, payload);

		try {
			// QoS 0, so an event may be lost, and publish failures are only logged.
			client.clientMQTT.publish(topic, txt2arr(payload), 0, false);
		} catch (MqttException e) {
			client.error("failed to send event-msg - '%s'",
					e.getMessage());
		}
	}
}
