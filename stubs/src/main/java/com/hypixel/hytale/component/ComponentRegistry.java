// Stand-in of the game server's ECS: the systems that plug-ins register for a store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.QuerySystem;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistry<S> {
    final List<QuerySystem<S>> systems = new ArrayList<>();

    public void registerSystem(QuerySystem<S> system) {
        this.systems.add(system);
    }
}
