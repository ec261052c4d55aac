/*
 * Checks that capture and release are refused on a plot another player owns. "claim" gives the
 * plot at the given block to a random new owner. Per the expected output, the plot claimed at -3
 * -3 covers -2 -2 but not 1 1 or 3 3.
 */
package de.fenmenex.capturecrate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlotTest {
    @BeforeEach
    void defaultConfig() throws IOException {
        Files.deleteIfExists(ConsoleRun.CONFIG);
    }

    @Test
    void noCaptureOnAnotherPlayersPlot() throws Exception {
        // The refused cow stays at -2 64 -2, as "npcs" shows, and the cow at 1 64 1, off the plot,
        // is captured.
        assertEquals(List.of("Gave 1 Capture Crate.", "You can't capture creatures on this plot.", "Failed",
                        "Cow -2.0 64.0 -2.0 hp=100.0/100.0 model=Cow scale=1.0 attach={} name=- hotbar=[]", "Finished"),
                ConsoleRun.run("op", "/gcc give", "claim -3 -3", "spawn Cow -2 64 -2", "use", "npcs", "spawn Cow 1 64 1", "use"));
    }

    @Test
    void noReleaseOnAnotherPlayersPlot() throws Exception {
        // The refused release leaves the crate full, as info shows, and the same crate then
        // releases on block 3 63 3.
        assertEquals(List.of("Gave 1 Capture Crate.", "Finished", "You can't release creatures on this plot.", "Failed",
                        "Mob: Cow", "HP: 100.0 / 100.0", "Model: Cow", "Finished"),
                ConsoleRun.run("op", "/gcc give", "spawn Cow 1 64 1", "use", "claim -3 -3", "use -3 63 -3", "/gcc info", "use 3 63 3"));
    }
}
