/*
 * Holds the firmware part segments of one slot and lays them out in page memory behind a header
 * page. build(PageMem, int) places the parts in a fixed order, aligning some to 16-page
 * boundaries. The three-argument build records each part's start page and scaled size in the
 * header and advances the shared page cursor pageOff. The static build(String) separately parses
 * eight comma-separated numbers into a 32-byte little-endian buffer.
 */
package com.zenmerel.newton.embedded.sysctl.loader.ext;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.DataSegment;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.Segment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class Slot {

    /**
     * Each part may be hex with 0x, binary with 0b, octal with 0o or decimal, in any letter case
     * since it is lowercased. Parsing as long then casting keeps the low 32 bits, so 0xFFFFFFFF
     * becomes -1. A part that does not parse, including an empty one between two commas, raises
     * SysCtlException, as does any count other than eight.
     */
    static ByteBuffer build(final String val) {
        final List<Integer> list = new ArrayList<>();
        for (String part : val.split(",")) {
            part = part.trim().toLowerCase();
            try {
                if (part.startsWith("0x")) {
                    list.add((int) Long.parseLong(part.substring(2), 16));
                } else if (part.startsWith("0b")) {
                    list.add((int) Long.parseLong(part.substring(2), 2));
                } else if (part.startsWith("0o")) {
                    list.add((int) Long.parseLong(part.substring(2), 8));
                } else {
                    list.add((int) Long.parseLong(part));
                }
            } catch (final NumberFormatException e) {
                final ExceptionDescription ed = Explain.cause(e);
                ed.msg("invalid control num/val - %s", part);
                throw ed.create(SysCtlException::new);
            }
        }
        if (list.size() != Ext.PLUGIN_COUNT) {
            ExceptionDescription ed = Explain.msg("expected 8 entries, ");
            ed.msg("\ngot '%d'\t%s", list.size(), list);
            throw ed.create(SysCtlException::new);
        }
        final ByteBuffer data = ByteBuffer.allocate(32);
        data.order(ByteOrder.LITTLE_ENDIAN);
        list.forEach(data::putInt);
        // clear resets position to 0 and limit to 32, so the caller reads all eight ints from the
        // start.
        data.clear();
        return data;
    }

    /**
     * pageOff is the cursor in pages from the slot's base page pageOrg; pageLen is the page size
     * in bytes.
     */
    private int     pageOff;
    private int     pageLen;
    private int     pageOrg;

    DataSegment   os;
    DataSegment   prlarge;
    DataSegment   prsmall;
    DataSegment   ifdm;
    DataSegment   pgdm;
    DataSegment   pgim;
    DataSegment   pgpm;
    DataSegment   mdsel;
    DataSegment   mdinf;
    DataSegment   cvsel;
    DataSegment   cvinf;
    DataSegment   ctmsk;

    /**
     * Header page at the slot base: the key, then one pair of ints per built part, then any ctmsk
     * bytes.
     */
    DataSegment   head;

    List<Segment> segments = new ArrayList<>();

    int stepLen;

    void build(final DataSegment ds) {
        build(ds, 1, ds == null ? 0 : ds.content.capacity());
    }

    void build(final DataSegment ds, int div) {
        build(ds, div, ds == null ? 0 : ds.content.capacity());
    }

    /**
     * Writes the current pageOff and size/div into the header even when ds is null, so every slot
     * header keeps the same layout. It then places ds at that page and advances pageOff by size
     * rounded up to whole pages. With 256-byte pages, a 0x6400-byte prsmall takes 100 pages and
     * records 0x6400/0x100 = 100.
     */
    void build(final DataSegment ds, int div, int size) {
        head.content.putInt(pageOff);
        head.content.putInt(size / div);
        if (ds != null) {
            ds.beg = (pageOrg + pageOff) * pageLen;
            ds.end = ds.beg + size;
            segments.add(ds);
        }
        pageOff += ((size + pageLen - 1) / pageLen);
    }

    /**
     * A slot counts as empty, and gets no header, only when os, prlarge, prsmall, ifdm, pgdm, pgpm
     * and pgim are all null; mdsel, mdinf, cvsel, cvinf and ctmsk alone produce nothing.
     */
    List<Segment> build(final PageMem pm, int slot) {
        boolean empty = true;
        empty &= (os == null);
        empty &= (prlarge == null);
        empty &= (prsmall == null);
        empty &= (ifdm == null);
        empty &= (pgdm == null);
        empty &= (pgpm == null);
        empty &= (pgim == null);
        if (empty)
            return segments;

        int div = 16;
        this.pageLen = pm.info().pageLen();
        // Base page of the slot: slot 3 with 256-byte pages gives 3 * 2097152 / 256 = 24576.
        this.pageOrg = slot * (2 * 1024 * 1024) / this.pageLen;
        this.pageOff = 0;

        final ByteBuffer data = ByteBuffer.allocate(pageLen);
        data.order(ByteOrder.LITTLE_ENDIAN);

        // The header occupies page 0 of the slot, so the first part starts at page 1.
        this.head = new DataSegment((pageOrg + pageOff) * pageLen, data);
        pageOff++;

        segments.add(head);

        head.content.putInt(Ext.PLUGIN_KEY);

        // OS placed at page#1
        build(os);

        // PRSMALL placed directly after OS
        int prsmall_len = 0x6400;
        if (prsmall != null) {
            if (prsmall.size() != prsmall_len) {
                final ExceptionDescription ed = Explain.msg("invalid size of pr-small file!\n");
                ed.msg("\ngot '%dB' expecting '%dB'", prsmall.size(), prsmall_len);
                throw ed.create(SysCtlException::new);
            }
        }
        build(prsmall, Ext.FLASH_PAGE_SIZE);

        // PRLARGE placed at the next 16-page boundary
        while (pageOff % div != 0)
            pageOff++;
        int prlarge_len = 0x70000;
        if (prlarge != null) {
            if (prlarge.size() != prlarge_len) {
                final ExceptionDescription ed = Explain.msg("invalid size of pr-large file!\n");
                ed.msg("\ngot '%dB' expecting '%dB'", prlarge.size(), prlarge_len);
                throw ed.create(SysCtlException::new);
            }
        }
        // Passing the fixed length reserves 0x70000 bytes of pages and records 0x70000/0x1000 =
        // 0x70 in the header even when prlarge is absent.
        build(prlarge, Ext.FLASH_SECT_SIZE, prlarge_len);

        build(ifdm);
        build(pgdm);
        build(pgpm);
        build(pgim);
        build(mdsel);
        build(cvsel);

        // mdinf and cvinf each start on a 16-page boundary, and the padding happens even when that
        // part is null.
        while (pageOff % div != 0)
            pageOff++;
        build(mdinf);

        while (pageOff % div != 0)
            pageOff++;
        build(cvinf);

        // The ctmsk bytes from its content's position to its limit are copied right after the
        // eleven header pairs, at byte 92 of the header page.
        if (ctmsk != null) {
            head.content.put(ctmsk.content);
        }
        return segments;
    }
}
