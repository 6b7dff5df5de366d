/*
 * Calls resolve on each component type in board.componentTypes() and, right after each type, on
 * every component of that type, so a type is resolved before its own components.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

class ScBoardOpResolve extends Context.Operation<ScBoard>
{
	@Override
	protected void init( ScBoard board ) throws Exception
	{
		for ( ScComponentType<?> ct : board.componentTypes( ).values( ) )
		{
			ct.resolve( );
			for ( ScComponent c : ct.components( ) )
			{
				c.resolve( );
			}
		}
	}
}
