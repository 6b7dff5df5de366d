package com.zenmerel.newton.embedded.dist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Test helper: the lines a program or a stand-in prints, echoed with a prefix, for tests to wait
 * for.
 */
public class Lines implements Consumer<String> {
    private final String prefix;
    private final List<String> lines = new ArrayList<>();

    public Lines(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public synchronized void accept(String line) {
        System.out.println("[" + prefix + "] " + line);
        lines.add(line);
        notifyAll();
    }

    /** Waits until a line containing text has been printed and returns it. */
    public synchronized String await(String text, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (int seen = 0;;) {
            for (; seen < lines.size(); seen++)
                if (lines.get(seen).contains(text))
                    return lines.get(seen);
            long left = end - System.nanoTime();
            if (left <= 0)
                throw new AssertionError(prefix + ": no line with '" + text + "' within " + seconds + "s");
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
    }

    public synchronized boolean printed(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
