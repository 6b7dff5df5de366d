/*
 * Decodes the framework's board-information event into board, firmware, processor and flash-index
 * fields, rejecting unknown IDs and a too-low system clock. It then lets the block-to-event
 * network adopt the board's network ID under the decoded board ID. init runs parse first because
 * adopt needs boardID. The getters only return what parse stored, and print renders the same
 * fields as an indented tree, which toString returns.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.network.b2e.ScBlockToEventNetwork;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrintable;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import org.osgi.framework.Version;

public class ScBoardOpInfo extends Context.Operation<ScBoard> implements TreePrintable
{
	private ScBoardID            boardID;
	private Version              boardVersion;
	private int                  devID;
	private ScFirmwareCategory   firmwareCategory;
	private ScFirmwareID         firmwareID;
	private Version              firmwareVersion;
	private Version              HALVersion;
	private int                  ifpmApplicationIndex;
	private int                  ifpmBootloaderIndex;
	private int                  ifpmBootstrapperIndex;
	private int                  ifpmSystemBootloaderIndex;
	private ScProcID             procID;
	private int                  revID;
	private int                  sysclkfreq;

	ScBoardOpInfo( )
	{
	}

	public ScBoardID boardID( )
	{
		return boardID;
	}

	public Version boardVersion( )
	{
		return boardVersion;
	}

	public int devID( )
	{
		return devID;
	}

	public ScFirmwareCategory firmwareCategory( )
	{
		return firmwareCategory;
	}

	public ScFirmwareID firmwareID( )
	{
		return firmwareID;
	}

	public Version firmwareVersion( )
	{
		return firmwareVersion;
	}

	public Version HALVersion( )
	{
		return HALVersion;
	}

	public int ifpmApplicationIndex( )
	{
		return ifpmApplicationIndex;
	}

	public int ifpmBootloaderIndex( )
	{
		return ifpmBootloaderIndex;
	}

	public int ifpmBootstrapperIndex( )
	{
		return ifpmBootstrapperIndex;
	}

	public int ifpmSystemBootloaderIndex( )
	{
		return ifpmSystemBootloaderIndex;
	}

	@Override
	public void print( TreePrinter tp )
	{
		tp.println( "ScBoardInfo {" );
		tp.indent( );
		tp.println( "board-id          = %s,", boardID );
		tp.println( "board-version     = %s,", boardVersion );
		tp.println( "firmware-category = %s,", firmwareCategory );
		tp.println( "firmware-id       = %s,", firmwareID );
		tp.println( "firmware-version  = %s,", firmwareVersion );
		tp.println( "proc-id           = %s,", procID );
		tp.println( "proc-device-id    = 0x%04x,", devID );
		tp.println( "proc-revision-id  = 0x%04x,", revID );
		// Hertz shown as megahertz: 72000000 prints as " 72.000MHz".
		tp.println( "proc-system-freq  = %6.3fMHz,", sysclkfreq / 1e6 );
		tp.println( "HAL-version       = %s,", HALVersion );
		// Flash indices print as two hex digits without a 0x prefix, so 10 prints as 0a.
		tp.println( "ifpm-sys-idx      = %02x,", ifpmSystemBootloaderIndex );
		tp.println( "ifpm-bs-idx       = %02x,", ifpmBootstrapperIndex );
		tp.println( "ifpm-bl-idx       = %02x,", ifpmBootloaderIndex );
		tp.println( "ifpm-app-idx      = %02x,", ifpmApplicationIndex );
		tp.dedent( );
		tp.print( "}" );
	}

	public ScProcID procID( )
	{
		return procID;
	}

	public int revID( )
	{
		return revID;
	}

	public int sysclkfreq( )
	{
		return sysclkfreq;
	}

	@Override
	public String toString( )
	{
		return toTree( );
	}

	/**
	 * Builds, but does not throw, an exception whose text starts with a fixed header line and
	 * continues with the formatted detail, so callers write throw fail(...).
	 */
	private SysCtlException fail( String fmt, Object... args )
	{
		ExceptionDescription ed = Explain.msg( "failed to build board-info\n\t" );
		ed.msg( fmt, args );
		return ed.create( SysCtlException::new );
	}

	/**
	 * Each read advances event.data, so the read order here is the record layout, 26 bytes in all:
	 * two skipped bytes, then board ID, board version, firmware category, firmware ID, firmware
	 * version, device ID, revision ID, a four-byte clock, a four-byte HAL version and four
	 * one-byte flash indices.
	 */
	private void parse( ScEvent event, ScProcID procID )
	{
		this.procID = procID;
		event.data.getShort( ); // leading short is skipped
		// Masking with 0xFFFF turns the signed short into an unsigned 0 to 65535 before the
		// lookup.
		int brduid = event.data.getShort( ) & 0xFFFF;
		boardID = ScBoardID.lookup( brduid );
		if ( boardID == null )
			throw fail( "no board-id found for value '%s'", brduid );

		int brdver = event.data.getShort( ) & 0xFFFF;
		// The high byte is major and the low byte minor, so 0x0203 gives version 2.3.0.
		boardVersion = new Version( ( brdver >> 8 ) & 0xFF, ( brdver >> 0 ) & 0xFF, 0 );

		int frmcat = event.data.get( ) & 0xFF;
		firmwareCategory = ScFirmwareCategory.lookup( frmcat );
		if ( firmwareCategory == null )
			throw fail( "no firmware-category found for value '%s'", frmcat );

		int frmuid = event.data.get( ) & 0xFF;
		// Firmware IDs are looked up per board, so boardID must already be set here.
		firmwareID = ScFirmwareID.lookup( boardID, frmuid );
		if ( firmwareID == null )
			throw fail( "no firmware-id  found for value '%s'", frmuid );

		int frmver = event.data.getShort( ) & 0xFFFF;
		firmwareVersion = new Version( ( frmver >> 8 ) & 0xFF, ( frmver >> 0 ) & 0xFF, 0 );

		devID = event.data.getShort( ) & 0xFFFF;
		revID = event.data.getShort( ) & 0xFFFF;
		sysclkfreq = event.data.getInt( );
		// Values under 48 MHz fail; because the int is signed, a raw value of 2^31 or more reads
		// as negative and fails too.
		if ( sysclkfreq < 48000000 )
			throw fail( "invalid system-clock-frequency '%s'", sysclkfreq );

		int halver = event.data.getInt( );
		// The top three bytes become major, minor and micro, and the lowest byte is dropped, so
		// 0x01020304 gives 1.2.3.
		HALVersion = new Version( ( halver >> 24 ) & 0xFF, ( halver >> 16 ) & 0xFF,
				( halver >> 8 ) & 0xFF );
		ifpmSystemBootloaderIndex = event.data.get( ) & 0xFF;
		ifpmBootstrapperIndex = event.data.get( ) & 0xFF;
		ifpmBootloaderIndex = event.data.get( ) & 0xFF;
		ifpmApplicationIndex = event.data.get( ) & 0xFF;
	}

	@Override
	protected void init( ScBoard board ) throws Exception
	{
		parse( board.framework( ).info( ), board.procID( ) );
		// let the block-to-event network adopt this board's network-id
		ScBlockToEventNetwork b2e = (ScBlockToEventNetwork) board.chain( ).eventTx( ).network( );
		b2e.adopt( board.networkID( ), boardID );
	}

}
