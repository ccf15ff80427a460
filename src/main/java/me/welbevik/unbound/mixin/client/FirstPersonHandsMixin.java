/*
 * Skips drawing first-person hands and held items in some cases: during an observation that is
 * present enough, while the flight HUD is active, or while the local player rides a ship entity.
 */
package me.welbevik.unbound.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsMixin {

    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void unbound$hideHands(float partialTicks, PoseStack poseStack,
                                   SubmitNodeCollector nodeCollector, PlayerRenderState player,
                                   FirstPersonHandsAndItemsRenderState handsState, CallbackInfo ci) {
        Observation observation = Observation.current();
        Minecraft minecraft = Minecraft.getInstance();
        // hands are hidden while observing, in the flight HUD or when riding a ship
        if ((observation != null && observation.presence() > 0.3f)
                || FlightHud.active()
                || (minecraft.player != null && minecraft.player.getVehicle() instanceof ShipEntity)) {
            ci.cancel();
        }
    }
}
