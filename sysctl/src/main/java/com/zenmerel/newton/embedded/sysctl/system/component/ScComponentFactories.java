package com.zenmerel.newton.embedded.sysctl.system.component;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component-factory registry provided as an OSGi service. Every
 * {@link ScComponentFactory} service is bound dynamically and can be looked up
 * by its component type-ID. A missing factory is logged once per type-ID.
 */
@Component(service = ScComponentFactories.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ScComponentFactories
{
	/**
	 * Holds one factory per type ID. Binding a second factory with the same ID replaces the first.
	 */
	private Map<ScComponentID, ScComponentFactory<?, ?>> factories = new TreeMap<>();
	private Logger logger = LoggerFactory.getLogger("sysctl.component-factories");
	/**
	 * Type IDs already warned about. Entries are never removed, so each ID is warned about at most
	 * once for the life of the service.
	 */
	private Set<ScComponentID> missing = EnumSet.noneOf(ScComponentID.class);

	public synchronized ScComponentFactory<?, ?> get(final ScComponentID id)
	{
		// A null id throws NullPointerException. A missing factory returns null.
		final ScComponentFactory<?, ?> factory = this.factories.get(Objects.requireNonNull(id));

		if (factory == null && !this.missing.contains(id))
		{
			this.logger.warn("could not find a component-factory for {}", id);
			this.missing.add(id);
		}

		return factory;
	}

	/**
	 * Factories come and go at runtime. Synchronization keeps binding, unbinding and get() from
	 * overlapping.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY, bind = "associate", unbind = "dissociate")
	private synchronized void associate(final ScComponentFactory<?, ?> factory)
	{
		this.factories.put(factory.id(), factory);
	}

	private synchronized void dissociate(final ScComponentFactory<?, ?> factory)
	{
		// Removes the factory only while it is the one registered under this ID.
		this.factories.remove(factory.id(), factory);
	}
}
