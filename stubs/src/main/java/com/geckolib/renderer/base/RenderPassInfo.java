// Stand-in for GeckoLib's com.geckolib.renderer.base.RenderPassInfo: one render pass's state and model, keeping the bone updaters and position listeners added to it.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class RenderPassInfo<R extends GeoRenderState> {
    @FunctionalInterface
    public interface BoneUpdater<R extends GeoRenderState> {
        void update(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots);
    }

    @FunctionalInterface
    public interface BonePositionListener {
        void onPosition(@Nullable Vec3 localPos, @Nullable Vec3 modelPos, @Nullable Vec3 worldPos);
    }

    private final GeoRenderer<?, ?, R> renderer;
    private final R renderState;
    private final BakedGeoModel model;
    /**
     * Updaters and listeners are only stored; nothing here calls them, whereas GeckoLib runs them
     * while rendering the model.
     */
    private final List<BoneUpdater<R>> boneUpdaters = new ArrayList<>();
    private final Map<String, List<BonePositionListener>> positionListeners = new LinkedHashMap<>();

    public RenderPassInfo(GeoRenderer<?, ?, R> renderer, R renderState, BakedGeoModel model) {
        this.renderer = renderer;
        this.renderState = renderState;
        this.model = model;
    }

    public R renderState() {
        return renderState;
    }

    public BakedGeoModel model() {
        return model;
    }

    public <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        return renderState.getOrDefaultGeckolibData(ticket, defaultValue);
    }

    public void addBoneUpdater(BoneUpdater<R> updater) {
        boneUpdaters.add(updater);
    }

    public void addBonePositionListener(String boneName, BonePositionListener listener) {
        positionListeners.computeIfAbsent(boneName, name -> new ArrayList<>()).add(listener);
    }
}
