/*
 * OSGi Declarative Services component, registered as a singleton ScComponentFactory and activated
 * immediately. It reports NetworkBE and NetworkBEType as its classes and builds a NetworkBEType
 * for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nbe;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class NetworkBEFactory extends ScComponentFactory<NetworkBEType, NetworkBE> {

	@Override
	public Class<NetworkBE> component() {
		return NetworkBE.class;
	}

	@Override
	public Class<NetworkBEType> componentType() {
		return NetworkBEType.class;
	}
	
	@Override
	public NetworkBEType create(ScBoard board, int count) {
		return new NetworkBEType(board, count);
	}
}
