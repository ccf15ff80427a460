package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.SubmitNodeCollector;

/// Skips rendering of bones scaled to zero on every axis, together with their children.
public final class HiddenBonesLayer extends GeoRenderLayer {

    /**
     * Global switch read on every pre-render. While false, zero-scaled bones still render.
     */
    public static boolean enabled = true;

    /// Scale below which an axis counts as zero.
    private static final float ZERO = 0.0001F;

    public HiddenBonesLayer(GeoRenderer renderer) {
        super(renderer);
    }

    /// Creates the layer typed to fit the given renderer.
    public static <T extends GeoAnimatable, O, R extends GeoRenderState> GeoRenderLayer<T, O, R> of(GeoRenderer<T, O, R> renderer) {
        return new HiddenBonesLayer(renderer);
    }
    
    public void preRender(RenderPassInfo passInfo, SubmitNodeCollector collector) {
        if (!enabled) return;
        
        passInfo.addBoneUpdater((info, snapshots) -> {
            // Runs as a bone updater, after this frame's scales are set.
            for (var top : info.model().topLevelBones()) skip(top);
        });
    }
    
    /// Marks a zero-scaled bone and its children as skipped; otherwise checks its children.
    private static void skip(GeoBone bone) {
        var snapshot = bone.frameSnapshot;

        // A bone is hidden only when all three axes are near zero. A missing snapshot keeps it
        // drawn.
        if (snapshot == null || Math.abs(snapshot.getScaleX()) >= ZERO || Math.abs(snapshot.getScaleY()) >= ZERO || Math.abs(snapshot.getScaleZ()) >= ZERO) {
            for (var child : bone.children()) skip(child);
            return;
        }
        
        // Children aren't visited; skipChildrenRender already covers them.
        snapshot.skipRender(true).skipChildrenRender(true);
    }
}
