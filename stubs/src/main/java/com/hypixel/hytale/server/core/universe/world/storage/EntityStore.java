// Stand-in of the game server's entity storage of a world: its ECS store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world, ComponentRegistry<EntityStore> registry) {
        this.world = world;
        this.store = new Store<>(this, registry);
    }

    public World getWorld() {
        return this.world;
    }

    public Store<EntityStore> getStore() {
        return this.store;
    }
}
