/*
 * OSGi Declarative Services component, registered as a singleton ScComponentFactory and activated
 * immediately. It reports NetworkNil and NetworkNilType as its classes and builds a NetworkNilType
 * for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nil;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class NetworkNilFactory extends ScComponentFactory<NetworkNilType, NetworkNil> {

	@Override
	public Class<NetworkNil> component() {
		return NetworkNil.class;
	}

	@Override
	public Class<NetworkNilType> componentType() {
		return NetworkNilType.class;
	}
	
	@Override
	public NetworkNilType create(ScBoard board, int count) {
		return new NetworkNilType(board, count);
	}
}
