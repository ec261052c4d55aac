/*
 * Checks how the plug-in writes and keeps its config file, and what its /gcc sub-commands reply.
 * Each test runs a fresh console session through ConsoleRun after deleting the config.
 */
package de.fenmenex.capturecrate;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {
    @BeforeEach
    void defaultConfig() throws IOException {
        Files.deleteIfExists(ConsoleRun.CONFIG);
    }

    @Test
    void startWritesTheDefaultConfigAndWritesBackAnExistingOne() throws Exception {
        // A run with no steps only starts and stops the server, which is enough for the plug-in to
        // write its default config.
        ConsoleRun.run();
        JsonObject config = ConsoleRun.config();
        assertTrue(config.get("craftingEnabled").getAsBoolean());
        assertEquals(0, config.getAsJsonArray("blacklist").size());
        assertTrue(config.get("_infoBlacklist").getAsString().startsWith("Creatures that can NEVER be captured."));

        // A user config with crafting off and one blacklist entry must come through the next start
        // unchanged, while the missing info key is added back.
        ConsoleRun.writeConfig("{\"craftingEnabled\": false, \"blacklist\": [\"Cow\"]}");
        ConsoleRun.run();
        config = ConsoleRun.config();
        assertFalse(config.get("craftingEnabled").getAsBoolean());
        // Comparing the array's JSON text checks that the entry keeps its exact case and has no
        // entries added.
        assertEquals("[\"Cow\"]", config.getAsJsonArray("blacklist").toString());
        assertTrue(config.has("_infoBlacklist"));
    }

    @Test
    void gccListsItsSubCommands() throws Exception {
        assertEquals(List.of("/gcc give  - one Capture Crate (OP)", "/gcc info  - show captured mob data of held crate",
                "/gcc reload - re-read config.json (OP)"), ConsoleRun.run("/gcc"));
    }

    @Test
    void giveIsForOpsAndPutsTheCrateInTheActiveSlot() throws Exception {
        // The first give is refused because the player is not yet op. After "op" the crate lands
        // in the active slot, so info finds it and reports it empty.
        assertEquals(List.of("OP only.", "Gave 1 Capture Crate.", "Crate is empty."),
                ConsoleRun.run("/gcc give", "op", "/gcc give", "/gcc info"));
    }

    @Test
    void infoWantsACrateInHand() throws Exception {
        assertEquals(List.of("Hold a Capture Crate in your active hand."), ConsoleRun.run("/gcc info"));
    }

    @Test
    void reloadIsForOpsAndReReadsTheBlacklistTrimmedAndLowerCased() throws Exception {
        // The Runnable rewrites the config between the second and third reload, after a
        // half-second pause. The last reply shows the entries trimmed, lower-cased and in file
        // order.
        assertEquals(List.of("OP only.", "Config reloaded. Blacklist: (empty - everything can be captured)",
                        "Config reloaded. Blacklist: dragon_*, cow"),
                ConsoleRun.run("/gcc reload", "op", "/gcc reload",
                        (Runnable) () -> ConsoleRun.writeConfig("{\"blacklist\": [\" Dragon_* \", \"Cow\"]}"), "/gcc reload"));
    }
}
