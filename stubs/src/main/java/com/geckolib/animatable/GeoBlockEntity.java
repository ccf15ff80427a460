// Stand-in for GeckoLib's com.geckolib.animatable.GeoBlockEntity: a block entity that animates.
package com.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
