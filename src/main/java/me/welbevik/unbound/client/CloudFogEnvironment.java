package me.welbevik.unbound.client;

import me.welbevik.unbound.block.CloudBlock;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The fog inside a cloud: applies while the entity's eye is in a cloud block, tinted
 * by that cloud's colour and ending a few blocks away.
 */
public final class CloudFogEnvironment extends FogEnvironment {

    /** Blocks you see into a cloud. */
    private static final float VISIBILITY = 7F;

    public CloudFogEnvironment() {}

    @Override
    public Vector3fc getBaseColor(ClientLevel level, Camera camera, int renderDistance,
                                  float partialTick) {
        CloudBlock cloud = cloudAt(camera.entity());
        // White is the fallback when no cloud is at the eye, since this is looked up again
        // separately from isApplicable.
        return ARGB.vector3fFromRGB24(cloud == null ? 0xFFFFFF : cloud.color());
    }

    @Override
    public void setupFog(FogData data, Camera camera, ClientLevel level,
                         float renderDistance, DeltaTracker deltaTracker) {
        // Spectators get a much wider view.
        data.environmentalStart = camera.entity().isSpectator() ? -8F : 0F;
        // Spectators see from 8 blocks behind the camera to half the render distance. For example,
        // 192 gives an end of 96.
        data.environmentalEnd = camera.entity().isSpectator()
                ? renderDistance * 0.5F
                : VISIBILITY;
        // Sky and clouds end at the same distance.
        data.skyEnd = data.environmentalEnd;
        data.cloudEnd = data.environmentalEnd;
    }

    @Override
    public boolean isApplicable(@Nullable FogType fogType, Entity entity) {
        // This applies only over atmospheric fog, so water, lava or similar fog types take
        // precedence over the cloud.
        return fogType == FogType.ATMOSPHERIC && cloudAt(entity) != null;
    }

    /** The cloud block at the entity's eye, if any. */
    private static @Nullable CloudBlock cloudAt(Entity entity) {
        // The eye position is floored to the block that contains it.
        BlockPos eye = BlockPos.containing(entity.getEyePosition());
        return entity.level().getBlockState(eye).getBlock() instanceof CloudBlock cloud
                ? cloud : null;
    }
}
