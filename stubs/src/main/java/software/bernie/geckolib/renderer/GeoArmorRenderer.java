// Stand-in for older GeckoLib's software.bernie.geckolib.renderer.GeoArmorRenderer: keeps an armor item's model; draws nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;

public class GeoArmorRenderer<T extends Item & GeoItem> {
    private final GeoModel<T> model;

    public GeoArmorRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }
}
