// Stand-in of the game server's plug-in loader: what a plug-in is handed when it is created.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public record JavaPluginInit(Path dataDirectory, CommandRegistry commandRegistry, ComponentRegistry<EntityStore> entityStoreRegistry) {
}
