// Stand-in for the host type com.geckolib.renderer.base.GeoRenderer (skeleton; members come from the callers).
package com.geckolib.renderer.base;

public class GeoRenderer<T, U, V> {
}
