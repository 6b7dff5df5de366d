package com.zenmerel.newton.embedded.sysctl.cmp.pagemem;

import com.google.common.util.concurrent.Uninterruptibles;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;
import com.zenmerel.newton.embedded.sysctl.utility.Utility;
import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Host side of a remote paged memory. The geometry is filled in by the INFO reply during
 * initialization, and page data moves through a remote page buffer before being written to flash.
 */
public class PageMem extends ScComponent {
	
	/** Success return value */
	public static final String SUCCESS = "";
	
	/** Memory type identifier */
	public static enum Type {
		EXTFLASH      (0x06),
		INTFLASH_APP_CODE(0x04),
		INTFLASH_APP_DATA(0x05),
		INTFLASH_BL__CODE(0x03),
		INTFLASH_BS__CODE(0x02),
		INTFLASH_SYS_CODE(0x01);
		
		/** Minimum value contained by enum */
		public static final int LIMIT_MIN = 1;
		/** Maximum value contained by enum */
		public static final int LIMIT_MAX = 254;
		
		/** Lookup cache */
		private static final Map<Integer, Type> CACHE = Enums
			.collate(Type.class, Type::id, new Enums.IntRangeTester<>(LIMIT_MIN, LIMIT_MAX));
		
		/**
		 * Lookup instance using identifier
		 * @param id identifier
		 * @return instance or {@code null}
		 */
		public static Type lookup(int id) { return Enums.lookup(CACHE, id); }
		
		/** Constructor. */ Type(int id) { this.id = id; }
		/** Memory type ID */
		public int id() { return id; }
			private int id;
	}
	
	/** Operation information */
	public static interface Info {		
		/** @return beginning address */
		public int addrBeg();
		/** @return ending address */
		public int addrEnd();
		/** @return page data or {@code null} */
		public ByteBuffer pageData();
		/** @return page length */
		public int pageLen();
		/** @return sector length */
		public int sectLen();
		/** @return memory description text */
		public String text();
		/** @return memory type */
		public Type type();
	}
	
	/** Page mismatch information */
	public static class Match {
		/** Sectors to erase (containing mismatched pages) */
		private BitSet erase;
		/** Erase sectors count */
		private int count;
		
		/** Constructor. */
		private Match(int size) { erase = new BitSet(size); }
		
		/** @return {@code true} if all sectors match */
		boolean matches() { return erase.isEmpty(); }
	}
	
	private class TrackerBase extends ScEventTracker  {
		/** Constructor. */
		TrackerBase() {
			super("-", false, PageMem.this.board().chain());
			// Drop the 7-character "Tracker" prefix, e.g. TrackerCRC becomes "CRC". TrackerFunc
			// later overrides the name.
			this.name = getClass().getSimpleName().substring(7);
			this.timeout(1, TimeUnit.SECONDS);
		}
		/** Expected command ID */
		private ScCommandID cmd;
		/** Expected length (exact or minimum) */
		private int len;
		/** Exact length flag */
		private boolean exactOrLeast;
		
		/** See {@link ScEventTracker#filter(ScEvent)} */		
		@Override protected boolean filter(ScEvent event) {
			// Reject replies to other requests by comparing the token echoed in the first two
			// bytes.
			if (event.data.getShort(0) != token)
				return false;
			if (event.cmd != cmd)
				return false;
			// A true exactOrLeast demands exactly len bytes, and false accepts len or more.
			if (exactOrLeast) {
				if (event.data.remaining() != len)
					return false;
			} else {
				if (event.data.remaining() < len)
					return false;
			}
			return true;
		}
		
		/**
		 * Transmit query and track result
		 * @param event event to transmit
		 * @param len expected length
		 * @param exactOrLeast exact or minimum length
		 */
		protected void query(ScEvent event, int len, boolean exactOrLeast) {
			this.cmd = event.cmd;
			this.len = len;
			this.exactOrLeast = exactOrLeast;
			// The token is written at absolute index 0 over the zero placeholder, without moving
			// the position. filter matches replies against it.
			event.data.putShort(0, newToken());
			track(event);
		}
	}
	
