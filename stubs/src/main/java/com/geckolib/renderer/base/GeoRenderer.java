// Stand-in for GeckoLib's com.geckolib.renderer.base.GeoRenderer: what every GeckoLib renderer shares (model, layers, data and bone hooks).
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T, O, R>> getRenderLayers();

    default void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
    }

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }
}
