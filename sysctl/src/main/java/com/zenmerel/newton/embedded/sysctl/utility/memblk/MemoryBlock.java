package com.zenmerel.newton.embedded.sysctl.utility.memblk;

import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.error.FatalError;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.EmptySegment;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.Segment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

/**
 * Read-only view of an address range built from provider segments. The segments are sorted and
 * their gaps are filled with EmptySegment, then padded so that [0, Integer.MAX_VALUE) is covered.
 * Addresses with no data read back as 0xff.
 */
@SuppressWarnings("ALL")
public final
class MemoryBlock implements AutoCloseable
{

// memory block abstraction:
// --------------------------------------------------------------------------------

    public
    static boolean overlaps(int begInt, int endInt, int begExt, int endExt)
    {
        // Ranges are half-open [beg, end). An inverted range is rejected instead of being treated
        // as non-overlapping.
        if (begInt > endInt) { throw err("invalid internal range"); }
        if (begExt > endExt) { throw err("invalid external range"); }

        // Touching ranges do not overlap. For example, [0x10,0x20) against [0x20,0x30) gives
        // begExt 0x20 >= endInt 0x20, so the result is false.
        if (endExt <= begInt) { return false; }
        if (begExt >= endInt) { return false; }

        return true;
    }

    /**
     * Returns the exception rather than throwing it, so callers write `throw err(...)`.
     */
    protected static SysCtlException err(String fmt, Object... args)
    {
        ExceptionDescription ed = Explain.msg(fmt, args);
        return ed.create(SysCtlException::new);
    }

// fields:
// --------------------------------------------------------------------------------

    protected List<Segment> segments = new ArrayList<>();

    /**
     * beg and end are taken before padding, so they span the provided segments and any interior
     * fillers.
     */
    protected int beg;  // beginning of the memory-range
    protected int end;  // end of the memory-range

    private boolean empty;    // true if and only if all bit empty
    private int     head;   // from (index) received from findHead
    private int     tail;   // to (index) received from findTail

// construction & closing:
// --------------------------------------------------------------------------------

    public
    MemoryBlock(SegmentProvider... providers)
    {
        // Order matters. Segments are sorted and overlap-checked before fillers go between
        // neighbours. Padding comes last, so it uses the outermost real segments.
        setupBuild(Arrays.asList(providers));
        setupValidate();
        setupOverlap();
        setupFillers();
        setupInfo();
    }

    /**
     * Every segment is closed and the list is dropped even if a close throws. A later read then
     * fails with "already closed".
     */
    @Override public
    void close()
    {
        try {
            segments.forEach(Segment::close);
        } finally {
            segments.clear();
            segments = null;
        }
    }

// info methods:
// --------------------------------------------------------------------------------

    public int beg() { return beg; }

    public int end() { return end; }

    /**
     * For example, beg 0x100 and end 0x180 give 0x80.
     */
    public int len() { return end - beg; }

// utility methods:
// --------------------------------------------------------------------------------

    public
    boolean overlap(int begExt, int endExt)
    {
        return overlaps(beg, end, begExt, endExt);
    }

    /**
     * Fills buf from address beg onward, writing fillers as 0xff. It returns false without writing
     * when buf has no room, or when the whole range lies in fillers and wipe is false.
     */
    public
    boolean read(int beg, ByteBuffer buf, boolean wipe)
    {
        if (segments == null  ) { throw err("input-memory-block already closed"); }
        if (beg < 0           ) { throw err("invalid address '%s' - must not be negative", beg); }
        // A zero-length range overlaps no segment, and findHead would then throw FatalError.
        if (buf.remaining() == 0) { return false; }

        int end = beg +
                buf.remaining();

        // Results come back through the fields head, tail and empty, which the code below uses.
        findHead(beg, end);
        findTail(beg, end);

        if (empty && !wipe) { return false; }

        int addr = beg;

        // Segments are contiguous, so each segment's byte count moves addr exactly onto the next
        // segment's beg. For example, reading 0x20 bytes at 0x10 over [0,0x18) and [0x18,0x40)
        // writes 8 and then 0x18 bytes.
        for (int idx = head; idx < tail && buf.hasRemaining(); idx++)
        {
            Segment segment = segments .
                    get(idx)
                    ;

            addr += segment.read (
                     addr, buf
            );
        }

        return true;
    }

    @Override public
    String toString()
    {
        try ( Formatter f = new Formatter() )
        {
            f.format("InputMemoryBlock(\n");
            f.format("\ttype = %s\n", getClass()
                                    .getSimpleName()
            );
            for (Segment segment : segments) {
                f.format("\t%s\n" , segment
                );
            }
            f.format(")");

            return f.toString();
        }
    }

// private implementation:
// --------------------------------------------------------------------------------

