// Stand-in of the game server's aiming: a player aims at the creature nearest to it within 5 blocks.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

public class TargetUtil {
    private static final double REACH = 5.0;

    /** The creature nearest to the entity within reach, else null. */
    public static Ref<EntityStore> getTargetEntity(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer) {
        final Vector3d from = commandBuffer.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        final List<Ref<EntityStore>> nearest = new ArrayList<>(List.of(ref));
        final double[] best = {REACH};
        commandBuffer.getExternalData().getStore().forEachChunk(NPCEntity.getComponentType(), (chunk, cb) -> {
            for (int i = 0; i < chunk.size(); i++) {
                final double distance = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition().distance(from);
                if (distance <= best[0]) {
                    best[0] = distance;
                    nearest.set(0, chunk.getReferenceTo(i));
                }
            }
        });
        return nearest.get(0) == ref ? null : nearest.get(0);
    }
}
