// Stand-in of the game server's interaction cooldowns: passed through, nothing here has a cooldown.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
