/*
 * Decodes the board-information payload of an ScEvent into typed fields. The constructor reads
 * event.data strictly in wire order, resolves the codes through the board and firmware enums, and
 * throws a SysCtlException for any unknown code or an implausible clock. The accessors then return
 * the decoded values, and toString renders them.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;

import java.util.Formatter;

import org.osgi.framework.Version;

public class ScBoardInfo {
	
	private ScBoardID boardID;
	private int devID;
	private ScFirmwareCategory firmwareCategory;
	private ScFirmwareID firmwareID;
	private Version firmwareVersion;
	private Version HALVersion;
	private int ifpmApplicationIndex;
	private int ifpmBootloaderIndex;
	private int ifpmBootstrapperIndex;
	private int ifpmSystemBootloaderIndex;
	private ScProcID procID;
	private int revID;
	private int sysclkfreq;
	
	
	/**
	 * Each get advances the buffer position, so the reads must keep exactly this order and these
	 * widths. The masks turn signed bytes and shorts into unsigned values.
	 */
	public ScBoardInfo(ScEvent event, ScProcID procID) {
		int brduid;
		int frmcat;
		int frmuid;
		int frmver;
		int halver;
		
		this.procID = procID;
		
		// The first short is read only to move past it.
		event.data.getShort(); // the reply token
		brduid = event.data.getShort() & 0xffff;
		boardID = ScBoardID.lookup(brduid);
		if (boardID == null) {
			throw fail("no board-id found for value '%s'", brduid);
		}
		
		frmcat = event.data.get() & 0xff;
		firmwareCategory = ScFirmwareCategory.lookup(frmcat);
		if (firmwareCategory == null) {
			throw fail("no firmware-category found for value '%s'", frmcat);
		}
		
		frmuid = event.data.get() & 0xff;
		// The firmware id is resolved within the board already decoded, because plain firmware ids
		// such as 0x01 repeat across boards.
		firmwareID = ScFirmwareID.lookup(boardID, frmuid);
		if (firmwareID == null) {
			throw fail("no firmware-id  found for value '%s'", frmuid);
		}
		
		frmver = event.data.getShort() & 0xffff;
		// The high byte is the major version and the low byte the minor version, so 0x0203 becomes
		// 2.3.0.
		firmwareVersion = new Version((frmver >> 8) & 0xff, (frmver >> 0) & 0xff, 0);
		
		devID = event.data.getShort() & 0xffff;
		revID = event.data.getShort() & 0xffff;
		sysclkfreq = event.data.getInt();
		// Any clock below 48,000,000 Hz is rejected, which ends construction.
		if (sysclkfreq < 48000000) {
			throw fail("invalid system-clock-frequency '%s'", sysclkfreq);
		}
		
		halver = event.data.getInt();
		// The top three bytes give major, minor and micro, and the low byte is dropped, so
		// 0x01020300 becomes 1.2.3.
		HALVersion = new Version((halver >> 24) & 0xff, (halver >> 16) & 0xff, (halver >> 8) & 0xff);
		
		ifpmSystemBootloaderIndex = event.data.get() & 0xff;
		ifpmBootstrapperIndex = event.data.get() & 0xff;
		ifpmBootloaderIndex = event.data.get() & 0xff;
		ifpmApplicationIndex = event.data.get() & 0xff;
	}
	
	
	public ScBoardID boardID() {
		return boardID;
	}
	
	public int devID() {
		return devID;
	}
	
	public ScFirmwareCategory firmwareCategory() {
		return firmwareCategory;
	}
	
	public ScFirmwareID firmwareID() {
		return firmwareID;
	}
	
	public Version firmwareVersion() {
		return firmwareVersion;
	}
	
	public Version HALVersion() {
		return HALVersion;
	}
	
	public int ifpmApplicationIndex() {
		return ifpmApplicationIndex;
	}
	
	public int ifpmBootloaderIndex() {
		return ifpmBootloaderIndex;
	}
	
	public int ifpmBootstrapperIndex() {
		return ifpmBootstrapperIndex;
	}
	
	public int ifpmSystemBootloaderIndex() {
		return ifpmSystemBootloaderIndex;
	}
	
	public int revID() {
		return revID;
	}
	
	public int sysclkfreq() {
		return sysclkfreq;
	}
	
	
	@Override
	public String toString() {
		// The field lines come from toString(Formatter), wrapped in "ScBoardInfo(" and ")".
		try (Formatter fmt = new Formatter()) {
			fmt.format("ScBoardInfo(\n");
			toString(fmt);
			fmt.format(")");
			return fmt.toString();
		}
	}
	
	
	/**
	 * Returns the exception instead of throwing it, so each caller writes throw fail(...) and the
	 * compiler sees that the branch ends.
	 */
	private SysCtlException fail(String fmt, Object... args) {
		ExceptionDescription ed = Explain.msg("failed to build board-info\n\t");
		ed.msg(fmt, args);
		return ed.create(SysCtlException::new);
	}
	
	/**
	 * Package-private so other classes can write these lines into their own Formatter.
	 */
	void toString(Formatter fmt) {
		fmt.format("\tboard-id          = %s,\n", boardID);
		fmt.format("\tfirmware-category = %s,\n", firmwareCategory);
		fmt.format("\tfirmware-id       = %s,\n", firmwareID);
		fmt.format("\tfirmware-version  = %s,\n", firmwareVersion);
		
		fmt.format("\tproc-id           = %s,\n", procID);
		fmt.format("\tproc-device-id    = 0x%04x,\n", devID);
		fmt.format("\tproc-revision-id  = 0x%04x,\n", revID);
		// The clock is printed in MHz, so 48000000 prints as "48.000MHz".
		fmt.format("\tproc-system-freq  = %6.3fMHz,\n", sysclkfreq / 1e6);
		
		fmt.format("\tHAL-version       = %s,\n", HALVersion);
		
		fmt.format("\tifpm-sys-idx      = %02x\n", ifpmSystemBootloaderIndex);
		fmt.format("\tifpm-bs-idx       = %02x\n", ifpmBootstrapperIndex);
		fmt.format("\tifpm-bl-idx       = %02x\n", ifpmBootloaderIndex);
		fmt.format("\tifpm-app-idx      = %02x\n", ifpmApplicationIndex);
	}
	
	
}
