package com.zenmerel.newton.embedded.dist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: one of the built programs (target/hub or target/loader) started the way the README
 * starts it, as its own JVM, with its output collected line by line.
 */
public class Program implements AutoCloseable {
    public static final Path TARGET = Paths.get("target").toAbsolutePath();

    private final Process process;
    private final Thread reader;
    private final Lines lines;

    /** Starts target/{name}/bin/felix.jar with the settings given as -Dkey=value options. */
    public Program(String name, String... settings) throws IOException {
        this(name, List.of(), settings);
    }

    public Program(String name, List<String> classPath, String... settings) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String setting : settings)
            cmd.add("-D" + setting);
        String felix = TARGET.resolve(name).resolve("bin/felix.jar").toString();
        if (classPath.isEmpty()) {
            cmd.add("-jar");
            cmd.add(felix);
        } else {
            cmd.add("-cp");
            cmd.add(felix + ":" + String.join(":", classPath));
            cmd.add("org.apache.felix.main.Main");
        }
        lines = new Lines(name);
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null)
                    lines.accept(line);
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits until a line containing text has been printed and returns it. */
    public String await(String text, long seconds) throws InterruptedException {
        return lines.await(text, seconds);
    }

    public boolean printed(String text) {
        return lines.printed(text);
    }

    /** Waits for the program to end by itself and returns its exit status. */
    public int exit(long seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS))
            throw new AssertionError("program still running after " + seconds + "s");
        reader.join(5000);
        return process.exitValue();
    }

    /** Stops the program as Ctrl-C does and returns its exit status. */
    public int stop() throws InterruptedException {
        // the handle only signals; Process.destroy would also close the output still being read
        process.toHandle().destroy();
        return exit(30);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
