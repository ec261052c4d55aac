// Stand-in of the game server's ECS: a reference to one entity, holding its components.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Ref<S> {
    final Map<ComponentType<S, ?>, Object> components = new LinkedHashMap<>();
    boolean valid = true;

    /** False once the entity was removed from its store. */
    public boolean isValid() {
        return this.valid;
    }
}
