// Stand-in of the game server's model assets: a model by asset id, scale and attachments, and the
// reference an entity keeps to it.
package com.hypixel.hytale.server.core.asset.type.model.config;

import java.util.Map;

public record Model(String assetId, float scale, Map<String, String> attachments) {
    public static class ModelReference {
        private final String modelAssetId;
        private final float scale;
        private final Map<String, String> randomAttachmentIds;
        private final boolean staticModel;

        public ModelReference(String modelAssetId, float scale, Map<String, String> randomAttachmentIds, boolean staticModel) {
            this.modelAssetId = modelAssetId;
            this.scale = scale;
            this.randomAttachmentIds = randomAttachmentIds;
            this.staticModel = staticModel;
        }

        public String getModelAssetId() {
            return this.modelAssetId;
        }

        public float getScale() {
            return this.scale;
        }

        public Map<String, String> getRandomAttachmentIds() {
            return this.randomAttachmentIds;
        }

        public boolean isStaticModel() {
            return this.staticModel;
        }

        public Model toModel() {
            return new Model(this.modelAssetId, this.scale, this.randomAttachmentIds);
        }
    }
}
