/*
 * Defines every event command per component, pairing a component taken from the constant name's
 * prefix before "__" with a small numeric id. The ids are unique only within one component; for
 * example x01_FRAMEWORK__PING and x03_PAGEMEM__INFO both use 1. When the class loads, the static
 * block groups all constants by component and then by id in CACHE, checking each id against 1..63.
 * The lookup method searches that cache along a component's base chain, so derived components
 * inherit their base's commands.
 */
package com.zenmerel.newton.embedded.sysctl.message.event;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScCommandID {

	x01_FRAMEWORK__EXEC		        ( 5  ),
	x01_FRAMEWORK__HOST		        ( 7  ),
	x01_FRAMEWORK__INFO		   		( 3  ),
	x01_FRAMEWORK__LOGLVL	   		( 6  ),
	x01_FRAMEWORK__NID		   		( 2  ),
	x01_FRAMEWORK__PING		   		( 1  ),
	x01_FRAMEWORK__TYPE		   		( 4  ),
	x03_PAGEMEM__CRC		   		( 3  ),
	x03_PAGEMEM__CRCBITS_CHECK 		( 15 ),
	x03_PAGEMEM__CRCBITS_CLEAR 		( 13 ),
	x03_PAGEMEM__CRCBITS_LOAD  		( 14 ),
	x03_PAGEMEM__ERASE		   		( 6  ),
	x03_PAGEMEM__INFO		   		( 1  ),
	x03_PAGEMEM__INFO_SPECIFIC 		( 2  ),
	x03_PAGEMEM__LOAD		   		( 8  ),
	x03_PAGEMEM__READ		   		( 4  ),
	x03_PAGEMEM__READ_CRC	   		( 11 ),
	x03_PAGEMEM__SAVE		   		( 9  ),
	x03_PAGEMEM__SAVE_QUIETLY  		( 10 ),
	x03_PAGEMEM__WRITE		   		( 5  ),
	x03_PAGEMEM__WRITE_READ_CRC		( 12 ),
	x04_STREAM__INFO		   		( 1  ),
	x04_STREAM__STATISTICS	   		( 2  ),
	x05_NETWORK_BASE__INFO			( 1  ),
	x1e_EVENT_TRACKER__FETCH		( 1  ),
	x1e_EVENT_TRACKER__REPLY		( 2  ),
	x1e_EVENT_TRACKER__RESET		( 3  ),
	x1e_EVENT_TRACKER__SPEAK		( 4  ),
	x1e_EVENT_TRACKER__STORE		( 5  ),
	x1e_EVENT_TRACKER__TIMER		( 6  ),
	x1f_COM_EVENT_SYNC__EVENT_SYNC  ( 39 ),
	x21_NETWORK_MULTICAST__DISABLE	( 5  ),
	x21_NETWORK_MULTICAST__ENABLE	( 4  ),
	x21_NETWORK_MULTICAST__INFO		( 2  ),
	x21_NETWORK_MULTICAST__NIDS		( 3  ),
	x26_NETWORK_BLOCK_EVENT__NID_GET	( 2  ),
	x26_NETWORK_BLOCK_EVENT__NID_PUT	( 3  ),
	x50_BUTTON__PRESSED		   		( 1  ),
	x50_BUTTON__RELEASED	   		( 2  ),
	x51_ENCODER__TOUCHED	   		( 3  ),
	x51_ENCODER__TURNED_LEFT   		( 1  ),
	x51_ENCODER__TURNED_RIGHT  		( 2  ),
	x51_ENCODER__UNTOUCHED	   		( 4  ),
	x52_LP50xx__DIS_LOG_SCALE		( 2  ),
	x52_LP50xx__DIS_MAX_CURRENT		( 6  ),
	x52_LP50xx__DIS_PWM_DITHERING	( 4  ),
	x52_LP50xx__ENA_LOG_SCALE		( 1  ),
	x52_LP50xx__ENA_MAX_CURRENT		( 5  ),
	x52_LP50xx__ENA_PWM_DITHERING	( 3  ),
	x53_LP50xx_LED__BRI             ( 2  ),
	x53_LP50xx_LED__COL		   		( 1  ),
	x55_PCF8885_SOLO__UPDATE		( 1  ),
	x56_PCF8885_DUAL__UPDATE		( 1  ),
	x57_MOTORFADER__AUTOMATA		( 30 ),
	x57_MOTORFADER__CALIBRATE_TIMED_DRIVE          ( 21 ),
	x57_MOTORFADER__CALIBRATE_TRACK_DRIVE          ( 22 ),
	x57_MOTORFADER__CALIBRATE_WAIT     				( 23 ),
	x57_MOTORFADER__CALIBRATE_WAVEFORM 				( 24 ),
	x57_MOTORFADER__CONTACT_FAKE_RELEASED			( 8  ),
	x57_MOTORFADER__CONTACT_FAKE_TO_REAL 			( 4  ),
	x57_MOTORFADER__CONTACT_FAKE_TOUCHED			( 7 ),
	x57_MOTORFADER__CONTACT_REAL_RELEASED 			( 6 ),
	x57_MOTORFADER__CONTACT_REAL_TO_FAKE  			( 3 ),
	x57_MOTORFADER__CONTACT_REAL_TOUCHED  			( 5 ),
	x57_MOTORFADER__RESPONSE 						( 31 ),
	x57_MOTORFADER__SETTING_GIVE  					( 20 ),
	x57_MOTORFADER__SETTING_LOAD  					( 19 ),
	x57_MOTORFADER__SETTING_SAVE  					( 18 ),
	x57_MOTORFADER__SETTING_TAKE  					( 17 ),
	x57_MOTORFADER__UPDATE_HARDWARE 	  			( 1  ),
	x57_MOTORFADER__UPDATE_SOFTWARE 	  			( 2  ),
	x57_MOTORFADER__WATCHDOG		  				( 9  ),
	x59_ST7032__BAR_CENTER          ( 10 ),
	x59_ST7032__BAR_LEFT            ( 8  ),
	x59_ST7032__BAR_RIGHT           ( 9  ),
	x59_ST7032__BAR_SPREAD          ( 11 ),
	x59_ST7032__CLEAR               ( 1  ),
	x59_ST7032__SETUP               ( 16 ),
	x59_ST7032__TXT_CENTER_LEFT     ( 6  ),
	x59_ST7032__TXT_CENTER_RIGHT    ( 7  ),
	x59_ST7032__TXT_LEFT            ( 4  ),
	x59_ST7032__TXT_RIGHT           ( 5  ),
	x59_ST7032__TXT_SCROLL_LEFT     ( 2  ),
	x59_ST7032__TXT_SCROLL_RIGHT    ( 3  ),
	x60_RGB_LED__BRI                ( 2  ),
	x60_RGB_LED__COL                ( 1  ),
	x60_RGB_LED__FLASH              ( 3  ),
	x60_RGB_LED__FLASH_CEASE        ( 4  ),
	x61_ENCODER_NOTICK__TURNED_LEFT ( 1  ),
	x61_ENCODER_NOTICK__TURNED_RIGHT( 2  ),

	/**
	 * This constant has no component prefix, so the constructor sets its component to null.
	 */
	xnn__CLASS_INFO					( 63 );

	public static final int LIMIT_MIN = 1;
	/**
	 * 63 is the largest value the 6-bit command field (CMD_CNT) in ScEventP0's first header byte
	 * can hold.
	 */
	public static final int LIMIT_MAX = 63;
	
	/**
	 * Searches com first and then each ancestor through base(), returning the first hit, so a
	 * derived component's own id shadows an inherited one. Example: lookup(x21_NETWORK_MULTICAST,
	 * 1) finds nothing in x21 (ids 2..5), moves to x05_NETWORK_BASE and returns
	 * x05_NETWORK_BASE__INFO. It returns null when com is null or the chain ends without a match.
	 */
	public static ScCommandID lookup(ScComponentID com, int cmd) {
		while (com != null) {
			ScCommandID found = Enums.lookup(CACHE, com, cmd);
			if (found != null) return found;
			com = com.base();
		}
		return null;
	}
	
	private static final Map<ScComponentID, Map<Integer, ScCommandID>> CACHE;
	static {
		// Checks each command id against LIMIT_MIN..LIMIT_MAX while the constants are collated.
		Enums.IntRangeTester<ScCommandID> tester = new Enums.IntRangeTester<>(
			LIMIT_MIN, LIMIT_MAX
		);
		// Builds a two-level map, component to id to constant, which lookup reads through
		// Enums.lookup.
		CACHE = Enums.collate(ScCommandID.class, ScCommandID::component, ScCommandID::id, tester);
	}
	
	private final ScComponentID component;
	private final int id;
	private String toString;
	
	ScCommandID(int id) {
		this.id = id;
		// The prefix must exactly match a ScComponentID constant name, or valueOf throws
		// IllegalArgumentException during class initialization. For example,
		// "x57_MOTORFADER__WATCHDOG" yields x57_MOTORFADER.
		if (!name().startsWith("xnn__")) {
			String[] names = name().split("__");
			this.component = ScComponentID.valueOf(names[0]);
		} else {
			this.component = null;
		}
		// Every name needs a "__" or indexing [1] fails. The id replaces the component prefix:
		// x57_MOTORFADER__WATCHDOG (9) becomes "x09_WATCHDOG", and xnn__CLASS_INFO (63) becomes
		// "x3f_CLASS_INFO".
		toString = String.format("x%02x_%s", id, name().split("__")[1]);
	}
	
	public ScComponentID component() {
		return component;
	}
	
	public int id() {
		return id;
	}
	
	@Override
	public String toString() {
		return toString;
	}
	
}
