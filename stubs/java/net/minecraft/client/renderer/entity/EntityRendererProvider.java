// Stand-in for the host's EntityRendererProvider, written from the project's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** Makes the renderer of an entity type when the client loads its resources. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer may use while it is made. */
    final class Context {
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;

        public Context(ResourceManager resourceManager, EntityModelSet modelSet) {
            this.resourceManager = resourceManager;
            this.modelSet = modelSet;
        }

        public ResourceManager getResourceManager() {
            return resourceManager;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }
    }
}
