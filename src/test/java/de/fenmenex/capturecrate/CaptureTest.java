/*
 * Checks capturing and releasing creatures by feeding console lines through ConsoleRun and
 * comparing the whole printed output, in order. Each expected list mixes command replies with the
 * Finished or Failed state that every "use" line prints.
 */
package de.fenmenex.capturecrate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CaptureTest {
    /**
     * The cow stands two blocks from the player and has non-default health, a nameplate, a scale,
     * a body attachment and a hotbar item with durability, so a round trip can show that each
     * piece of state comes back.
     */
    private static final String BESSIE = "spawn Cow 2 64 0 hp=40/80 name=Bessie scale=1.5 attach=Body:Spotted item=Tool_Sword:30/100";

    @BeforeEach
    void defaultConfig() throws IOException {
        // Deleting the config makes the plug-in start from its default, with an empty blacklist
        // and crafting switched on.
        Files.deleteIfExists(ConsoleRun.CONFIG);
    }

    @Test
    void captureKeepsTheCreaturesState() throws Exception {
        // The first "use" captures the cow, and info then lists the stored role, health, name,
        // model, attachment and carried item.
        assertEquals(List.of("Gave 1 Capture Crate.", "Finished", "Mob: Cow", "HP: 40.0 / 80.0", "Name: Bessie", "Model: Cow",
                        "Variant: Body=Spotted", "Carrying: Tool_Sword"),
                ConsoleRun.run("op", "/gcc give", BESSIE, "use", "npcs", "/gcc info"));
    }

    @Test
    void releaseGivesTheStateBackToTheReleasedCreatureOnly() throws Exception {
        // Bessie is released on block 3 63 3 and prints at 3.5 64 3.5, the block centre one block
        // up, with her full state. The cow spawned at 1 64 1 keeps its defaults. After the
        // release, /gcc info no longer finds a crate in the active hand. The empty step only waits
        // half a second before "npcs".
        assertEquals(List.of("Gave 1 Capture Crate.", "Finished", "Finished", "Hold a Capture Crate in your active hand.",
                        "Cow 1.0 64.0 1.0 hp=100.0/100.0 model=Cow scale=1.0 attach={} name=- hotbar=[]",
                        "Cow 3.5 64.0 3.5 hp=40.0/80.0 model=Cow scale=1.5 attach={Body=Spotted} name=Bessie hotbar=[Tool_Sword:30.0/100.0]"),
                ConsoleRun.run("op", "/gcc give", BESSIE, "use", "spawn Cow 1 64 1", "use 3 63 3", "/gcc info",
                        (Runnable) () -> {}, "npcs"));
    }

    @Test
    void blacklistRefusesExactNamesAndPrefixesInAnyCaseOnceTold() throws Exception {
        // One entry is a prefix pattern; the other is an exact name, padded with spaces and
        // upper-cased.
        ConsoleRun.writeConfig("{\"blacklist\": [\"Dragon_*\", \" COW_CALF \"]}");
        // The dragon is refused with a message and then Failed. The repeat on it, and the later
        // try on Cow_Calf, print only Failed. The cow at 0.5 is captured, so "npcs" lists just the
        // dragon and the calf.
        assertEquals(List.of("Gave 1 Capture Crate.", "This creature cannot be captured.", "Failed", "Failed", "Failed", "Finished",
                        "Dragon_Fire 2.0 64.0 0.0 hp=100.0/100.0 model=Dragon_Fire scale=1.0 attach={} name=- hotbar=[]",
                        "Cow_Calf 1.0 64.0 0.0 hp=100.0/100.0 model=Cow_Calf scale=1.0 attach={} name=- hotbar=[]"),
                ConsoleRun.run("op", "/gcc give", "spawn Dragon_Fire 2 64 0", "use", "use", "spawn Cow_Calf 1 64 0", "use",
                        "spawn Cow 0.5 64 0", "use", "npcs"));
    }

    @Test
    void useWithNoCreatureInReachFails() throws Exception {
        // The cow at x=6 is beyond reach of the player at 0 64 0, so "use" fails and the crate
        // stays empty.
        assertEquals(List.of("Gave 1 Capture Crate.", "Failed", "Crate is empty."),
                ConsoleRun.run("op", "/gcc give", "spawn Cow 6 64 0", "use", "/gcc info"));
    }
}
