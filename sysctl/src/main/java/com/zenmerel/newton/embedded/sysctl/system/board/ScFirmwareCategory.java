/*
 * Names the firmware category reported by a board; ScBoardInfo resolves the category byte through
 * lookup. Ids are collated into CACHE at class load, together with a tester built from LIMIT_MIN
 * and LIMIT_MAX.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScFirmwareCategory {
	
	/**
	 * APPLICATION's id equals LIMIT_MAX.
	 */
	APPLICATION(0x0f),
	BOOTLOADER(0x01),
	HARDWARE_TEST(0x02);
	
	public static final int LIMIT_MIN = 0x01;
	public static final int LIMIT_MAX = 0x0f;
	
	private static final Map<Integer, ScFirmwareCategory> CACHE;
	static {
		Enums.IntRangeTester<ScFirmwareCategory> tester = new Enums.IntRangeTester<>(LIMIT_MIN, LIMIT_MAX);
		CACHE = Enums.collate(ScFirmwareCategory.class, ScFirmwareCategory::id, tester);
	}
	
	public static ScFirmwareCategory lookup(int id) {
		return Enums.lookup(CACHE, id);
	}
	
	
	private int id;
	
	
	ScFirmwareCategory(int id) {
		this.id = id;
	}
	
	
	public int id() {
		return id;
	}
	
	
}
