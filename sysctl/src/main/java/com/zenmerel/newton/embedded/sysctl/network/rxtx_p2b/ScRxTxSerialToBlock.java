package com.zenmerel.newton.embedded.sysctl.network.rxtx_p2b;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScNetwork;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PureJavaIllegalStateException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;

/**
 * Prototype scope gives each consumer its own instance; the MANDATORY CommPortIdentifier reference
 * binds that instance to one port.
 */
@Component(service = ScRxTxSerialToBlock.class, scope = ServiceScope.PROTOTYPE)
public class ScRxTxSerialToBlock extends ScNetwork {
	/**
	 * B_ListenerOperation uses the serialPort opened here, so this operation must stay before it.
	 */
	@Context.Index(1)
	private static class A_SetupOperation extends Context.Operation<ScRxTxSerialToBlock> {
		@Override
		protected void exit(ScRxTxSerialToBlock c) throws Exception {
			try {
				// An illegal-state error on close is swallowed so that teardown can go on.
				c.serialPort.close();
			} catch (PureJavaIllegalStateException e) {}
		}
		@Override
		protected void init(ScRxTxSerialToBlock c) throws Exception {
			c.serialPortName = c.commPortIdentifier.getName();
			c.serialPort = (SerialPort) c.commPortIdentifier.open("sysctl.rxtx-p2b", 0);
			// 2,000,000 baud, 8 data bits, 1 stop bit, parity 0 (none).
			c.serialPort.setSerialPortParams(2000000, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			c.info("opened com-port %s", c.serialPortName);
			// Reads block until data arrives, but pull is only reached from a DATA_AVAILABLE
			// event.
			c.serialPort.disableReceiveTimeout();
			c.serialPort.setInputBufferSize(512);
			c.serialPort.setOutputBufferSize(512);
		}
	}
	@Context.Index(2)
	private static class B_ListenerOperation extends Context.Operation<ScRxTxSerialToBlock> {
		@Override
		protected void exit(ScRxTxSerialToBlock c) throws Exception {
			try {
				c.serialPort.removeEventListener();
			} catch (PureJavaIllegalStateException e) {}
		}
		@Override
		protected void init(ScRxTxSerialToBlock c) throws Exception {
			c.serialPort.notifyOnDataAvailable(true);
			// pull runs on the port's event thread, once for each DATA_AVAILABLE event.
			c.serialPort.addEventListener((event) -> {
				if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE)
					c.pull();
			});
		}
	}
	
	public final ScInputStream<ScBlock> blockRx = newRx("block-rx", ScBlock.class, this::push).dvr();
	public final ScOutputStream<ScBlock> blockTx = newTx("block-tx", ScBlock.class);
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScBlockCache cacheBlock;
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private CommPortIdentifier commPortIdentifier;
	/** Absent when only the static ports are configured. */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL)
	private ScRxTxSerialManager serialManager;
	
	private SerialPort serialPort;
	private String serialPortName;
	
	private void pull() {
		int cnt = -1;
		// The read fills at most data.limit() bytes of this cached block. The port gets an array of
		// its own: it hands whole arrays to native code and copies them back afterwards, which
		// would undo what other threads wrote meanwhile into the cache page the block is cut from.
		ScBlock block = cacheBlock.get(64);
		try {
			InputStream inputStream = serialPort.getInputStream();
			byte[] arr = new byte[block.data.limit()];
			int off = 0;
			int len = arr.length;
			cnt = inputStream.read(arr, off, len);
			if (cnt > 0)
				block.data.put(0, arr, off, cnt);
		} catch (IOException | PureJavaIllegalStateException e) {
			trace(e, "failure to read data on serial-port '%s'", serialPortName);
			// The block is returned to the cache before the port is given up, because nothing else
			// holds it.
			block.release();
			lost();
			return;
		}
		// End of stream: the block is released and nothing is sent.
		if (cnt == -1) {
			block.release();
			return;
		}
		// The limit shrinks to the bytes actually read, and ownership of the block passes to
		// blockTx.
		block.data.limit(cnt);
		blockTx.push(block);
	}
	
	/**
	 * The rescanning manager withdraws the port on its next scan, which ends this network and its
	 * chain, and registers it again once it resolves; a static port has only the network to end.
	 */
	private void lost() {
		if (serialManager != null)
			serialManager.remove(commPortIdentifier);
		else
			deactivateSelf();
	}
	
	private void push(ScBlock block) {
		try {
			OutputStream outputStream = serialPort.getOutputStream();
			// A copy, for the same reason as in pull.
			byte[] arr = new byte[block.data.limit()];
			int off = 0;
			int len = arr.length;
			block.data.get(0, arr);
			outputStream.write(arr, off, len);
		} catch (IOException | PureJavaIllegalStateException e) {
			trace(e, "failure to write data on serial-port '%s'", serialPortName);
			lost();
		}
	}
	
}
