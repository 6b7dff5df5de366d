/*
 * Creates and opens the board's framework component type through the chain's factory for
 * x01_FRAMEWORK, asked for 0 components, and publishes a component-type map holding only the
 * framework; exit closes that framework again.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.cmp.framework.FrameworkType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactories;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

class ScBoardOpChildFw extends Context.Operation<ScBoard>
{
	@Override
	protected void exit( ScBoard board ) throws Exception
	{
		board.frameworkType.close( );
	}

	@Override
	protected void init( ScBoard board ) throws Exception
	{
		ScComponentFactories cfs = board.chain.componentFactories( );
		ScComponentFactory<?, ?> factory = cfs.get( ScComponentID.x01_FRAMEWORK );
		board.frameworkType = (FrameworkType) factory.create( board, 0 );
		board.frameworkType.open( null );
		// ScBoardOpChildren.init later replaces this single-entry map with one that also holds
		// every other component type.
		board.componentTypes = ImmutableMap.of( board.framework( ).id( ), board.framework( ) );
	}

}
