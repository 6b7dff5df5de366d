/*
 * Describes the LP50xx LED component type, tied by ScComponentIdentity to ID x53_LP50xx_LED.
 * newComponent builds the LP50xxLED for a given index and passes this type as its owner.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.lp50xx;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x53_LP50xx_LED)
public class LP50xxLEDType
extends ScComponentType<LP50xxLED>
{
	LP50xxLEDType(ScBoard board, int count)
	{
		super(null, board, count);
	}

	@Override
	protected LP50xxLED newComponent(int index)
	{
		return new LP50xxLED(this, index);
	}
}
