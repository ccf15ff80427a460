/*
 * Entity renderer base that fills a GeoFrame each render with interpolated position, light, camera
 * distance, shadow, age, height and head angles. It then lets the model, subclass and layers add
 * to the frame and draws the model and layers offset by the frame's dx, dy and dz. GeckoLib's
 * colour, overlay, render type, death rotation and shadow callbacks are final here and route
 * through the frame or overridable hooks. The fields current, yaw, partialTick and buffers carry
 * render() arguments to draw() and those hooks. Culling inflates the entity's box and falls back
 * to a fixed cube when that box is degenerate.
 */
package me.welbevik.unbound.mc.render.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

public abstract class GeoEntityBase<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {

    private final GeoFrame frame = new GeoFrame();
    private final GeoLayers<T> layers = new GeoLayers<>();

    /**
     * Non-null only during render(), so hooks fall back to animatable when GeckoLib calls them at
     * other times.
     */
    private @Nullable T current;
    private float yaw;
    private float partialTick;
    private MultiBufferSource buffers;
    /**
     * -1 means not yet captured. The first render copies shadowRadius here, and every later render
     * starts frame.shadow from it, so a subclass's frame changes do not pile up.
     */
    private float baseShadow = -1f;


    protected GeoEntityBase(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }


    protected void extract(T entity, GeoFrame frame, float pt) {
    }


    /**
     * The default draws the model once through GeckoLib with the stored render arguments.
     */
    protected void draw(GeoFrame frame, PoseStack pose, Draw draw, Eye eye) {
        super.render(current, yaw, partialTick, pose, buffers, frame.light);
    }


    /**
     * Runs after the game rotation, or on its own when rotateAsGame() returns false.
     */
    protected void rotate(GeoFrame frame, PoseStack pose) {
    }


    protected boolean rotateAsGame() {
        return true;
    }

    protected void bones(GeoFrame frame, Bones bones) {
    }

    /**
     * Calls the inherited getRenderColor rather than the final override, so it does not read
     * frame.tint back.
     */
    protected int color(T entity, float pt) {
        return super.getRenderColor(entity, pt, frame.light).argbInt();
    }

    protected int overlay(T entity, float u, float v) {
        return super.getPackedOverlay(entity, u, v);
    }

    /**
     * Falls back to animatable when GeckoLib asks for a render type outside render().
     */
    protected @Nullable RenderType renderType(GeoFrame frame, ResourceLocation texture) {
        return super.getRenderType(current != null ? current : animatable, texture, buffers, partialTick);
    }

    protected float deathRotation(GeoFrame frame) {
        return super.getDeathMaxRotation(current != null ? current : animatable);
    }


    protected final void layer(GeoLayer<? super T> layer) {
        layers.add(layer);
    }

    protected final void glow() {
        glow((frame, texture) -> texture);
    }

    /**
     * A frame that fails the test gets a null texture for that render.
     */
    protected final void glow(Predicate<GeoFrame> enabled) {
        glow((frame, texture) -> enabled.test(frame) ? texture : null);
    }

    protected final void glow(BiFunction<GeoFrame, ResourceLocation, @Nullable ResourceLocation> texture) {
        addRenderLayer(GeoLayers.glow(this, () -> frame, texture));
    }

    protected final void overlay(Function<GeoFrame, @Nullable ResourceLocation> texture) {
        addRenderLayer(GeoLayers.overlay(this, () -> frame, texture));
    }

    protected final void hideShrunkBones() {
        layer(new HiddenBonesLayer<>());
    }


    protected boolean affectedByCulling(T entity) {
        return true;
    }

    protected AABB getBoundingBoxForCulling(T entity, float delta) {
        return entity.getBoundingBoxForCulling();
    }

    /**
     * Checks in order: the entity's own distance test, then whether culling applies, then the
     * frustum.
     */
    public boolean shouldRender(T entity, Frustum culling, double cameraX, double cameraY, double cameraZ, float delta) {
        if (!entity.shouldRender(cameraX, cameraY, cameraZ)) {
            return false;
        }
        if (!affectedByCulling(entity) || entity.noCulling) {
            return true;
        }

        // Fall back to a fixed box around the entity when its own box is degenerate.
        AABB box = getBoundingBoxForCulling(entity, delta).inflate(0.5);
        if (box.hasNaN() || box.getSize() == 0) {
            box = new AABB(
                    entity.getX() - 2, entity.getY() - 2, entity.getZ() - 2,
                    entity.getX() + 2, entity.getY() + 2, entity.getZ() + 2
            );
        }
        return culling.isVisible(box);
    }

