// Stand-in of the game server's stat types: only "Health" is known, at index 0.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import java.util.List;

public class EntityStatType {
    private static final AssetMap ASSET_MAP = new AssetMap(List.of("Health"));

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public record AssetMap(List<String> ids) {
        /** The stat index of the id, -1 when unknown. */
        public int getIndex(String id) {
            return this.ids.indexOf(id);
        }
    }
}
