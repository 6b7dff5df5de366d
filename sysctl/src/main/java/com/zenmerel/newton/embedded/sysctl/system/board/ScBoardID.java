/*
 * Names each board type and gives it a full board id made from its category and a per-category
 * partial id. CACHE maps full ids to constants for lookup, which ScBoardInfo uses to decode the
 * board id sent in an event.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScBoardID {
	
	IOM_8CVIN(0x01),
	IOM_8CVOUT(0x02),
	
	@Enums.DoNotTest
	NONE_NONE(0x00),
	
	SYN_DINOPARK(0x01),
	
	UIM_12ENC_12BUT(0x01),
	UIM_12RGB_12BUT(0x03),
	UIM_4FAD(0x05),
	UIM_8ENC_8BUT(0x02),
	UIM_8RGB_8BUT(0x04),
	UIM_TXTLCD_2ENC(0x06);
	
	public static final int LIMIT_MIN = 0x0001;
	public static final int LIMIT_MAX = 0x07ff;
	
	private static final Map<Integer, ScBoardID> CACHE;
	static {
		// Full ids are collated without a range tester. The call below collates per category and
		// range-checks only the partial ids; its result is discarded.
		CACHE = Enums.collate(ScBoardID.class, ScBoardID::id, null);
		// validates the partial ids per category
		Enums.IntRangeTester<ScBoardID> tester = new Enums.IntRangeTester<>(LIMIT_MIN, LIMIT_MAX);
		Enums.collate(ScBoardID.class, ScBoardID::category, ScBoardID::idPartial, tester);
	}
	
	public static ScBoardID lookup(int id) {
		return Enums.lookup(CACHE, id);
	}
	
	
	private ScBoardCategory category;
	private int id;
	private int idPartial;
	
	
	/**
	 * The category is taken from the name before the first "_", so every constant name must start
	 * with a ScBoardCategory name. For example, UIM_4FAD gives 0x02 << 11 | 0x05 = 0x1005. Partial
	 * ids repeat across categories but full ids do not.
	 */
	ScBoardID(int id) {
		category = ScBoardCategory.valueOf(name().split("_")[0]);
		this.id = (category.id() << 11) | id;
		idPartial = id;
	}
	
	
	public ScBoardCategory category() {
		return category;
	}
	
	public int id() {
		return id;
	}
	
	public int idPartial() {
		return idPartial;
	}
	
	
}
