// Stand-in of the game server's ECS: a batch of entities handed to a system or a scan.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<S> {
    private final List<Ref<S>> refs;

    public ArchetypeChunk(List<Ref<S>> refs) {
        this.refs = refs;
    }

    public int size() {
        return this.refs.size();
    }

    public <T> T getComponent(int index, ComponentType<S, T> type) {
        return getComponentOf(this.refs.get(index), type);
    }

    public Ref<S> getReferenceTo(int index) {
        return this.refs.get(index);
    }

    @SuppressWarnings("unchecked")
    static <S, T> T getComponentOf(Ref<S> ref, ComponentType<S, T> type) {
        return (T) ref.components.get(type);
    }
}
