// Stand-in of the game server's recipes: an item a recipe takes or gives.
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return this.itemId;
    }
}
