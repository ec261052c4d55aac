// Stand-in of the game protocol: how an interaction was started.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary
}
