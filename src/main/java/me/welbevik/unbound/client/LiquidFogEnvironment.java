/*
 * Every fog hook looks up the liquid again through at, which reads the client level's fluid at the
 * camera block and rejects a camera above that fluid's surface. isApplicable relies on that lookup
 * alone. getBaseColor tints with the liquid's fog colour, or white. setupFog picks distances for
 * spectators, hot liquids and the rest, then copies the end to sky and clouds.
 */
package me.welbevik.unbound.client;

import me.welbevik.unbound.liquid.Liquid;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The fog a liquid brings while the camera is under its surface, coloured and
 * limited by the liquid's own fog colour and sight distance.
 */
public final class LiquidFogEnvironment extends FogEnvironment {

    public LiquidFogEnvironment() {}

    /** The liquid the camera is in, or null when the camera is above the fluid's
     *  surface in its block. */
    private static @Nullable Liquid at(Camera camera) {
        // With no level, or before the camera is initialised, there is nothing to sample, so no
        // liquid applies.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !camera.isInitialized()) return null;
        BlockPos pos = camera.blockPosition();
        FluidState state = level.getFluidState(pos);
        Liquid liquid = Liquid.of(state);
        if (liquid == null) return null;
        // The camera height is a fraction of the block: for a block at y 64 with height 0.875, a
        // camera at y 64.9 is above the surface and gets no liquid fog, while one at 64.5 does.
        if (camera.position().y >= pos.getY() + state.getHeightForCamera(level, pos))
            return null;
        return liquid;
    }

    @Override
    public Vector3fc getBaseColor(ClientLevel level, Camera camera, int renderDistance,
                                  float partialTick) {
        Liquid liquid = at(camera);
        return ARGB.vector3fFromRGB24(liquid == null ? 0xFFFFFF : liquid.fog());
    }

    @Override
    public void setupFog(FogData data, Camera camera, ClientLevel level,
                         float renderDistance, DeltaTracker deltaTracker) {
        Liquid liquid = at(camera);
        Entity entity = camera.entity();
        // Eight blocks is the fallback sight when the camera is in no liquid.
        float sight = liquid == null ? 8F : liquid.sight();
        // Spectators see half the render distance, whatever the liquid.
        if (entity != null && entity.isSpectator()) {
            data.environmentalStart = -8F;
            data.environmentalEnd = renderDistance * 0.5F;
        } else if (liquid != null && liquid.hot()) {
            // Hot liquids: fire resistance gives a fixed five-block view.
            boolean ward = entity instanceof LivingEntity living
                    && living.hasEffect(MobEffects.FIRE_RESISTANCE);
            // Without fire resistance, a hot liquid's fog starts a quarter block out and ends at
            // the liquid's own sight.
            data.environmentalStart = ward ? 0.0F : 0.25F;
            data.environmentalEnd = ward ? 5.0F : sight;
        } else {
            data.environmentalStart = -4.0F;
            data.environmentalEnd = sight;
        }
        data.skyEnd = data.environmentalEnd;
        data.cloudEnd = data.environmentalEnd;
    }

    @Override
    public boolean isApplicable(@Nullable FogType fogType, Entity entity) {
        // The fog type and entity passed in are ignored; the answer comes from the game renderer's
        // main camera alone.
        return at(Minecraft.getInstance().gameRenderer.mainCamera()) != null;
    }
}
