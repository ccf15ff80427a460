// Stand-in for Minecraft's EntityRenderDispatcher: hands out the renderer registered for an entity's type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), EntityRenderDispatcher::create);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EntityRenderer<?, ?> create(EntityType<?> type) {
        EntityRendererProvider provider = EntityRenderers.provider(type);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        // A type nobody registered a renderer for gets a plain one that draws nothing.
        return provider != null ? provider.create(context) : new EntityRenderer<Entity, EntityRenderState>(context) {
            @Override
            public EntityRenderState createRenderState() {
                return new EntityRenderState();
            }
        };
    }
}