	private class TrackerCRC extends TrackerBase {
		private int crc;
		/** Retrieve CRC32 */
		private int query(ScCommandID cmd) {
			ScEvent event = newEvent(cmd, 2);
			event.data.putShort((short)0x00);
			// The reply is exactly the token plus a 4-byte CRC.
			query(event, 2+4, true);
			return crc;
		}
		/** Retrieve CRC32 */
		private int query(ScCommandID cmd, int addr) {
			ScEvent event = newEvent(cmd, 2+4);
			event.data.putShort((short)0x00);
			event.data.putInt(addr);
			query(event, 2+4, true);
			return crc;
		}
		/** Retrieve CRC32 attempting {@code count} times */
		private int queryTries(int count, ScCommandID cmd) {
			// Only the first count-1 attempts are caught and retried after 10ms. The last attempt
			// runs outside the try, so its exception reaches the caller. With count 4 this gives 3
			// caught tries and 1 final try.
			for (int i = 0; i < count-1; ++i) {
				try {
					return query(cmd);
				} catch (SysCtlException e) {
					PageMem.this.warn("failed to crc page, %d retries left - %s", count-1-i, e.getMessage());
					Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
				}
			}
			return query(cmd);
		}
		/** Retrieve CRC32 attempting {@code count} times */
		private int queryTries(int count, ScCommandID cmd, int addr) {
			for (int i = 0; i < count-1; ++i) {
				try {
					return query(cmd, addr);
				} catch (SysCtlException e) {
					PageMem.this.warn("failed to crc page, %d retries left - %s", count-1-i, e.getMessage());
					Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
				}
			}
			return query(cmd, addr);
		}
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort();
			crc = event.data.getInt();
			return true;
		}
	}
	
	private class TrackerCRCBitsCheck extends TrackerBase {
		private void query(int idx, int crcloc, int addr) {
			ScEvent event = newEvent(ScCommandID.x03_PAGEMEM__CRCBITS_CHECK, 1+4+4);
			event.data.put((byte)idx);
			event.data.putInt(crcloc);
			event.data.putInt(addr);
			// Sent without tracking, and no reply is awaited or checked here.
			transmit(event);
		}
	}
	
	private class TrackerCRCBitsClear extends TrackerBase {
		private void query() {
			ScEvent event = newEvent(ScCommandID.x03_PAGEMEM__CRCBITS_CLEAR, 2);
			event.data.putShort((short)0x00);
			// The reply is exactly the 2-byte token.
			query(event, 2, true);
		}
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			return true;
		}
	}
	
	private class TrackerCRCBitsLoad extends TrackerBase {
		private long msk, val;
		private Pair<Long, Long> query() {
			ScEvent event = newEvent(ScCommandID.x03_PAGEMEM__CRCBITS_LOAD, 2);
			event.data.putShort((short)0x00);
			// The reply is the token followed by two 8-byte values, mask then value.
			query(event, 2+8+8, true);
			PageMem.this.info("%016x %016x", msk, val);
			return Pair.of(msk, val);
		}
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort();
			msk = event.data.getLong();
			val = event.data.getLong();
			return true;
		}
	}
	
	private class TrackerFunc extends TrackerBase {
		/** Constructor. */ private TrackerFunc(String operation) { this.name = operation; }
		/** Query for given address */
		private void query(ScCommandID cmd, int addr, boolean quiet) {
			ScEvent event = newEvent(cmd, 2+4);
			event.data.putShort((short)0x00);
			event.data.putInt(addr);
			if (!quiet)
				query(event, 6, false);
			else {
				event.data.putShort(0, newToken());
				// The token is stamped but the event is not tracked, so a quiet call returns
				// without waiting for the reply.
				transmit(event);
			}
		}
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort();
			int period = event.data.getInt();
			String status = stringify(event);
			// Relies on stringify returning the SUCCESS instance itself when the reply has no
			// trailing text. Any text is taken as the remote failure report.
			if (status == SUCCESS) {
				PageMem.this.trace("'%s' took %dms", name, period);
				return true;
			}
			// The event is released and the list emptied before the failure is thrown.
			event.release();
			events.clear();
			throw err("'%s' has failed\n\treport from remote system - '%s'", name, status);
		}
	}
	
	private class TrackerInfo extends TrackerBase implements Info {
		@Override public int addrBeg() {
			return addrBeg;
		}
		@Override public int addrEnd() {
			return addrEnd;
		}

		@Override public ByteBuffer pageData() {
			return pageData;
		}

		@Override public int pageLen() {
			return pageLen;
		}

		@Override public int sectLen() {
			return sectLen;
		}

		@Override public String text() {
			return text;
		}

		@Override public Type type() {
			return type;
		}
		
		private void query() {
			ScEvent event = newEvent(ScCommandID.x03_PAGEMEM__INFO, 2);
			event.data.putShort((short)(0x00));
			// At least 19 bytes: token 2, four ints 16, type 1. Any further bytes are the
			// description text.
			query(event, 2+4+4+4+4+1, false);
		}
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort();
			sectLen = event.data.getInt();
			pageLen = event.data.getInt();
			addrBeg = event.data.getInt();
			addrEnd = event.data.getInt();
			// The byte is read as unsigned, 0..255. An unknown id leaves type null, which infoTest
			// rejects.
			int typeID = event.data.get() & 0xff;
			type = Type.lookup(typeID);
			text = stringify(event);
			// The local page buffer is sized to one remote page. Every transfer and CRC here works
			// on its full capacity.
			pageData = ByteBuffer.allocate(pageLen);
			/* Test and return */
			infoTest(typeID);
			return true;
		}
	}
	
	private class TrackerLoad extends TrackerBase {
		private void query() {
			// The current window of pageData gives the offset and length to request. handle() puts
			// the reply bytes at the same position.
			int off = pageData.position();
			int len = pageData.remaining();
			ScEvent event = newEvent(ScCommandID.x03_PAGEMEM__LOAD, 2+2+2);
			event.data.putShort((short)(0x00));
			event.data.putShort((short)off);
			event.data.putShort((short)len);
			query(event, 2+2+2+len, true);
		}
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort();//token
			event.data.getShort();
			event.data.getShort();
			// Copies everything after the 6-byte header. The exact length check guarantees this
			// equals the remaining window.
			pageData.put(event.data);
			return true;
		}
	}
	
	private class TrackerSave extends TrackerBase {
		
		/**
		 * Create event containing chunk
		 * @param cmd command ID
		 * @return event
		 */		
		private ScEvent queryEvent(ScCommandID cmd) {
			int off = pageData.position();
			int len = pageData.remaining();
			// put(pageData) advances pageData's position to its limit.
			ScEvent event = newEvent(cmd, 2+2+len);
			event.data.putShort((short)(0x00));
			event.data.putShort((short)off);
			event.data.put(pageData);
			return event;
		}
		
		/** Transmit save-quiet event */
		private void queryQuiet() {
			ScEvent event = queryEvent(ScCommandID.x03_PAGEMEM__SAVE_QUIETLY);
			// Pushed straight onto the transmit queue with the zero token placeholder and no
			// tracking, so no reply is awaited.
			PageMem.this.chain().eventTx().push(event);
		}
		
		/** Transmit save event and wait for reply */
		private void queryReply() {
			ScEvent event = queryEvent(ScCommandID.x03_PAGEMEM__SAVE);
			// The save reply is exactly the 2-byte token.
			query(event, 2, true);
		}
		
		private void queryReplyTries(int count, int pos, int lim) {
			for (int i = 0; i < count-1; ++i) {
				try {
					queryReply();
					return;
				} catch (SysCtlException e) {
					PageMem.this.warn("failed to save page, %d retries left - %s", count-1-i, e.getMessage());
					Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
					// queryEvent drained pageData up to its limit, so the chunk window must be
					// restored before a retry. clear() comes first so that limit is the capacity
					// while position(pos) is applied.
					pageData.clear().position(pos).limit(lim);
				}
			}
			queryReply();
		}
		
		/** See {@link TrackerBase#handle(List)} */
		@Override protected boolean handle(List<ScEvent> events) {
			return true;
		}
	}
	
	/**
	 * Stringify event data using UTF-8
	 * @param event event
	 * @return string
	 */
	private static String stringify(ScEvent event) {
		if (!event.data.hasRemaining())
			return SUCCESS;
		Charset charset = Charset.forName("utf-8");
		return charset.decode(event.data).toString();
	}
	
	/** Initialization step querying the memory information */
	@Context.Index(1) private static class A_Info extends Context.Operation<PageMem> {
		@Override protected void init(PageMem c) throws Exception {
			c.trackerInfo.query();
		}
	}
	
	/**
	 * Erase given sector
	 * @param addr address
	 */
	public void sectErase(int addr) {
		addrTest(addr, sectLen);
		trackerErase.query(ScCommandID.x03_PAGEMEM__ERASE, addr, false);
	}
	
	/**
	 * Write single page at given location
	 * @param addr address
	 */
	public void pageWrite(int addr) {
		addrTest(addr, pageLen);
		trackerWrite.query(ScCommandID.x03_PAGEMEM__WRITE, addr, false);
	}
	
	/**
	 * Read single page at given location
	 * @param addr address
	 */
	public void pageRead(int addr) {
		addrTest(addr, pageLen);
		trackerRead.query(ScCommandID.x03_PAGEMEM__READ, addr, false);
	}
	
	/**
	 * Save whole {@link #pageData} to the remote page buffer in chunks
	 * @param quietly reduce response volume
	 */
	public void pageSave(boolean quietly) {
		// Each chunk carries 58 data bytes, with offsets and lengths sent as 16-bit values.
		int cnt = 29*2;
		int cap = pageData.capacity();
		for (int idx = 0, pos = 0; pos < cap;) {
			int lim = pos+cnt;
			if (lim > cap)
				lim = cap;
			pageData.position(pos).limit(lim);
			// In quiet mode only every 8th chunk and the final chunk wait for an acknowledgement,
			// and the rest are sent unconfirmed. idx advances only when quietly is set, because of
			// short-circuit evaluation. Example: cap 256 gives chunks at 0, 58, 116, 174 and 232,
			// and only the last (lim 256) is acknowledged.
			if (!quietly || idx++ % 8 == 7 || lim == cap)
				trackerSave.queryReplyTries(4, pos, lim);
			else
				trackerSave.queryQuiet();
			pos = lim;
		}
	}
	
	/**
	 * Load remote page buffer into {@link #pageData} in chunks
	 */
	public void loadPage() {
		int cnt = 29*2;
		int cap = pageData.capacity();
		for (int pos = 0; pos < cap;) {
			int lim = pos+cnt;
			if (lim > cap)
				lim = cap;
			pageData.position(pos).limit(lim);
			trackerLoad.query();
			pos = lim;
		}
	}
	
	/**
	 * Read CRC32 of the remote page buffer
	 * @return CRC32 checksum
	 */
	public int pageCrc() {
		return trackerCRC.queryTries(4, ScCommandID.x03_PAGEMEM__CRC);
	}
	
	/**
	 * Read CRC32 of the page at given location
	 * @return CRC32 checksum
	 */
	public int pageReadCrc(int addr) {
		addrTest(addr, pageLen);
		return trackerCRC.queryTries(4, ScCommandID.x03_PAGEMEM__READ_CRC, addr);
	}
	
	/**
	 * Write given page and readback to compute CRC32
	 * @return CRC32 checksum
	 */
	public int pageWriteReadCrc(int addr) {
		addrTest(addr, pageLen);
		return trackerCRC.queryTries(4, ScCommandID.x03_PAGEMEM__WRITE_READ_CRC, addr);
	}
	
	/**
	 * Recall CRC32 guts
	 * @return mask and value bits
	 */
	public Pair<Long, Long> pageCRCBitsLoad() {
		return trackerCRCBitsLoad.query();
	}
	
	/**
	 * Clear CRC32 guts
	 */
	public void pageCRCBitsClear() {
		trackerCRCBitsClear.query();
	}
	
	/**
	 * Check CRC32 guts & bits
	 * 
	 * @param idx index sent as octet<br/>
	 * @param crcloc local crc32 checksum (host side)<br/>
	 * @param addr nvm addr<br/>
	 */
	public void pageCRCBitsCheck(int idx, int crcloc, int addr) {
		trackerCRCBitsCheck.query(idx, crcloc, addr);
	}
	
	/**
	 * Compute CRC32 of the local page buffer
	 * @return CRC32
	 */
	public int pageCrcLocal() {
		// Covers the whole capacity regardless of the current position and limit.
		return Utility.calcCrc32Posix(pageData, 0, pageData.capacity());
	}
	
	/**
	 * Compare image from block with the embedded memory page by page
	 * using CRC32 and collect the sectors that differ.
	 * 
	 * @param mb memory-block to load from
	 * @param wipeRemaining wipe-remaining flag
	 * @return "match" information
	 * 
	 * @see MemoryBlock#read(int, ByteBuffer, boolean)
	 */
	public Match matchBlock(MemoryBlock mb, boolean wipeRemaining) {
		int srcBeg = mb.beg();
		int srcEnd = mb.end();
		int dstBeg = addrBeg;
		int dstEnd = addrEnd;
		// The block must lie inside the remote range [addrBeg, addrEnd).
		if (srcBeg < dstBeg || srcEnd > dstEnd)
			throw err("memory-block out of range\n\t"
				+ "available range [%08x, %08x) "
				+ "does not fit specified range [%08x, %08x)",
			srcBeg, srcEnd, dstBeg, dstEnd);
		info("checking for matching pages");
		// The progress baseline is reset for each phase.
		percentageCurr = 0;
		// The size is only an initial capacity, one bit per sector in the range.
		Match match = new Match((addrEnd-addrBeg)/sectLen);
		for (int addr = addrBeg; addr < addrEnd; addr += pageLen) {
			pageData.clear();
			if (!wipeRemaining) {
				// Without wipe, pages the block does not provide are skipped entirely. With wipe,
				// every page is read and compared.
				if (!mb.read(addr, pageData, false))
					continue;
			} else
				mb.read(addr, pageData, true);
			progress(addr-addrBeg, addrEnd-addrBeg, pageLen);
			int crcloc = pageCrcLocal();
			int crcrem = pageReadCrc(addr);
			if (crcloc == crcrem)
				continue;
			// The sector index comes from the absolute address, not the offset from addrBeg, in
			// the same way as in saveBlock, so both loops address the same bits. BitSet grows as
			// needed beyond its initial size.
			int sectIndex = addr / sectLen;
			match.erase.set(sectIndex);
			match.count++;
			// Jump to the last page of the mismatched sector, so the loop's step lands on the next
			// sector's first page. The rest of this sector is not compared because the whole
			// sector will be erased anyway. Example: sectLen 4096, pageLen 256, addr 0x1100 gives
			// sectIndex 1, addr 0x1F00, and the next iteration starts at 0x2000.
			addr = (sectIndex+1)*sectLen - pageLen;
		}
		progress(addrEnd-addrBeg, addrEnd-addrBeg, pageLen);
		return match;
	}
	
	/**
	 * Save image from block.  This computes the page CRC32 and compares
	 * with remote to avoid flashing unneccessarily.  Only sectors containing
	 * mismatched pages are erased and rewritten.
	 * 
	 * @param mb memory-block to load from
	 * @param wipeRemaining wipe-remaining flag
	 * 
	 * @see MemoryBlock#read(int, ByteBuffer, boolean)
	 */
	public void saveBlock(MemoryBlock mb, boolean wipeRemaining) {
		Match match = matchBlock(mb, wipeRemaining);
		if (match.matches()) {
			info("host/embedded memories match, already loaded!");
			return;
		}
		info("need to update %s of embedded memory",
			Utility.len2str(match.count*sectLen));
		info("erasing mismatched sectors");
		percentageCurr = 0;
		// All mismatched sectors are erased before any page is written.
		for (int addr = addrBeg; addr < addrEnd; addr += sectLen) {
			int sectIndex = addr / sectLen;
			if (!match.erase.get(sectIndex))
				continue;
			sectErase(addr);
			progress(addr-addrBeg, addrEnd-addrBeg, sectLen);
		}
		progress(addrEnd-addrBeg, addrEnd-addrBeg, pageLen);
		info("writing embedded memory");
		percentageCurr = 0;
		// Pages are written from the last page down to addrBeg. Progress therefore counts
		// addrEnd-addr.
		for (int addr = addrEnd - pageLen; addr >= addrBeg; addr -= pageLen) {
			int sectIndex = addr / sectLen;
			if (!match.erase.get(sectIndex))
				continue;
			progress(addrEnd-addr, addrEnd-addrBeg, pageLen);
			pageData.clear();
			if (!wipeRemaining) {
				if (!mb.read(addr, pageData, false))
					continue;
			} else
				mb.read(addr, pageData, true);
			int crcloc = pageCrcLocal();
			// Start from a value that always differs from crcloc, so a page is never taken as
			// synced before a remote CRC is read.
			int crcrem = ~crcloc;
			// Up to 4 full transfers of the page into the remote buffer, each verified by the
			// remote buffer CRC. pageCrc has its own retries on top.
			for (int i = 0; i < 4; ++i) {
				pageSave(true);
				crcrem = pageCrc();
				if (crcloc == crcrem)
					break;
				warn("failed to sync page, %d retries left", 3-i);
			}
			if (crcloc != crcrem)
				throw err("failed to save page\n"
					+ "\taddress='%08x', local-crc=%08x remote-crc=%08x",
					addr, crcloc, crcrem);
			// The remote buffer is only written to flash after its CRC matched, and the flash
			// readback CRC must match as well.
			crcrem = pageWriteReadCrc(addr);
			if (crcloc == crcrem)
				continue;
			throw err("failed to write page\n"
				+ "\taddress='%08x', local-crc=%08x remote-crc=%08x",
				addr, crcloc, crcrem);
		}
	}
	
	public Info info() {
		return trackerInfo;
	}
	
	public ByteBuffer pageData() {
		return pageData;
	}
	
	@Override public String toString() {
		try(Formatter f = new Formatter()) {
			f.format("PageMem(\n");
			f.format("\ttype     = %s,\n", type);
			f.format("\ttext     = '%s',\n", text);
			f.format("\tpage-len = %08x (%s),\n", pageLen, Utility.len2str(pageLen));
			f.format("\tsect-len = %08x (%s),\n", sectLen, Utility.len2str(sectLen));
			f.format("\taddr-beg = %08x,\n", addrBeg);
			f.format("\taddr-end = %08x,\n", addrEnd);
			f.format("\tsize     = %08x (%s),\n", addrEnd-addrBeg, Utility.len2str(addrEnd-addrBeg));
			f.format(")");
			return f.toString();
		}
	}
	
	/**
	 * Test address/page/sector compatibility
	 * @param addr address
	 * @param size size value
	 */
	private void addrTest(int addr, int size) {
		// The address must lie in the half-open range and be aligned to the page or sector size.
		if (addr < addrBeg || addr >= addrEnd)
			throw err("invalid address - expected range [%d, %d), got %d",
				addrBeg, addrEnd, addr);
		if (addr % size != 0)
			throw err("invalid address - expected '%d' to be a multiple of '%d'",
				addr, size);
	}
	
	/**
	 * Create exception using given message
	 * @param fmt message format
	 * @param args format arguments
	 * @return exception
	 */
	private SysCtlException err(String fmt, Object...args) {
		ExceptionDescription ed = Explain.msg(fmt, args);
		return ed.create(SysCtlException::new);
	}
	
	/**
	 * Perform sanity checks on loaded information
	 * @param typeID pre-cast type ID
	 */
	private void infoTest(int typeID) {
		if (type == null)
			throw err("unknown type-id - could not find pagemem-type for id '%d'", typeID);
		// Together with the power-of-2 check, page length is at most 0x8000, so offsets and
		// lengths sent as shorts stay non-negative.
		if (pageLen <= 0 || pageLen > 0xffff)
			throw err("invalid page-len - '%d' out of range (0x0000, 0xffff]", pageLen);
		// A power of 2 has a single bit set, e.g. 256 & 255 == 0.
		if ((pageLen & (pageLen-1)) != 0)
			throw err("invalid page-len - '%d' not a power of 2", pageLen);
		// Sectors hold a whole number of pages, so a page never straddles two sectors.
		if (sectLen % pageLen != 0)
			throw err("invalid sect-len - '%d' not a multiple of page-len '%d'", sectLen, pageLen);
		if (addrBeg % pageLen != 0)
			throw err("invalid addr-beg - '%08x' not a multiple of page-len '%d'", addrBeg, pageLen);
		if (addrEnd % pageLen != 0)
			throw err("invalid addr-end - '%08x' not a multiple of page-len '%d'", addrEnd, pageLen);
		if (addrBeg % sectLen != 0)
			throw err("invalid addr-beg - '%08x' not a multiple of sect-len '%d'", addrBeg, sectLen);
		if (addrEnd % sectLen != 0)
			throw err("invalid addr-end - '%08x' not a multiple of sect-len '%d'", addrEnd, sectLen);
		if (addrBeg < 0)
			throw err("invalid addr-beg - '%08x' is negative", addrBeg);
		if (addrEnd < 0)
			throw err("invalid addr-end - '%08x' is negative", addrEnd);
		if (addrBeg >= addrEnd)
			throw err("invalid addr-beg/end - beg='%08x' is not less than end='%08x'", addrBeg, addrEnd);
	}
	
	/**
	 * Report progress
	 * @param curr current amount in bytes
	 * @param full total amount in bytes
	 * @param size unit size used for the reported counts
	 * 
	 * @implNote keeps track of prior percentage computations
	 */
	private void progress(int curr, int full, int size) {
		int percentageNext = (int) ((curr * 100L) / full);
		// Only report when the percentage advanced by at least percentageLimit, except at the very
		// start or end. Example: full 65536, curr 320 gives 0% and is skipped unless nothing was
		// reported yet.
		if (percentageNext < percentageCurr+percentageLimit)
			if (curr != 0 && curr != full)
				return;
		percentageCurr = percentageNext;
		// The counts are shown in units of size (pages or sectors), not bytes.
		curr /= size;
		full /= size;
		trace("    % 4d%% (%d of %d)", percentageCurr, curr, full);
	}
	
	private int percentageCurr = 0;
	private int percentageLimit = 1;
	
	private @ScComponentBase.ReceiveCommands({
		@ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__CRC),
		@ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__READ_CRC),
		@ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__WRITE_READ_CRC)
	}) TrackerCRC trackerCRC = new TrackerCRC();
	
	private TrackerCRCBitsCheck trackerCRCBitsCheck = new TrackerCRCBitsCheck();
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__CRCBITS_CLEAR)
		TrackerCRCBitsClear trackerCRCBitsClear = new TrackerCRCBitsClear();
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__CRCBITS_LOAD)
		TrackerCRCBitsLoad trackerCRCBitsLoad = new TrackerCRCBitsLoad();
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__ERASE)
		TrackerFunc trackerErase = new TrackerFunc("erase");
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__INFO)
		TrackerInfo trackerInfo = new TrackerInfo();
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__LOAD)
		TrackerLoad trackerLoad = new TrackerLoad();
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__READ)
		TrackerFunc trackerRead = new TrackerFunc("read");
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__SAVE)
		TrackerSave trackerSave = new TrackerSave();
	private @ScComponentBase.ReceiveCommand(ScCommandID.x03_PAGEMEM__WRITE)
		TrackerFunc trackerWrite = new TrackerFunc("write");
	
	private int addrBeg, addrEnd, sectLen, pageLen;
	private String text;
	private ByteBuffer pageData;
	private Type type;
	
	/** Constructor. */
	protected PageMem(ScComponentType<?> type, int index) {
		super(null, type, index);
		trackerErase.timeout(1, TimeUnit.SECONDS);
	}
}
