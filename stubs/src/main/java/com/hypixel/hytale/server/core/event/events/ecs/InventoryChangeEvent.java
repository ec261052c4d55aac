// Stand-in of the game server's events: a change in an entity's item container.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;

public class InventoryChangeEvent {
    private final SlotTransaction transaction;
    private final ItemContainer itemContainer;

    public InventoryChangeEvent(SlotTransaction transaction, ItemContainer itemContainer) {
        this.transaction = transaction;
        this.itemContainer = itemContainer;
    }

    public SlotTransaction getTransaction() {
        return this.transaction;
    }

    public ItemContainer getItemContainer() {
        return this.itemContainer;
    }
}