    /*
        "find head of overlap", that is the first overlapping segment

            @param beg = begInt of the memory-region
            @param end = end of the memory-region

        where range of memory-block: [beg, end]

        implementation:
        ---------------

            1. locate head of overlap,
               that is the FIRST overlapping segment
     */
    private
    void findHead(int beg, int end)
    {
        // Segments are sorted and contiguous, so the first overlapping one is the head.
        for (head = 0; head < segments.size(); head++)
        {
            Segment segment = segments      .
                    get    (head)           ;

            if (segment.overlap(beg, end))  {
                return ;
            }
        }
        /*
            this should NOT happen!
          */

        throw new FatalError("should not be here!", null);
    }
    /*
        "find tail of overlap", that is one past the last overlapping segment

            @param beg  = begInt of the memory-region
            @param end  = end of the memory-region

        that is range of memory-block: [beg, end]

        implementation:
        ---------------

            1. locate tail of overlap,
               that is the index after the LAST overlapping segment
     */
    private
    void findTail(int beg, int end)
    {
        // empty stays true only if every overlapping segment is an EmptySegment.
        empty = true;
        tail  = head;

        // The overlapping segments form one run starting at head, so the first miss ends it.
        for (; tail < segments.size(); tail++)
        {
            Segment segment = segments      .
                    get    (tail)           ;

            if (!segment.overlap(beg, end)) {
                    break ;
            }
            else if ( !( segment instanceof
                    EmptySegment   ) )
            {
                    empty = false   ;
            }
        }
    }

    private
    void setupBuild(List<SegmentProvider> list)
    {
        // Rejects nulls and an empty list before any provider is opened.
        if (list.contains(null)         ) { throw err("list cannot have null(s)"); }
        if (list.size (  ) == 0         ) { throw err("list cannot be empty");     }

        // All providers are opened before any segments() call. They are closed in finally even if
        // one throws, with the iterator starting at the end of the list.
        Context.openAll(list.listIterator(), null);
        try
        {
            for (SegmentProvider x : list) {

                segments.addAll
                        (x.segments())  ;
            }
        }
        finally
        {
            Context.closeAll(  list
                    .listIterator
                            (list.size()));
        }
    }
    /*
        in between memory-segments could be gaps in the addresses (what we call fillers):

        implementation:
        ---------------

            1. pick subsequent segment-pairs
            2. if there's a gap, insert EmptySegment (ie. "all bits empty")
               and skip over the inserted filler
     */
    private
    void setupFillers()
    {
        // Requires sorted, non-overlapping neighbours, otherwise the EmptySegment constructor
        // throws. For example, a=[0,0x10) and b=[0x20,0x30) get [0x10,0x20) inserted between them.
        int i1 = 1;
        int n = segments.size();
        for (int i0 = 0; i1 < n; i0++, i1++)
        {
            Segment a = segments.get(i0);
            Segment b = segments.get(i0 + 1);

            if (a.end != b.beg) {

            i0++;
            segments
                    .add(i0,
                                new EmptySegment
                                (a.end,
                                 b.beg));
            }
        }
    }
    /*
        record range of memory-block and pad it with fillers up to [0, Integer.MAX_VALUE)
     */
    private
    void setupInfo()
    {
        // Padding uses an exclusive Integer.MAX_VALUE end, so that address itself is never
        // covered. For example, a head at 0x100 gets [0,0x100) in front of it.
        Segment head = segments.get(0);
        Segment tail = segments.get(segments.size() - 1);

        beg = head.beg;
        end = tail.end;

        if (head.beg != 0) {
            segments.add(0,
            new EmptySegment(
            0            ,
            head    .beg));
        }
        if (tail.end != Integer.MAX_VALUE)   {
            segments.add
                    (new EmptySegment  (
                            tail.end, Integer.MAX_VALUE));
        }
    }
    /*
        analyze overlap
     */
    private
    void setupOverlap()
    {
            segments.sort((a, b) ->
        Integer.compare(a.beg, b.end));

        // Every pair is checked, and all overlaps are reported in one exception rather than
        // failing on the first.
        ExceptionDescription ed = null;

        int n = segments.size();
        for (int i = 0; i < n; i++) {
        for (int j = i+1; j < n; j++) {

            Segment a = segments.get(i);
            Segment b = segments.get(j);

            String txt =
            setupOverlapEach(a, b);
            if (txt != null  )
            {
                if (ed  == null) {
                    ed = Explain.msg("memory-blocks overlap!\n");
                }

                ed.msg("%s", txt);
            }
        }}

        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
    }

    private
    String setupOverlapEach(Segment a, Segment b)
    {
        if (overlaps(a.beg, a.end, b.beg, b.end)) {
            return String.format("\t%s and %s overlap!\n", a, b);
        }
        else {
            return null;
        }
    }

    private
    void setupValidate()
    {
        // Reached when the providers return only empty lists.
        if (segments.size() == 0) {
            throw err("no segments produced");
        }
    }

// api - segment-provider:
// --------------------------------------------------------------------------------

    public
    interface SegmentProvider extends IContext
    {
        /**
         * Called only while the provider is open; the MemoryBlock constructor opens and closes it
         * around this call.
         */
        List<Segment> segments()  ;
    }

}
