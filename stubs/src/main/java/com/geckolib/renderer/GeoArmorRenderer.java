// Stand-in for the host type com.geckolib.renderer.GeoArmorRenderer (skeleton; members come from the callers).
package com.geckolib.renderer;

public class GeoArmorRenderer<T, U> {
}
