// Stand-in of the game server's aiming: the creature a player aims at.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class TargetUtil {
    public static Ref<EntityStore> getTargetEntity(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer) {
        return null;
    }
}
