// Stand-in of the game protocol: the end state of an interaction.
package com.hypixel.hytale.protocol;

public enum InteractionState {
    Finished,
    Failed
}
