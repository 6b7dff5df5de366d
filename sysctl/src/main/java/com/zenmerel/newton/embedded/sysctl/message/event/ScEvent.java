/*
 * Holds one mutable, pool-managed event: the raw header numbers (nid, comRaw, cmdRaw, idx), their
 * resolved enum forms com and cmd, and a body buffer. The setup overloads fill an event from raw
 * ints, from enums, or by copying another event, and setup(board) resolves the raw numbers into
 * enums. The test methods throw SysCtlException on out-of-range values. The fields are public
 * because ScEventP0 reads and writes them when encoding and decoding, and ScEventCache resets them
 * on release.
 */
package com.zenmerel.newton.embedded.sysctl.message.event;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.ScMessage;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;

import java.nio.ByteBuffer;
import java.util.Formatter;
import java.util.Objects;

@SuppressWarnings("squid:S1192")
public class ScEvent extends ScMessage<ScEvent> {
	
	public static final int IDX_GLOBAL = 255;
	
	public static final int IDX_LIMIT_MIN = 0;
	public static final int IDX_LIMIT_MAX = 255;
	
	public static final int LEN_LIMIT_MIN = 0;
	public static final int LEN_LIMIT_MAX = 250;
	
	static void testIdx(int idx) {
		if (idx < IDX_LIMIT_MIN || idx > IDX_LIMIT_MAX) {
			ExceptionDescription ed = Explain.msg("event-idx out of range!\n");
			ed.msg("\tgot '%s' must be in range [%d,%d]", idx, IDX_LIMIT_MIN, IDX_LIMIT_MAX);
			throw ed.create(SysCtlException::new);
		}
	}
	
	/**
	 * ScEventCache.get(len) calls this before taking an event, so bodies longer than 250 bytes are
	 * rejected.
	 */
	static void testLen(int len) {
		if (len < LEN_LIMIT_MIN || len > LEN_LIMIT_MAX) {
			ExceptionDescription ed = Explain.msg("event-length out of range!\n");
			ed.msg("\tgot '%s' must be in range [%d,%d]", len, LEN_LIMIT_MIN, LEN_LIMIT_MAX);
			throw ed.create(SysCtlException::new);
		}
	}
	
	static void testNid(int nid) {
		if (nid < ScNetworkID.LIMIT_MIN || nid > ScNetworkID.LIMIT_MAX) {
			ExceptionDescription ed = Explain.msg("event-nid out of range!\n");
			ed.msg("\tgot '%s' must be in range [%d,%d]",
				nid, ScNetworkID.LIMIT_MIN, ScNetworkID.LIMIT_MAX
			);
			throw ed.create(SysCtlException::new);
		}
	}
	
	/** just for internal use */
	ScEvent() {}
	
	/** set event content without runtime type class names */
	public void setup(
		int nid,
		int com,
		int cmd,
		int idx
	) {
		// Fields are assigned before validation, so a thrown range error leaves the rejected
		// values stored. This overload leaves com and cmd unchanged; setup(board) resolves them
		// afterwards.
		this.nid = nid;
		this.comRaw = com;
		this.cmdRaw = cmd;
		this.idx = idx;
		testNid(nid);
		testIdx(idx);
	}
	
	/** set event content with runtime type class names */
	public void setup(
		int nid,
		ScComponentID com,
		ScCommandID cmd,
		int idx
	) {
		// A null enum throws NullPointerException before any field is written.
		this.com = Objects.requireNonNull(com);
		this.cmd = Objects.requireNonNull(cmd);
		this.nid = nid;
		this.comRaw = com.id();
		this.cmdRaw = cmd.id();
		this.idx = idx;
		testNid(nid);
		testIdx(idx);
	}
	
	/** set runtime type class names according to {@link #comRaw}/{@link #cmdRaw} */
	public boolean setup(ScBoardID board) {
		// Returns false if the component is unknown for this board or no command matches along its
		// base chain; in the second case com stays set while cmd is null.
		com = ScComponentID.lookup(board, comRaw);
		if (com == null) return false;

		cmd = ScCommandID.lookup(com, cmdRaw);
		if (cmd == null) return false;

		return true;
	}
	
	/** copy event content from other event */
	public void setup(ScEvent event) {
		this.com = event.com;
		this.cmd = event.cmd;
		this.nid = event.nid;
		this.comRaw = event.comRaw;
		this.cmdRaw = event.cmdRaw;
		this.idx = event.idx;
		
		// Saves the source's position and limit, clears it so the whole buffer up to capacity is
		// copied, then restores both. The copy ends up with the same position and limit. This
		// buffer needs room for the source's full capacity, which ScEventCache.clone requests.
		int pos = event.data.position();
		int lim = event.data.limit();
		
		event.data.clear();
		this.data.put(event.data);
		event.data.limit(lim).position(pos);
		this.data.limit(lim).position(pos);
	}
	
	/** event components */

	public int nid;
	public int comRaw;
	public int cmdRaw;
	public int idx;
	public ScComponentID com;
	public ScCommandID cmd;
	public ByteBuffer data;
	
	@Override
	public String toString() {
		try (Formatter fmt = new Formatter()) {
			fmt.format("ScEvent(");
			fmt.format("com-id=%s, ", com);
			fmt.format("cmd-id=%s, ", cmd);
			fmt.format("nid=%02x, ", nid);
			fmt.format("com=%02x, ", comRaw);
			fmt.format("cmd=%02x, ", cmdRaw);
			fmt.format("idx=%02x, ", idx);
			// Absolute get(i) reads bytes 0..limit without moving the buffer's position, so
			// printing does not disturb an event being read or written.
			fmt.format("len=%d, ", data.limit());
			fmt.format("data=");
			for (int i = 0; i < data.limit(); i++) {
				fmt.format("%02x", data.get(i) & 0xff);
			}
			fmt.format(")");
			return fmt.toString();
		}
	}

}
