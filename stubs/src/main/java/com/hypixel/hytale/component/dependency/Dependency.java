// Stand-in of the game server's ECS: an ordering constraint of a system; nothing here orders systems.
package com.hypixel.hytale.component.dependency;

public interface Dependency<S> {
}
