// Stand-in for older GeckoLib's software.bernie.geckolib.renderer.GeoEntityRenderer: keeps an entity's model; draws nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> {
    private final EntityRendererProvider.Context context;
    private final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        this.context = context;
        this.model = model;
    }

    public EntityRendererProvider.Context getContext() {
        return context;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }
}
