// Stand-in for the host type com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer (skeleton; members come from the callers).
package com.geckolib.renderer.layer.builtin;

public class TextureLayerGeoLayer {
}
