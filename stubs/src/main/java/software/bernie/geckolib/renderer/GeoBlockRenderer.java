// Stand-in for older GeckoLib's software.bernie.geckolib.renderer.GeoBlockRenderer: keeps a block entity's model and scale; draws nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> {
    private final GeoModel<T> model;
    private float scale = 1;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoBlockRenderer<T> withScale(float scale) {
        this.scale = scale;
        return this;
    }

    public float getScale() {
        return scale;
    }
}
