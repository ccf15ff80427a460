// Stand-in for older GeckoLib's software.bernie.geckolib.animatable.GeoItem: an item that animates.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
