// Stand-in for the host type com.geckolib.renderer.layer.GeoRenderLayer (skeleton; members come from the callers).
package com.geckolib.renderer.layer;

public class GeoRenderLayer<T, U, V> {
}
