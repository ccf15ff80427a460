package me.welbevik.unbound.mc.env.client;

import com.mojang.blaze3d.systems.RenderSystem;

import me.welbevik.unbound.client.CloudFog;
import me.welbevik.unbound.client.LiquidFog;
import me.welbevik.unbound.mc.env.Env;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Client-side helpers for reading and writing the shader fog state held by {@link RenderSystem}.
 *
 * <p>Env values replace the atmospheric fog in Env-owned levels; elsewhere they only apply when they
 * differ from the defaults.</p>
 *
 * @see Fog
 */
public final class Fogs {
  /**
   * Number of sample intervals over the fit range, giving 33 points from 0 to the end.
   */
  private static final int SAMPLES = 32;

  private Fogs() {
  }

  /**
   * Same as {@link #current()}; the argument is ignored.
   */
  public static Fog of(Object scope) {
    return current();
  }

  /**
   * Snapshots the fog most recently applied to the shader program.
   */
  public static Fog current() {
    var fog = new Fog();
    fog.environmentalStart = RenderSystem.getShaderFogStart();
    fog.environmentalEnd = RenderSystem.getShaderFogEnd();
    // The shader keeps one start/end pair, so the render-distance, sky and cloud values all begin
    // as copies of it.
    fog.renderDistanceStart = fog.environmentalStart;
    fog.renderDistanceEnd = fog.environmentalEnd;
    fog.skyEnd = fog.environmentalEnd;
    fog.cloudEnd = fog.environmentalEnd;

    var color = RenderSystem.getShaderFogColor();
    // The color array is read as red, green, blue, alpha.
    fog.color.set(color[0], color[1], color[2], color[3]);
    return fog;
  }

  /**
   * Builds one frame's fog from the current shader fog, then liquid fog, cloud fog, or Env's
   * atmospheric values, whichever applies first.
   */
  public static Fog frame(Camera camera, ClientLevel level, float farPlaneDistance, float partialTick) {
    var fog = current();
    // Until the atmosphere fog has set it.
    fog.cloudEnd = Float.NaN;

    // The entity may be null, which skips the cloud check and the effect checks.
    var entity = camera.getEntity();
    // Liquid fog wins over cloud fog, which wins over air fog; only the first match writes the
    // fog.
    if (LiquidFog.applies(camera)) LiquidFog.setup(fog, camera, farPlaneDistance);
    else if (entity != null && CloudFog.applies(camera.getFluidInCamera(), entity)) CloudFog.setup(fog, camera, farPlaneDistance);
    else if (atmospheric(camera, entity) && Env.owns(level)) {
      fog.environmentalStart = CameraEnv.get(camera, Env.FOG_START_DISTANCE, partialTick).floatValue();
      fog.environmentalEnd = CameraEnv.get(camera, Env.FOG_END_DISTANCE, partialTick).floatValue();
      // Sky fog never ends past the far plane.
      fog.skyEnd = Math.min(farPlaneDistance, CameraEnv.get(camera, Env.SKY_FOG_END_DISTANCE, partialTick).floatValue());
      fog.cloudEnd = CameraEnv.get(camera, Env.CLOUD_FOG_END_DISTANCE, partialTick).floatValue();
    } else if (atmospheric(camera, entity)) {
      float start = CameraEnv.get(camera, Env.FOG_START_DISTANCE, partialTick).floatValue();
      float end = CameraEnv.get(camera, Env.FOG_END_DISTANCE, partialTick).floatValue();
      // Only override the fog when the values differ from the defaults.
      if (start != Env.defaultValue(Env.FOG_START_DISTANCE).floatValue()
        || end != Env.defaultValue(Env.FOG_END_DISTANCE).floatValue()) {
        fog.environmentalStart = start;
        fog.environmentalEnd = end;
        fog.cloudEnd = CameraEnv.get(camera, Env.CLOUD_FOG_END_DISTANCE, partialTick).floatValue();
      }
    }
    return fog;
  }

  /**
   * Installs the composed fog into the shader program.
   *
   * <p>Distances clamp to the render distance end. The sky pass only sets the end; other passes also
   * record the cloud fog end and set a fitted start.</p>
   */
  public static void apply(Fog fog, boolean sky) {
    // The sky pass leaves the recorded cloud end as set by the last other pass, for clouds() to
    // read.
    if (!sky) cloudEnd = fog.cloudEnd;
    if (sky) RenderSystem.setShaderFogEnd(Math.min(fog.skyEnd, fog.renderDistanceEnd));
    else {
      // The environmental end never exceeds the render distance end.
      float end = Math.min(fog.environmentalEnd, fog.renderDistanceEnd);
      // The shader takes one linear ramp, so a start is fitted to match both combined fogs.
      RenderSystem.setShaderFogStart(start(fog, end));
      RenderSystem.setShaderFogEnd(end);
    }
    RenderSystem.setShaderFogColor(fog.color.x(), fog.color.y(), fog.color.z(), fog.color.w());
  }

