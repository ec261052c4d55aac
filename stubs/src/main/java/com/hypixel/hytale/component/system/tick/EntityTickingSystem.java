// Stand-in of the game server's ECS: a system run once per world tick on each entity its query matches.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.QuerySystem;

public abstract class EntityTickingSystem<S> extends QuerySystem<S> {
    public abstract void tick(float dt, int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> commandBuffer);
}
