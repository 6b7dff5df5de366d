/*
 * Publishes configured serial ports as CommPortIdentifier services and withdraws them when they
 * stop working. On init it reads the comma-separated port-names setting into names. Then it
 * schedules scan on the manager's executor, starting after 100 ms and repeating every 1000 ms.
 * Each pass probes every name, drops names that are not serial ports for good and registers each
 * usable port once. Names that fail to resolve, or whose removal was requested through remove, are
 * unregistered. remove may be called from another thread, so its request set is handed to the
 * scanner under the object lock.
 */
package com.zenmerel.newton.embedded.sysctl.network.rxtx_p2b;

import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

import purejavacomm.CommPortIdentifier;

// We register services for each naming-spec that can be opened and is a serial-port. On removal of any of those,
// we remove our services. We scan in a certain interval.

@Component(service=ScRxTxSerialManager.class, scope=ServiceScope.SINGLETON, immediate=true)
public class ScRxTxSerialManager extends ContextFmtLog
{
	@Context.Index(1)
	private static class A_Ports extends Context.Operation<ScRxTxSerialManager>
	{
		@Override protected void exit(ScRxTxSerialManager owner) throws Exception
		{
			owner.services.values().forEach(ServiceRegistration::unregister);
			owner.services.clear();
		}

		@Override protected void init(ScRxTxSerialManager owner) throws Exception
		{
			// Blank entries are skipped, so "COM1, ,COM2" yields just COM1 and COM2.
			for(String name : PORT_NAMES.get().split(","))
			{
				name = name.trim();

				if(name.isEmpty()) continue;

				owner.names.add(name);
			}
		}
	}

	@Context.Index(2)
	private static class B_Scan extends Context.Operation<ScRxTxSerialManager>
	{
		@Override protected void exit(ScRxTxSerialManager owner) throws Exception
		{
			owner.future.cancel(false);
		}

		@Override protected void init(ScRxTxSerialManager owner) throws Exception
		{
			owner.future = owner.manager.executor().scheduleAtFixedRate(owner::scan, 100, 1000, TimeUnit.MILLISECONDS);
		}
	}

	public static final GlobalSettingString PORT_NAMES = new GlobalSettingString("tileshub.serial.port-names", Optional.empty());

	/**
	 * Names to unregister during the current pass only; filled from remove at the start of scan
	 * and emptied when the pass ends.
	 */
	private Set<String> clear = new HashSet<String>();
	private ScheduledFuture<?> future;
	private List<String> names = new ArrayList<String>();
	/**
	 * Removal requests that arrive between passes, written only under the object lock.
	 */
	private Set<String> remove = new HashSet<String>();
	private Map<String, ServiceRegistration<CommPortIdentifier>> services = new HashMap<String, ServiceRegistration<CommPortIdentifier>>();

	/**
	 * Handles one name from the iterator; it gets the iterator rather than the name so it can drop
	 * a non-serial entry from names.
	 */
	private void each(Iterator<String> iter)
	{
		String name = iter.next();
		BundleContext bctx = componentContext.getBundleContext();

		// A name still in names is probed again on the next pass, so a port whose removal was
		// requested is registered again if it is still usable.
		if(clear.contains(name))
		{	purge(name); return;
		}

		CommPortIdentifier cpi;

		try
		{	cpi = CommPortIdentifier.getPortIdentifier(name);
		}
		catch(Exception e)
		{	purge(name); return;
		}

		if(cpi.getPortType() != CommPortIdentifier.PORT_SERIAL)
		{
			warn("'%s' is not a serial-port - removing entry", name);
			iter.remove();
			return;
		}

		// Already registered ports are left alone, so each name has at most one service.
		if(services.containsKey(name)) return;

		ServiceRegistration<CommPortIdentifier> service = bctx.registerService(CommPortIdentifier.class, cpi, null);
		services.put(name, service);
	}

	private void purge(String name)
	{
		ServiceRegistration<CommPortIdentifier> service = services.remove(name);
		if(service != null) service.unregister();
	}

	private void scan()
	{
		// Moving the requests under the lock lets remove run during a pass; those requests wait
		// for the next pass.
		synchronized(this)
		{	clear.addAll(remove);
			remove.clear();
		}

		try
		{
			Iterator<String> iterator = names.iterator();

			while(iterator.hasNext())
				each(iterator);
		}
		catch(Exception e)
		{	error(e, "failure on static-rxtx-serial-manager.scan");
		}
		finally
		{	clear.clear();
		}
	}

	synchronized void remove(CommPortIdentifier service)
	{
		remove.add(service.getName());
	}
}
