// Stand-in of the game server's ECS: the entities of a world, each a map of components, and the
// runner of the registered systems (ticks and entity events).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Store<S> {
    private final S externalData;
    private final ComponentRegistry<S> registry;
    private final List<Ref<S>> entities = new ArrayList<>();
    private final CommandBuffer<S> commandBuffer = new CommandBuffer<>(this);

    public Store(S externalData, ComponentRegistry<S> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public S getExternalData() {
        return this.externalData;
    }

    public Ref<S> addEntity() {
        final Ref<S> ref = new Ref<>();
        this.entities.add(ref);
        return ref;
    }

    public void removeEntity(Ref<S> ref) {
        this.entities.remove(ref);
        ref.valid = false;
    }

    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return ArchetypeChunk.getComponentOf(ref, type);
    }

    public <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        ref.components.put(type, component);
    }

    public <T> T ensureAndGetComponent(Ref<S> ref, ComponentType<S, T> type) {
        ref.components.computeIfAbsent(type, t -> type.factory.get());
        return getComponent(ref, type);
    }

    /** Hands the entities the query matches over as one chunk. */
    public void forEachChunk(Query<S> query, BiConsumer<ArchetypeChunk<S>, CommandBuffer<S>> consumer) {
        consumer.accept(new ArchetypeChunk<>(this.entities.stream().filter(query::test).toList()), this.commandBuffer);
    }

    /** Runs each ticking system on each entity its query matches. */
    public void tick(float dt) {
        for (final QuerySystem<S> system : List.copyOf(this.registry.systems)) {
            if (!(system instanceof EntityTickingSystem<S> ticking)) continue;
            forEachChunk(ticking.getQuery(), (chunk, cb) -> {
                for (int i = 0; i < chunk.size(); i++) ticking.tick(dt, i, chunk, this, cb);
            });
        }
    }

    /** Hands an event on the entity to each event system of that event class whose query matches it. */
    public void invoke(Ref<S> ref, Object event) {
        final ArchetypeChunk<S> chunk = new ArchetypeChunk<>(List.of(ref));
        for (final QuerySystem<S> system : List.copyOf(this.registry.systems)) {
            if (system instanceof EntityEventSystem<S, ?> events && events.getQuery().test(ref)) {
                events.dispatch(chunk, this, this.commandBuffer, event);
            }
        }
    }
}
