// Stand-in of the game server's events: a player crafting a recipe; Pre comes before the outputs are
// given and may be cancelled.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public class CraftRecipeEvent {
    public static class Pre {
        private final CraftingRecipe craftedRecipe;
        private boolean cancelled;

        public Pre(CraftingRecipe craftedRecipe) {
            this.craftedRecipe = craftedRecipe;
        }

        public CraftingRecipe getCraftedRecipe() {
            return this.craftedRecipe;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
}
