// Stand-in of the game server's codec builder: here it only creates instances of its class.
package com.hypixel.hytale.codec.builder;

import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> supplier;

    private BuilderCodec(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    /** {@code parent} is the codec of the super class; nothing is decoded here, so it is not used. */
    public static <T> BuilderCodec<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new BuilderCodec<>(supplier);
    }

    public BuilderCodec<T> build() {
        return this;
    }

    public T create() {
        return this.supplier.get();
    }
}
