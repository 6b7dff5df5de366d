// Part of the board stand-in (plays a chain of boards for the host; not firmware).
package com.zenmerel.newton.embedded.standin.board;

import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.cmp.rgbled.RGBLED;
import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.Stream;
import com.zenmerel.newton.embedded.sysctl.message.ScMessageID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareCategory;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareID;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One board of the chain: identity, firmware category, NID, page memories, the connector topology
 * the host's ordering needs, and the user-interface components. Answers the requests addressed to
 * it; keeps state, runs no firmware logic.
 *
 * <p>Topology, per connector group g (u = USB, a = UCC_A, b = UCC_B): streams {@code ot_blk}
 * (pass = the external network's stream), {@code it_evt} (pass = the MEE's stream), {@code or_evt},
 * the external stream ({@code ir_blk}) and the MEE stream ({@code ir_evt}); networks {@code g_nbe}
 * (x26), {@code g_nmee} (x21, one ALWAYS branch to its own {@code or_evt}) and {@code u_nuxb} (x27)
 * or {@code g_nub} (x25); plus the NetworkNil {@code z1_nfw} (x20) without streams.
 */
public final class Board
{
	/** user-interface component types the hub has factories for */
	public static final Set<ScComponentID> UI = Collections.unmodifiableSet(EnumSet.of(
		ScComponentID.x1e_EVENT_TRACKER, ScComponentID.x50_BUTTON, ScComponentID.x51_ENCODER,
		ScComponentID.x53_LP50xx_LED, ScComponentID.x57_MOTORFADER, ScComponentID.x59_ST7032,
		ScComponentID.x60_RGB_LED, ScComponentID.x61_ENCODER_NOTICK));

	/** default int-flash layout: page, sector, then the bounds of system, bootstrapper, bootloader, application */
	public static final int[] INT_FLASH_DEFAULT = { 256, 1024, 0x0000, 0x1000, 0x2000, 0x4000, 0x8000 };

	private static final PageMem.Type[] INT_FLASH_TYPES = { PageMem.Type.INTFLASH_SYS_CODE,
		PageMem.Type.INTFLASH_BS__CODE, PageMem.Type.INTFLASH_BL__CODE, PageMem.Type.INTFLASH_APP_CODE };

	private static final int NID_NONE = ScNetworkID.xff_GLOBAL_H2E.id();
	private static final int NID_E2H = ScNetworkID.xfe_GLOBAL_E2H.id();
	private static final int NID_UNLINKED = ScNetworkID.xfd_GLOBAL_NET.id();
	private static final int NID_HOST = ScNetworkID.xfe_GLOBAL_E2H.id();
	private static final int NO_PASS = 0xFF;
	private static final int SYSCLK_HZ = 72_000_000;

	private record StreamDef(String name, int pass, Stream.Direction dir, int status, Stream.Mode mode, ScMessageID msg) {}

	private record NetDef(char group, String name, List<Integer> streams, List<int[]> branches) {}

	// identity and state
	public final ScBoardID boardId;
	public final ScFirmwareID firmwareId;
	private volatile ScFirmwareCategory category;
	private int versionMajor = 1, versionMinor = 0;
	private byte[] procId;
	private volatile int nid = NID_NONE;
	private final Map<ScComponentID, Integer> ui = new EnumMap<>(ScComponentID.class);
	private final List<PageMemory> intFlash = new ArrayList<>();
	private final List<PageMemory> extFlash = new ArrayList<>();
	private final Map<String, String> lastTold = new LinkedHashMap<>();
	private final Map<Integer, int[]> trackers = new LinkedHashMap<>(); // idx -> {sent, recv, lastStore}
	private final Map<Integer, ScheduledFuture<?>> speaking = new LinkedHashMap<>();

	// topology
	private final List<StreamDef> streams = new ArrayList<>();
	private final Map<ScComponentID, List<NetDef>> nets = new EnumMap<>(ScComponentID.class);
	private final Map<String, boolean[]> branchEnabled = new LinkedHashMap<>();
	boolean usbConnector = true;

