// Stand-in for the host type com.geckolib.renderer.base.GeoRenderState (skeleton; members come from the callers).
package com.geckolib.renderer.base;

public class GeoRenderState {
}
