// Stand-in for GeckoLib's com.geckolib.model.GeoModel: names a model's geometry, texture and animations, and feeds its render state.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);

    public void addAdditionalStateData(T animatable, @Nullable Object relatedObject, GeoRenderState renderState) {
    }

    /**
     * An id that was never baked gives a model with no bones here, where GeckoLib throws.
     */
    public BakedGeoModel getBakedModel(Identifier location) {
        return GeckoLibResources.getBakedModels().getModel(location);
    }
}
