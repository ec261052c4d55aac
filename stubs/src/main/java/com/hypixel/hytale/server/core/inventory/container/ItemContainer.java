// Stand-in of the game server's item containers: slots of an entity's inventory; each change is handed
// to the store's event systems as an InventoryChangeEvent on that entity.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ItemContainer {
    private final ItemStack[] slots;
    private final Ref<EntityStore> owner;
    private final Store<EntityStore> store;

    public ItemContainer(short capacity, Ref<EntityStore> owner, Store<EntityStore> store) {
        this.slots = new ItemStack[capacity];
        this.owner = owner;
        this.store = store;
    }

    public short getCapacity() {
        return (short) this.slots.length;
    }

    /** The stack in the slot, null when it is empty. */
    public ItemStack getItemStack(short slot) {
        return this.slots[slot];
    }

    public void setItemStackForSlot(short slot, ItemStack stack) {
        final ItemStack before = this.slots[slot];
        this.slots[slot] = stack == null || stack.isEmpty() ? null : stack;
        this.store.invoke(this.owner, new InventoryChangeEvent(new SlotTransaction(true, slot, before, this.slots[slot]), this));
    }

    public void removeItemStackFromSlot(short slot, int quantity) {
        final ItemStack stack = this.slots[slot];
        if (stack != null) {
            setItemStackForSlot(slot, new ItemStack(stack.getItemId(), stack.getQuantity() - quantity,
                    stack.getDurability(), stack.getMaxDurability(), stack.getMetadata()));
        }
    }
}
