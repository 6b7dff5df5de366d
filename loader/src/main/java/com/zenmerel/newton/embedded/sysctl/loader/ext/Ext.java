/*
 * Reads a properties file whose keys name a slot digit and a firmware part, resolves each value to
 * a file path relative to the properties file's directory, and collects the resulting data
 * segments for a paged memory. The nested A_Config operation runs config, which creates eight Slot
 * objects and fills their fields from the sorted keys. It then runs populate, which has each Slot
 * lay out its parts and appends the returned segments to the list that segments() returns. That
 * list stays empty until the operation has run, and the path field holds the file until config
 * replaces it with the file's directory.
 */
package com.zenmerel.newton.embedded.sysctl.loader.ext;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.DataSegment;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.segment.Segment;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Ext extends ContextFmtLog implements MemoryBlock.SegmentProvider {

    /**
     * Its init calls config before populate because populate reads the slot fields that config
     * sets; in the reverse order populate would find no slots and yield no segments.
     */
    @Context.Index(1)
    private static class A_Config extends Context.Operation<Ext> {

        @Override
        protected void init(final Ext c) throws Exception {
            c.config();
            c.populate();
        }
    }

    /**
     * Slot writes this as the first little-endian int of the header page of every slot that has
     * content.
     */
    public static final int       PLUGIN_KEY = 1686712300;
    /**
     * Number of Slot objects config creates, so keys slot1 to slot8 map onto them, and the exact
     * number of values Slot.build(String) accepts.
     */
    public static final int       PLUGIN_COUNT = 8;
    /**
     * Slot uses this as the divisor for the prsmall header entry and FLASH_SECT_SIZE as the
     * divisor for the prlarge entry.
     */
    public static final int       FLASH_PAGE_SIZE = 0x100;
    public static final int       FLASH_SECT_SIZE = 0x1000;
    public static final int       FLASH_SIZE = 0x1000000;

    /**
     * Each pattern requires exactly one digit after 'slot', which config reads at character index
     * 4; a key such as slot10.os matches none and is rejected as unknown.
     */
    private static final Pattern FW_OS = Pattern.compile("slot\\d\\.os");

    private static final Pattern FW_IFDM = Pattern.compile("slot\\d\\.ifdm");

    private static final Pattern FW_PGDM = Pattern.compile("slot\\d\\.pgdm");

    private static final Pattern FW_PGPM = Pattern.compile("slot\\d\\.pgpm");

    private static final Pattern FW_PGIM = Pattern.compile("slot\\d\\.pgim");

    private static final Pattern FW_PRLARGE = Pattern.compile("slot\\d\\.prlarge");

    private static final Pattern FW_PRSMALL = Pattern.compile("slot\\d\\.prsmall");

    private static final Pattern FW_MSEL = Pattern.compile("slot\\d\\.mdsel");

    private static final Pattern FW_MINF = Pattern.compile("slot\\d\\.mdinf");

    private static final Pattern FW_VSEL = Pattern.compile("slot\\d\\.cvsel");

    private static final Pattern FW_VINF = Pattern.compile("slot\\d\\.cvinf");

    private static final Pattern FW_CMSK = Pattern.compile("slot\\d\\.ctmsk");

    /**
     * Page memory whose page length Slot.build uses to place each slot's segments.
     */
    private PageMem pm;

    private Path       path;
    /**
     * Filled once by populate; segments() returns this same list.
     */
    private List<Segment> segments = new ArrayList<>();

    /**
     * One entry per slot index 0 to PLUGIN_COUNT-1, created at the start of config.
     */
    private List<Slot>    slots    = new ArrayList<>();

    public Ext(final PageMem pm, final String file) {
        this.pm = pm;
        this.path = Paths.get(file);
    }

    @Override
    public List<Segment> segments() {
        return segments;
    }

    /**
     * Throws IOException if the file cannot be read; any unknown key aborts with a SysCtlException
     * from the per-key overload.
     */
    private void config() throws IOException {
        for (int i = 0; i < PLUGIN_COUNT; i++) {
            slots.add(new Slot());
        }
        final Properties properties = new Properties();

        //Load properties from file
        try (final Reader r = Files.newBufferedReader(this.path)) {
            properties.load(r);
        }

        // Keys are trimmed and sorted, so they are processed in alphabetical order and the first
        // unknown key in that order is the one reported.
        final List<String> keys =
                properties.keySet().stream().filter(String.class::isInstance).map(String.class::cast).map(String::trim).sorted()
                        .collect(Collectors.toList());

        String val;
        // Values are resolved against the properties file's directory, not the working directory;
        // for a bare file name that directory is the working directory.
        path = path.toAbsolutePath().getParent();
        for (final String key : keys) {
            val = properties.getProperty(key).trim();
            config(path, key, val);
        }
    }

    private void populate() {
        // The loop index is passed on because Slot.build derives the slot's base page from it:
        // slot i starts at byte i * 2 MiB when the page length divides 2 MiB.
        for (int i = 0, n = slots.size(); i < n; i++) {
            final Slot s = slots.get(i);
            final List<Segment> list = s.build(pm, i);
            if (list != null) {
                segments.addAll(list);
            }
        }
    }

    /**
     * Maps one key to a Slot field. The digit after 'slot' minus '1' gives the index, so slot1 is
     * index 0 and slot8 is index 7, while slot0 or slot9 give -1 or 8 and slots.get throws
     * IndexOutOfBoundsException. The value is resolved against path and passed to DataSegment.via
     * with begin 0; Slot.build later assigns the real beg and end.
     */
    void config(final Path path, final String key, final String val) throws IOException {
        if (FW_OS.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.os = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_IFDM.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.ifdm = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_PGDM.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.pgdm = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_PGPM.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.pgpm = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_PGIM.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.pgim = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_PRLARGE.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.prlarge = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_PRSMALL.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.prsmall = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_MSEL.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.mdsel = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_MINF.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.mdinf = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_VSEL.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.cvsel = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_VINF.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.cvinf = DataSegment.via(0, path.resolve(val));
            return;
        }
        if (FW_CMSK.matcher(key).matches()) {
            int index = key.charAt(4) - '1';
            final Slot s = slots.get(index);
            s.ctmsk = DataSegment.via(0, path.resolve(val));
            return;
        }
        // A key matching none of the patterns throws a SysCtlException quoting both key and value.
        final ExceptionDescription ed = Explain.msg("unknown property - '%s=%s'", key, val);
        throw ed.create(SysCtlException::new);
    }

}
