// Stand-in of the game server's commands: a named command with sub-commands picked by the next word.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCommand {
    private final String name;
    private final Map<String, AbstractCommand> subCommands = new HashMap<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** Every player may run it; permissions are not checked here. */
    public void requireNoPermission() {
    }

    public void addSubCommand(AbstractCommand command) {
        this.subCommands.put(command.name, command);
    }

    /** Runs the sub-command named by {@code words[at]}, else this command. */
    public void dispatch(String[] words, int at, CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                         PlayerRef player, World world) {
        final AbstractCommand sub = at < words.length ? this.subCommands.get(words[at]) : null;
        if (sub != null) sub.dispatch(words, at + 1, ctx, store, ref, player, world);
        else run(ctx, store, ref, player, world);
    }

    protected abstract void run(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world);
}
