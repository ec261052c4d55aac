/*
 * Runs one whole server session per call. A second thread writes the steps into a pipe that
 * replaces standard input, and standard output is captured into a buffer; both are restored
 * afterwards. The server reads until the pipe closes, so closing the feed is what ends a session.
 * The config helpers read and write the plug-in's config file directly.
 */
package de.fenmenex.capturecrate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Runs the stand-in server with the plug-in as the console does: lines in, output lines out. */
final class ConsoleRun {
    /**
     * This must equal the data directory the server builds from the manifest's Group and Name,
     * plus config.json.
     */
    static final Path CONFIG = Path.of("mods", "Fenmenex_CaptureCrate", "config.json");

    /** A String step is a console line; a Runnable step waits half a second for the server, then runs. */
    static List<String> run(Object... steps) throws Exception {
        final PipedOutputStream feed = new PipedOutputStream();
        final InputStream in = new PipedInputStream(feed);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The steps are written from their own thread because the server's main loop reads the
        // pipe on this thread, and a piped stream used from one thread can block forever.
        final Thread feeder = new Thread(() -> {
            // Closing the feed after the last step gives the server end of input, which lets main
            // return.
            try (feed) {
                for (final Object step : steps) {
                    if (step instanceof Runnable action) {
                        // The pause lets lines already sent finish before the action runs, for
                        // example before the config is rewritten.
                        Thread.sleep(500);
                        action.run();
                    } else {
                        feed.write((step + "\n").getBytes(StandardCharsets.UTF_8));
                        feed.flush();
                    }
                }
            } catch (final Exception e) {
                // A failure ends only the feeder; the pipe is still closed, so the session stops
                // and the remaining steps are missing from the output.
                throw new IllegalStateException(e);
            }
        });
        final InputStream stdin = System.in;
        final PrintStream stdout = System.out;
        System.setIn(in);
        // Auto-flush is on so that each printed line reaches the buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            feeder.start();
            HytaleServer.main(new String[0]);
            // Joining after main returns ensures no step is still running when the streams are
            // restored.
            feeder.join();
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        // Splitting on line breaks drops the terminators, so the results compare directly with the
        // expected strings.
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    static void writeConfig(String json) {
        try {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, json);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }
}
