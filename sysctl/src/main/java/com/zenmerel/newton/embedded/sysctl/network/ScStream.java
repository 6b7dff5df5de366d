/*
 * Holds the state shared by input and output streams: the owning network and router, a name, the
 * message type that bridges compare, and a volatile log level that log(dir, message) applies when
 * forwarding to the network's log.
 */
package com.zenmerel.newton.embedded.sysctl.network;

import com.renrofen.tan.logger.FormattingLevel;

import java.util.Formatter;

public class ScStream<M>
{
	volatile FormattingLevel level = FormattingLevel.TRACE;
	String                   name;
	ScNetwork                network;
	ScRouter                 router;
	Class<M>                 type;

	public void    log(FormattingLevel level) { this.level = level; } 
	public ScNetwork network() { return network; }
	
	@Override
	public String toString()
	{
		try (Formatter fmt = new Formatter())
		{
			fmt.format("%s(", this instanceof ScInputStream<?> ? "IS" : "OS");
			fmt.format("net=%s, name=%s, type=%s)", network.name(), name, type.getSimpleName());
			
			return fmt.toString();
		}
	}
	
	void log(String dir, M message)
	{
		network.log(level, "%s/%s %s %s", network.name(), name, dir, message); 
	}
}
