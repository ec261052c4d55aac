// Stand-in of the game server's ECS: a system that applies to the entities its query matches.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public abstract class QuerySystem<S> {
    public abstract Query<S> getQuery();
}
