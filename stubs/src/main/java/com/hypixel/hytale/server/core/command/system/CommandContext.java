// Stand-in of the game server's command context: answers go to the player who ran the command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class CommandContext {
    private final PlayerRef sender;

    public CommandContext(PlayerRef sender) {
        this.sender = sender;
    }

    public void sendMessage(Message message) {
        this.sender.sendMessage(message);
    }
}
