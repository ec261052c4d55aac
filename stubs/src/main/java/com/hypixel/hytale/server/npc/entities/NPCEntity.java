// Stand-in of the game server's creatures: the role a creature plays and what it carries.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(null);
    private final String roleName;
    private final Inventory inventory;

    public NPCEntity(String roleName, Inventory inventory) {
        this.roleName = roleName;
        this.inventory = inventory;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getRoleName() {
        return this.roleName;
    }

    public Inventory getInventory() {
        return this.inventory;
    }
}
