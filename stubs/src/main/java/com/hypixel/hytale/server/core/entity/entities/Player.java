// Stand-in of the game server's entity components: a player and its inventory.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(null);
    private final Inventory inventory;

    public Player(Inventory inventory) {
        this.inventory = inventory;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    /** Puts the stack into the player's first empty hotbar slot; with none, it is not given. */
    public static void giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        final ItemContainer hotbar = store.getComponent(ref, TYPE).getInventory().getHotbar();
        for (short i = 0; i < hotbar.getCapacity(); i++) {
            if (hotbar.getItemStack(i) == null) {
                hotbar.setItemStackForSlot(i, stack);
                return;
            }
        }
    }
}
