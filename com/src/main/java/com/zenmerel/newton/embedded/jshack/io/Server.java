/*
 * Opens the listening ServerSocketChannel and binds it in non-blocking mode to the configured host
 * and port. It registers the channel with the manager's Selection, using itself as the key
 * attachment, so the selector thread calls accept() when connections arrive. It is constructed
 * with the manager's closable lock.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.renrofen.tan.config.GlobalSettingIntRange;
import com.renrofen.tan.config.GlobalSettingStringInetAddress;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import java8.util.Optional;

class Server extends ContextFmtLog
{
	@Context.Index(value = 1)
	private static class A_ServerChannel extends Context.Operation<Server>
	{
		@Override
		protected void exit(Server c) throws Exception
		{
			c.ioChannel.close();
		}
		
		@Override
		protected void init(Server c) throws Exception
		{
			c.ioChannel = ServerSocketChannel.open();
		}
	}
	
	@Context.Index(value = 2)
	private static class B_ServerConfig extends Context.Operation<Server>
	{
		@Override
		protected void init(Server c) throws Exception
		{
			c.address = new InetSocketAddress(ADDRESS_HOST.get(), ADDRESS_PORT.get());
			// SO_REUSEADDR must be set before bind to take effect; the backlog of pending
			// connections is 5.
			c.ioChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			c.ioChannel.bind(c.address, 5);
			c.ioChannel.configureBlocking(false);
			// Reading the bound address back yields the real port. E.g. a configured port of 0
			// becomes the port the system picked, which Manager then logs.
			c.address = (InetSocketAddress)c.ioChannel.getLocalAddress();
		}
	}
	
	@Context.Index(value = -1)
	private static class Z_Key extends Context.Operation<Server>
	{
		@Override
		protected void exit(Server c) throws Exception
		{
			// An interrupted wait is ignored so closing continues; a timeout or execution failure
			// still propagates.
			try
			{ c.manager.selection.keyExit(c.ioKey); }
			catch (InterruptedException ignore)
			{}
		}
		
		@Override
		protected void init(Server c) throws Exception
		{
			c.ioKey = c.manager.selection.keyInit(c.ioChannel, c);
			// Interest is set after keyInit returns, since the channel is registered with no
			// interest ops.
			c.ioKey.interestOps(SelectionKey.OP_ACCEPT);
		}
	}
	
	public static final GlobalSettingStringInetAddress ADDRESS_HOST = new GlobalSettingStringInetAddress("js-server.address.host", Optional.empty());
	/**
	 * The port is limited to 0 through 65535 (0xFFFF).
	 */
	public static final GlobalSettingIntRange ADDRESS_PORT = new GlobalSettingIntRange("js-server.address.port", 0, 0xFFFF, Optional.empty());
	private ServerSocketChannel ioChannel;
	private SelectionKey ioKey;
	private Manager manager;
	InetSocketAddress address;
	
	//region +context/init
	Server(Manager manager)
	{
		super(null, manager.personalLock());
		this.manager = manager;
	}
	
	//endregion
	
	@SuppressWarnings("WeakerAccess")
	SocketChannel accept() throws IOException
	{
		return ioChannel.accept();
	}
	
	
}
