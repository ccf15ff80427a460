// Stand-in for Minecraft's FogEnvironment: one source of fog that applies under some conditions and sets the fog data.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public abstract class FogEnvironment {
    public abstract Vector3fc getBaseColor(ClientLevel level, Camera camera, int renderDistance, float partialTick);

    public abstract void setupFog(FogData data, Camera camera, ClientLevel level, float renderDistance,
                                  DeltaTracker deltaTracker);

    public abstract boolean isApplicable(@Nullable FogType fogType, Entity entity);
}
