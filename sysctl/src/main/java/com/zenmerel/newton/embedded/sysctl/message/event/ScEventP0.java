package com.zenmerel.newton.embedded.sysctl.message.event;

import com.zenmerel.newton.embedded.sysctl.utility.Utility;

import java.nio.ByteBuffer;

/**
 * Protocol 0 for event communication.
 * 
 * <p><strong>Header Layout</strong>
 *
 * <pre>
 * <code>
 * {@link #CMD_OFF}-{@link #CMD_OFF}+{@link #CMD_CNT}: {@link ScCommandID}
 * {@link #VER_OFF}-{@link #VER_OFF}+{@link #VER_CNT}: {@link ScVersionID}
 * {@link #NID_IDX}: {@link ScNetworkID}
 * {@link #COM_IDX}: {@link ScComponentID}
 * {@link #IDX_IDX}: index
 * {@link #LEN_IDX}: length
 * {@link #CRC_IDX}: crc8 checksum
 * </code>
 * </pre>
 */
public class ScEventP0 {

 	// bit layout of first byte
 	public static final int CMD_OFF  = 0;
 	/**
 	 * First header byte: bits 0-5 hold the command and bits 6-7 the version. Version 0 with
 	 * command 39 gives 0x27.
 	 */
 	public static final int CMD_CNT  = 6;
 	public static final int VER_OFF  = CMD_OFF + CMD_CNT;
 	public static final int VER_CNT  = 2;

	// byte indexing of header
	public static final int VERCMD_IDX = 0;
	public static final int NID_IDX    = 1;
	public static final int COM_IDX    = 2;
	public static final int IDX_IDX    = 3;
	public static final int LEN_IDX    = 4;
	public static final int CRC_IDX    = 5;

	// size of header
	public static final int HEAD_SIZE = 6;

	// variables for event sync
	public static final int SYNC_NID = ScNetworkID.xfd_GLOBAL_NET.id();
	public static final int SYNC_COM = ScComponentID.x1f_COM_EVENT_SYNC.id();
	public static final int SYNC_CMD = ScCommandID.x1f_COM_EVENT_SYNC__EVENT_SYNC.id();
	public static final int SYNC_IDX = 0x2b;
	public static final int SYNC_LEN = 0x2;
	/**
	 * getShort is signed, so this value must stay at or below 32767 or isSyncEvent can never
	 * match.
	 */
	public static final int SYNC_VAL = 12209;
	public static final int SYNC_SIZ = HEAD_SIZE + SYNC_LEN;

	// variables for the poke event: sync's global nid and component, its own index, no body
	public static final int POKE_NID = SYNC_NID;
	public static final int POKE_COM = SYNC_COM;
	public static final int POKE_CMD = SYNC_CMD;
	public static final int POKE_IDX = 0x2c;
	public static final int POKE_LEN = 0x0;

	/** private buffer to generate header content */
	private static final ByteBuffer HEAD_BUF = ByteBuffer.allocate(HEAD_SIZE);

	/** private buffer to generate sync request event */
	private static ByteBuffer SYNC_BUF;

	/** disabled constructor for helper class */
	private ScEventP0() {
		// avoid instantiation
	}

	/**
	 * mask(6) = 63 and mask(2) = 3.
	 */
	private static int mask(int cnt) {
		return (1 << cnt) - 1;
	}
	
	/** current version id of header */
	public static ScVersionID b2v(ByteBuffer buf) {
		// get returns a signed byte, so 0xc5 reads as -59. After >> 6 that is -1, and & 3 yields
		// the correct version bits, 3.
		int val = buf.get(VERCMD_IDX);
		val = (val >> VER_OFF) & mask(VER_CNT);
		return ScVersionID.lookup(val);
	}
	
	/** length of body */
	public static int b2l(ByteBuffer buf) {
		// Masking reads the length as 0-255 instead of a negative byte.
		return buf.get(LEN_IDX) & 0xff;
	}
	
	/** crc on header + body */
	public static byte b2x(ByteBuffer buf) {
		return buf.get(CRC_IDX);
	}

	/** crc8 over buffer (expected to contain Head+Body!) */
	public static byte calcCrc(ByteBuffer both) {
		byte crc = 0;
		// The checksum covers header bytes 0-4, skips the CRC byte at index 5, and continues with
		// the body from 6 up to limit.
		crc = Utility.calcCrc8(crc, both, 0, 		  HEAD_SIZE - 1);       // CRC_IDX is at end but should be excluded
		crc = Utility.calcCrc8(crc, both, HEAD_SIZE,  both.limit() - HEAD_SIZE); // body part
		return crc;
	}

