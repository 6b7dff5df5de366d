/*
 * Models one network on a board. resolve() sends an info query through TrackerInfo, whose reply
 * handler fills the stream index list and the network name. resolve() then maps each listed index
 * to a Stream from the board's StreamType, links that stream back to this network, and keeps the
 * result keyed by stream name. group(), name(), stream() and streams() only read what resolve()
 * and the info reply left behind.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.Stream;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.StreamType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Network extends ScComponent {
	/**
	 * query() sends a fresh token, filter() keeps only replies carrying that token, and handle()
	 * parses the payload into the enclosing network's fields.
	 */
	private class TrackerInfo extends ScEventTracker {
	
		private TrackerInfo() {
			super(ScComponentID.x05_NETWORK_BASE, "info", false, Network.this.board().chain());
		}
	
		private void query() {
			ScEvent event = Network.this.newEvent(ScCommandID.x05_NETWORK_BASE__INFO, 2);
			event.data.putShort(newToken());
			track(event);
		}
	
		@Override protected boolean filter(ScEvent event) {
			// A reply must hold more than four bytes. getShort(0) reads the token at absolute
			// position zero without moving the buffer, so handle() still starts reading at the
			// token.
			if (event.data.remaining() <= 4) return false;
			if (event.data.getShort(0) != this.token) return false;
			return true;
		}
	
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort();
			event.data.get();
			// After the token and one ignored byte, the payload holds an unsigned count, that many
			// unsigned index bytes, then the rest as a UTF-8 name. For example, count 2 followed
			// by bytes 0x03 0x07 appends 3 and 7 to indices.
			int scnt = event.data.get() & 0xFF;
			while (scnt-- > 0) Network.this.indices.add(event.data.get() & 0xFF);
			Charset charset = Charset.forName("utf-8");
			Network.this.name = charset.decode(event.data).toString();
			return true;
		}
	}
	
	private List<Integer> indices = new ArrayList<>();
	private String name;
	private Map<String, Stream> streams;
	
	@ScComponentBase.ReceiveCommand(ScCommandID.x05_NETWORK_BASE__INFO)
	private TrackerInfo trackerInfo = new TrackerInfo();

	protected Network(Class<? extends ScComponentBase.Listener> lt, ScComponentType<?> type, int index) {
		super(lt, type, index);
	}
	
	public char group() {
		// Throws if name is still null or is empty.
		return Character.toUpperCase(name.charAt(0));
	}
	
	public String name() {
		return name;
	}

	@Override public void resolve() {
		trackerInfo.query();

		// discover streams within the network
		Map<String, Stream> map = new HashMap<>();
		for (int index : indices) {
			Stream stream = type().board().componentType(StreamType.class).find(index);
			// A second stream with an already seen name aborts the whole resolve with a
			// SysCtlException naming it, its hex index and this network.
			if (!map.containsKey(stream.info().name)) {
				stream.network(this);
				map.put(stream.info().name, stream);
			} else {
				ExceptionDescription ed = Explain.msg("found streams with duplicate names!\n");
				ed.msg("name '%s' stream '%02x' under network '%s'", stream.info().name, index, this);
				throw ed.create(SysCtlException::new);
			}
		}
		// The copy is read-only, so callers of streams() cannot change the mapping.
		streams = ImmutableMap.copyOf(map);
	}
	
	public Stream stream(String name) {
		Stream stream = streams().get(name);
		if (stream != null)
			return stream;
		ExceptionDescription ed = Explain.msg("no stream found against name '%s'\n", name);
		throw ed.create(SysCtlException::new); 
	}
	
	public Map<String, Stream> streams() {
		return streams;
	}

	@Override protected void subPrint(TreePrinter tp) {
		tp.println("name = %s", name);
		// Prints ? while streams is still null, that is, before resolve() has run.
		tp.println("streams = %s", streams == null ? "?" : Joiner.on(",").join(streams.keySet()));
	}
}
