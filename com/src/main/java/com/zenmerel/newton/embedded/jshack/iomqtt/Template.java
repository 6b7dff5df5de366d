/*
 * Builds MQTT topic and payload strings for a MsgEvent from two configurable format strings that
 * hold placeholder keys, and supplies fixed receive and discovery topics. The constructor reads
 * both settings, rejects unusable topic formats, and digests each format once into a list of
 * literal text and placeholder items. Each send fills an eight-slot array from the message,
 * indexed by item idx, and merges both lists against it. The array and the builder are borrowed
 * from pools for one call, so concurrent sends do not share them.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.jshack.bridge.MsgEvent;
import com.zenmerel.newton.embedded.jshack.JsHackException;
import com.zenmerel.newton.embedded.jshack.utility.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import java8.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

class Template {

	/**
	 * Placeholder in a format: key is the text searched for, and idx is the array slot that holds
	 * its value.
	 */
	private static class Item {

		int idx;
		String key;

		Item(int idx, String key) {
			this.idx = idx;
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/**
	 * Order in which digestTextToList resolves placeholders; its size also sets the length of each
	 * pooled array.
	 */
	public static final List<Item> FORMAT_ITEMS;
	public static final GlobalSettingString FORMAT_PAYLOAD;
	public static final GlobalSettingString FORMAT_TOPIC;
	public static final Item TEMPLATE_BID = new Item(1, "<board-type>");
	public static final Item TEMPLATE_BIX = new Item(2, "<board-index>");
	public static final Item TEMPLATE_CID = new Item(0, "<chain-id>");
	public static final Item TEMPLATE_CMD = new Item(5, "<command>");
	public static final Item TEMPLATE_COM = new Item(3, "<component-type>");
	public static final Item TEMPLATE_EXT = new Item(7, "<extra>");
	public static final Item TEMPLATE_IDX = new Item(4, "<component-index>");
	public static final Item TEMPLATE_VAL = new Item(6, "<value>");

	static {
		List<String> tlist = new ArrayList<>();
		tlist.add("MakeHaus");
		tlist.add(TEMPLATE_CID.key);
		tlist.add(TEMPLATE_BID.key);
		tlist.add(TEMPLATE_BIX.key);
		tlist.add(TEMPLATE_COM.key);
		tlist.add(TEMPLATE_IDX.key);
		tlist.add(TEMPLATE_CMD.key);
		// By default the topic is a fixed literal first segment followed by six placeholder
		// segments, from chain id through command, and the payload is just the value placeholder.
		String topic = Joiner.on("/").join(tlist);
		FORMAT_TOPIC = new GlobalSettingString("mqtt.topic.format", Optional.of(topic));
		FORMAT_PAYLOAD = new GlobalSettingString("mqtt.payload.format", Optional.of(TEMPLATE_VAL.key));
		List<Item> list = new ArrayList<>();
		list.add(TEMPLATE_CID);
		list.add(TEMPLATE_BID);
		list.add(TEMPLATE_BIX);
		list.add(TEMPLATE_COM);
		list.add(TEMPLATE_IDX);
		list.add(TEMPLATE_CMD);
		list.add(TEMPLATE_VAL);
		list.add(TEMPLATE_EXT);
		FORMAT_ITEMS = ImmutableList.copyOf(list);
	}

	private Cache<String[]> cacheArray = Cache.using(() -> new String[FORMAT_ITEMS.size()]);
	private Cache<StringBuilder> cacheBuild = Cache.using(StringBuilder::new);
	private List<Object> listPayload;
	private List<Object> listTopic;
	private String textPayload;
	private String textTopic;

	/**
	 * Validation runs before digesting, so a bad topic format fails construction with
	 * JsHackException; the payload format is not validated.
	 */
	Template() {
		textTopic = FORMAT_TOPIC.get();
		textPayload = FORMAT_PAYLOAD.get();
		validateTopicGoodStart();
		validateTopicNotEmpty();
		validateTopicNoWildcards();
		listTopic = digestTextToList(textTopic);
		listPayload = digestTextToList(textPayload);
	}

	/**
	 * Subscription filter whose trailing # is MQTT's multi-level wildcard, matching every topic
	 * under the chain id.
	 */
	public String recvTopic(String chainId) {
		return String.format("MakeHaus/%s/#", chainId);
	}

	/**
	 * Example: the list ["a/", CID item, "/x"] with array[0] = "c1" gives "a/c1/x". The builder is
	 * emptied in finally so the same one can serve the next merge.
	 */
	public String sendMerge(String[] array, StringBuilder build, List<Object> list) {
		try {
			for (Object element : list) {
				String text;
				if (element instanceof String)
					text = (String) element;
				else {
					text = array[((Item) element).idx];
				}
				build.append(text);
			}
			return build.toString();
		} finally {
			build.setLength(0);
		}
	}

	public String sendTopic(String chainId) {
		return String.format("MakeHaus/Discovery/%s", chainId);
	}

	/**
	 * Every slot is overwritten before merging, so values left in a pooled array by an earlier
	 * call never reach the output; a null extra becomes an empty string.
	 */
	public Pair<String, String> sendTopicPayload(MsgEvent msg) {
		String[] array = cacheArray.get();
		StringBuilder build = cacheBuild.get();
		try {
			array[TEMPLATE_CID.idx] = msg.chain_id;
			array[TEMPLATE_BID.idx] = msg.board_type;
			array[TEMPLATE_BIX.idx] = String.valueOf(msg.board_idx);
			array[TEMPLATE_COM.idx] = msg.com;
			array[TEMPLATE_IDX.idx] = String.valueOf(msg.idx);
			array[TEMPLATE_CMD.idx] = msg.cmd;
			array[TEMPLATE_VAL.idx] = String.valueOf(msg.val);
			array[TEMPLATE_EXT.idx] = msg.ext == null ? "" : msg.ext;
			String topic = sendMerge(array, build, listTopic);
			String payload = sendMerge(array, build, listPayload);
			return Pair.of(topic, payload);
		} finally {
			cacheBuild.put(build);
			cacheArray.put(array);
		}
	}

	/**
	 * Resolves one placeholder at a time, scanning String elements from the end so inserts at i
	 * only shift elements already seen. String.split drops trailing empty parts, which gives three
	 * cases: text equal to the key splits to nothing and becomes the item alone; "ab<value>"
	 * splits to ["ab"] and becomes "ab", item; "x<chain-id>y" splits to ["x","y"] and becomes "x",
	 * item, "y".
	 */
	private List<Object> digestTextToList(String format) {
		List<Object> list = new ArrayList<>();
		list.add(format);
		for (Item item : FORMAT_ITEMS) {
			for (int i = list.size() - 1; i >= 0; i--) {
				Object element = list.get(i);
				if (element instanceof Item)
					continue;
				String text = (String) element;
				if (!text.contains(item.key))
					continue;
				String[] parts = text.split(Pattern.quote(item.key));
				list.remove(i);
				if (parts.length == 0) {
					list.add(i, item);
				} else if (parts.length == 1) {
					list.add(i, item);
					list.add(i, parts[0]);
				} else {
					for (int j = (parts.length - 1); j >= 0; j--) {
						list.add(i, parts[j]);
						if (j != 0)
							list.add(i, item);
					}
				}
			}
		}
		return list;
	}

	/**
	 * MQTT reserves topics starting with $ for broker use.
	 */
	private void validateTopicGoodStart() {
		if (!textTopic.startsWith("$"))
			return;
		ExceptionDescription ed = Explain.msg("invalid topic.format");
		ed.msg("\t'%s' starts with $", FORMAT_TOPIC);
		throw ed.create(JsHackException::new);
	}

	/**
	 * A leading slash, a double slash or an empty format yields an empty segment and is rejected.
	 */
	private void validateTopicNotEmpty() {
		for (String topicPart : textTopic.split("/")) {
			if (topicPart.isEmpty()) {
				ExceptionDescription ed = Explain.msg("invalid topic.format");
				ed.msg("\t'%s' has emtpy part(s)", FORMAT_TOPIC);
				throw ed.create(JsHackException::new);
			}
		}
	}

	/**
	 * Only whole segments equal to + or # are rejected; MQTT allows these wildcards in
	 * subscriptions but not in published topics.
	 */
	private void validateTopicNoWildcards() {
		for (String topicPart : textTopic.split("/")) {
			if (topicPart.equals("+") || topicPart.equals("#")) {
				ExceptionDescription ed = Explain.msg("invalid topic.format");
				ed.msg("\t'%s' has wildcard part(s)", FORMAT_TOPIC);
				throw ed.create(JsHackException::new);
			}
		}
	}
}
