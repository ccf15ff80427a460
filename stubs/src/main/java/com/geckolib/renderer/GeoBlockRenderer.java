// Stand-in for the host type com.geckolib.renderer.GeoBlockRenderer (skeleton; members come from the callers).
package com.geckolib.renderer;

public class GeoBlockRenderer<T, U> {
}
