/*
 * Block entity renderer base that builds a GeoFrame for each render, lets the model, subclass and
 * layers fill it, and draws inside the frame's binding. render() resets the frame, copies light,
 * asks a ModGeoModel for data, and stores the block, partial tick, overlay and buffers in fields
 * that draw() reads. It then runs the extract hooks and draws the model and layers between
 * frame.enter() and GeoFrame.leave(). GeckoLib's preRender, renderRecursively and postRender then
 * start the layers, apply bone edits and end the layers, and the model colour comes from
 * frame.tint.
 */
package me.welbevik.unbound.mc.render.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiFunction;

import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.util.Color;

public abstract class GeoBlockBase<T extends BlockEntity & GeoAnimatable> extends GeoBlockRenderer<T> {

    private final GeoFrame frame = new GeoFrame();
    private final GeoLayers<T> layers = new GeoLayers<>();

    /**
     * These fields carry render() arguments to draw(), which passes them to GeckoLib. buffers is
     * null outside render().
     */
    private float partialTick;
    private int overlay;
    private MultiBufferSource buffers;


    protected GeoBlockBase(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        super(model);
    }


    /**
     * Override to fill the frame from the block before drawing. It runs after the model's data()
     * and before the layers' extract.
     */
    protected void extract(T block, GeoFrame frame, float pt) {
    }


    /**
     * The default draws the model once through GeckoLib. An override can draw more around it or
     * replace it.
     */
    protected void draw(GeoFrame frame, PoseStack pose, Draw draw, Eye eye) {
        super.render(animatable, partialTick, pose, buffers, frame.light, overlay);
    }


    protected void bones(GeoFrame frame, Bones bones) {
    }


    /**
     * When true, vertical facings pivot at half a block up instead of at the base; see
     * rotateBlock.
     */
    protected boolean pivotAtMiddle() {
        return false;
    }


    /**
     * Extra visibility test, combined with GeckoLib's own check in shouldRender.
     */
    protected boolean visible(T block, Vec3 camera) {
        return true;
    }


    public final GeoModel<T> geoModel() {
        return getGeoModel();
    }

    /**
     * Returns this typed as GeoBlockBase so calls can be chained in subclass constructors.
     */
    @Override
    public final GeoBlockBase<T> withScale(float scale) {
        super.withScale(scale);
        return this;
    }

    public boolean shouldRenderOffScreen() {
        return false;
    }

    /**
     * Delegates to the no-argument version so subclasses override a single method.
     */
    @Override
    public final boolean shouldRenderOffScreen(T blockEntity) {
        return shouldRenderOffScreen();
    }

    @Override
    public final boolean shouldRender(T blockEntity, Vec3 cameraPos) {
        return super.shouldRender(blockEntity, cameraPos) && visible(blockEntity, cameraPos);
    }


    protected final void layer(GeoLayer<? super T> layer) {
        layers.add(layer);
    }

    protected final void glow() {
        glow((frame, texture) -> texture);
    }

    /**
     * texture maps the frame and base texture to the glow texture for each render.
     */
    protected final void glow(BiFunction<GeoFrame, ResourceLocation, @Nullable ResourceLocation> texture) {
        addRenderLayer(GeoLayers.glow(this, () -> frame, texture));
    }

    protected final void hideShrunkBones() {
        layer(new HiddenBonesLayer<>());
    }


    @Override
    public final void render(T block, float pt, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // Resetting first keeps values from the previously drawn block out of this one.
        frame.reset();
        frame.light = light;
        // Model data is applied before extract(), so a subclass can overwrite what the model sets.
        if (getGeoModel() instanceof ModGeoModel<T> model) {
            model.data(block, frame);
        }

        animatable = block;
        partialTick = pt;
        this.overlay = overlay;
        buffers = buffer;

        extract(block, frame, pt);
        layers.extract(block, frame, pt);

        // The value enter() returns is handed to leave() in finally, so the binding ends even if
        // drawing throws.
        GeoFrame binding = frame.enter();
        try {
            Draw draw = Draw.of(buffer);

            Eye eye = Eye.current();

            draw(frame, pose, draw, eye);

            layers.draw(frame, pose, draw, eye);
        } finally {
            GeoFrame.leave(binding);
            buffers = null;
        }
    }


    // Vertical facings rotate around the block's centre instead of its base when pivotAtMiddle() is set.
    @Override
    protected void rotateBlock(Direction facing, PoseStack pose) {
        boolean centred = pivotAtMiddle() && facing.getAxis() == Direction.Axis.Y;
        if (centred) {
            pose.translate(0, 0.5, 0);
        }
        super.rotateBlock(facing, pose);
        if (centred) {
            pose.translate(0, -0.5, 0);
        }
    }


    @Override
    public void preRender(PoseStack pose, T stack, BakedGeoModel model, @Nullable MultiBufferSource buffer,
                          @Nullable VertexConsumer consumer, boolean re, float pt, int light, int overlay, int color) {
        super.preRender(pose, stack, model, buffer, consumer, re, pt, light, overlay, color);
        // Layers begin only on the first pass, not on re-renders.
        if (!re) {
            layers.begin(model, frame);
        }
    }

    @Override
    public void renderRecursively(PoseStack pose, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource buffer, VertexConsumer consumer, boolean re, float pt,
                                  int light, int overlay, int color) {
        layers.bones(bones -> bones(frame, bones));
        super.renderRecursively(pose, animatable, bone, renderType, buffer, consumer, re, pt, light, overlay, color);
    }

    @Override
    public void postRender(PoseStack pose, T stack, BakedGeoModel model, MultiBufferSource buffer,
                           @Nullable VertexConsumer consumer, boolean re, float pt, int light, int overlay, int color) {
        super.postRender(pose, stack, model, buffer, consumer, re, pt, light, overlay, color);
        if (!re) {
            layers.end();
        }
    }

    @Override
    public Color getRenderColor(T animatable, float pt, int light) {
        int tint = frame.tint;
        // Unpacks frame.tint as ARGB. 0x80FF0000 gives alpha 128, red 255, green 0, blue 0. The
        // unsigned shift keeps alpha in 0 to 255.
        return Color.ofARGB(tint >>> 24, (tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF);
    }
}
