package me.welbevik.unbound.mc.env.client;

import me.welbevik.unbound.mc.env.Env;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * Dimension effects backed by environment values.
 */
public final class EnvSkyEffects extends DimensionSpecialEffects {
  /**
   * Reused buffer that getSunriseColor returns, so its contents change on the next call and
   * callers must not keep it.
   */
  private final float[] sunrise = new float[4];

  public EnvSkyEffects() {
    // The base cloud level is not used for clouds here, because getCloudHeight reads Env instead.
    super(192f, true, SkyType.NORMAL, false, false);
  }

  private static @Nullable ClientLevel level() {
    return Minecraft.getInstance().level;
  }

  private static float partialTick() {
    // Partial tick of the current frame, for callers that receive none.
    return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
  }

  /**
   * The fog color at the camera, or the given color when no level is loaded.
   */
  public Vec3 getBrightnessDependentFogColor(Vec3 viewVector, float calculatedSunriseSunsetCurvedBrightness) {
    // Without a level the incoming color passes through unchanged.
    if (level() == null) return viewVector;

    // Only Env's fog color is used; the brightness argument is not applied.
    var skyColor = CameraEnv.get(Env.FOG_COLOR, partialTick());
    return new Vec3(skyColor.x(), skyColor.y(), skyColor.z());
  }

  public boolean isFoggyAt(int sectionX, int sectionZ) {
    // Always false, so no section gets the thick local fog.
    return false;
  }

  /**
   * The sunrise/sunset color at the camera, or null when none is shown.
   */
  @Override
  public float @Nullable [] getSunriseColor(float celestialAngle, float partialTicks) {
    if (level() == null) return null;

    var sunriseColor = CameraEnv.get(Env.SUNRISE_SUNSET_COLOR, partialTicks);
    // A non-positive alpha means no glow, and null tells the renderer to skip it.
    if (sunriseColor.w() <= 0) return null;

    sunrise[0] = sunriseColor.x();
    sunrise[1] = sunriseColor.y();
    sunrise[2] = sunriseColor.z();
    sunrise[3] = sunriseColor.w();
    return sunrise;
  }

  /**
   * The cloud height, or NaN when there is no level or the clouds are fully transparent.
   */
  public float getCloudHeight() {
    ClientLevel level = level();
    // Both cloud values are read for the level as a whole, not at the camera position.
    return level == null || Env.get(level, Env.CLOUD_COLOR).w() <= 0 ? Float.NaN : Env.get(level, Env.CLOUD_HEIGHT).floatValue();
  }
}
