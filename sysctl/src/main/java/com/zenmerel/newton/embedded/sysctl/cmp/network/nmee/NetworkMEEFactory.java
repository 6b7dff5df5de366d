/*
 * Declarative Services factory that names NetworkMEE and NetworkMEEType as its classes and builds
 * a NetworkMEEType for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nmee;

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
public class NetworkMEEFactory extends ScComponentFactory<NetworkMEEType, NetworkMEE> {
    @Override
    public Class<NetworkMEE> component() {
        return NetworkMEE.class;
    }

    @Override
    public Class<NetworkMEEType> componentType() {
        return NetworkMEEType.class;
    }

    @Override
    public NetworkMEEType create(ScBoard board, int count) {
        return new NetworkMEEType(board, count);
    }
}
