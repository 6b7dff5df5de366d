/*
 * Describes the motorfader component type, tied by ScComponentIdentity to ID x57_MOTORFADER.
 * newComponent builds the Motorfader for a given index and passes this type as its owner.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.motorfader;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x57_MOTORFADER)
public class MotorfaderType
extends ScComponentType<Motorfader>
{
	MotorfaderType(ScBoard board, int count)
	{
		super(null, board, count);
	}

	@Override
	protected Motorfader newComponent(int index)
	{
		return new Motorfader(this, index);
	}
}
