// STAND-IN, NOT FIRMWARE: this program plays a chain of boards for the host (the hub or the
// loader) on the far end of a socat pseudo-terminal pair (or, for USB-MIDI, behind a TCP port the
// host's MIDI device stand-in connects to), because no hardware exists here. It
// answers what the host asks during bring-up, keeps plain state (NIDs, firmware category, page
// buffers and flash contents, what output components were told) and sends input events when told
// to on its control input. Every id, CRC and payload layout comes from the host's own classes.
package com.zenmerel.newton.embedded.standin.board;

import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareCategory;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The board stand-in: one chain of {@link Board}s behind one {@link Transport}.
 *
 * <p>From Java: {@code BoardStandIn s = BoardStandIn.start("/tmp/tileshub-serial", BoardStandIn.defaultBoards());
 * s.command("press 0 1"); s.received(); s.flash(0, PageMem.Type.INTFLASH_APP_CODE, 0x4000, 16); s.stop();}
 * Over USB-MIDI: {@code BoardStandIn.startMidi(7002, boards, System.out::println)}.
 * From the shell: {@code java -jar stubs/board/target/board-standin.jar --link /tmp/tileshub-serial} (or
 * {@code --midi-port 7002}), then commands on stdin (type {@code help}).
 */
public final class BoardStandIn implements AutoCloseable
{
	public static final String DEFAULT_LINK = "/tmp/tileshub-serial";
	public static final long SYNC_PERIOD_MS = 500;

	private static final String HELP = String.join("\n",
		"press <board> <idx>                         button PRESSED",
		"release <board> <idx> [period]              button RELEASED (u16 period, default 0)",
		"turn <board> <idx> left|right [period]      encoder TURNED_LEFT/RIGHT",
		"touch|untouch <board> <idx> [value]         encoder TOUCHED/UNTOUCHED",
		"notick <board> <idx> left|right [period]    encoder-no-tick TURNED_LEFT/RIGHT",
		"fader <board> <idx> <level 0..65535>        motorfader UPDATE_HARDWARE",
		"contact <board> <idx> <kind> <level>        motorfader CONTACT_<kind>: REAL_TOUCHED REAL_RELEASED",
		"                                            FAKE_TOUCHED FAKE_RELEASED REAL_TO_FAKE FAKE_TO_REAL",
		"received | clear                            component commands received from the host / forget them",
		"told [board]                                what each output component was last told",
		"tracker <board> <idx>                       test event tracker counters",
		"flash <board> <type> <addr> <len>           hex dump; type sys|bs|bl|app|ext or a PageMem.Type name",
		"boards                                      boards, NIDs, categories",
		"host on|off                                 answer the host probe as another host (on = hub refuses)",
		"quit");

	private final Transport transport;
	private final List<Board> boards;
	private final Consumer<String> out;
	private final Frame.Parser parser;
	private final ScheduledExecutorService timer;
	private final List<String> received = new ArrayList<>();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final UUID otherHost = UUID.randomUUID();
	private volatile boolean hostAnswer;
	private volatile boolean trace;
	private volatile boolean running;

