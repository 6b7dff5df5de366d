/*
 * A stateless factory for the framework component type. create passes the board and count straight
 * to FrameworkType's package-private constructor, and componentType names that class.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.framework;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * Registered as a ScComponentFactory service; it builds FrameworkType.
 */
@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class FrameworkFactory extends ScComponentFactory<FrameworkType, ScComponent> {
	/**
	 * Must agree with FrameworkType.newComponent, which returns new ScComponent instances.
	 */
	@Override
	public Class<? extends ScComponent> component() {
		// Framework components are plain ScComponent instances.
		return ScComponent.class;
	}

    @Override
    public Class<? extends FrameworkType> componentType() {
        return FrameworkType.class;
    }

    /**
     * Building a FrameworkType also builds its three trackers, each bound to board().chain(). No
     * query is sent until exec, info or type is called on the result.
     */
    @Override
    public FrameworkType create(ScBoard board, int count) {
        // count is passed through unchanged.
        return new FrameworkType(board, count);
    }
}
