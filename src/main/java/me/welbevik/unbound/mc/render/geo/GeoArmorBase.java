/*
 * Armour renderer base that gives subclasses the wearer's walk state and a Bones editor during
 * GeckoLib's render passes. On a pass that is not a re-render, preRender resets the shared frame
 * and starts the layers with the baked model. renderRecursively then hands bones() a Walk and the
 * Bones editor through the layers, and postRender ends the layers. Walk values come from the
 * current entity and from the humanoid base model's leg rotations.
 */
package me.welbevik.unbound.mc.render.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public abstract class GeoArmorBase<T extends Item & GeoItem> extends GeoArmorRenderer<T> {
    /**
     * Walk state of the wearer. Speed and stride come from the walk animation, age is ticks plus
     * partial tick, and the leg angles are the base model's negated xRot.
     */
    public record Walk(
            float speed, float age, float stride, boolean crouching,
            float rightLeg, float leftLeg) {}


    protected GeoArmorBase(GeoModel<T> model) {
        super(model);
    }


    /**
     * Override to pose armour bones. Edits go through Bones, so they can be restored afterwards.
     */
    protected void bones(Walk walk, Bones bones) {}


    /**
     * Shared with the glow layer through a supplier, so the layer reads the same frame this
     * renderer resets.
     */
    private final GeoFrame frame = new GeoFrame();
    private final GeoLayers<T> layers = new GeoLayers<>();

    /**
     * Adds a glow layer that keeps the base texture and lets layer choose the render type for it.
     */
    protected final void glow(Function<ResourceLocation, @Nullable RenderType> layer) {
        addRenderLayer(GeoLayers.glow(this, () -> frame, (frame, texture) -> texture, layer));
    }


    /**
     * A wearer that is not a LivingEntity gets zero speed, age and stride and is not crouching,
     * but still gets the leg angles when a base model is present.
     */
    private Walk walk() {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        // Without a base model both leg angles fall back to 0.
        float rightLeg = baseModel == null ? 0f : -baseModel.rightLeg.xRot;
        float leftLeg = baseModel == null ? 0f : -baseModel.leftLeg.xRot;
        if (currentEntity instanceof LivingEntity living) {
            return new Walk(living.walkAnimation.speed(pt), living.tickCount + pt,
                    living.walkAnimation.position(pt), living.isCrouching(), rightLeg, leftLeg);
        }
        return new Walk(0f, 0f, 0f, false, rightLeg, leftLeg);
    }


    @Override
    public void preRender(PoseStack pose, T stack, BakedGeoModel model, @Nullable MultiBufferSource buffer,
                          @Nullable VertexConsumer consumer, boolean re, float pt, int light, int overlay, int color) {
        super.preRender(pose, stack, model, buffer, consumer, re, pt, light, overlay, color);
        // The re flag marks a re-render, so the reset and begin happen only once per real render.
        if (!re) {
            frame.reset();
            layers.begin(model, frame);
        }
    }

    @Override
    public void renderRecursively(PoseStack pose, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource buffer, VertexConsumer consumer, boolean re, float pt,
                                  int light, int overlay, int color) {
        // walk() is built inside the callback, so it is computed only when GeoLayers actually
        // invokes it.
        layers.bones(bones -> bones(walk(), bones));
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

}
