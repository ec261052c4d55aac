// Stand-in of the game server's permissions: a set of permissions per player.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID player, String permission) {
        return this.permissions.getOrDefault(player, Set.of()).contains(permission);
    }

    public void setPermission(UUID player, String permission, boolean granted) {
        final Set<String> set = this.permissions.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet());
        if (granted) set.add(permission);
        else set.remove(permission);
    }
}
