// Stand-in of the game server's crafting recipes: what a recipe gives.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public class CraftingRecipe {
    private final MaterialQuantity[] outputs;

    public CraftingRecipe(MaterialQuantity... outputs) {
        this.outputs = outputs;
    }

    public MaterialQuantity[] getOutputs() {
        return this.outputs;
    }
}
