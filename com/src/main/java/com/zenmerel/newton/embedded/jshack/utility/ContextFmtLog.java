/*
 * Base class for OSGi declarative-services components built on Context: activation stores the
 * component and bundle contexts and the service properties and then opens the context, and
 * deactivation closes it. A nested operation writes a debug line when the context opens and when
 * it closes.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.NotYetOpenedException;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextFmtLog extends Context {

	@Context.Index(-1)
	private static class Z_Print extends Context.Operation<ContextFmtLog> {
		@Override
		protected void exit(ContextFmtLog c) throws Exception {
			c.debug("close - %s", c);
		}

		@Override
		protected void init(ContextFmtLog c) throws Exception {
			c.debug("open  - %s", c);
		}
	}

	public BundleContext bundleContext;
	public ComponentContext componentContext;
	protected Logger logger = LoggerFactory.getLogger(getClass());
	protected Map<String, Object> serviceProperties;

	protected ContextFmtLog() {
		super(null, null);
	}

	protected ContextFmtLog(IContext.IMonitor monitor, IClosableLock lock) {
		super(monitor, lock);
	}

	/**
	 * Disposes this component instance through its ComponentContext, so it only works after
	 * activate has set componentContext.
	 */
	public void deactivateSelf() {
		componentContext.getComponentInstance().dispose();
	}

	public Logger logger() {
		return logger;
	}

	/**
	 * Replaces the logger that logger() returns from then on.
	 */
	public void logger(String fmt, Object... args) {
		logger = newLogger(fmt, args);
	}

	@Activate
	protected void activate(ComponentContext ctx, Map<String, Object> properties) {
		componentContext = ctx;
		bundleContext = ctx.getBundleContext();
		serviceProperties = properties;
		open(null);
	}

	@Deactivate
	protected void deactivate(ComponentContext ctx, Map<String, Object> properties) {
		// A context that is already closed or was never opened is ignored, so deactivation does
		// not fail on it.
		try {
			close();
		} catch (AlreadyClosedException | NotYetOpenedException e) {
		}
	}
}
