/*
 * Test harness: starts the stand-in server of stubs/ as a separate process in a folder, with the plugin
 * built from this checkout (target/classes packed into plugins/HungerGames.jar), feeds it console lines
 * and collects what it prints. A folder without a config.yml gets the bundled one with telemetry and
 * the update check off. Paper mode has the stand-in's Paper jar on the class path; Spigot mode
 * leaves it out.
 */
package com.jaldevik.hungergames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class StandIn implements AutoCloseable {
    private static Path pluginJar;

    private final Process process;
    private final OutputStream in;
    private final List<String> lines = new ArrayList<>();
    private final Thread reader;

    private StandIn(Process process) {
        this.process = process;
        this.in = process.getOutputStream();
        this.reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts a server in the folder (made if absent) with the given extra server.properties lines. */
    static StandIn start(Path dir, boolean paper, String... properties) {
        return start(dir, paper, true, properties);
    }

    /** As start; offline false leaves a folder without config.yml to the plugin's first start. */
    static StandIn start(Path dir, boolean paper, boolean offline, String... properties) {
        try {
            Files.createDirectories(dir.resolve("plugins"));
            Files.copy(pluginJar(), dir.resolve("plugins/HungerGames.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Path config = dir.resolve("plugins/HungerGames/config.yml");
            if (offline && !Files.exists(config)) {
                // Tests never reach the telemetry and release services that the code names.
                Files.createDirectories(config.getParent());
                Files.writeString(config, offlineConfig());
            }
            Path props = dir.resolve("server.properties");
            if (!Files.exists(props) || properties.length > 0) {
                Files.writeString(props, "server-port=0\nlevel-name=world\n" + String.join("\n", properties) + "\n");
            }
            String cp = Stream.of(System.getProperty("java.class.path").split(java.io.File.pathSeparator))
                    .filter(e -> !e.endsWith("classes") && !e.contains("junit") && !e.contains("opentest4j")
                            && !e.contains("apiguardian") && !e.contains("mariadb-java-client")
                            && (paper || !e.contains("standin-paper")))
                    .collect(Collectors.joining(java.io.File.pathSeparator));
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dmaven.repo.local=" + System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"),
                    "-cp", cp, "standin.Main");
            pb.directory(dir.toFile());
            pb.redirectErrorStream(true);
            return new StandIn(pb.start());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Asserts that the output holds each of the parts. */
    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    /** Runs a whole script (then stop) on a server in the folder and returns everything it printed. */
    static String run(Path dir, boolean paper, String... script) {
        return run(dir, paper, true, script);
    }

    /** As run; offline false leaves a folder without config.yml to the plugin's first start. */
    static String run(Path dir, boolean paper, boolean offline, String... script) {
        try (StandIn server = start(dir, paper, offline)) {
            server.send(script);
            return server.stop();
        }
    }

    /** Sends console lines. */
    StandIn send(String... script) {
        try {
            for (String line : script) {
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            in.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Waits until a printed line matches the pattern (searching from the start) and returns it. */
    String await(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (p.matcher(line).find()) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && !reader.isAlive()) {
                    throw new AssertionError("no line matching " + regex + " in:\n" + output());
                }
                try {
                    lines.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Everything printed so far. */
    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Sends stop, waits for the process to end and returns everything it printed. */
    String stop() {
        try {
            if (process.isAlive()) {
                send("stop");
                in.close();
            }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("the server did not stop:\n" + output());
            }
            reader.join(10_000);
        } catch (IOException ignored) {
            // Already closed.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return output();
    }

    @Override
    public void close() {
        if (process.isAlive()) {
            stop();
        }
    }

    /** The bundled config.yml with telemetry and the update check switched off. */
    static String offlineConfig() throws IOException {
        return Files.readString(Path.of("target", "classes", "config.yml"))
                .replace("telemetry:\n  enabled: true", "telemetry:\n  enabled: false")
                .replace("update-checker:\n  enabled: true", "update-checker:\n  enabled: false");
    }

    /** The plugin jar, packed once from target/classes (the compiled plugin and its resources). */
    static synchronized Path pluginJar() throws IOException {
        if (pluginJar == null) {
            Path classes = Path.of("target", "classes");
            Path jar = Files.createTempFile("hungergames", ".jar");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                    Files.copy(f, out);
                    out.closeEntry();
                }
            }
            jar.toFile().deleteOnExit();
            pluginJar = jar;
        }
        return pluginJar;
    }
}
