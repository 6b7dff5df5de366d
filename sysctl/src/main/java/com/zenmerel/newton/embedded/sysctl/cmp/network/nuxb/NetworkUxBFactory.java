/*
 * Declarative Services factory that names NetworkUxB and NetworkUxBType as its classes and builds
 * a NetworkUxBType for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nuxb;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * With immediate set, one shared instance is activated as soon as its dependencies are met, not on
 * first request.
 */
@Component(
  service   = ScComponentFactory.class,
  scope     = ServiceScope.SINGLETON,
  immediate = true
)
public class NetworkUxBFactory extends ScComponentFactory<NetworkUxBType, NetworkUxB> {
    @Override
    public Class<NetworkUxB> component() {
        return NetworkUxB.class;
    }

    @Override
    public Class<NetworkUxBType> componentType() {
        return NetworkUxBType.class;
    }

    @Override
    public NetworkUxBType create(ScBoard board, int count) {
        return new NetworkUxBType(board, count);
    }
}
