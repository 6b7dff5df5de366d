/*
 * Fans calls out to a set of listeners through one proxy that implements the listener type. Every
 * call on proxy() is forwarded to each registered listener that implements the method's declaring
 * type. Registration and close are synchronized. Dispatch takes a reference to the copy-on-write
 * list under the lock and iterates it outside the lock, so listeners may be added or removed
 * during a notification. After close, the proxy does nothing, and add and remove return false.
 */
package com.zenmerel.newton.embedded.sysctl.utility.listener;

import com.google.common.reflect.Reflection;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.logger.FormattingLogger;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Listeners<L> implements AutoCloseable {


	private boolean closed = false;

	private List<L> list = null;

	private FormattingLogger logger;

	private @SuppressWarnings("unchecked") L proxy;

	private Class<?> type;



	@SuppressWarnings("unchecked")
	public Listeners(final Class<?> listenerType, final FormattingLogger fmtlog) {
		type   = listenerType;
		logger = fmtlog;
		// The proxy routes every interface method to invoke.
		proxy  = (L) Reflection.newProxy( listenerType, this::invoke );
	}


	


	public synchronized boolean addListener(final L listener) {
		testListener( listener );

		if (closed)
			return false;
		if(list == null)
			list = new CopyOnWriteArrayList<>();
		list.add( listener );

		return true;
	}
	
	@Override
	public synchronized void close() {
    	if (list != null)
			list.clear();
    	
		list   = null;
		logger = null;
		type   = null;

		closed = true;
	}
	
	
	public L proxy() {
		return proxy;
	}

	
	
	public synchronized boolean removeListener(final L listener) {
		testListener( listener );

		if (closed || list == null)
			return false;
		return list.remove( listener );
	}
	
	

	private Object invoke(final Object self, final Method method, final Object[] args) throws Throwable {
		List<L> listeners;
		
		synchronized (this) {
			if (closed || list == null)
				return null;
			listeners = list;
		}

		for (L listener: listeners) {
			if (!method.getDeclaringClass().isInstance( listener ))
				continue;

			// A failing listener is logged and does not stop the remaining listeners from being
			// notified.
			try {
				method.invoke( listener, args );

			} catch (Exception ex) {
				logger.warn( ex, "fault while notifing explorer-listeners" );
			}
		}

		// Every forwarded call returns null to whoever called the proxy.
		return null;
	}


	private void testListener(final L listener) {
		Objects.requireNonNull( listener );
		// After close, add and remove return false for any listener.
		if (closed || type.isInstance( listener ))
			return;

		ExceptionDescription ed = Explain.msg( "invalid listener type\n" );
		ed.msg( "expected listener of type '%s' got '%s'", type, listener.getClass() );
		throw ed.create( SysCtlException::new );
	}


}
