// Stand-in for GeckoLib's com.geckolib.animatable.GeoItem: an item that animates and hands out its renderers.
package com.geckolib.animatable;

import com.geckolib.animatable.client.GeoRenderProvider;

import java.util.function.Consumer;

public interface GeoItem extends GeoAnimatable {
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
