/*
 * Component type tagged with the x59_ST7032 identity; for each index it is asked for, it makes an
 * ST7032 bound to this type and that index.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.st7032;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x59_ST7032)
public class ST7032Type extends ScComponentType<ST7032>
{
    ST7032Type(ScBoard board, int count) { super(null, board, count); }

    @Override
    protected ST7032 newComponent(int idx) { return new ST7032(this, idx); }
}