	// place in the chain, set by BoardStandIn
	BoardStandIn chain;
	int position;
	Board linkA, linkB;

	public Board(ScBoardID boardId, ScFirmwareID firmwareId, ScFirmwareCategory category)
	{
		if (firmwareId.board() != boardId)
			throw new IllegalArgumentException(firmwareId + " is no firmware of " + boardId);
		this.boardId = boardId;
		this.firmwareId = firmwareId;
		this.category = category;
		intFlash(INT_FLASH_DEFAULT[0], INT_FLASH_DEFAULT[1], Arrays.copyOfRange(INT_FLASH_DEFAULT, 2, 7));
		if (boardId == ScBoardID.SYN_DINOPARK)
			extFlash.add(new PageMemory(PageMem.Type.EXTFLASH, 0x100, 0x1000, 0, 0x1000000));
	}

	// ------------------------------------------------------------------ configuration

	/** adds (or replaces) {@code count} components of a user-interface type */
	public Board component(ScComponentID id, int count)
	{
		if (!UI.contains(id))
			throw new IllegalArgumentException("not a user-interface component the hub has a factory for: " + id);
		if (count < 0 || count > 255)
			throw new IllegalArgumentException("bad count " + count);
		ui.put(id, count);
		return this;
	}

	/** the 12-byte processor id; default: "stand-in" + the board's position (u32 BE) */
	public Board procId(byte[] pid)
	{
		if (pid.length != 12)
			throw new IllegalArgumentException("processor id needs 12 bytes");
		procId = pid.clone();
		return this;
	}

	public Board version(int major, int minor)
	{
		versionMajor = major & 0xff;
		versionMinor = minor & 0xff;
		return this;
	}

	/**
	 * Int-flash layout: four x5A page memories (system bootloader, bootstrapper, bootloader,
	 * application) over [b0,b1), [b1,b2), [b2,b3), [b3,b4); contents are lost.
	 */
	public Board intFlash(int pageLen, int sectLen, int... bounds)
	{
		if (bounds.length != 5)
			throw new IllegalArgumentException("need 5 bounds");
		intFlash.clear();
		for (int i = 0; i < 4; i++)
			intFlash.add(new PageMemory(INT_FLASH_TYPES[i], pageLen, sectLen, bounds[i], bounds[i + 1]));
		return this;
	}

	/** without a USB connector the board describes only its two UCC connectors */
	public Board usbConnector(boolean present)
	{
		usbConnector = present;
		return this;
	}

