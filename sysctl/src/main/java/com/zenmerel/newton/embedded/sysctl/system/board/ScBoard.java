/*
 * Models one board on a chain: it brings up the board's component types in stages, routes incoming
 * events to them, and writes or starts firmware in its internal-flash regions. The first indexed
 * operation builds and opens the framework type alone. The second reads the board info through it,
 * registers the board id with the chain's outgoing network, and builds and opens each other
 * component type the framework lists. The third picks the four internal-flash page memories by the
 * indices in that info. componentTypes is replaced whole by immutable maps, so receive and
 * componentType read a consistent snapshot.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.framework.FrameworkType;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMemType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.network.b2e.ScBlockToEventNetwork;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;
import com.zenmerel.newton.embedded.sysctl.utility.annotation.Annotations;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.IntelHex;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

public class ScBoard
extends ContextFmtLog
{

    @Context.Index(1)
    private static class A_Framework
    extends Context.Operation<ScBoard>
    {
        @Override
        protected void exit(ScBoard c) throws Exception
        {
            c.frameworkType.close();
        }

        @Override
        protected void init(ScBoard c) throws Exception
        {
            // The framework is created with count 0 and opened with null, and the map then holds
            // only it, so framework events can be routed before the other types exist.
            ScComponentFactory<?,?> factory = c.chain.componentFactories().get(ScComponentID.x01_FRAMEWORK);

            c.frameworkType = (FrameworkType) factory.create(c, 0);
            c.frameworkType.open(null);

            c.componentTypes = ImmutableMap.of(c.framework().id(), c.framework());
        }
    }

    @Context.Index(2)
    private static class B_InfoType
    extends Context.Operation<ScBoard>
    {

        @Override
        protected void exit(ScBoard c) throws Exception
        {
            // Every type but the framework is closed, handed over as an iterator positioned after
            // the last element; the framework is left for A_Framework exit.
            List<ScComponentType<?>> list = new ArrayList<>(c.componentTypes.values());
            list.remove(c.framework());
            Context.closeAll(list.listIterator(list.size()));
        }

        @Override
        protected void init(ScBoard c) throws Exception
        {
            // The board id read through the framework is registered with the chain's outgoing
            // network for this network id, which requires that network to be a
            // ScBlockToEventNetwork.
            c.info = c.framework().info();

            c.boardID = c.info.boardID();

            ScBlockToEventNetwork b2e = (ScBlockToEventNetwork) c.chain.eventTx().network();
            b2e.adopt(c.networkID(), c.boardID);

            // The framework reports each factory with the number of components to create; its own
            // entry is skipped because its type already exists.
            Map<ScComponentFactory<?,?>, Integer> pairs = c.framework().type();

            Map<ScComponentID,ScComponentType<?>> map;

            // EnumMap iterates in ScComponentID declaration order and ImmutableMap.copyOf keeps
            // that order, so the types below open in that order; a second type with the same id
            // would replace the first.
            map = new EnumMap<>(ScComponentID.class);

            for (Map.Entry<ScComponentFactory<?,?>,Integer> pair : pairs.entrySet())
            {
                ScComponentFactory<?,?> factory = pair.getKey();
                Integer count = pair.getValue();

                if (factory.id() == c.framework().id())
                {
                    /* already added */
                    continue;
                }

                ScComponentType<?> ct = factory.create(c, count);

                map.put(ct.id(), ct);
            }

            map.put(c.framework().id(), c.framework());

            c.componentTypes = ImmutableMap.copyOf(map);

            // The framework is already open, so only the others are opened here.
            List<ScComponentType<?>> list = new ArrayList<>(c.componentTypes.values());
            list.remove(c.framework());
            Context.openAll(list.listIterator(), null);
        }
    }

    @Context.Index(3)
    private static class C_IntFlashPageMem
    extends Context.Operation<ScBoard>
    {
        private void test(ScBoard c, PageMem pm, PageMem.Type pmt)
        {
            if (pm == null)
            {
                // A missing region is only warned about and its field stays null; a region of the
                // wrong type aborts the step.
                c.warn("missing int-flash-page-mem '%s'", pmt);
                return;
            }

            if (pm.info().type() == pmt)
            {
                return;
            }

            ExceptionDescription ed = Explain.msg("invalid ifpm\n");
            ed.msg("expecting page-mem-type '%s' but found '%s'", pmt, pm);
            throw ed.create(SysCtlException::new);
        }


        @Override
        protected void init(ScBoard c) throws Exception
        {
            // A failure looking up the type or any index is rethrown with this step's message,
            // before any region is tested.
            try
            {
                PageMemType pmt = (PageMemType) c.componentType(ScComponentID.x5a_PAGEMEM_INTFLASH);
                c.ifpmSystemBootloader = pmt.components(c.info.ifpmSystemBootloaderIndex());
                c.ifpmBootstrapper = pmt.components(c.info.ifpmBootstrapperIndex());
                c.ifpmBootloader = pmt.components(c.info.ifpmBootloaderIndex());
                c.ifpmApplication = pmt.components(c.info.ifpmApplicationIndex());
            }
            catch (SysCtlException e)
            {
                throw new SysCtlException("failed to get IFPM(s)", e);
            }

            test(c, c.ifpmSystemBootloader, PageMem.Type.INTFLASH_SYS_CODE);
            test(c, c.ifpmBootstrapper, PageMem.Type.INTFLASH_BS__CODE);
            test(c, c.ifpmBootloader, PageMem.Type.INTFLASH_BL__CODE);
            test(c, c.ifpmApplication, PageMem.Type.INTFLASH_APP_CODE);
        }
    }


    /**
     * Holds NONE_NONE until B_InfoType reads the info; receive resolves every event against it.
     */
    private volatile ScBoardID boardID;

    ScChain chain;

    FrameworkType frameworkType;

    /**
     * Only ever assigned a new immutable map; volatile makes each new map visible to threads
     * calling receive.
     */
    volatile Map<ScComponentID,ScComponentType<?>> componentTypes;

    private PageMem ifpmApplication;

    private PageMem ifpmBootloader;

    private PageMem ifpmBootstrapper;

    private PageMem ifpmSystemBootloader;

    private ScBoardInfo info;

    private int indexInChain;

    private int networkID;

    private ScProcID procID;

    /** Index 4: queries streams and networks, which the ordering below reads. */
    @Context.Index(4)
    private ScBoardOpResolve opResolve = new ScBoardOpResolve();

    @Context.Index(5)
    private ScBoardOpOrdering opOrdering = new ScBoardOpOrdering();


    public ScBoard(ScChain chain, int nid, ScProcID pid)
    {
        this.componentTypes = ImmutableMap.of();
        this.boardID = ScBoardID.NONE_NONE;
        this.chain = chain;
        this.networkID = nid;
        this.procID = pid;
    }

    /**
     * SneakyThrows lets checked exceptions from reading and saving the firmware escape without a
     * throws clause.
     */
    @SneakyThrows
    public void burnApplication(URL firmware)
    {
        // Only allowed while the board runs a bootloader; the Intel HEX image is turned into a
        // memory block, which the try closes after it is saved to the application region.
        if (info().firmwareCategory() != ScFirmwareCategory.BOOTLOADER)
        {
            ExceptionDescription ed = Explain.msg("invalid board-state\n");
            ed.msg("\tboard is not executing a bootloader '%s'", info);
            throw ed.create(SysCtlException::new);
        }

        IntelHex ih = new IntelHex(firmware);

        /* convert hex-data into memory-block */
        try (MemoryBlock mb = new MemoryBlock(ih))
        {
            ifpmApplication.saveBlock(mb, true);
        }
    }

    @SneakyThrows
    public void burnBootloader(URL firmware)
    {
        // Refused while the board runs a bootloader; otherwise the image goes to the bootloader
        // region the same way as above.
        if (info().firmwareCategory() == ScFirmwareCategory.BOOTLOADER)
        {
            ExceptionDescription ed = Explain.msg("invalid board-state\n");
            ed.msg("\tboard is executing a bootloader '%s'", info);
            throw ed.create(SysCtlException::new);
        }

        IntelHex ih = new IntelHex(firmware);

        /* convert hex-data into memory-block */
        try (MemoryBlock mb = new MemoryBlock(ih))
        {
            ifpmBootloader.saveBlock(mb, true);
        }
    }

    public ScChain chain()
    {
        return chain;
    }

    public ScComponentType<?> componentType(ScComponentID id)
    {
        ScComponentType<?> componentType;

        // A null id throws NullPointerException; an id with no type throws a SysCtlException
        // naming it.
        componentType = componentTypes.get(Objects.requireNonNull(id));

        if (componentType != null)
        {
            return componentType;
        }

        ExceptionDescription ed = Explain.msg("unknown component-id\n");
        ed.msg("\tno component-type found against id '%s'", id);
        throw ed.create(SysCtlException::new);
    }

    /**
     * The type whose class carries the given identity; an absent type throws like the id form.
     */
    public <T extends ScComponentType<?>> T componentType(Class<T> type)
    {
        return type.cast(componentType(Annotations.getComID(type)));
    }

    public Map<ScComponentID,ScComponentType<?>> componentTypes()
    {
        return componentTypes;
    }

    public void execApplication()
    {
        // Asks the framework to start the code held in this region's page-memory type; the region
        // field is set by C_IntFlashPageMem.
        framework().exec(ifpmApplication.info().type());
    }

    public void execBootloader()
    {
        framework().exec(ifpmBootloader.info().type());
    }

    public void execSystemBootloader()
    {
        framework().exec(ifpmSystemBootloader.info().type());
    }

    public FrameworkType framework()
    {
        return frameworkType;
    }

    public PageMem ifpmApplication()
    {
        return ifpmApplication;
    }

    public PageMem ifpmBootloader()
    {
        return ifpmBootloader;
    }

    public PageMem ifpmSystemBootloader()
    {
        return ifpmSystemBootloader;
    }

    /**
     * Position among the boards of the same board id in the chain's flat order, set by the chain
     * ordering.
     */
    public int indexInChain()
    {
        return indexInChain;
    }

    public void indexInChain(int index)
    {
        this.indexInChain = index;
    }

    public ScBoardInfo info()
    {
        return info;
    }

    public int networkID()
    {
        return networkID;
    }

    public ScBoardOpOrdering ordering()
    {
        return opOrdering;
    }

    public ScProcID procID()
    {
        return procID;
    }

    public void receive(ScEvent event)
    {
        // An event that cannot be resolved against boardID is logged as an error and dropped.
        if (!event.setup(boardID))
        {
            receiveEventUnresolved(event);
            return;
        }

        // Before B_InfoType builds the full map only framework events find a type; any other id is
        // warned about and dropped, and a found type handles the event.
        ScComponentType<?> componentType = componentTypes.get(event.com);

        if (componentType == null)
        {
            receiveComponentUnknown(event);
            return;
        }

        componentType.receive(event);
    }

    @Override
    public String toString()
    {
        try (Formatter fmt = new Formatter())
        {
            fmt.format("ScBoard(\n");
            fmt.format("\tnetwork-id        = %02x,\n", networkID);
            // info is filled by B_InfoType, so this output relies on that step having run.
            info.toString(fmt);
            fmt.format(")");
            return fmt.toString();
        }
    }


    protected void receiveComponentUnknown(ScEvent event)
    {
        warn("unknown component-id '%s', not found in board '%s'", event.com, this);
    }

    protected void receiveEventUnresolved(ScEvent event)
    {
        error("failed to resolve event, could not get com/cmd from '%s' using '%s'", event, boardID);
    }
}
