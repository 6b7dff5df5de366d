/*
 * A fixed set of network IDs stored as a 256-bit bitmap in 32 bytes. ID n sits in byte n/8 at bit
 * n%8, so ID 19 is bit 3 of byte 2 (mask 0x08).
 */
package com.zenmerel.newton.embedded.sysctl.message.event;

import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.util.Arrays;

public class ScNetworkIDSet
{
	/**
	 * Public and final, so callers can read or change the raw bytes directly, but the array itself
	 * cannot be replaced.
	 */
	public final byte bits[]=new byte[256/8];

	public ScNetworkIDSet()
	{
	}

	public void clr(int nid)
	{
		test(nid);

		int idx=nid/8;
		int msk=1<<(nid&0x07);

		bits[idx]&=(~msk);
	}

	public void clrAll()
	{
		Arrays.fill(bits, (byte)0);
	}

	public boolean get(int nid)
	{
		test(nid);

		int idx=nid/8;
		int msk=1<<(nid&0x07);

		return((bits[idx]&msk)!=0);
	}

	public void set(int nid)
	{
		test(nid);

		int idx=nid/8;
		int msk=1<<(nid&0x07);

		bits[idx]|=msk;
	}

	public void setAll()
	{
		Arrays.fill(bits, (byte)0xFF);
	}

	/**
	 * Every single-ID operation checks its argument here first, so an ID outside the ScNetworkID
	 * limits throws SysCtlException before any bit is touched.
	 */
	private void test(int nid)
	{
		if((nid<ScNetworkID.LIMIT_MIN)||(nid>ScNetworkID.LIMIT_MAX))
			throw(Explain.msg("invalid NetworkID '%d'!\n", nid)
				.msg("\texpected range [%02x, %02x]", ScNetworkID.LIMIT_MIN, ScNetworkID.LIMIT_MAX)
				.create(SysCtlException::new));
	}
}