	/**
	 * Parses {@code BOARD:FIRMWARE:CATEGORY:COM=N,...[:pid=24hex][:ver=MAJOR.MINOR]}, e.g.
	 * {@code UIM_8ENC_8BUT:UIM_8ENC_8BUT__DINOPARK_MIDIENC:APPLICATION:50=8,51=8,60=8}; FIRMWARE may
	 * leave out the {@code BOARD__} prefix, COM is the hex component id.
	 */
	public static Board parse(String spec)
	{
		String[] f = spec.split(":", -1);
		if (f.length < 3)
			throw new IllegalArgumentException("board spec needs BOARD:FIRMWARE:CATEGORY[:COM=N,...]: " + spec);
		ScBoardID bid = ScBoardID.valueOf(f[0].trim());
		ScFirmwareID fid;
		try { fid = ScFirmwareID.valueOf(f[1].trim()); }
		catch (IllegalArgumentException e) { fid = ScFirmwareID.valueOf(bid.name() + "__" + f[1].trim()); }
		Board b = new Board(bid, fid, ScFirmwareCategory.valueOf(f[2].trim()));
		for (int i = 3; i < f.length; i++)
		{
			String s = f[i].trim();
			if (s.startsWith("pid="))
			{
				String h = s.substring(4);
				byte[] p = new byte[h.length() / 2];
				for (int k = 0; k < p.length; k++)
					p[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
				b.procId(p);
			}
			else if (s.startsWith("ver="))
			{
				String[] v = s.substring(4).split("\\.");
				b.version(Integer.parseInt(v[0]), v.length > 1 ? Integer.parseInt(v[1]) : 0);
			}
			else if (!s.isEmpty())
				for (String pair : s.split(","))
				{
					String[] kv = pair.trim().split("=");
					ScComponentID id = ScComponentID.lookup(Integer.parseInt(kv[0].trim(), 16));
					if (id == null)
						throw new IllegalArgumentException("unknown component id " + kv[0]);
					b.component(id, Integer.parseInt(kv[1].trim()));
				}
		}
		return b;
	}

	// ------------------------------------------------------------------ state, read from Java

	public int nid() { return nid; }

	public ScFirmwareCategory category() { return category; }

	public byte[] procId() { return procId.clone(); }

	public int position() { return position; }

	public Map<ScComponentID, Integer> components() { return Collections.unmodifiableMap(ui); }

	public int count(ScComponentID id) { return ui.getOrDefault(id, 0); }

	/** the x5A page memory of that type, or the x5B one for EXTFLASH; null if absent */
	public PageMemory pageMemory(PageMem.Type type)
	{
		for (PageMemory pm : type == PageMem.Type.EXTFLASH ? extFlash : intFlash)
			if (pm.type == type)
				return pm;
		return null;
	}

	/** what each output component was last told, keyed "COM idx" */
	public synchronized Map<String, String> lastTold() { return new LinkedHashMap<>(lastTold); }

	/** test event tracker counters: {sent TIMER events, received STORE events, last stored value} */
	public synchronized int[] tracker(int idx) { return trackers.computeIfAbsent(idx, k -> new int[3]).clone(); }

	@Override
	public String toString()
	{
		StringJoiner c = new StringJoiner(" ");
		ui.forEach((k, v) -> c.add(k + "=" + v));
		return String.format("board %d nid=%02x %s %s %s v%d.%d pid=%s [%s]", position, nid, boardId, firmwareId,
			category, versionMajor, versionMinor, hex(procId, ""), c);
	}

	// ------------------------------------------------------------------ bring-up into a chain

	/** joins a (new) stand-in: a power-up, so the NID is gone; category and flash contents stay */
	void place(BoardStandIn chain, int position)
	{
		stop();
		this.chain = chain;
		this.position = position;
		this.nid = NID_NONE;
		if (procId == null)
			procId = ByteBuffer.allocate(12).put("stand-in".getBytes(StandardCharsets.US_ASCII)).putInt(position + 1).array();
		buildTopology();
	}

	private void buildTopology()
	{
		streams.clear();
		nets.clear();
		branchEnabled.clear();
		int net = Stream.Status.NET.id;
		for (char g : usbConnector ? new char[] { 'u', 'a', 'b' } : new char[] { 'a', 'b' })
		{
			int s = streams.size();
			streams.add(new StreamDef("ot_blk", s + 3, Stream.Direction.INT_TO_EXT, net, Stream.Mode.PASS, ScMessageID.BLOCK));
			streams.add(new StreamDef("it_evt", s + 4, Stream.Direction.EXT_TO_INT, net, Stream.Mode.PASS, ScMessageID.EVENT));
			streams.add(new StreamDef("or_evt", NO_PASS, Stream.Direction.INT_TO_EXT, net, Stream.Mode.KEEP, ScMessageID.EVENT));
			streams.add(new StreamDef("ir_blk", NO_PASS, Stream.Direction.EXT_TO_INT, net, Stream.Mode.KEEP, ScMessageID.BLOCK));
			streams.add(new StreamDef("ir_evt", NO_PASS, Stream.Direction.EXT_TO_INT, net, Stream.Mode.KEEP, ScMessageID.EVENT));
			net(ScComponentID.x26_NETWORK_BLOCK_EVENT, g, g + "_nbe", List.of(s, s + 1, s + 2), List.of());
			net(g == 'u' ? ScComponentID.x27_NETWORK_USBD_CDC_MIDI_BLOCK : ScComponentID.x25_NETWORK_UART_BLOCK,
				g, g == 'u' ? "u_nuxb" : g + "_nub", List.of(s + 3), List.of());
			net(ScComponentID.x21_NETWORK_MULTICAST, g, g + "_nmee", List.of(s + 4),
				List.<int[]>of(new int[] { NetworkMEE.BranchType.ALWAYS.id(), s + 2 }));
		}
		net(ScComponentID.x20_NETWORK_NIL, 'z', "z1_nfw", List.of(), List.of());
		for (NetDef n : nets.getOrDefault(ScComponentID.x21_NETWORK_MULTICAST, List.of()))
		{
			boolean[] on = new boolean[n.branches().size()];
			Arrays.fill(on, true);
			branchEnabled.put(n.name(), on);
		}
	}

	private void net(ScComponentID com, char group, String name, List<Integer> s, List<int[]> branches)
	{
		nets.computeIfAbsent(com, k -> new ArrayList<>()).add(new NetDef(group, name, s, branches));
	}

	/** TYPE: (component id, count) for streams, networks, page memories and UI components, by id */
	private Map<ScComponentID, Integer> types()
	{
		Map<ScComponentID, Integer> t = new EnumMap<>(ScComponentID.class);
		t.put(ScComponentID.x04_STREAM, streams.size());
		nets.forEach((k, v) -> t.put(k, v.size()));
		t.put(ScComponentID.x5a_PAGEMEM_INTFLASH, intFlash.size());
		if (!extFlash.isEmpty())
			t.put(ScComponentID.x5b_PAGEMEM_EXTFLASH_SPI, extFlash.size());
		t.putAll(ui);
		return t;
	}

	// ------------------------------------------------------------------ answering

	/**
	 * PING reply body: token, current NID (the E2H id while it has none, which the host accepts
	 * repeated), processor id (15 bytes). Broadcast replies go out under the E2H id, so the host
	 * routes them to its trackers only.
	 */
	Frame pingReply(Frame rq)
	{
		int own = nid == NID_NONE ? NID_E2H : nid;
		return rq.reply(NID_E2H, Frame.le(15).putShort(rq.token()).put((byte) own).put(procId));
	}

	/** NID assignment: adopt the NID if the processor id matches; true if it did */
	boolean assign(Frame rq)
	{
		ByteBuffer in = rq.data();
		if (in.remaining() != 15)
			return false;
		in.getShort();
		int newNid = in.get() & 0xff;
		byte[] pid = new byte[12];
		in.get(pid);
		if (!Arrays.equals(pid, procId))
			return false;
		nid = newNid;
		chain.send(rq.reply(NID_E2H, Frame.le(15).putShort(rq.token()).put((byte) newNid).put(procId)));
		return true;
	}

	/** a request addressed to this board's NID */
	void handle(Frame rq)
	{
		ScComponentID com = rq.component();
		ScCommandID cmd = rq.command();
		if (com == null || cmd == null)
		{
			chain.log("board %d: unknown request %s", position, rq);
			return;
		}
		Frame r = null;
		switch (com)
		{
			case x01_FRAMEWORK:
				r = framework(rq, cmd);
				break;
			case x04_STREAM:
				r = stream(rq);
				break;
			case x20_NETWORK_NIL:
			case x21_NETWORK_MULTICAST:
			case x25_NETWORK_UART_BLOCK:
			case x26_NETWORK_BLOCK_EVENT:
			case x27_NETWORK_USBD_CDC_MIDI_BLOCK:
				r = network(rq, com, cmd);
				break;
			case x5a_PAGEMEM_INTFLASH:
			case x5b_PAGEMEM_EXTFLASH_SPI:
			{
				List<PageMemory> l = com == ScComponentID.x5a_PAGEMEM_INTFLASH ? intFlash : extFlash;
				if (rq.idx < l.size())
					r = l.get(rq.idx).handle(rq, cmd, nid);
				else
					chain.log("board %d: no page memory %s %d", position, com, rq.idx);
				break;
			}
			default:
				if (ui.containsKey(com) && rq.idx < ui.get(com))
					r = component(rq, com, cmd);
				else
					chain.log("board %d: no component %s %d for %s", position, com, rq.idx, rq);
		}
		if (r != null)
			chain.send(r);
	}

	private Frame framework(Frame rq, ScCommandID cmd)
	{
		short tok = rq.token();
		switch (cmd)
		{
			case x01_FRAMEWORK__INFO:
				return rq.reply(nid, Frame.le(24).putShort(tok)
					.putShort((short) boardId.id())
					.put((byte) category.id())
					.put((byte) firmwareId.id())
					.putShort((short) (versionMajor << 8 | versionMinor))
					.putShort((short) 1) // device id (unchecked)
					.putShort((short) 1) // revision id (unchecked)
					.putInt(SYSCLK_HZ)
					.putInt(1 << 24) // HAL version 1.0.0
					.put((byte) 0).put((byte) 1).put((byte) 2).put((byte) 3)); // int-flash page-mem indices
			case x01_FRAMEWORK__TYPE:
			{
				Map<ScComponentID, Integer> t = types();
				ByteBuffer b = Frame.le(2 + 2 * t.size()).putShort(tok);
				t.forEach((k, v) -> b.put((byte) k.id()).put((byte) (int) v));
				return rq.reply(nid, b);
			}
			case x01_FRAMEWORK__EXEC:
			{
				PageMem.Type type = rq.body.length > 2 ? PageMem.Type.lookup(rq.body[2] & 0xff) : null;
				chain.send(rq.replyToken(nid));
				// the board restarts into that firmware: category follows the page-mem type, the NID is lost
				if (type == PageMem.Type.INTFLASH_APP_CODE)
					category = ScFirmwareCategory.APPLICATION;
				else if (type == PageMem.Type.INTFLASH_BL__CODE || type == PageMem.Type.INTFLASH_SYS_CODE)
					category = ScFirmwareCategory.BOOTLOADER;
				nid = NID_NONE;
				chain.log("board %d: EXEC %s -> %s, NID dropped", position, type, category);
				chain.send(Frame.sync());
				return null;
			}
			default:
				chain.log("board %d: ignored %s", position, rq);
				return null;
		}
	}

	private Frame stream(Frame rq)
	{
		if (rq.idx >= streams.size())
			return null;
		StreamDef s = streams.get(rq.idx);
		byte[] name = s.name().getBytes(StandardCharsets.UTF_8);
		return rq.reply(nid, Frame.le(11 + name.length).putShort(rq.token())
			.put((byte) s.dir().id).putShort((short) s.status()).put((byte) s.mode().id).put((byte) s.pass())
			.putInt(1 << s.msg().id()).put(name));
	}

	private Frame network(Frame rq, ScComponentID com, ScCommandID cmd)
	{
		List<NetDef> l = nets.getOrDefault(com, List.of());
		short tok = rq.token();
		if (cmd == ScCommandID.x26_NETWORK_BLOCK_EVENT__NID_PUT)
			return rq.replyToken(nid); // the board already uses its current NID on its networks
		if (rq.idx >= l.size())
			return null;
		NetDef n = l.get(rq.idx);
		switch (cmd)
		{
			case x05_NETWORK_BASE__INFO:
			{
				byte[] name = n.name().getBytes(StandardCharsets.UTF_8);
				ByteBuffer b = Frame.le(4 + n.streams().size() + name.length).putShort(tok).put((byte) 0).put((byte) n.streams().size());
				n.streams().forEach(i -> b.put((byte) (int) i));
				return rq.reply(nid, b.put(name));
			}
			case x21_NETWORK_MULTICAST__INFO:
			{
				ByteBuffer b = Frame.le(2 + 2 * n.branches().size()).putShort(tok);
				n.branches().forEach(br -> b.put((byte) br[0]).put((byte) br[1]));
				return rq.reply(nid, b);
			}
			case x21_NETWORK_MULTICAST__ENABLE:
			case x21_NETWORK_MULTICAST__DISABLE:
			case x21_NETWORK_MULTICAST__NIDS:
			{
				int br = rq.body.length > 2 ? rq.body[2] & 0xff : -1;
				boolean[] on = branchEnabled.get(n.name());
				if (br >= 0 && br < on.length && cmd != ScCommandID.x21_NETWORK_MULTICAST__NIDS)
					on[br] = cmd == ScCommandID.x21_NETWORK_MULTICAST__ENABLE;
				chain.log("board %d: %s %s branch %d", position, n.name(), cmd.name().split("__")[1], br);
				return rq.replyToken(nid);
			}
			case x26_NETWORK_BLOCK_EVENT__NID_GET:
				return rq.reply(nid, Frame.le(3).putShort(tok).put((byte) peerNid(n.group())));
			default:
				return null;
		}
	}

	/**
	 * NID seen through a connector: USB -> 0xFE on the board the host is plugged into, else 0xFD;
	 * UCC -> the linked neighbour's current NID, 0xFD if unlinked.
	 */
	private int peerNid(char group)
	{
		switch (group)
		{
			case 'u': return position == 0 ? NID_HOST : NID_UNLINKED;
			case 'a': return linkA == null ? NID_UNLINKED : linkA.nid;
			case 'b': return linkB == null ? NID_UNLINKED : linkB.nid;
			default: return NID_UNLINKED;
		}
	}

	// ------------------------------------------------------------------ components

	private synchronized Frame component(Frame rq, ScComponentID com, ScCommandID cmd)
	{
		ByteBuffer in = rq.data();
		String verb = cmd.name().split("__")[1];
		String args;
		Frame reply = null;
		switch (cmd)
		{
			case x60_RGB_LED__COL:
				args = rq.body.length == RGBLED.COL_LEN ? (in.get() & 0xff) + " " + (in.get() & 0xff) + " " + (in.get() & 0xff) : hex(rq.body, " ");
				break;
			case x60_RGB_LED__BRI:
				args = rq.body.length == RGBLED.BRI_LEN ? String.valueOf(in.get() & 0xff) : hex(rq.body, " ");
				break;
			case x60_RGB_LED__FLASH:
				args = rq.body.length != RGBLED.FLASH_LEN ? hex(rq.body, " ") : String.format("%d %d %d bef %d dst %d aft %d src %d count %d",
					in.get() & 0xff, in.get() & 0xff, in.get() & 0xff, in.getShort() & 0xffff, in.getShort() & 0xffff,
					in.getShort() & 0xffff, in.getShort() & 0xffff, in.getShort() & 0xffff);
				break;
			case x59_ST7032__SETUP:
			{
				StringJoiner j = new StringJoiner(" ");
				while (in.remaining() >= ST7032.SEG_LEN)
					j.add(String.format("(%d,%d,%d)", in.get() & 0xff, in.get() & 0xff, in.get() & 0xff));
				args = j.toString();
				break;
			}
			case x59_ST7032__CLEAR:
				args = "seg " + (in.get() & 0xff);
				break;
			case x59_ST7032__TXT_LEFT:
			case x59_ST7032__TXT_RIGHT:
			case x59_ST7032__TXT_CENTER_LEFT:
			case x59_ST7032__TXT_CENTER_RIGHT:
			case x59_ST7032__TXT_SCROLL_LEFT:
			case x59_ST7032__TXT_SCROLL_RIGHT:
				args = "seg " + (in.get() & 0xff) + " '" + StandardCharsets.US_ASCII.decode(in) + "'";
				break;
			case x59_ST7032__BAR_LEFT:
			case x59_ST7032__BAR_RIGHT:
			case x59_ST7032__BAR_CENTER:
			case x59_ST7032__BAR_SPREAD:
				args = rq.body.length == 5 ? "seg " + (in.get() & 0xff) + " " + in.getFloat() : hex(rq.body, " ");
				break;
			case x57_MOTORFADER__UPDATE_SOFTWARE:
				args = rq.body.length == 2 ? String.valueOf(in.getShort() & 0xffff) : hex(rq.body, " ");
				break;
			case x1e_EVENT_TRACKER__FETCH:
			case x1e_EVENT_TRACKER__REPLY:
			case x1e_EVENT_TRACKER__RESET:
			case x1e_EVENT_TRACKER__SPEAK:
			case x1e_EVENT_TRACKER__STORE:
				args = "";
				reply = tracker(rq, cmd, in);
				if (cmd == ScCommandID.x1e_EVENT_TRACKER__SPEAK)
					args = String.format("period %d count %d", rq.data().getShort(2) & 0xffff, rq.data().getShort(4) & 0xffff);
				if (cmd == ScCommandID.x1e_EVENT_TRACKER__STORE)
					args = String.valueOf(rq.data().getShort(0) & 0xffff);
				break;
			default:
				args = hex(rq.body, " "); // e.g. LP50xx_LED COL/BRI: no layout fixed by the host
		}
		String line = String.format("board %d %s %d %s%s", position, com, rq.idx, verb, args.isEmpty() ? "" : " " + args);
		lastTold.put(com + " " + rq.idx, line);
		chain.record(line);
		return reply;
	}

	/**
	 * Test event tracker: sent = TIMER events this tracker sent since the last RESET, recv = STORE
	 * events it received since the last RESET.
	 */
	private Frame tracker(Frame rq, ScCommandID cmd, ByteBuffer in)
	{
		int[] t = trackers.computeIfAbsent(rq.idx, k -> new int[3]);
		switch (cmd)
		{
			case x1e_EVENT_TRACKER__FETCH:
				return rq.reply(nid, Frame.le(6).putShort(rq.token()).putShort((short) t[0]).putShort((short) t[1]));
			case x1e_EVENT_TRACKER__RESET:
				t[0] = t[1] = 0;
				return rq.replyToken(nid);
			case x1e_EVENT_TRACKER__REPLY:
				return rq.replyToken(nid);
			case x1e_EVENT_TRACKER__STORE:
				t[1]++;
				t[2] = in.getShort() & 0xffff;
				return null;
			case x1e_EVENT_TRACKER__SPEAK:
			{
				in.getShort();
				int period = Math.max(1, in.getShort() & 0xffff);
				int count = in.getShort() & 0xffff;
				chain.send(rq.replyToken(nid));
				speak(rq.idx, period, count);
				return null;
			}
			default:
				return null;
		}
	}

	private void speak(int idx, int period, int count)
	{
		ScheduledFuture<?> old = speaking.remove(idx);
		if (old != null)
			old.cancel(false);
		if (count == 0)
			return;
		int[] left = { count };
		// scheduled under this board's lock, so the first run finds itself in speaking
		speaking.put(idx, chain.timer().scheduleAtFixedRate(() -> {
			synchronized (Board.this)
			{
				if (left[0] <= 0)
					return;
				int seq = count - --left[0];
				trackers.get(idx)[0]++;
				chain.send(new Frame(ScCommandID.x1e_EVENT_TRACKER__TIMER.id(), nid, ScComponentID.x1e_EVENT_TRACKER.id(), idx,
					Frame.bytes(Frame.le(2).putShort((short) seq))));
				ScheduledFuture<?> self = left[0] == 0 ? speaking.remove(idx) : null;
				if (self != null)
					self.cancel(false);
			}
		}, period, period, TimeUnit.MILLISECONDS));
	}

	/** an input event from component {@code idx}: header nid = this board's NID, no token */
	Frame input(ScCommandID cmd, int idx, Integer u16)
	{
		ScComponentID com = cmd.component();
		if (idx < 0 || idx >= count(com))
			throw new IllegalArgumentException(String.format("board %d has no %s %d (has %d)", position, com, idx, count(com)));
		byte[] body = u16 == null ? new byte[0] : Frame.bytes(Frame.le(2).putShort((short) (int) u16));
		return new Frame(cmd.id(), nid, com.id(), idx, body);
	}

	void stop()
	{
		synchronized (this)
		{
			speaking.values().forEach(f -> f.cancel(false));
			speaking.clear();
		}
	}

	static String hex(byte[] b, String sep)
	{
		StringJoiner j = new StringJoiner(sep);
		for (byte x : b)
			j.add(String.format("%02x", x & 0xff));
		return j.toString();
	}
}
