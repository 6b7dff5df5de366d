/*
 * Registers with OSGi declarative services an immediately activated singleton ScComponentFactory
 * for RGB LEDs. It reports RGBLED as the component class and RGBLEDType as the type class, and
 * builds an RGBLEDType for a board and component count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.rgbled;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
    service = ScComponentFactory.class,
    scope = ServiceScope.SINGLETON,
    immediate = true
)
public class RGBLEDFactory extends ScComponentFactory<RGBLEDType, RGBLED>
{
    @Override
    public Class<RGBLED> component() { return RGBLED.class; }
    @Override
    public Class<RGBLEDType> componentType() { return RGBLEDType.class; }
    @Override
    public RGBLEDType create(ScBoard board, int count) { return new RGBLEDType(board, count); }
}
