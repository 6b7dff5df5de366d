/*
 * Connects each serial port published as a CommPortIdentifier service to the network stack. A
 * context operation opens a ServiceTracker for those services on init and closes it on exit.
 * addingService wraps each new port in an ScRxTxSerialToBlock built with the router and block
 * cache and opens it. removedService closes that object and releases the port service.
 */
package com.zenmerel.newton.embedded.sysctl.network.rxtx_p2b;

import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.network.ScRouter;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import purejavacomm.CommPortIdentifier;

@Component(scope=ServiceScope.SINGLETON, immediate=true)
public class ScRxTxSerialFactory extends ContextFmtLog implements ServiceTrackerCustomizer<CommPortIdentifier, ScRxTxSerialToBlock>
{
	@Context.Index(1)
	private static class A_Tracker extends Context.Operation<ScRxTxSerialFactory>
	{
		@Override protected void init(ScRxTxSerialFactory owner) throws Exception
		{
			BundleContext bctx = owner.componentContext.getBundleContext();

			// The factory is the tracker's customizer, so the three callbacks below run for every
			// matching port service.
			owner.tracker = new ServiceTracker<CommPortIdentifier, ScRxTxSerialToBlock>(bctx, CommPortIdentifier.class, owner);
			owner.tracker.open();
		}

		@Override protected void exit(ScRxTxSerialFactory owner) throws Exception
		{
			owner.tracker.close();
		}
	}

	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	private ScBlockCache cacheBlock;
	private ServiceTracker<CommPortIdentifier, ScRxTxSerialToBlock> tracker;
	
	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	protected ScRouter router;

	@Override
	public ScRxTxSerialToBlock addingService(ServiceReference<CommPortIdentifier> ref)
	{
		BundleContext bctx = componentContext.getBundleContext();
		CommPortIdentifier port = bctx.getService(ref);
		ScRxTxSerialToBlock net = new ScRxTxSerialToBlock(manager, router, cacheBlock, port);

		try
        {
	        // If open fails, the error is logged, the service is released and null is returned. A
	        // ServiceTracker does not track a reference whose customizer returns null, so
	        // removedService is never called for that port.
	        net.open(null);

	        return(net);
        }
		catch(OpenContextException e)
        {
			error(e, "failure on rxtx-serial2block.open");
			bctx.ungetService(ref);

			return(null);
        }
	}

	/**
	 * Property changes on a port service are ignored; the open connection is kept as it is.
	 */
	@Override
	public void modifiedService(ServiceReference<CommPortIdentifier> ref, ScRxTxSerialToBlock net)
	{
	}

	@Override
	public void removedService(ServiceReference<CommPortIdentifier> ref, ScRxTxSerialToBlock net)
	{
		// The port service is released even when close throws, so a failed close still frees the
		// port service.
		try
        {
	        net.close();
        }
		catch(OpenContextException e)
        {
			error(e, "failure on rxtx-serial2block.close");
        }
		componentContext.getBundleContext().ungetService(ref);
	}
}
