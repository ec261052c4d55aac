// Stand-in of the game server's plug-in base class and loader.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    public Path getDataDirectory() {
        return this.init.dataDirectory();
    }

    public CommandRegistry getCommandRegistry() {
        return this.init.commandRegistry();
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return this.init.entityStoreRegistry();
    }

    /** Creates the plug-in's main class with {@code init} and sets it up. */
    public static void load(String mainClass, JavaPluginInit init) throws ReflectiveOperationException {
        ((JavaPlugin) Class.forName(mainClass).getConstructor(JavaPluginInit.class).newInstance(init)).setup();
    }
}
