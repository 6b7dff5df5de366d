/*
 * Describes the no-tick encoder component type, tied by ScComponentIdentity to ID
 * x61_ENCODER_NOTICK. newComponent builds the EncoderNoTick for a given index and passes this type
 * as its owner.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.encodernotick;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x61_ENCODER_NOTICK)
public class EncoderNoTickType
extends ScComponentType<EncoderNoTick>
{
	EncoderNoTickType(ScBoard board, int count)
	{
		super(null, board, count);
	}

	@Override
	protected EncoderNoTick newComponent(int index)
	{
		return new EncoderNoTick(this, index);
	}
}
