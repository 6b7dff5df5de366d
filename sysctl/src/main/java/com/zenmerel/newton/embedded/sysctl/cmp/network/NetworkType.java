/*
 * Base type for network components that lets callers look up a network by its name.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.util.stream.Collectors;

@ScComponentType.ScComponentIdentity(ScComponentID.x05_NETWORK_BASE)
public abstract class NetworkType<N extends Network> extends ScComponentType<N> {

	protected NetworkType(Class<? extends ScComponentBase.Listener> lt, ScBoard b, int c) {
		super(lt, b, c);
	}

	/**
	 * Scans components() in order and returns the first exact name match. If none matches, it
	 * throws a SysCtlException listing every component's name, such as 'x' not in a,b. Each
	 * component must already have a name, since name().equals is called on it.
	 */
	public N find(String name) {
		for (N net : components())
			if (net.name().equals(name))
				return net;
		String names = components().stream().map(Network::name).collect(Collectors.joining(","));
		ExceptionDescription ed = Explain.msg("could not find network-mee!\n");
		ed.msg("\tnetwork-name '%s' not in %s", name, names);
		throw ed.create(SysCtlException::new);
	}
}
