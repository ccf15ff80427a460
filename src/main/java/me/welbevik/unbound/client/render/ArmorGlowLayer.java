/*
 * Extends GeckoLib's auto-glowing layer and swaps the stock eyes render type for a custom one per
 * glow texture. The custom type adds order-independent-transparency pipelines, view-offset z
 * layering and sorting on upload. Any other render type the parent picks, null included, passes
 * through unchanged.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.mixin.client.RenderTypeInvoker;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class ArmorGlowLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends AutoGlowingGeoLayer<T, O, R> {
    /**
     * A ConcurrentHashMap, so computeIfAbsent builds each texture's type once and reuses it, even
     * under concurrent calls.
     */
    private static final Map<Identifier, RenderType> TYPES = new ConcurrentHashMap<>();

    public ArmorGlowLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }

    @Override
    protected @Nullable RenderType getRenderType(R renderState) {
        RenderType renderType = super.getRenderType(renderState);

        Identifier texture = getTextureResource(renderState);
        // The check is by identity, so a swap happens only when the parent returned the very
        // instance RenderTypes.eyes gives for this texture.
        return renderType != null && renderType == RenderTypes.eyes(texture) ? TYPES.computeIfAbsent(texture, ArmorGlowLayer::create) : renderType;
    }

    /**
     * Starts from the eyes pipeline with the texture bound as Sampler0, so it draws like the stock
     * eyes type apart from the added OIT, layering and sort settings.
     */
    private static RenderType create(Identifier texture) {
        return RenderTypeInvoker.unbound$create(
                "unbound_armor_glow",
                RenderSetup.builder(RenderPipelines.EYES)
                        .setOitPipelines(RenderPipelines.OIT_EYES)
                        .withTexture("Sampler0", texture)
                        .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                        .sortOnUpload()
                        .createRenderSetup()
        );
    }
}
