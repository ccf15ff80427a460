// Stand-in for GeckoLib's com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer: a layer drawing the model again with another texture; draws nothing.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class TextureLayerGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    protected final Identifier texture;

    public TextureLayerGeoLayer(GeoRenderer<T, O, R> renderer, Identifier texture) {
        super(renderer);
        this.texture = texture;
    }

    protected Identifier getTextureResource(R renderState) {
        return texture;
    }

    /**
     * Always null here; GeckoLib's layer returns a render type for the given texture.
     */
    protected @Nullable RenderType getRenderType(R renderState) {
        return null;
    }
}