	/** crc8 over separate header and body buffers */
	public static byte calcCrc(ByteBuffer head, ByteBuffer body) {
		byte crc = 0;
		// The whole body from 0 to limit is covered, regardless of body's position.
		crc = Utility.calcCrc8(crc, head, 0, HEAD_SIZE - 1);       // get limit minus 1 to exclude CRC-Position!
		return Utility.calcCrc8(crc, body, 0, body.limit());
	}
	
	/** translates bytes to event-header */
	public static void b2e(ScEvent evt, ByteBuffer buf) {
		// The header is read at absolute indices 0-3 but skipped relative to position, so buf is
		// expected at position 0. evt.data must have room for everything after the header.
		evt.cmdRaw = (buf.get(VERCMD_IDX) >> CMD_OFF) & mask(CMD_CNT);
		evt.nid = buf.get(NID_IDX) & 0xff;
		evt.comRaw = buf.get(COM_IDX) & 0xff;
		evt.idx = buf.get(IDX_IDX) & 0xff;
		buf.position(buf.position() + HEAD_SIZE);
		evt.data.put(buf);
	}
	
	/** translates event-body to bytes */
	public static int e2bBody(ByteBuffer buf, ScEvent evt) {
		Utility.bufferPutSafe(buf, evt.data);
		return evt.data.remaining();
	}

	/** translates event-header to bytes */
	public static synchronized void e2bHead(ByteBuffer buf, ScEvent evt) {
		HEAD_BUF.clear();
		// Always writes version x00. Command bits above 6 are dropped, so 64 would be sent as 0.
		HEAD_BUF.put((byte) ((ScVersionID.x00.id() << VER_OFF) | (evt.cmdRaw & mask(CMD_CNT))));
		HEAD_BUF.put((byte) evt.nid);
		HEAD_BUF.put((byte) evt.comRaw);
		HEAD_BUF.put((byte) evt.idx);
		HEAD_BUF.put((byte) evt.data.limit());
		// calcCrc reads bytes 0-4 absolutely, and the put then lands at position 5.
		HEAD_BUF.put(calcCrc(HEAD_BUF, evt.data));
		// clear sets position 0 and limit 6, so all six header bytes are copied.
		HEAD_BUF.clear();
		buf.put(HEAD_BUF);
	}

	/** lazy initializes buffer which represents "sync-request" event on wire */
	public static synchronized ByteBuffer getSyncBuffer(ScEventCache cache) {
		/* already initialized? */
		if (SYNC_BUF != null) return SYNC_BUF;

		/* lazy initialize buffer */
		SYNC_BUF = ByteBuffer.allocate(SYNC_SIZ);
		// The event only serves to fill the buffer once. It is released right after encoding, and
		// later calls return the same read-only view.
		ScEvent evt = ScEventP0.newSyncEvent(cache);
		evt.data.flip();
		e2bHead(SYNC_BUF, evt);
		e2bBody(SYNC_BUF, evt);
		evt.release();
		SYNC_BUF = SYNC_BUF.asReadOnlyBuffer();
		return SYNC_BUF;
	}

	/** checks if specified event is "sync-request" event */
	public static boolean isSyncEvent(ScEvent evt) {
		if (evt.nid != SYNC_NID) return false;
		if (evt.comRaw != SYNC_COM) return false;
		if (evt.cmdRaw != SYNC_CMD) return false;
		if (evt.idx != SYNC_IDX) return false;
		if (evt.data.limit() != SYNC_LEN) return false;
		if (evt.data.getShort(0) != SYNC_VAL) return false;
		return true;
	}

	/** generates "sync-request" event */
	public static ScEvent newSyncEvent(ScEventCache cache) {
		ScEvent evt = cache.get(SYNC_LEN);
		evt.setup(SYNC_NID, SYNC_COM, SYNC_CMD, SYNC_IDX);
		evt.data.putShort((short) SYNC_VAL);
		return evt;
	}

	/** generates "poke" event, sent to the whole chain before the network ids are put */
	public static ScEvent newPokeEvent(ScEventCache cache) {
		ScEvent evt = cache.get(POKE_LEN);
		evt.setup(POKE_NID, POKE_COM, POKE_CMD, POKE_IDX);
		return evt;
	}

}
