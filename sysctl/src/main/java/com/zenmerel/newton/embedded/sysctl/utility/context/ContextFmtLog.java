/*
 * Base for OSGi Declarative Services components that are also Context instances. activate stores
 * the component context, the bundle context and the configuration properties, then opens the
 * context; deactivate closes it again. The nested Z_Print operation traces each open and close. A
 * component can end itself with deactivateSelf, which disposes it on the manager's executor.
 */
package com.zenmerel.newton.embedded.sysctl.utility.context;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.zenmerel.newton.embedded.sysctl.ScManager;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextFmtLog extends Context{

	/**
	 * Runs as one of the context's operations and writes a trace line with the context's string
	 * form on init and again on exit.
	 */
	@Index(-1)
	static private class Z_Print extends Operation<ContextFmtLog> {

		@Override
		protected void init(final ContextFmtLog c) throws Exception {
			c.trace("open  - %s", c);
		}

		@Override
		protected void exit(final ContextFmtLog c) throws Exception {
			c.trace("close - %s", c);
		}
		
	}
	
	
	
	protected BundleContext bundleContext;
	protected ComponentContext componentContext;
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Injected by the framework before activation; deactivateSelf relies on its executor.
	 */
	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	protected ScManager manager;
	
	protected Map<String,Object>serviceProperties;


	protected ContextFmtLog() {
		super(null, null);
	}

	
	protected ContextFmtLog(final IContext.IMonitor monitor, final IClosableLock lock) {
		super(monitor, lock);
	}
	
	
	
	public void deactivateSelf() {
		// The dispose is submitted rather than called directly, so it runs on the manager's
		// executor instead of the caller's thread, and the caller returns before deactivate closes
		// the context.
		manager.executor().submit( ()->componentContext.getComponentInstance().dispose() );
	}
	
	
	public Logger logger() {
		return logger;
	}
	

	/**
	 * Replaces the logger that logger() returns with one built by Context.newLogger from the
	 * format and arguments.
	 */
	public void logger(final String fmt, final Object ...args) {
        logger = Context.newLogger(fmt, args);
	}
	
	
	
	@Activate
	protected void activate(final ComponentContext ctx, final Map<String,Object> properties) {
		componentContext = ctx;
		bundleContext    = ctx.getBundleContext();
		serviceProperties = properties;
		
		// The contexts and properties are assigned before open, so code reached from open can
		// already read them.
		open(null);
	}
	
	
	@Deactivate
	protected void deactivate(final ComponentContext ctx, final Map<String,Object> properties) {
		// Closing a context that is already closed, or was never opened, is ignored, so deactivate
		// does not fail in those two cases.
		try {
			close();
		} catch (AlreadyClosedException | NotYetOpenedException e) { /* nop */ }
	}
	
}
