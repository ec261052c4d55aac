// Stand-in of the game server's ECS: a system's view of the store; it reads straight through.
package com.hypixel.hytale.component;

public class CommandBuffer<S> {
    private final Store<S> store;

    public CommandBuffer(Store<S> store) {
        this.store = store;
    }

    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return this.store.getComponent(ref, type);
    }

    public S getExternalData() {
        return this.store.getExternalData();
    }
}
