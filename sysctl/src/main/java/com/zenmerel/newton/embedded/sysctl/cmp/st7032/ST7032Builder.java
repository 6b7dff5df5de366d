/*
 * Collects up to eight non-overlapping segments on a grid of two rows by sixteen columns, then
 * hands them as an immutable list to the ST7032 that owns the builder. add checks each request
 * against bounds and a per-cell ownership mask, and setup closes the builder, so any later add
 * fails.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.st7032;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ST7032Builder
{
    private List<ST7032Segment> list = new ArrayList<>();
    /**
     * Each cell holds the index of the segment that owns it, or 0xff when free; indices only run 0
     * to 7, so they never collide with the free marker.
     */
    private byte[][]            mask = new byte[2][16];

    private final ST7032 obj;

    ST7032Builder(ST7032 obj)
    {
        this.obj = obj;
        for ( int row = 0; row < 2; ++row )
            Arrays.fill(mask[row], (byte) 0xff);
    }

    public synchronized ST7032Segment add(int row, int col, int length)
    {
        if ( null == list )
            throw ST7032.err("builder closed - cannot reuse", "");
        if ( list.size() == 8 )
            throw ST7032.err("too many segments", "st7032 support at most '%d' segments", 8);
        if ( row < 0 || row >= 2 )
            throw ST7032.err("row out of range", "range is [0,%d) - got '%d'", 2, row);
        if ( col < 0 || col >= 16 )
            throw ST7032.err("column out of range", "range is [0,%d) - got '%d'", 16, col);
        if ( length < 0 )
            throw ST7032.err("length is negative", "");
        // Example: col 10 with length 6 ends at column 15 and passes; length 7 reaches 17, above
        // 16, and is rejected. Length 0 passes and claims no cells.
        if ( col + length > 16 )
            throw ST7032.err("length too large", "overflows beyond column-limit '%d'", 16);

        int idx = list.size();
        ST7032Segment seg = new ST7032Segment(obj, idx, row, col, length);
        for ( int i = 0; i < length; ++i )
        {
            byte val = mask[row][col + i];
            if ( val != (byte) 0xff )
            {
                // the cells this segment claimed so far are freed again
                for ( int j = 0; j < i; ++j )
                    mask[row][col + j] = (byte) 0xff;
                // The owner's index is read back through & 0xff so it is used as a non-negative
                // list position.
                ST7032Segment other = list.get(val & 0xff);
                throw ST7032.err("segments overlap", "new segment '%s' overlaps with another segment '%s'", seg, other);
            }
            mask[row][col + i] = (byte) idx;
        }
        list.add(seg);
        return seg;
    }

    public synchronized void setup()
    {
        List<ST7032Segment> s = ImmutableList.copyOf(list);
        // A null list marks the builder as closed, and add tests for this first.
        list = null;
        mask = null;
        obj.build(s);
    }
}
