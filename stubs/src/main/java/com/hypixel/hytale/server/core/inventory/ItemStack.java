// Stand-in of the game server's item stacks: an item id, a quantity, durability and metadata.
package com.hypixel.hytale.server.core.inventory;

import org.bson.BsonDocument;

public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, 0.0, 0.0, null);
    }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    public boolean isEmpty() {
        return this.quantity <= 0;
    }

    public String getItemId() {
        return this.itemId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public double getDurability() {
        return this.durability;
    }

    public double getMaxDurability() {
        return this.maxDurability;
    }

    public BsonDocument getMetadata() {
        return this.metadata;
    }

    public ItemStack withMetadata(BsonDocument metadata) {
        return new ItemStack(this.itemId, this.quantity, this.durability, this.maxDurability, metadata);
    }
}
