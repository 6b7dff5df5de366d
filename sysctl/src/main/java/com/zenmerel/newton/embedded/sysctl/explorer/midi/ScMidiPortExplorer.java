/*
 * Keeps one registered port object per MIDI device name by polling the system's device list. The
 * nested operation starts a fixed-rate rescan on the shared executor and, on exit, cancels it and
 * unregisters every port. Each rescan lists devices grouped by name, then drops entries whose
 * devices vanished or changed, and then creates entries for new names. State shared across scans
 * is the name-to-port map and the per-name record of warned device counts.
 */
package com.zenmerel.newton.embedded.sysctl.explorer.midi;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.error.ConventionViolationException;
import com.zenmerel.newton.embedded.sysctl.explorer.ScExplorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, immediate = true)
public class ScMidiPortExplorer extends ScExplorer {
    @Context.Index(1)
    private static class ScheduleOperation extends Context.Operation<ScMidiPortExplorer> {
        @Override
        protected void exit(ScMidiPortExplorer explorer) throws Exception {
            // Passing false lets a rescan that is already running finish rather than interrupting
            // it, and the ports are then unregistered.
            explorer.future.cancel(false);
            explorer.clear();
        }

        @Override
        protected void init(ScMidiPortExplorer explorer) throws Exception {
            ScheduledThreadPoolExecutor executor = explorer.manager.executor();
            // The first scan runs after 100 ms and then every 500 ms; the future is kept so exit
            // can cancel it.
            explorer.future =
                    executor.scheduleAtFixedRate(explorer::rescan, 100, 500, TimeUnit.MILLISECONDS);
        }
    }

    private ScheduledFuture<?> future;
    /**
     * Per device name, the last device count that was warned about, so a bad count is logged once
     * and again only when the count changes.
     */
    private Map<String, Integer> mismatch = new HashMap<>();
    /**
     * One entry per handled device name; a null value marks a name whose port-info could not be
     * built, so it is not retried while its devices stay listed.
     */
    private Map<String, ScMidiPortInfo> portInfos = new HashMap<>();

    /**
     * The mismatch record is left untouched; only the ports are unregistered and forgotten.
     */
    private void clear() {
        for (ScMidiPortInfo portInfo : portInfos.values()) {
            if (portInfo != null) {
                portInfo.exit();
            }
        }
        portInfos.clear();
    }

    /**
     * Names are collected first and removed afterwards so the key set is not modified while it is
     * being iterated. An entry goes when its name is absent from the listing or when either of its
     * rx/tx infos is no longer under that name.
     */
    private void exit(ListMultimap<String, MidiDevice.Info> midiInfoMap) {
        List<String> rem = new ArrayList<>();
        for (String name : portInfos.keySet()) {
            if (!midiInfoMap.containsKey(name)) {
                rem.add(name);
            } else {
                List<MidiDevice.Info> midiInfos = midiInfoMap.get(name);
                ScMidiPortInfo portInfo = portInfos.get(name);
                // failed port-infos are kept as null until their devices disappear
                if (portInfo == null) {
                    continue;
                }
                if (!midiInfos.contains(portInfo.rxDeviceInfo)) {
                    rem.add(name);
                } else if (!midiInfos.contains(portInfo.txDeviceInfo)) {
                    rem.add(name);
                }
            }
        }
        for (String name : rem) {
            ScMidiPortInfo portInfo = portInfos.remove(name);
            if (portInfo != null) {
                portInfo.exit();
            }
        }
        rem.clear();
    }

    /**
     * Only names not already in the map are considered. Names without exactly two devices are
     * skipped without storing anything, so they are re-examined on every scan: a name with 3
     * devices warns once, stays silent while it remains 3, and warns again if it drops to 1.
     */
    private void init(ListMultimap<String, MidiDevice.Info> midiInfoMap) {
        List<String> add = new ArrayList<>();
        for (String name : midiInfoMap.keySet()) {
            if (portInfos.containsKey(name)) {
                continue;
            }
            add.add(name);
        }
        for (String name : add) {
            List<MidiDevice.Info> midiInfos = midiInfoMap.get(name);
            ScMidiPortInfo portInfo;
            if (midiInfos.size() != 2) {
                int size = midiInfos.size();
                if (!mismatch.containsKey(name) || mismatch.get(name) != size) {
                    mismatch.put(name, size);
                    warn("found too many (%d) device under the same name '%s'", midiInfos.size(), name);
                }
                continue;
            } else {
                // A valid pair clears the warning record, so a later bad count is reported again.
                mismatch.remove(name);
            }
            try {
                MidiDevice.Info first = midiInfos.get(0);
                MidiDevice.Info second = midiInfos.get(1);
                portInfo = new ScMidiPortInfo(name, first, second);
            } catch (MidiUnavailableException | ConventionViolationException e) {
                warn(e, "failed to create port-info for '%s'", name);
                portInfo = null;
            }
            if (portInfo != null) {
                // Only a successfully built port is registered as a service; the null is still
                // stored so the failed name counts as handled.
                portInfo.init(bundleContext);
            }
            portInfos.put(name, portInfo);
        }
    }

    /**
     * Groups every device info by its name, keeping listing order within a name; an interface
     * exposing an input and an output under one name yields a two-element list.
     */
    private ListMultimap<String, MidiDevice.Info> list() {
        ListMultimap<String, MidiDevice.Info> multimap = ArrayListMultimap.create();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            multimap.put(info.getName(), info);
        }
        return multimap;
    }

    /**
     * Exit runs before init, so a name whose devices changed is removed and rebuilt in the same
     * pass. Throwable is caught because an exception escaping a fixed-rate task would suppress all
     * its later runs.
     */
    private void rescan() {
        try {
            ListMultimap<String, MidiDevice.Info> ninfos = list();
            exit(ninfos);
            init(ninfos);
        } catch (Throwable e) {
            error(e, "midi scan failure!");
        }
    }
}
