package me.welbevik.unbound.mc.env.client;

import me.welbevik.unbound.mc.env.Env;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttribute;

/**
 * Client-side reader for environment values.
 *
 * <p>Reads values at a {@link Camera} position, falling back to the defaults when no level is loaded.</p>
 */
public final class CameraEnv {
  /**
   * Holds only static helpers and cannot be instantiated.
   */
  private CameraEnv() {
  }

  /**
   * Returns one environment value at the camera position.
   *
   * @param camera render camera
   * @param key    declared environment value
   * @param <V>    value type
   *
   * @return the value from {@link Env}, otherwise {@link Env#defaultValue(EnvironmentAttribute)} when no level is loaded
   */
  public static <V> V get(Camera camera, EnvironmentAttribute<V> key, float tickDelta) {
    // With no level loaded there is nothing to sample, so the declared default is returned.
    Minecraft minecraft = Minecraft.getInstance();
    return minecraft.level == null ? Env.defaultValue(key) : Env.get(minecraft.level, key, camera.position());
  }

  /**
   * Returns an environment value at the main camera.
   *
   * @param key          declared environment value
   * @param partialTick  render frame progress
   * @param <V>          value type
   *
   * @return the value from {@link Env}, otherwise {@link Env#defaultValue(EnvironmentAttribute)} when no level is loaded
   */
  public static <V> V get(EnvironmentAttribute<V> key, float partialTick) {
    // Samples at the game renderer's main camera, so values follow the view position.
    return get(Minecraft.getInstance().gameRenderer.mainCamera(), key, partialTick);
  }
}
