// Stand-in for the host type com.geckolib.animatable.client.GeoRenderProvider (skeleton; members come from the callers).
package com.geckolib.animatable.client;

public class GeoRenderProvider {
}
