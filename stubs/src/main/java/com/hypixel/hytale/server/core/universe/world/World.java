// Stand-in of the game server's world: a name, an entity store and a single world thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class World {
    private final String name;
    private final EntityStore entityStore;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public World(String name, ComponentRegistry<EntityStore> registry) {
        this.name = name;
        this.entityStore = new EntityStore(this, registry);
    }

    public String getName() {
        return this.name;
    }

    public EntityStore getEntityStore() {
        return this.entityStore;
    }

    /** Queues the task on the world thread. */
    public void execute(Runnable task) {
        this.thread.execute(task);
    }

    /** Lets the queued tasks finish and stops the world thread. */
    public void shutdown() throws InterruptedException {
        this.thread.shutdown();
        this.thread.awaitTermination(1, TimeUnit.MINUTES);
    }
}
