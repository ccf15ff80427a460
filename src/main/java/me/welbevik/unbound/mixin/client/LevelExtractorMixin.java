/*
 * Adjusts the level render state after vanilla extraction has filled it, and makes ships the local
 * player is aboard count as visible. When extract finishes, the cloud colour goes through an alpha
 * fade from CloudVeil, then MomentScene, then EmitterScene, each receiving the previous result.
 * While FlightCamera.rocket() is non-null, the block overlay is also cleared.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.flight.FlightCamera;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.observe.CloudVeil;
import me.welbevik.unbound.client.space.emitter.EmitterScene;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

    /**
     * Shadowed so the injected code can edit the state vanilla just wrote, before anything reads
     * it after extract returns.
     */
    @Shadow @Final private LevelRenderState levelRenderState;

    @Inject(method = "extract", at = @At("TAIL"))
    private void unbound$fadeClouds(DeltaTracker deltaTracker, Camera camera,
                                    float partialTick, CallbackInfo ci) {
        // Only values below 1 change the colour, so the fade can dim clouds but never raise their
        // alpha. Example: alpha 200 at visibility 0.25 becomes round(50.0) = 50, and ARGB.color
        // keeps the RGB bits of the old colour.
        float visibility = CloudVeil.visibility();
        if (visibility < 1F) {
            int color = levelRenderState.cloudColor;
            levelRenderState.cloudColor = ARGB.color(Math.round(ARGB.alpha(color) * visibility), color);
        }
        // The order is fixed: MomentScene sees the faded colour, and EmitterScene sees
        // MomentScene's output.
        levelRenderState.cloudColor = MomentScene.clouds(levelRenderState.cloudColor);
        levelRenderState.cloudColor = EmitterScene.clouds(levelRenderState.cloudColor);
        if (FlightCamera.rocket() != null) levelRenderState.playerRenderState.blockOverlay = null;
    }

    @Inject(method = "isEntityVisible", at = @At("HEAD"), cancellable = true)
    private void unbound$seeOwnShip(Entity entity, Frustum frustum, double cameraX, double cameraY,
                                    double cameraZ, float partialTick, long gameTick,
                                    CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Skips the frustum test: a ShipEntity the player is aboard is reported visible whatever
        // the frustum says. Other entities, or a moment with no local player, fall through to
        // vanilla.
        if (player != null && entity instanceof ShipEntity && ShipEntity.aboard(entity, player)) {
            cir.setReturnValue(true);
        }
    }
}
