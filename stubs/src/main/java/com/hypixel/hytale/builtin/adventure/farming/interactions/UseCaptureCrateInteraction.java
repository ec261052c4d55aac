// Stand-in of the game's own capture crate interaction.
package com.hypixel.hytale.builtin.adventure.farming.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

public class UseCaptureCrateInteraction extends Interaction {
    public static final BuilderCodec<UseCaptureCrateInteraction> CODEC =
            BuilderCodec.builder(UseCaptureCrateInteraction.class, UseCaptureCrateInteraction::new, null).build();

    @Override
    protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
                         CooldownHandler cooldownHandler) {
        context.getState().state = InteractionState.Failed;
    }

    protected void interactWithBlock(World world, CommandBuffer<EntityStore> commandBuffer, InteractionType type,
                                     InteractionContext context, ItemStack itemStack, Vector3i targetBlock,
                                     CooldownHandler cooldownHandler) {
        context.getState().state = InteractionState.Failed;
    }
}
