// Stand-in of the game server's ECS: the "run last" ordering constraint, as a plain set.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<S> implements Dependency<S> {
    public static <S> Set<Dependency<S>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
