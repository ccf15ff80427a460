// Stand-in for the host type com.geckolib.renderer.GeoEntityRenderer (skeleton; members come from the callers).
package com.geckolib.renderer;

public class GeoEntityRenderer<T, U> {
}
