// Stand-in of the game server's entity components: the name shown above an entity.
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Nameplate {
    private static final ComponentType<EntityStore, Nameplate> TYPE = new ComponentType<>(Nameplate::new);
    private String text;

    public static ComponentType<EntityStore, Nameplate> getComponentType() {
        return TYPE;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
