// Stand-in for GeckoLib's com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer: the glowmask layer over a model's texture; draws nothing.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }

    protected Identifier getTextureResource(R renderState) {
        return RenderUtil.getEmissiveResource(getGeoModel().getTextureResource(renderState));
    }

    /**
     * Always null here; GeckoLib's layer returns an emissive render type for the glowmask texture.
     */
    protected @Nullable RenderType getRenderType(R renderState) {
        return null;
    }
}
