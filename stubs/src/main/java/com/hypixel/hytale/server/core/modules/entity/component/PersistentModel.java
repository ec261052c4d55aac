// Stand-in of the game server's entity components: the model reference an entity is saved with.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PersistentModel {
    private static final ComponentType<EntityStore, PersistentModel> TYPE = new ComponentType<>(null);
    private Model.ModelReference modelReference;

    public PersistentModel(Model.ModelReference modelReference) {
        this.modelReference = modelReference;
    }

    public static ComponentType<EntityStore, PersistentModel> getComponentType() {
        return TYPE;
    }

    public Model.ModelReference getModelReference() {
        return this.modelReference;
    }

    public void setModelReference(Model.ModelReference modelReference) {
        this.modelReference = modelReference;
    }
}
