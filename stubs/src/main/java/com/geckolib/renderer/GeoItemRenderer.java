// Stand-in for the host type com.geckolib.renderer.GeoItemRenderer (skeleton; members come from the callers).
package com.geckolib.renderer;

public class GeoItemRenderer<T> {
}
