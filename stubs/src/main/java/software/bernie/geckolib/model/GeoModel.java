// Stand-in for older GeckoLib's software.bernie.geckolib.model.GeoModel: a model for one kind of animatable.
package software.bernie.geckolib.model;

import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
}
