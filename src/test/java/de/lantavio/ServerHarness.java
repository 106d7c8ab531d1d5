// Drives the stand-in Paper server (stubs/, paperstub.StandInServer) in-process for the tests:
// the plugin is loaded from target/classes the way `java -jar` loads a plugin jar.
package de.lantavio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import paperstub.StandInServer;

public class ServerHarness implements AutoCloseable {

    private final Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;

    /** A fresh temporary work folder. */
    public ServerHarness() {
        this(tempDir());
    }

    /** An existing work folder, e.g. the one of an earlier harness (restart). */
    public ServerHarness(Path dir) {
        this.dir = dir;
        this.server = new StandInServer(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("lantavio-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Before start(): sets a key in plugins/LantaVio/config.yml (made from the jar's default). */
    public ServerHarness config(String key, Object value) {
        File file = dir.resolve("plugins/LantaVio/config.yml").toFile();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(
            file.exists() ? file : new File("target/classes/config.yml"));
        cfg.set(key, value);
        try {
            cfg.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Loads and enables the plugin; its output comes with the next run(). */
    public ServerHarness start() {
        try {
            server.load(new File("target/classes"));
        } catch (Exception e) {
            throw new IllegalStateException("The plugin did not load", e);
        }
        return this;
    }

    /** Runs console lines; returns every line printed since the last call. */
    public List<String> run(String... lines) {
        for (String line : lines) server.execute(line);
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text.isEmpty() ? List.of() : List.of(text.split("\\R"));
    }

    /** Runs the stop line (the plugin is disabled); returns the output. */
    public List<String> stop() {
        return run("stop");
    }

    public Path dir() {
        return dir;
    }

    @Override
    public void close() {
        if (!server.isStopped()) stop();
    }
}