	private BoardStandIn(Transport transport, List<Board> boards, Consumer<String> out)
	{
		if (boards.isEmpty())
			throw new IllegalArgumentException("no boards");
		this.transport = transport;
		this.boards = List.copyOf(boards);
		this.out = out;
		this.parser = new Frame.Parser(this::dispatch, s -> log("%s", s));
		this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "board-standin-timer");
			t.setDaemon(true);
			return t;
		});
		// boards[i] UCC_B is linked to boards[i+1] UCC_A; boards[0] carries the USB link to the host
		for (int i = 0; i < this.boards.size(); i++)
		{
			Board b = this.boards.get(i);
			b.place(this, i);
			b.linkA = i > 0 ? this.boards.get(i - 1) : null;
			b.linkB = i + 1 < this.boards.size() ? this.boards.get(i + 1) : null;
		}
	}

	/** starts socat with {@code <hubLink>} for the host and {@code <hubLink>.board} for the stand-in; prints to stdout */
	public static BoardStandIn start(String hubLink, List<Board> boards) throws IOException
	{
		return start(new PtyTransport(hubLink), boards, System.out::println);
	}

	/** as {@link #start(String, List)}; {@code out} gets the log and every received component command */
	public static BoardStandIn start(String hubLink, List<Board> boards, Consumer<String> out) throws IOException
	{
		return start(new PtyTransport(hubLink), boards, out);
	}

	/**
	 * Plays the boards behind a USB-MIDI device: listens on the loopback {@code port} (0: any free
	 * port, see {@link #midiPort()}) for the host's MIDI device stand-in ({@code -Dmidi-standin.port});
	 * the bytes travel as NRPN words ({@link MidiTransport}). A host that goes leaves the boards
	 * waiting for the next one. {@code out} gets the log and every received component command.
	 */
	public static BoardStandIn startMidi(int port, List<Board> boards, Consumer<String> out) throws IOException
	{
		return start(new MidiTransport(port), boards, out);
	}

	/**
	 * Starts on any transport; {@code out} gets the log and every received component command.
	 * Boards may come from an earlier, stopped stand-in: they keep category and flash contents.
	 */
	public static BoardStandIn start(Transport transport, List<Board> boards, Consumer<String> out) throws IOException
	{
		BoardStandIn s = new BoardStandIn(transport, boards, out);
		s.running = true;
		transport.open(new Transport.Receiver()
		{
			@Override public void received(byte[] buf, int off, int len) { s.receive(buf, off, len); }

			@Override public void closed(Exception cause)
			{
				if (s.running && cause != null)
					s.log("transport closed: %s", cause);
			}

			@Override public void note(String text) { s.log("%s", text); }
		});
		s.send(Frame.sync());
		s.timer.scheduleAtFixedRate(() -> s.send(Frame.sync()), SYNC_PERIOD_MS, SYNC_PERIOD_MS, TimeUnit.MILLISECONDS);
		s.log("board stand-in up: %d board(s)%s", s.boards.size(),
			transport instanceof PtyTransport ? ", host port " + ((PtyTransport) transport).hubLink()
				: transport instanceof MidiTransport ? ", USB-MIDI on TCP port " + ((MidiTransport) transport).port() : "");
		return s;
	}

	/**
	 * Default chain, covering every component kind the hub bridges: UIM_8ENC_8BUT (tracker, 8
	 * buttons, 8 encoders, 8 RGB LEDs; USB), UIM_TXTLCD_2ENC (2 buttons, 1 display, 2 encoders
	 * without ticks), UIM_4FAD (4 LP50xx LEDs, 4 motorfaders, 4 RGB LEDs); all APPLICATION.
	 */
	public static List<Board> defaultBoards()
	{
		return new ArrayList<>(List.of(
			new Board(ScBoardID.UIM_8ENC_8BUT, ScFirmwareID.UIM_8ENC_8BUT__DINOPARK_MIDIENC, ScFirmwareCategory.APPLICATION)
				.component(ScComponentID.x1e_EVENT_TRACKER, 1).component(ScComponentID.x50_BUTTON, 8)
				.component(ScComponentID.x51_ENCODER, 8).component(ScComponentID.x60_RGB_LED, 8),
			new Board(ScBoardID.UIM_TXTLCD_2ENC, ScFirmwareID.UIM_TXTLCD_2ENC__PGPRINFO, ScFirmwareCategory.APPLICATION)
				.component(ScComponentID.x50_BUTTON, 2).component(ScComponentID.x59_ST7032, 1)
				.component(ScComponentID.x61_ENCODER_NOTICK, 2),
			new Board(ScBoardID.UIM_4FAD, ScFirmwareID.UIM_4FAD__DINOPARK_CVGEN, ScFirmwareCategory.APPLICATION)
				.component(ScComponentID.x53_LP50xx_LED, 4).component(ScComponentID.x57_MOTORFADER, 4)
				.component(ScComponentID.x60_RGB_LED, 4)));
	}

	// ------------------------------------------------------------------ API

	public List<Board> boards() { return boards; }

	public Board board(int i) { return boards.get(i); }

	/** every component command received from the host so far, as readable lines */
	public List<String> received()
	{
		synchronized (received) { return new ArrayList<>(received); }
	}

	public void clearReceived()
	{
		synchronized (received) { received.clear(); }
	}

	/** waits until a received line contains {@code text}; returns it, or null after the timeout */
	public String await(String text, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received)
		{
			for (;;)
			{
				for (String l : received)
					if (l.contains(text))
						return l;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				received.wait(left);
			}
		}
	}

	/** flash bytes of a board's page memory (untouched bytes read 0xFF) */
	public byte[] flash(int board, PageMem.Type type, int addr, int len)
	{
		PageMemory pm = boards.get(board).pageMemory(type);
		if (pm == null)
			throw new IllegalArgumentException("board " + board + " has no page memory " + type);
		return pm.read(addr, len);
	}

	public ScFirmwareCategory category(int board) { return boards.get(board).category(); }

	/** answer the host probe as another host (the hub then refuses the chain) */
	public void hostAnswer(boolean on) { hostAnswer = on; }

	/** print every frame in and out */
	public void trace(boolean on) { trace = on; }

	public boolean running() { return running; }

	/** the TCP port of a USB-MIDI stand-in ({@link #startMidi}), else -1 */
	public int midiPort()
	{
		return transport instanceof MidiTransport ? ((MidiTransport) transport).port() : -1;
	}

	/**
	 * stops the syncs and the transport (for the pty: kills socat, so the host port disappears; for
	 * USB-MIDI: closes the port and the host's connection, so the host's MIDI devices disappear)
	 */
	public void stop()
	{
		if (!running)
			return;
		running = false;
		timer.shutdownNow();
		boards.forEach(Board::stop);
		transport.close();
		log("board stand-in stopped");
		stopped.countDown();
	}

	@Override
	public void close() { stop(); }

	/** runs one control line (see {@code help}); returns what it prints */
	public String command(String line)
	{
		String[] a = line.trim().split("\\s+");
		try
		{
			switch (a[0].toLowerCase(Locale.ROOT))
			{
				case "": return "";
				case "help": return HELP;
				case "press": return input(a, ScCommandID.x50_BUTTON__PRESSED, null);
				case "release": return input(a, ScCommandID.x50_BUTTON__RELEASED, opt(a, 3));
				case "turn": return input(a, leftRight(a, ScCommandID.x51_ENCODER__TURNED_LEFT, ScCommandID.x51_ENCODER__TURNED_RIGHT), opt(a, 4));
				case "touch": return input(a, ScCommandID.x51_ENCODER__TOUCHED, opt(a, 3));
				case "untouch": return input(a, ScCommandID.x51_ENCODER__UNTOUCHED, opt(a, 3));
				case "notick": return input(a, leftRight(a, ScCommandID.x61_ENCODER_NOTICK__TURNED_LEFT, ScCommandID.x61_ENCODER_NOTICK__TURNED_RIGHT), opt(a, 4));
				case "fader": return input(a, ScCommandID.x57_MOTORFADER__UPDATE_HARDWARE, u16(a[3]));
				case "contact":
					return input(a, ScCommandID.valueOf("x57_MOTORFADER__CONTACT_" + a[3].toUpperCase(Locale.ROOT)), u16(a[4]));
				case "received": return String.join("\n", received());
				case "clear": clearReceived(); return "cleared";
				case "told":
				{
					StringBuilder sb = new StringBuilder();
					for (Board b : boards)
						if (a.length < 2 || b.position() == Integer.decode(a[1]))
							b.lastTold().values().forEach(v -> sb.append(v).append('\n'));
					return sb.toString().trim();
				}
				case "tracker":
				{
					int[] t = boards.get(Integer.decode(a[1])).tracker(Integer.decode(a[2]));
					return String.format("sent %d recv %d stored %d", t[0], t[1], t[2]);
				}
				case "flash":
				{
					int addr = Integer.decode(a[3]);
					return hexdump(addr, flash(Integer.decode(a[1]), pageMemType(a[2]), addr, Integer.decode(a[4])));
				}
				case "boards":
				{
					StringBuilder sb = new StringBuilder();
					for (Board b : boards)
						sb.append(b).append('\n');
					return sb.toString().trim();
				}
				case "host":
					hostAnswer(a[1].equalsIgnoreCase("on"));
					return "host answer " + (hostAnswer ? "on (the hub will refuse the chain)" : "off");
				case "trace":
					trace(a[1].equalsIgnoreCase("on"));
					return "trace " + (trace ? "on" : "off");
				case "quit":
					stop();
					return "bye";
				default:
					return "unknown command '" + a[0] + "' (try help)";
			}
		}
		catch (RuntimeException e)
		{
			return "error: " + (e instanceof ArrayIndexOutOfBoundsException ? "missing argument" : e.getMessage()) + " (try help)";
		}
	}

	// ------------------------------------------------------------------ wire

	/** sends one event to the host (any thread) */
	void send(Frame f)
	{
		if (!running)
			return;
		synchronized (transport)
		{
			try
			{
				transport.write(f.encode());
			}
			catch (IOException e)
			{
				if (running)
					log("send failed: %s", e.getMessage());
				return;
			}
		}
		if (trace && !f.isSync())
			log(">> %s", f);
	}

	ScheduledExecutorService timer() { return timer; }

	void log(String fmt, Object... args)
	{
		out.accept("[board-standin] " + String.format(fmt, args));
	}

	/** a component command from the host, decoded */
	void record(String line)
	{
		synchronized (received)
		{
			received.add(line);
			received.notifyAll();
		}
		out.accept(line);
	}

	private void receive(byte[] buf, int off, int len)
	{
		synchronized (parser)
		{
			parser.feed(buf, off, len);
		}
	}

	/** one event from the host: broadcasts at chain level, the rest to the board with that NID */
	private void dispatch(Frame f)
	{
		if (f.isSync() || f.isPoke())
			return;
		if (trace)
			log("<< %s", f);
		try
		{
			ScCommandID cmd = f.command();
			int broadcast = ScNetworkID.xff_GLOBAL_H2E.id();
			if (cmd == ScCommandID.x01_FRAMEWORK__PING && f.nid == broadcast)
			{
				boards.forEach(b -> send(b.pingReply(f)));
				return;
			}
			if (cmd == ScCommandID.x01_FRAMEWORK__NID)
			{
				for (Board b : boards)
					if (b.assign(f))
					{
						log("board %d: NID %02x", b.position(), b.nid());
						return;
					}
				return;
			}
			if (cmd == ScCommandID.x01_FRAMEWORK__HOST)
			{
				// another host's probe: silent unless told to play another host
				if (hostAnswer)
					send(f.reply(broadcast, Frame.le(18).putShort(f.token())
						.putLong(otherHost.getLeastSignificantBits()).putLong(otherHost.getMostSignificantBits())));
				return;
			}
			if (f.nid != broadcast)
				for (Board b : boards)
					if (b.nid() == f.nid)
					{
						b.handle(f);
						return;
					}
			log("no board for %s", f);
		}
		catch (RuntimeException e)
		{
			log("failed to answer %s: %s", f, e);
		}
	}

	// ------------------------------------------------------------------ control helpers

	private String input(String[] a, ScCommandID cmd, Integer u16)
	{
		Board b = boards.get(Integer.decode(a[1]));
		Frame f = b.input(cmd, Integer.decode(a[2]), u16);
		send(f);
		return String.format("sent board %d %s %d %s%s%s", b.position(), cmd.component(), f.idx, cmd.name().split("__")[1],
			u16 == null ? "" : " " + u16, b.nid() == ScNetworkID.xff_GLOBAL_H2E.id() ? " (board has no NID: the host ignores it)" : "");
	}

	private static ScCommandID leftRight(String[] a, ScCommandID left, ScCommandID right)
	{
		switch (a[3].toLowerCase(Locale.ROOT))
		{
			case "left": return left;
			case "right": return right;
			default: throw new IllegalArgumentException("left or right, not " + a[3]);
		}
	}

	private static Integer opt(String[] a, int i)
	{
		return a.length > i ? u16(a[i]) : 0;
	}

	private static int u16(String s)
	{
		int v = Integer.decode(s);
		if (v < 0 || v > 0xffff)
			throw new IllegalArgumentException("'" + s + "' is not in 0..65535");
		return v;
	}

	private static PageMem.Type pageMemType(String s)
	{
		switch (s.toLowerCase(Locale.ROOT))
		{
			case "sys": return PageMem.Type.INTFLASH_SYS_CODE;
			case "bs": return PageMem.Type.INTFLASH_BS__CODE;
			case "bl": return PageMem.Type.INTFLASH_BL__CODE;
			case "app": return PageMem.Type.INTFLASH_APP_CODE;
			case "ext": return PageMem.Type.EXTFLASH;
			default:
				return Character.isDigit(s.charAt(0)) ? PageMem.Type.lookup(Integer.decode(s)) : PageMem.Type.valueOf(s.toUpperCase(Locale.ROOT));
		}
	}

	private static String hexdump(int addr, byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i += 16)
		{
			sb.append(String.format("%08x ", addr + i));
			for (int k = i; k < Math.min(i + 16, b.length); k++)
				sb.append(String.format(" %02x", b[k] & 0xff));
			sb.append('\n');
		}
		return sb.toString().trim();
	}

	// ------------------------------------------------------------------ main

	public static void main(String[] args) throws Exception
	{
		String link = null, boardLink = null;
		Integer midiPort = null;
		List<Board> boards = new ArrayList<>();
		int[] intFlash = null;
		boolean host = false, trace = false;
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
				case "--link": link = args[++i]; break;
				case "--board-link": boardLink = args[++i]; break;
				case "--midi-port": midiPort = Integer.decode(args[++i]); break;
				case "--board": boards.add(Board.parse(args[++i])); break;
				case "--intflash":
					intFlash = Arrays.stream(args[++i].split(",")).map(String::trim).mapToInt(Integer::decode).toArray();
					break;
				case "--host-answer": host = true; break;
				case "--trace": trace = true; break;
				case "-h":
				case "--help":
					System.out.println(String.join("\n",
						"usage: java -jar board-standin.jar [--link PATH [--board-link PATH] | --midi-port N] [--board SPEC]...",
						"                                   [--intflash PAGE,SECT,B0,B1,B2,B3,B4] [--host-answer] [--trace]",
						"  --link        the host's serial port (a socat pty link), default " + DEFAULT_LINK,
						"  --board-link  the stand-in's end, default <link>.board",
						"  --midi-port   instead of a serial port: USB-MIDI, a TCP port on the loopback address for",
						"                the host's MIDI device stand-in (-Dmidi-standin.port=N); NRPN-encoded bytes",
						"  --board       BOARD:FIRMWARE:CATEGORY[:COM=N,...][:pid=24HEX][:ver=MAJ.MIN], first = USB board,",
						"                e.g. UIM_TXTLCD_2ENC:UIM_TXTLCD_2ENC__PGPRINFO:BOOTLOADER:59=1,61=2",
						"                default: " + defaultBoards().size() + " boards covering every bridged component",
						"  --intflash    int-flash page and sector length and the bounds of system, bootstrapper,",
						"                bootloader and application, default 256,1024,0,0x1000,0x2000,0x4000,0x8000",
						"control lines on stdin:", HELP));
					return;
				default:
					throw new IllegalArgumentException("unknown option " + args[i] + " (try --help)");
			}
		}
		if (boards.isEmpty())
			boards = defaultBoards();
		if (intFlash != null)
			for (Board b : boards)
				b.intFlash(intFlash[0], intFlash[1], Arrays.copyOfRange(intFlash, 2, 7));

		if (midiPort != null && (link != null || boardLink != null))
			throw new IllegalArgumentException("--midi-port or --link/--board-link, not both (try --help)");
		if (link == null)
			link = DEFAULT_LINK;
		Transport t = midiPort != null ? new MidiTransport(midiPort)
			: boardLink == null ? new PtyTransport(link) : new PtyTransport(link, boardLink);
		BoardStandIn s = start(t, boards, line -> { synchronized (System.out) { System.out.println(line); } });
		s.hostAnswer(host);
		s.trace(trace);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop, "board-standin-stop"));
		System.out.println(s.command("boards"));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; s.running() && (line = in.readLine()) != null;)
		{
			String r = s.command(line);
			if (!r.isEmpty())
				synchronized (System.out) { System.out.println(r); }
		}
		// stdin ended (e.g. started in the background): keep playing until quit or a signal
		s.stopped.await();
	}
}
