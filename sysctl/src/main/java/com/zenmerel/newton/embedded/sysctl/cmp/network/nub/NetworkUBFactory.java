/*
 * Declarative Services factory that names NetworkUB and NetworkUBType as its classes and builds a
 * NetworkUBType for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nub;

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
public class NetworkUBFactory extends ScComponentFactory<NetworkUBType, NetworkUB> {
    @Override
    public Class<NetworkUB> component() {
        return NetworkUB.class;
    }

    @Override
    public Class<NetworkUBType> componentType() {
        return NetworkUBType.class;
    }

    @Override
    public NetworkUBType create(ScBoard board, int count) {
        return new NetworkUBType(board, count);
    }
}
