// Stand-in of the game server's ECS: a component type; as a query it matches the entities that have it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public class ComponentType<S, T> implements Query<S> {
    final Supplier<T> factory;

    /** {@code factory} makes a new component for ensureAndGetComponent; may be null. */
    public ComponentType(Supplier<T> factory) {
        this.factory = factory;
    }

    @Override
    public boolean test(Ref<S> ref) {
        return ref.components.containsKey(this);
    }
}
