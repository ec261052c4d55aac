// Stand-in of the game server's command registry: the commands that plug-ins register, by name.
package com.hypixel.hytale.server.core.command.system;

import java.util.HashMap;
import java.util.Map;

public class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new HashMap<>();

    public void registerCommand(AbstractCommand command) {
        this.commands.put(command.getName(), command);
    }

    public AbstractCommand get(String name) {
        return this.commands.get(name);
    }
}
