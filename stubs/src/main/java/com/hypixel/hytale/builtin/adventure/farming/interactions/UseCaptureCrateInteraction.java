// Stand-in of the game's own capture crate interaction: an empty crate used on a creature captures it
// (the creature is removed, the crate gets CapturedEntity.NpcNameKey = its role); a full crate used on a
// block releases a creature of that role on top of the block and turns empty.
package com.hypixel.hytale.builtin.adventure.farming.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.util.Map;

public class UseCaptureCrateInteraction extends Interaction {
    public static final BuilderCodec<UseCaptureCrateInteraction> CODEC =
            BuilderCodec.builder(UseCaptureCrateInteraction.class, UseCaptureCrateInteraction::new, null).build();
    private static final String CRATE = "Tool_Capture_Crate";
    private static final String CAPTURED = "CapturedEntity";

    @Override
    protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
                         CooldownHandler cooldownHandler) {
        final CommandBuffer<EntityStore> cb = context.getCommandBuffer();
        if (context.getTargetBlock() != null) {
            interactWithBlock(cb.getExternalData().getWorld(), cb, type, context, context.getHeldItem(),
                    context.getTargetBlock(), cooldownHandler);
            return;
        }
        final ItemStack held = context.getHeldItem();
        final Ref<EntityStore> target = context.getTargetEntity();
        final NPCEntity npc = target == null || !target.isValid() ? null : cb.getComponent(target, NPCEntity.getComponentType());
        if (!isCrate(held) || captured(held) != null || npc == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        cb.getExternalData().getStore().removeEntity(target);
        putInHand(context, held.withMetadata(new BsonDocument(CAPTURED, new BsonDocument("NpcNameKey", new BsonString(npc.getRoleName())))));
        context.getState().state = InteractionState.Finished;
    }

    protected void interactWithBlock(World world, CommandBuffer<EntityStore> commandBuffer, InteractionType type,
                                     InteractionContext context, ItemStack itemStack, Vector3i targetBlock,
                                     CooldownHandler cooldownHandler) {
        final BsonDocument captured = isCrate(itemStack) ? captured(itemStack) : null;
        if (captured == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        HytaleServer.spawn(world.getEntityStore().getStore(), captured.getString("NpcNameKey").getValue(),
                new Vector3d(targetBlock.x + 0.5, targetBlock.y + 1, targetBlock.z + 0.5), Map.of());
        putInHand(context, new ItemStack(CRATE, 1));
        context.getState().state = InteractionState.Finished;
    }

    private static boolean isCrate(ItemStack item) {
        return item != null && CRATE.equals(item.getItemId());
    }

    private static BsonDocument captured(ItemStack crate) {
        final BsonDocument meta = crate.getMetadata();
        return meta != null && meta.containsKey(CAPTURED) ? meta.getDocument(CAPTURED) : null;
    }

    private static void putInHand(InteractionContext context, ItemStack stack) {
        final Inventory inventory = context.getCommandBuffer().getComponent(context.getEntity(), Player.getComponentType()).getInventory();
        inventory.getHotbar().setItemStackForSlot(inventory.getActiveHotbarSlot(), stack);
    }
}
