// Stand-in of the game server's ECS: the empty archetype; as a query it matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<S> implements Query<S> {
    public static <S> Archetype<S> empty() {
        return new Archetype<>();
    }

    @Override
    public boolean test(Ref<S> ref) {
        return true;
    }
}
