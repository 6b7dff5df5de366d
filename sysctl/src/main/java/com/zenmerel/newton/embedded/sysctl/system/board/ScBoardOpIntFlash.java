/*
 * Locates the four internal-flash page memories (system bootloader, bootstrapper, bootloader,
 * application) at the indices decoded by ScBoardOpInfo and checks that each has the expected
 * page-memory type. It then offers burning and executing them. Burning is gated by the firmware
 * category the board is running: the application image can only be written while a bootloader
 * runs, and the bootloader image only while an application runs. Images come from an Intel-hex URL
 * or a firmware archive, and the exec methods ask the framework to start the chosen memory's type.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.framework.FrameworkType;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.IntFlashPageMemType;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.utility.fwzip.FwZip;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.IntelHex;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;

import java.net.URL;

public class ScBoardOpIntFlash extends Context.Operation<ScBoard>
{
	private FrameworkType framework;
	private PageMem       ifpmApplication;
	private PageMem       ifpmBootloader;
	private PageMem       ifpmBootstrapper;
	private PageMem       ifpmSystemBootloader;
	private ScBoardOpInfo info;

	ScBoardOpIntFlash( )
	{
	}

	public void burnApplication( FwZip fwZip )
	{
		burnApplicationTest( );
		// try-with-resources closes the memory block after the write, also when saveBlock throws.
		try ( MemoryBlock mb = new MemoryBlock( fwZip.stm32IntelHex ) )
		{
			ifpmApplication.saveBlock( mb, false );
		}
	}

	public void burnApplication( URL firmware )
	{
		burnApplicationTest( );
		IntelHex ih = new IntelHex( firmware );
		try ( MemoryBlock mb = new MemoryBlock( ih ) )
		{
			ifpmApplication.saveBlock( mb, false );
		}
	}

	public void burnBootloader( FwZip fwZip )
	{
		burnBootloaderTest( );
		try ( MemoryBlock mb = new MemoryBlock( fwZip.stm32IntelHex ) )
		{
			ifpmBootloader.saveBlock( mb, false );
		}
	}

	public void burnBootloader( URL firmware )
	{
		burnBootloaderTest( );
		IntelHex ih = new IntelHex( firmware );
		try ( MemoryBlock mb = new MemoryBlock( ih ) )
		{
			ifpmBootloader.saveBlock( mb, false );
		}
	}

	public void execApplication( )
	{
		// The framework is given the page-memory type of the target, not its index.
		framework.exec( ifpmApplication.info( ).type( ) );
	}

	public void execBootloader( )
	{
		framework.exec( ifpmBootloader.info( ).type( ) );
	}

	public void execSystemBootloader( )
	{
		framework.exec( ifpmSystemBootloader.info( ).type( ) );
	}

	public PageMem ifpmApplication( )
	{
		return ifpmApplication;
	}

	public PageMem ifpmBootloader( )
	{
		return ifpmBootloader;
	}

	public PageMem ifpmSystemBootloader( )
	{
		return ifpmSystemBootloader;
	}

	/**
	 * Returns quietly only when the running firmware is a bootloader; any other category,
	 * including null, throws with the board info in the message.
	 */
	private void burnApplicationTest( )
	{
		if ( info.firmwareCategory( ) == ScFirmwareCategory.BOOTLOADER )
			return;
		ExceptionDescription ed = Explain.msg( "invalid board-state\n" );
		ed.msg( "\tboard is not executing a bootloader '%s'", info );
		throw ed.create( SysCtlException::new );
	}

	private void burnBootloaderTest( )
	{
		if ( info.firmwareCategory( ) == ScFirmwareCategory.APPLICATION )
			return;
		ExceptionDescription ed = Explain.msg( "invalid board-state\n" );
		ed.msg( "\tboard is not executing an application '%s'", info );
		throw ed.create( SysCtlException::new );
	}

	/**
	 * A missing memory only logs a warning and leaves its field null, while a present memory of
	 * the wrong type throws.
	 */
	private void test( ScBoard board, PageMem pm, PageMem.Type pmt )
	{
		if ( pm == null )
		{
			board.warn( "missing int-flash-page-mem '%s'", pmt );
			return;
		}
		if ( pm.info( ).type( ) == pmt )
			return;
		ExceptionDescription ed = Explain.msg( "invalid ifpm\n" );
		ed.msg( "expecting page-mem-type '%s' but found '%s'", pmt, pm );
		throw ed.create( SysCtlException::new );
	}

	@Override
	protected void init( ScBoard board ) throws Exception
	{
		framework = board.framework( );
		info = board.info( );

		try
		{
			IntFlashPageMemType pmt = board.componentType( IntFlashPageMemType.class );
			ifpmSystemBootloader = pmt.component( info.ifpmSystemBootloaderIndex( ) );
			ifpmBootstrapper = pmt.component( info.ifpmBootstrapperIndex( ) );
			ifpmBootloader = pmt.component( info.ifpmBootloaderIndex( ) );
			ifpmApplication = pmt.component( info.ifpmApplicationIndex( ) );
		}
		catch ( SysCtlException e )
		{
			throw new SysCtlException( "failed to get IFPM(s)", e );
		}

		// Each slot is checked against its own type, so swapped indices in the board record are
		// caught here.
		test( board, ifpmSystemBootloader, PageMem.Type.INTFLASH_SYS_CODE );
		test( board, ifpmBootstrapper, PageMem.Type.INTFLASH_BS__CODE );
		test( board, ifpmBootloader, PageMem.Type.INTFLASH_BL__CODE );
		test( board, ifpmApplication, PageMem.Type.INTFLASH_APP_CODE );
	}
}
