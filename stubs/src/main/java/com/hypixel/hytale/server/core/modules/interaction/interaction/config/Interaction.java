// Stand-in of the game server's interactions: the base class, and the codecs registered by id.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Interaction {
    public static final Registry CODEC = new Registry();

    public static final class Registry {
        private final Map<String, BuilderCodec<? extends Interaction>> codecs = new ConcurrentHashMap<>();

        public <T extends Interaction> void register(String id, Class<T> type, BuilderCodec<T> codec) {
            this.codecs.put(id, codec);
        }

        /** A new interaction of the type registered under this id. */
        public Interaction create(String id) {
            return this.codecs.get(id).create();
        }
    }

    protected abstract void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
                                  CooldownHandler cooldownHandler);

    /** Runs the interaction once, as a player's use of the held item. */
    public void run(InteractionContext context) {
        tick0(true, 0f, InteractionType.Primary, context, new CooldownHandler());
    }
}
