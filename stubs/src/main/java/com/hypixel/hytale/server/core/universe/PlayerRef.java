// Stand-in of the game server's player handle: a component with the player's id; what the player is
// sent is printed on standard output.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(null);
    private final UUID uuid;

    public PlayerRef(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void sendMessage(Message message) {
        System.out.println(message.text());
    }
}
