/*
 * Component type tagged with the x60_RGB_LED identity; for each index it is asked for, it makes an
 * RGBLED bound to this type and that index.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.rgbled;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x60_RGB_LED)
public class RGBLEDType extends ScComponentType<RGBLED>
{
    RGBLEDType(ScBoard board, int count) { super(null, board, count); }

    @Override
    protected RGBLED newComponent(int idx) { return new RGBLED(this, idx); }
}
