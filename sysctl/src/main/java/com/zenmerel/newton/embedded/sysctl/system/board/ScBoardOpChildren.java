/*
 * Builds the board's remaining component types from the framework's table of factories and
 * component counts. It stores them, with the framework, in one immutable map keyed by component
 * ID. It then opens every entry except the framework, which ScBoardOpChildFw opens and closes
 * itself; exit closes the same non-framework set.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

class ScBoardOpChildren extends Context.Operation<ScBoard>
{
	@Override
	protected void exit( ScBoard board ) throws Exception
	{
		List<ScComponentType<?>> list = new ArrayList<>( board.componentTypes.values( ) );
		list.remove( board.framework( ) );
		Context.closeAll( list.listIterator( list.size( ) ) );
	}

	@Override
	protected void init( ScBoard board ) throws Exception
	{
		Map<ScComponentFactory<?, ?>, Integer> pairs = board.framework( ).type( );
		// EnumMap iterates in ScComponentID declaration order and ImmutableMap.copyOf keeps that
		// order, so the types are opened in enum order.
		Map<ScComponentID, ScComponentType<?>> map = new EnumMap<>( ScComponentID.class );

		for ( Map.Entry<ScComponentFactory<?, ?>, Integer> pair : pairs.entrySet( ) )
		{
			ScComponentFactory<?, ?> factory = pair.getKey( );
			Integer count = pair.getValue( );
			// A framework factory in the table is skipped so the framework already opened is not
			// created a second time.
			if ( factory.id( ) == board.framework( ).id( ) )
				continue;
			ScComponentType<?> ct = factory.create( board, count );
			map.put( ct.id( ), ct );
		}
		// Added after the loop, so the framework entry always wins over any type created with the
		// same ID.
		map.put( board.framework( ).id( ), board.framework( ) );
		board.componentTypes = ImmutableMap.copyOf( map );

		List<ScComponentType<?>> list = new ArrayList<>( board.componentTypes.values( ) );
		list.remove( board.framework( ) );
		Context.openAll( list.listIterator( ), null );
	}

}
