// Stand-in of the game server's interaction context: who uses the held item, on what, and the end state.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

public class InteractionContext {
    public static class State {
        public InteractionState state;
    }

    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> targetEntity;
    private final Vector3i targetBlock;
    private final State state = new State();

    public InteractionContext(Ref<EntityStore> entity, CommandBuffer<EntityStore> commandBuffer,
                              Ref<EntityStore> targetEntity, Vector3i targetBlock) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.targetEntity = targetEntity;
        this.targetBlock = targetBlock;
    }

    /** The item in the player's active hotbar slot. */
    public ItemStack getHeldItem() {
        return this.commandBuffer.getComponent(this.entity, Player.getComponentType()).getInventory().getActiveHotbarItem();
    }

    public Ref<EntityStore> getEntity() {
        return this.entity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return this.commandBuffer;
    }

    public Ref<EntityStore> getTargetEntity() {
        return this.targetEntity;
    }

    public Vector3i getTargetBlock() {
        return this.targetBlock;
    }

    public State getState() {
        return this.state;
    }
}
