package me.welbevik.unbound.mc.render.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The layers of one geo renderer, run in the order they were added, and the bone edits of its
 * model pass. Also makes the library layers that draw the model once more with another texture.
 */
final class GeoLayers<T> {

    private final List<GeoLayer<? super T>> layers = new ArrayList<>();
    private final Bones bones = new Bones();

    /**
     * The frame of the pass begun last; null until the first begin().
     */
    private @Nullable GeoFrame frame;


    void add(GeoLayer<? super T> layer) {
        layers.add(layer);
    }

    void extract(T animatable, GeoFrame frame, float pt) {
        for (GeoLayer<? super T> layer : layers) {
            layer.extract(animatable, frame, pt);
        }
    }

    void draw(GeoFrame frame, PoseStack pose, Draw draw, Eye eye) {
        for (GeoLayer<? super T> layer : layers) {
            layer.draw(frame, pose, draw, eye);
        }
    }

    /**
     * Starts a model pass: the bone names now refer to this model's bones.
     */
    void begin(BakedGeoModel model, GeoFrame frame) {
        bones.begin(model);
        this.frame = frame;
    }

    /**
     * Runs on every bone the library renders. The edits made on the call before are undone first,
     * so edits that add to a value (turn, move, scale) apply once however many calls there are.
     */
    void bones(Consumer<Bones> edit) {
        if (frame == null) {
            // No pass has begun, so there is no model to edit.
            return;
        }
        bones.restore();
        edit.accept(bones);
        for (GeoLayer<? super T> layer : layers) {
            layer.bones(frame, bones);
        }
    }

    /**
     * Ends the pass. The baked model is shared by everything drawn with it, so no edit may outlast
     * the pass that made it.
     */
    void end() {
        bones.restore();
    }


    /**
     * Draws the model again, fully lit, with the texture the function gives for the frame and the
     * model's own texture; nothing when it gives null.
     */
    static <T extends GeoAnimatable> GeoRenderLayer<T> glow(GeoRenderer<T> renderer, Supplier<GeoFrame> frame,
                                                          BiFunction<GeoFrame, Identifier, @Nullable Identifier> texture) {
        return glow(renderer, frame, texture, RenderType::eyes);
    }

    /**
     * As glow(renderer, frame, texture), with the render type the last function gives for the glow
     * texture; nothing when it gives null.
     */
    static <T extends GeoAnimatable> GeoRenderLayer<T> glow(GeoRenderer<T> renderer, Supplier<GeoFrame> frame,
                                                          BiFunction<GeoFrame, Identifier, @Nullable Identifier> texture,
                                                          Function<Identifier, @Nullable RenderType> type) {
        return new Redraw<>(renderer, frame, texture, type, true);
    }

    /**
     * Draws the model again, lit as the model is, with the texture the function gives for the
     * frame; nothing when it gives null. Translucent, so the overlay's clear parts show the model.
     */
    static <T extends GeoAnimatable> GeoRenderLayer<T> overlay(GeoRenderer<T> renderer, Supplier<GeoFrame> frame,
                                                             Function<GeoFrame, @Nullable Identifier> texture) {
        return new Redraw<>(renderer, frame, (current, own) -> texture.apply(current), RenderType::entityTranslucent,
                false);
    }

    private static final class Redraw<T extends GeoAnimatable> extends GeoRenderLayer<T> {

        /**
         * A supplier, because the layer is made once but each draw fills the renderer's frame anew.
         */
        private final Supplier<GeoFrame> frame;
        private final BiFunction<GeoFrame, Identifier, @Nullable Identifier> texture;
        private final Function<Identifier, @Nullable RenderType> type;
        private final boolean fullBright;

        private Redraw(GeoRenderer<T> renderer, Supplier<GeoFrame> frame,
                       BiFunction<GeoFrame, Identifier, @Nullable Identifier> texture,
                       Function<Identifier, @Nullable RenderType> type, boolean fullBright) {
            super(renderer);
            this.frame = frame;
            this.texture = texture;
            this.type = type;
            this.fullBright = fullBright;
        }

        @Override
        public void render(PoseStack pose, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
                           MultiBufferSource buffer, @Nullable VertexConsumer consumer, float pt, int light,
                           int overlay) {
            GeoFrame current = frame.get();
            Identifier layer = texture.apply(current, getTextureResource(animatable));
            RenderType layerType = layer == null ? null : type.apply(layer);
            if (layerType == null) {
                return;
            }
            // Drawn with the frame's tint, as the model itself is.
            getRenderer().reRender(model, pose, buffer, animatable, layerType, buffer.getBuffer(layerType), pt,
                    fullBright ? LightCoordsUtil.FULL_BRIGHT : light, overlay, current.tint);
        }
    }
}
