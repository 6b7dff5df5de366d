/*
 * Maps the board-category code reported by a board to an enum constant. When the class loads,
 * every constant's id is collated into CACHE by Enums.collate, together with a range tester built
 * from LIMIT_MIN and LIMIT_MAX, and lookup then reads from that map.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScBoardCategory {
	
	/**
	 * input-output-module
	 */
	IOM(0x03),
	
	/**
	 * none
	 * 
	 * for APP-boot-info
	 */
	NONE(0x00),
	
	/**
	 * synthesizer/sequenzer
	 */
	SYN(0x01),
	
	/**
	 * user-interface-module
	 */
	UIM(0x02);
	
	public static final int LIMIT_MIN = 0x00;
	public static final int LIMIT_MAX = 0x0f;
	
	private static final Map<Integer, ScBoardCategory> CACHE;
	static {
		Enums.IntRangeTester<ScBoardCategory> tester = new Enums.IntRangeTester<>(LIMIT_MIN, LIMIT_MAX);
		CACHE = Enums.collate(ScBoardCategory.class, ScBoardCategory::id, tester);
	}
	
	/**
	 * ScBoardInfo treats a null result from this lookup as an unknown category code.
	 */
	public static ScBoardCategory lookup(int id) {
		return Enums.lookup(CACHE, id);
	}
	
	
	private int id;
	
	
	ScBoardCategory(int id) {
		this.id = id;
	}
	
	
	public int id() {
		return id;
	}
	
	
}
