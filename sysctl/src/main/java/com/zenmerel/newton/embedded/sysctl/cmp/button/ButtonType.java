/*
 * Describes the button component type, tied by ScComponentIdentity to ID x50_BUTTON. newComponent
 * builds the Button for a given index and passes this type as its owner.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.button;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x50_BUTTON)
public class ButtonType
extends ScComponentType<Button>
{
	ButtonType(ScBoard board, int count)
	{
		super(null, board, count);
	}

	@Override
	protected Button newComponent(int index)
	{
		return new Button(this, index);
	}
}
