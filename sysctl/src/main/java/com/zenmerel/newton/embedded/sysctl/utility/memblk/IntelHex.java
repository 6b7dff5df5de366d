/*
 * Parses an Intel HEX file into memory segments. When the context opens, B_Load reads the URL line
 * by line and passes each record to extract. extract decodes the hex digits, checks the line
 * length, byte count and checksum, and appends data records to Sections, one Section per run of
 * contiguous addresses. Extended linear address records set the upper 16 address bits for the data
 * records that follow them. segments() turns each Section into a DataSegment over its bytes, and
 * A_Clear releases the buffers when the context closes.
 */
package com.zenmerel.newton.embedded.sysctl.utility.memblk;

import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.DataSegment;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.Segment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class IntelHex extends ContextFmtLog implements MemoryBlock.SegmentProvider {


	@Index(1)		
	static private class A_Clear extends Operation<IntelHex> {

		@Override
		protected void exit(final IntelHex c) throws Exception {	
            c.sections.forEach( Section::close );
		}

	}


	@Index(2)		
	static private class B_Load extends Operation<IntelHex> {

		@Override
		protected void init(final IntelHex c) throws Exception {
			URLConnection uc = c.url.openConnection();

			try (InputStreamReader isr = new InputStreamReader( uc.getInputStream() )) {
			try (BufferedReader    br = new BufferedReader( isr )) {
				String line;

				while ((line = br.readLine()) != null)
					c.extract( line );
			}}
		}


	}

	
	/**
	 * Collects the bytes of one contiguous address run that starts at addr.
	 */
	protected class Section extends ByteArrayOutputStream {
		private int addr;
		
		private Section(final int addr) {
			this.addr = addr;
		}

		@Override
		public void close() {
			super.buf = null;
		}

		/**
		 * Wraps the written bytes without copying them, detaches the buffer from this section, and
		 * limits the view to the bytes actually written.
		 */
		private Segment convert() {
			ByteBuffer data = ByteBuffer.wrap( super.buf );
			super.buf = null;
			
			data.limit( size() );
			data = data.slice();

			return new DataSegment( addr, data );
		}

	}

	
	/**
	 * Record line lengths: 11 characters is a record with no data bytes (the colon plus count,
	 * address, type and checksum), and 43 allows up to 16 data bytes.
	 */
	private static final int max = 43, min = 11;
	
	/**
	 * Holds the decoded bytes of one record, at most 21 for a 43-character line.
	 */
	private byte[] data = new byte[(max - 1) /2];
	private int high = 0, last = -1;
	private List<Section> sections = new ArrayList<>();

	private URL url;
	

	public IntelHex(final URL url) {
		this.url = url;
	}


	@Override
	public List<Segment> segments() {
		return sections.stream().map( Section::convert ).collect( Collectors.toList() );
	}


	private void extract(final String line) {
		/* validity tests */
		if (!line.startsWith( ":" ))
			throw MemoryBlock.err( "line does not start with a ':'" );
		if (line.length() % 2 != 1)
			throw MemoryBlock.err( "line does not have odd number of characters" );
		if (line.length() < min || line.length() > max)
			throw MemoryBlock.err( "line %s length must be within range [%s, %s]", line.length(), min, max );	
		Arrays.fill( data, (byte) 0 );

		/* converting ascii-hex to data-bytes */
		int n = line.length() -1; 
		for (int i=0; i<n; ++i) {
			// Each character fills half a byte: the first of a pair is shifted up four bits by the
			// second's step, and the second is ORed into the same byte at i/2.
			data[i >> 1] <<= 4;
			final char c = line.charAt( i + 1 );

			if (c >= '0' && c <= '9')
				data[i >> 1] |= c - '0';
			else if (c >= 'A' && c <= 'F')
				data[i >> 1] |=  c - 'A' + 10;
			else if (c >= 'a' && c <= 'f')
				data[i >> 1] |=  c - 'a' + 10;
			else
				throw MemoryBlock.err( "line does not contain hexadecimal characters" );
		}

		/* now verify data */
		int size = data[0];
		// A line with N data bytes has 11 + 2N characters, so half the length minus the five fixed
		// bytes must equal the count field.
		if (size != (line.length()/2 -1 -2 -1 -1))
			throw MemoryBlock.err( "line has invalid size field" );

		switch (data[3]) {
		  case 0: /* data */
			  int addr = high | (data[1] & 0xFF) << 8 | data[2] & 0xFF;

			  // A record that starts below the end of the previous one is rejected. One that
			  // starts exactly at that end is appended to the current section, and one that starts
			  // after a gap opens a new section.
			  if (last != -1 && last > addr)
				  throw MemoryBlock.err( "file has overlap in hex-data at location '0x%x:0x%x'", addr, last );
			  if (last == -1 || last < addr)
				  sections.add( new Section( addr ) );

			  Section section = sections.get( sections.size() -1 );
			  section.write( data, 4, size );
			  last = addr + size;
		  break;

		  case 1: /* eof */
		  break;

		  case 4:	/* base-update */
			  high  = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
			  // Example: a base value of 0x0800 makes a later data address of 0x0010 resolve to
			  // 0x08000010.
			  high <<= 16;
		  break;

		  case 5: /* start-address */
		  break;

		  default:
			  throw MemoryBlock.err( "line has invalid type field" );
		}

		int csum = 0;
		// All bytes of the record, checksum included, must add up to 0 modulo 256.
		for (int i=0; i<(line.length()/2); ++i)
			csum += data[i] & 0xFF;
		if ((csum& 0xFF) != 0)
			throw MemoryBlock.err( "line has invalid checksum field" );
	}


}
