// Stand-in of the game server's inventories: a hotbar and its active slot.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    private final ItemContainer hotbar;
    private final short activeHotbarSlot = 0;

    public Inventory(ItemContainer hotbar) {
        this.hotbar = hotbar;
    }

    public ItemContainer getHotbar() {
        return this.hotbar;
    }

    public short getActiveHotbarSlot() {
        return this.activeHotbarSlot;
    }

    public ItemStack getActiveHotbarItem() {
        return this.hotbar.getItemStack(this.activeHotbarSlot);
    }
}
