/*
 * Describes the encoder component type, tied by ScComponentIdentity to ID x51_ENCODER.
 * newComponent builds the Encoder for a given index and passes this type as its owner.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.encoder;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x51_ENCODER)
public class EncoderType
extends ScComponentType<Encoder>
{
	EncoderType(ScBoard board, int count)
	{
		super(null, board, count);
	}

	@Override
	protected Encoder newComponent(int index)
	{
		return new Encoder(this, index);
	}
}
