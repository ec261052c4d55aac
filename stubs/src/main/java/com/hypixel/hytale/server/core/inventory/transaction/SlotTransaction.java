// Stand-in of the game server's inventory transactions: one slot changed from one stack to another.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class SlotTransaction {
    private final boolean succeeded;
    private final short slot;
    private final ItemStack slotBefore;
    private final ItemStack slotAfter;

    public SlotTransaction(boolean succeeded, short slot, ItemStack slotBefore, ItemStack slotAfter) {
        this.succeeded = succeeded;
        this.slot = slot;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    public boolean succeeded() {
        return this.succeeded;
    }

    public short getSlot() {
        return this.slot;
    }

    public ItemStack getSlotBefore() {
        return this.slotBefore;
    }

    public ItemStack getSlotAfter() {
        return this.slotAfter;
    }
}
