package me.welbevik.unbound.mc.render.geo;

import me.welbevik.unbound.mc.gecko.Anims;

import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

/**
 * Tells whether a geo item's model is animated, so that its GUI icon keeps being drawn live instead
 * of being baked into a still picture that would freeze it.
 */
public final class IconMotion {

    private IconMotion() {
    }

    /**
     * Reads the controllers of the stack's own manager, as the stack's earlier draws have run them;
     * any of them running an animation moves the model.
     */
    public static boolean moves(GeoAnimatable animatable, ItemStack stack) {
        AnimatableManager<?> manager = animatable.getAnimatableInstanceCache().getManagerForId(GeoItem.getId(stack));
        for (AnimationController<?> controller : manager.getAnimationControllers().values()) {
            if (Anims.running(controller)) {
                return true;
            }
        }
        return false;
    }
}
