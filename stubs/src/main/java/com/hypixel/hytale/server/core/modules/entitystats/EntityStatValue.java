// Stand-in of the game server's entity stats: one stat's current and maximum value.
package com.hypixel.hytale.server.core.modules.entitystats;

public class EntityStatValue {
    private float value;
    private float max;

    public EntityStatValue(float value, float max) {
        this.value = value;
        this.max = max;
    }

    public float get() {
        return this.value;
    }

    public float getMax() {
        return this.max;
    }
}
