/*
 * A memory block built from one or more files laid back to back. When the context opens, B_Load
 * turns each URL into a DataSegment, starting the first at address 0 and each later one at the
 * previous segment's end. It then checks that their total size fits the [beg, end) area given to
 * the constructor. A_Load clears the segment list when the context closes, and segments() exposes
 * that live list.
 */
package com.zenmerel.newton.embedded.sysctl.utility.memblk;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.utility.Utility;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.DataSegment;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.Segment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileMemoryBlock extends ContextFmtLog implements MemoryBlock.SegmentProvider {

	
	@Index(1)		
	static private class A_Load extends Operation<FileMemoryBlock> {

		@Override
		protected void exit(final FileMemoryBlock c) throws Exception {
			c.segments.clear();
		}
		
	}

	
	@Index(2)		
	static private class B_Load extends Operation<FileMemoryBlock> {

		@Override
		protected void init(final FileMemoryBlock c) throws Exception {		
			int addr=0, size=0;
			
			for (URL url: c.urls) {				
				DataSegment segment = DataSegment.via( addr, url );
				c.segments.add( segment );
				
				addr = segment.end;
				// Example: the area [0x1000, 0x1400) holds 1024 bytes; files of 600 and 500 bytes
				// add up to 1100, which exceeds 1024, so the load throws.
				size += segment.end - segment.beg;
			}
			
			if (size <= c.end - c.beg)
				return;

			final String need = Utility.len2str( size );
			final String have = Utility.len2str( c.end - c.beg );
			
			ExceptionDescription ed = Explain.msg( "files too large for area\n" );
			ed.msg( "\tfile(s) - need %s for %s\n", need, c.urls );
			ed.msg( "\tarea    - have %s via [%08x, %08x)", have, c.beg, c.end );
			throw ed.create( SysCtlException::new );
		}
		
	}

	
	
	
	private int beg, end;

	private List<Segment> segments = new ArrayList<>();
	private List<URL> urls;



	public FileMemoryBlock(final int beg, final int end, final URL ... urls) {
		this.urls  = Arrays.asList( urls );
		
        this.beg = beg;
        this.end = end;
        // The area must be non-empty, so beg equal to end is rejected as well.
        if (beg >= end)
            throw MemoryBlock.err( "beg '%s' is not less than end '%s'", beg, end );
	}


	@Override
	public List<Segment> segments() {
		return segments;
	}
	

}