  /**
   * The start for one end distance: the linear fog start that best fits, by least squares over
   * sampled distances, the combined environmental and render-distance fog up to this end.
   *
   * <p>A coarse search is refined by a finer one around the best candidate; the result is cached
   * for repeated inputs.</p>
   */
  static float start(Fog fog, float end) {
    // A zero or negative end fits nothing, so the start is 0.
    if (end <= 0f) return 0f;
    // Exact float comparison of all five inputs; lastEnd starts as NaN, so the first call never
    // hits.
    if (end == lastEnd
      && fog.environmentalStart == lastEnvStart && fog.environmentalEnd == lastEnvEnd
      && fog.renderDistanceStart == lastDrawStart && fog.renderDistanceEnd == lastDrawEnd) return lastStart;

    float[] target = new float[SAMPLES + 1];
    for (int i = 0; i <= SAMPLES; i++) {
      float distance = end * i / SAMPLES;
      // The target is the stronger of the two fog ramps at each distance.
      target[i] = Math.max(linear(distance, fog.environmentalStart, fog.environmentalEnd), linear(distance, fog.renderDistanceStart, fog.renderDistanceEnd));
    }

    float bestStart = 0f, bestError = Float.MAX_VALUE;
    // Pass one tries 65 starts from -end to end; for end 64, step 2 gives -64, -62, up to 64. Pass
    // two tries 33 starts within one step of the best, here 0.125 apart.
    float step = 2f * end / 64f;
    for (int pass = 0; pass < 2; pass++) {
      float center = pass == 0 ? -end : bestStart - step;
      int steps = pass == 0 ? 64 : 32;
      float delta = pass == 0 ? step : 2f * step / steps;
      for (int i = 0; i <= steps; i++) {
        // Keeps the start below the end, so the fitted ramp has nonzero length.
        float start = Math.min(center + i * delta, end - .01f);
        float error = 0f;
        for (int j = 0; j <= SAMPLES; j++) {
          float difference = linear(end * j / SAMPLES, start, end) - target[j];
          error += difference * difference;
        }
        // Strict comparison keeps the earliest candidate when errors tie.
        if (error < bestError) {
          bestError = error;
          bestStart = start;
        }
      }
    }

    lastEnd = end;
    lastEnvStart = fog.environmentalStart;
    lastEnvEnd = fog.environmentalEnd;
    lastDrawStart = fog.renderDistanceStart;
    lastDrawEnd = fog.renderDistanceEnd;
    lastStart = bestStart;
    return bestStart;
  }

  /**
   * NaN never equals anything, so the cache starts empty.
   */
  private static float lastEnd = Float.NaN;
  private static float lastEnvStart, lastEnvEnd, lastDrawStart, lastDrawEnd, lastStart;

  private static float linear(float distance, float start, float end) {
    // Result is in 0..1; with start equal to end the branches return 0 or 1 before any division.
    return distance <= start ? 0f : distance >= end ? 1f : (distance - start) / (end - start);
  }

  /**
   * NaN means no cloud fog end is recorded, and clouds() then leaves the shader fog as it is.
   */
  private static float cloudEnd = Float.NaN;

  /**
   * Upper limit, in blocks, for the cloud fog end.
   */
  private static final float CLOUD_REACH = 288f;

  /**
   * Stretches fog over the clouds for the cloud pass and returns what {@link #restore} undoes.
   *
   * <p>The end becomes the cloud fog end, capped at {@link #CLOUD_REACH} and never below the current
   * end; the start is at most half of the new end.</p>
   */
  public static float[] clouds() {
    // The current start and end, handed back for restore.
    float[] uniform = {RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd()};
    if (!Float.isNaN(cloudEnd)) {
      // With end 100 and cloudEnd 400 the new end is max(100, min(400, 288)) = 288, and the start
      // is at most 144.
      float end = Math.max(uniform[1], Math.min(cloudEnd, CLOUD_REACH));
      RenderSystem.setShaderFogStart(Math.min(uniform[0], end * .5f));
      RenderSystem.setShaderFogEnd(end);
    }
    return uniform;
  }

  /**
   * Expects the start/end array returned by clouds().
   */
  public static void restore(float[] uniform) {
    RenderSystem.setShaderFogStart(uniform[0]);
    RenderSystem.setShaderFogEnd(uniform[1]);
  }

  /** Shortcut for {@link #apply(Fog, boolean)} outside the sky pass. */
  public static void apply(Fog fog) {
    apply(fog, false);
  }

  /**
   * The liquid or cloud fog color at the camera, or null when neither applies.
   */
  public static @Nullable Vector3fc color(Camera camera) {
    var entity = camera.getEntity();
    // Uses the same priority as frame: liquid before cloud.
    if (LiquidFog.applies(camera)) return LiquidFog.color(camera);
    if (entity != null && CloudFog.applies(camera.getFluidInCamera(), entity)) return CloudFog.color(camera);
    return null;
  }

  /**
   * Whether air fog applies here: the camera is in no fluid and the entity has neither blindness
   * nor darkness.
   */
  private static boolean atmospheric(Camera camera, @Nullable Entity entity) {
    // Any camera fog type other than NONE rules out air fog.
    if (camera.getFluidInCamera() != FogType.NONE) return false;
    if (entity instanceof LivingEntity living
      && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return false;
    return true;
  }

  static Minecraft minecraft() {
    return Minecraft.getInstance();
  }
}
