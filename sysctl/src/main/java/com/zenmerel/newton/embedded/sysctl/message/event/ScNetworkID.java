/*
 * Enumerates network ids, each parsed from the two hex digits after 'x' in its name. The dynamic
 * range is 1..191, the static range 192..247, and the global ids 253..255 sit at the top. When the
 * class loads, the static block caches all constants by id after checking them against 1..255. It
 * then checks each static-range id against 192..247 again.
 */
package com.zenmerel.newton.embedded.sysctl.message.event;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScNetworkID {

	@Enums.DoNotTest x00_NONE,
	xc0_STATIC_DINOPARK,
	xc1_STATIC_8ENC8BUT,
	xc2_STATIC_TXTLCD2ENC,
	xfd_GLOBAL_NET,
	xfe_GLOBAL_E2H,
	xff_GLOBAL_H2E,
	;

	/** test network id for static NIDs */
	public static boolean isStatic(int id) {
		// For example, 0xc1 (193) is static, while 0xfd (253) is not.
		return LIMIT_STATIC_MIN <= id && id <= LIMIT_STATIC_MAX;
	}
	
	public static final int LIMIT_MIN = 1;
	public static final int LIMIT_MAX = 255;
	public static final int LIMIT_DYNAMIC_MIN = 1;
	public static final int LIMIT_DYNAMIC_MAX = 191;
	public static final int LIMIT_STATIC_MIN = 192;
	public static final int LIMIT_STATIC_MAX = 247;
	
	private static final Map<Integer, ScNetworkID> cache; 
	static {
		Enums.IntRangeTester<ScNetworkID> tester = new Enums.IntRangeTester<>(
			LIMIT_MIN, LIMIT_MAX
		);
		cache = Enums.collate(ScNetworkID.class, ScNetworkID::id, tester);
		// In the constants shown, xc0..xc2 (192..194) fall in the static range, while xfd..xff
		// (253..255) lie above it.
		Enums.IntRangeTester<ScNetworkID> irt = new Enums.IntRangeTester<>(
			LIMIT_STATIC_MIN, LIMIT_STATIC_MAX
		);
		for (ScNetworkID nid : cache.values()) {
			if (isStatic(nid.id())) {
				irt.accept(nid, nid.id());
			}
		}
	}

	public static ScNetworkID lookup(int id) {
		return Enums.lookup(cache, id);
	}
	
	private final int id;
	
	ScNetworkID() {
		// "xfd_GLOBAL_NET" gives "fd", parsed to 253, which ScEventP0 uses as SYNC_NID.
		this.id = Integer.parseInt(this.name().substring(1, 3), 16);
	}
	
	public int id() {
		return id;
	}
}
