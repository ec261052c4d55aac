/*
 * Checks that crafting the crate is cancelled once the config switches crafting off and a reload
 * reads it, while other items still craft. The config is deleted first, so crafting starts
 * enabled.
 */
package de.fenmenex.capturecrate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CraftingTest {
    @BeforeEach
    void defaultConfig() throws IOException {
        Files.deleteIfExists(ConsoleRun.CONFIG);
    }

    @Test
    void craftingTheCrateStopsWhenSwitchedOff() throws Exception {
        // Crafting needs no op; "op" comes first only because /gcc reload is for operators.
        assertEquals(List.of("Crafted Tool_Capture_Crate.", "Crate is empty.",
                        "Config reloaded. Blacklist: (empty - everything can be captured)",
                        "Crafting Tool_Capture_Crate cancelled.", "Crafted Tool_Hoe."),
                ConsoleRun.run("craft Tool_Capture_Crate", "/gcc info", "op",
                        (Runnable) () -> ConsoleRun.writeConfig("{\"craftingEnabled\": false}"), "/gcc reload",
                        "craft Tool_Capture_Crate", "craft Tool_Hoe"));
    }
}
