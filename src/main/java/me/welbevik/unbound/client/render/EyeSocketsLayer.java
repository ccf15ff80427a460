/*
 * Hides numbered bones of a GeckoLib model from a bitmask: preRender reads the mask from the pass
 * data once, then registers a bone updater that skips each bone named bone plus index, with its
 * children, when that index's bit is clear.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Hides the numbered eye bones (and their children) whose bit is clear in
 * the {@link TelescopeModel#EYES} data ticket.
 */
public final class EyeSocketsLayer extends GeoRenderLayer {
    private final String bone;
    private final int count;

    public EyeSocketsLayer(GeoRenderer renderer, String bone, int count) {
        super(renderer);
        this.bone = bone;
        this.count = count;
    }

    @Override
    public void preRender(RenderPassInfo info, SubmitNodeCollector collector) {
        // A missing or non-Integer value counts as 0, which hides all count bones.
        int eyes = info.getOrDefaultGeckolibData(TelescopeModel.EYES, 0) instanceof Integer i ? i : 0;
        info.addBoneUpdater((data, snapshots) -> {
            for (int i = 0; i < count; i++) {
                boolean skip = (eyes & (1 << i)) == 0;
                snapshots.ifPresent(bone + i, s -> s.skipRender(skip).skipChildrenRender(skip));
            }
        });
    }
}
