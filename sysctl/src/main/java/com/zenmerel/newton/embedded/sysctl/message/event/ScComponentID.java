/*
 * Enumerates event components, each taking its numeric id from the two hex digits after the
 * leading 'x' of its name. A component may carry a board, for custom components, and a base that
 * ScCommandID.lookup follows to inherit commands. The static block caches constants by board and
 * then by id. lookup(board, id) consults the board-specific entries only for ids in the custom
 * range 208..254 and otherwise falls back to the standard, board-less lookup.
 */
package com.zenmerel.newton.embedded.sysctl.message.event;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;
import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScComponentID {
	/**
	 * Ids 0 and 255 lie outside LIMIT_MIN..LIMIT_MAX.
	 */
	@Enums.DoNotTest x00_NONE,
	x01_FRAMEWORK,
	x02_OBJECT,
	x03_PAGEMEM,
	x04_STREAM,
	x05_NETWORK_BASE,
	x1e_EVENT_TRACKER,
	x1f_COM_EVENT_SYNC,
	x20_NETWORK_NIL(x05_NETWORK_BASE),
	x21_NETWORK_MULTICAST(x05_NETWORK_BASE),
	x22_NETWORK_UART_EVENT(x05_NETWORK_BASE),
	x23_NETWORK_UART_MIDI(x05_NETWORK_BASE),
	x24_NETWORK_USBH_MIDI_UHS2(x05_NETWORK_BASE),
	x25_NETWORK_UART_BLOCK(x05_NETWORK_BASE),
	x26_NETWORK_BLOCK_EVENT(x05_NETWORK_BASE),
	x27_NETWORK_USBD_CDC_MIDI_BLOCK(x05_NETWORK_BASE),
	x28_NETWORK_BLOCK_MIDI_SYSEX(x05_NETWORK_BASE),
	x29_NETWORK_SYSEX_BLOCK(x05_NETWORK_BASE),
	x50_BUTTON,
	x51_ENCODER,
	x52_LP50xx,
	x53_LP50xx_LED,
	x54_PCF8885_BASE,
	x55_PCF8885_SOLO,
	x56_PCF8885_DUAL,
	x57_MOTORFADER,
	x58_MOTORFADER_ADC,
	x59_ST7032,
	x5a_PAGEMEM_INTFLASH(x03_PAGEMEM),
	x5b_PAGEMEM_EXTFLASH_SPI(x03_PAGEMEM),
	x60_RGB_LED,
	x61_ENCODER_NOTICK,
	/**
	 * This constant and xd0_DINOPARK_CORE both parse to 0xd0 (208); only their board keys keep
	 * them apart in CACHE.
	 */
	xd0_8ENC8BUT_DISPLAY_ANIMATOR(ScBoardID.UIM_8ENC_8BUT),
	xd0_DINOPARK_CORE(ScBoardID.SYN_DINOPARK),
	xd1_DINOPARK_EVT2MIDI(ScBoardID.SYN_DINOPARK),
	xd2_DINOPARK_FADER_ADC(ScBoardID.SYN_DINOPARK),
	xd3_DINOPARK_FADER_SAMPLER(ScBoardID.SYN_DINOPARK),
	xd4_DINOPARK_DISPLAY_ANIMATOR(ScBoardID.SYN_DINOPARK),
	xd5_DINOPARK_SDADC_DRIVER(ScBoardID.SYN_DINOPARK),
	xd6_DINOPARK_SDADC_SAMPLER(ScBoardID.SYN_DINOPARK),
	@Enums.DoNotTest xff_LIMIT,
	;

	/** standard range: min */
	public static final int LIMIT_MIN = 1;
	/** standard range: max */
	public static final int LIMIT_MAX = 254;
	/** custom range: min */
	public static final int LIMIT_CUSTOM_MIN = 208;
	/** custom range: max */
	public static final int LIMIT_CUSTOM_MAX = 254;

	/** gets standard component ID */
	public static ScComponentID lookup(int componentID) {
		// Uses the null board key, which is where constants built without a board are grouped.
		return Enums.lookup(CACHE, null, componentID);
	}

	/** gets component ID for board or standard if defined */
	public static ScComponentID lookup(ScBoardID board, int componentID) {
		// For example, lookup(SYN_DINOPARK, 0xd1) searches that board's entries, while
		// lookup(SYN_DINOPARK, 0x21) takes the standard path whatever the board.
		if (LIMIT_CUSTOM_MIN <= componentID && componentID <= LIMIT_CUSTOM_MAX) {
			return Enums.lookup(CACHE, board, componentID);
		} else {
			return lookup(componentID);
		}
	}

	/** cache of components by board and id */
	private static final Map<ScBoardID, Map<Integer, ScComponentID>> CACHE;
	static {
		Enums.IntRangeTester<ScComponentID> tester = new Enums.IntRangeTester<>(
			LIMIT_MIN, LIMIT_MAX
		);
		CACHE = Enums.collate(ScComponentID.class, ScComponentID::board, ScComponentID::id, tester);
	}

	/** standard/custom board ID */
	private final ScBoardID board;
	/** component ID (standard or custom) */
	private final int id;
	/** inheritance component */
	private ScComponentID base;
	
	ScComponentID() {
		this(null, null);
	}
	
	ScComponentID(ScBoardID board) {
		this(board, null);
	}

	ScComponentID(ScBoardID board, ScComponentID base) {
		// "x5a_PAGEMEM_INTFLASH" gives substring "5a", parsed as hex to 90, so every name must
		// start with 'x' and two hex digits.
		this.id = Integer.parseInt(this.name().substring(1, 3), 16);
		this.board = board;
		this.base = base;
	}
	
	ScComponentID(ScComponentID base) {
		this(null, base);
	}

	public ScComponentID base() {
		return base;
	}
	
	public ScBoardID board() {
		return board;
	}
	
	public int id() {
		return id;
	}
	
	@Override
	public String toString() {
		// Drops the four-character "xNN_" prefix; x57_MOTORFADER prints as "MOTORFADER".
		return this.name().substring(4);
	}
	
}