    public final boolean shouldRender(T entity, Frustum culling, double cameraX, double cameraY, double cameraZ) {
        // Uses the game's current partial tick as the delta.
        return shouldRender(entity, culling, cameraX, cameraY, cameraZ,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
    }


    @Override
    public final void render(T entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffer, int light) {
        if (baseShadow < 0f) {
            baseShadow = shadowRadius;
        }

        frame.reset();
        // Interpolates between the last and current tick. With pt 0.25, xOld 10 and x 12, x
        // becomes 10.5.
        frame.x = Mth.lerp(pt, entity.xOld, entity.getX());
        frame.y = Mth.lerp(pt, entity.yOld, entity.getY());
        frame.z = Mth.lerp(pt, entity.zOld, entity.getZ());

        frame.light = light;
        frame.distanceSq = entityRenderDispatcher.distanceToSqr(entity);
        frame.shadow = baseShadow;
        frame.age = entity.tickCount + pt;
        frame.height = entity.getBbHeight();
        frame.living = entity instanceof LivingEntity;

        if (entity instanceof LivingEntity living) {
            // Head yaw is stored relative to the body and wrapped. Head 350 and body 10 give 340,
            // which wraps to -20.
            float head = Mth.rotLerp(pt, living.yHeadRotO, living.yHeadRot);
            float body = Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot);
            frame.headYaw = Mth.wrapDegrees(head - body);
            frame.headPitch = living.getViewXRot(pt);
        }

        animatable = entity;
        current = entity;
        this.yaw = yaw;
        partialTick = pt;
        buffers = buffer;
        // The tint is set before the model's data() and extract(), so both can change it.
        frame.tint = color(entity, pt);

        if (getGeoModel() instanceof ModGeoModel<T> model) {
            model.data(entity, frame);
        }

        extract(entity, frame, pt);
        layers.extract(entity, frame, pt);

        GeoFrame binding = frame.enter();
        try {
            Eye eye = Eye.current();
            Draw draw = Draw.of(buffer);

            // The push and pop keep the dx, dy, dz offset from leaking into later rendering.
            pose.pushPose();
            pose.translate(frame.dx, frame.dy, frame.dz);

            draw(frame, pose, draw, eye);

            layers.draw(frame, pose, draw, eye);
            pose.popPose();
        } finally {
            GeoFrame.leave(binding);
            buffers = null;
            current = null;
        }
    }


    /**
     * Reads the shadow set for the current render, which subclasses may have changed in extract().
     */
    protected float getShadowRadius(T entity) {
        return frame.shadow;
    }

    @Override
    protected final void applyRotations(T entity, PoseStack pose, float age, float rotationYaw, float pt, float h) {
        if (rotateAsGame()) {
            // Living entities keep GeckoLib's yaw argument. Others use gameYaw().
            float game = entity instanceof LivingEntity ? rotationYaw : gameYaw(entity);
            super.applyRotations(entity, pose, age, game, pt, h);
        }
        rotate(frame, pose);
    }

    // Non-living entities riding a living one follow the vehicle's body yaw, nudged once it turns past 50 degrees.
    private float gameYaw(T entity) {
        if (entity.getVehicle() instanceof LivingEntity vehicle) {
            float body = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            // Example: body 120 gives facing -120, which clamps to -85. Since 85 is over 50, yaw
            // becomes -120 + -17 = -137. Body 30 gives yaw -30 with no nudge.
            float facing = Mth.clamp(Mth.wrapDegrees(-body), -85f, 85f);
            float yaw = -body;
            if (Math.abs(facing) > 50f) {
                yaw += facing * 0.2f;
            }
            return yaw;
        }
        // Entities that are not riding a living vehicle use their own visual yaw.
        return entity.getVisualRotationYInDegrees();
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
    public final Color getRenderColor(T animatable, float pt, int light) {
        int tint = frame.tint;
        // Unpacks frame.tint as ARGB, the same way as the block renderer. The unsigned shift keeps
        // alpha in 0 to 255.
        return Color.ofARGB(
                tint >>> 24,
                (tint >> 16) & 0xFF,
                (tint >> 8) & 0xFF,
                tint & 0xFF
        );
    }

    @Override
    public final int getPackedOverlay(T animatable, float u, float v) {
        return overlay(animatable, u, v);
    }

    @Override
    public final RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource buffer,
                                          float pt) {
        // Ignores the buffer and partial tick arguments and uses the frame and stored fields
        // instead.
        return renderType(frame, texture);
    }

    @Override
    protected final float getDeathMaxRotation(T animatable) {
        return deathRotation(frame);
    }
}
