// Stand-in of the game server's entity stats: an entity's stats by stat index.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>(null);
    private final EntityStatValue[] values;

    public EntityStatMap(EntityStatValue... values) {
        this.values = values;
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    public EntityStatValue get(int index) {
        return index >= 0 && index < this.values.length ? this.values[index] : null;
    }
}
