// Stand-in of the game server's ECS: a system that handles one class of event on an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public abstract class EntityEventSystem<S, E> extends QuerySystem<S> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Set<Dependency<S>> getDependencies() {
        return Set.of();
    }

    public abstract void handle(int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> commandBuffer, E event);

    /** Handles the event on the chunk's single entity when it is of this system's event class. */
    public void dispatch(ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> commandBuffer, Object event) {
        if (this.eventType.isInstance(event)) handle(0, chunk, store, commandBuffer, this.eventType.cast(event));
    }
}
