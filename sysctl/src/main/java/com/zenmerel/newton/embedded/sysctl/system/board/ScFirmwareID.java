/*
 * Names each firmware image and ties it to the board type it runs on. CACHE is keyed first by
 * ScBoardID and then by firmware id, so lookup needs both values. ScBoardInfo calls lookup with
 * the board id it has already decoded.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScFirmwareID {
	
	IOM_8CVIN(0x01),
	IOM_8CVIN__DINOPARK_DNB(0x03),
	IOM_8CVIN__DINOPARK_GEN(0x02),
	
	SYN_DINOPARK(0x01),
	SYN_DINOPARK__PGCTRL(0x02),
	
	UIM_12ENC_12BUT(0x01),
	UIM_12ENC_12BUT__DINOPARK_MIDIENC(0x02),
	UIM_12RGB_12BUT(0x01),
	UIM_4FAD(0x01),
	UIM_4FAD__DINOPARK_CVGEN(0x02),
	UIM_8ENC_8BUT(0x01),
	UIM_8ENC_8BUT__DINOPARK_CVENC(0x05),
	UIM_8ENC_8BUT__DINOPARK_MIDIENC(0x04),
	UIM_8ENC_8BUT__DINOPARK_MIDIGEN(0x02),
	UIM_8ENC_8BUT__TOUCH_LED(0x03),
	UIM_8RGB_8BUT(0x01),
	UIM_TXTLCD_2ENC(0x01),
	UIM_TXTLCD_2ENC__PGPRINFO(0x02);
	
	public static final int LIMIT_MIN = 0x01;
	public static final int LIMIT_MAX = 0xfe;
	
	/**
	 * Nested by board because ids alone are not unique: every plain firmware uses 0x01.
	 */
	private static final Map<ScBoardID, Map<Integer, ScFirmwareID>> CACHE;
	static {
		Enums.IntRangeTester<ScFirmwareID> tester = new Enums.IntRangeTester<>(LIMIT_MIN, LIMIT_MAX);
		CACHE = Enums.collate(ScFirmwareID.class, ScFirmwareID::board, ScFirmwareID::id, tester);
	}
	
	public static ScFirmwareID lookup(ScBoardID board, int id) {
		return Enums.lookup(CACHE, board, id);
	}
	
	
	private ScBoardID board;
	private int id;
	
	
	/**
	 * A name with no "__", such as UIM_4FAD, maps to the board of the same name.
	 * UIM_4FAD__DINOPARK_CVGEN maps to UIM_4FAD. A prefix that names no ScBoardID makes valueOf
	 * throw and stops the class from loading.
	 */
	ScFirmwareID(int id) {
		this.id = id;
		// the board is the part of the name before "__"
		board = ScBoardID.valueOf(name().split("__")[0]);
	}
	
	
	public ScBoardID board() {
		return board;
	}
	
	public int id() {
		return id;
	}
	
	
}
