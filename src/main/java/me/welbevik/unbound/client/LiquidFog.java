package me.welbevik.unbound.client;

import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.mc.client.Cam;
import me.welbevik.unbound.mc.env.client.Fog;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * What the fog does while the camera is under a custom {@link Liquid}.
 *
 * <p>The colour and the distance are both data ({@code fog} and {@code sight} on the liquid).
 */
public final class LiquidFog {
	private LiquidFog() {}

	public static Vector3fc color(Camera camera) {
		Liquid liquid = at(camera);
		int argb = liquid == null ? 0xFFFFFF : liquid.fog();
		// The same RGB split as for clouds. Alpha is ignored, and the colour is white when there
		// is no liquid.
		return new Vector3f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
	}

	/** Where the fog stands. Spectators see further through liquid. */
	public static void setup(Fog fog, Camera camera, float renderDistance) {
		Liquid liquid = at(camera);
		Entity entity = Cam.entity(camera);
		// Sight is 8 blocks when no liquid is found.
		float sight = liquid == null ? 8f : liquid.sight();

		// A spectator's view ignores the liquid's own sight and heat.
		if (entity != null && entity.isSpectator()) {
			fog.environmentalStart = -8f;
			fog.environmentalEnd = renderDistance * 0.5f;
		} else if (liquid != null && liquid.hot()) {
			// Fire resistance clears hot liquids a little, as it does lava.
			boolean ward = entity instanceof LivingEntity living && living.hasEffect(MobEffects.FIRE_RESISTANCE);
			// With fire resistance, a hot liquid's sight is fixed at 5 blocks whatever the liquid
			// sets. Without it, the fog starts 0.25 blocks out and ends at the liquid's sight.
			fog.environmentalStart = ward ? 0f : 0.25f;
			fog.environmentalEnd = ward ? 5f : sight;
		} else {
			// Ordinary liquids start the fog 4 blocks behind the eye.
			fog.environmentalStart = -4f;
			fog.environmentalEnd = sight;
		}
		fog.skyEnd = fog.environmentalEnd;
		fog.cloudEnd = fog.environmentalEnd;
	}

	/**
	 * Whether the camera is under a custom liquid.
	 */
	public static boolean applies(Camera camera) {
		return at(camera) != null;
	}

	/**
	 * The liquid the camera is in, if there is one - only counted while the camera is below the
	 * liquid's surface in that block.
	 */
	private static @Nullable Liquid at(Camera camera) {
		ClientLevel level = Minecraft.getInstance().level;
		// Returns null before a level exists or before the camera has been set up.
		if (level == null || !camera.isInitialized()) return null;
		BlockPos pos = Cam.blockPos(camera);
		FluidState state = level.getFluidState(pos);
		Liquid liquid = Liquid.of(state);
		// The liquid surface is the block's base plus the fluid height. With the block at y=64 and
		// a height of 0.875, a camera at 64.9 is above the surface and gets null.
		return liquid == null || Cam.pos(camera).y >= pos.getY() + state.getHeight(level, pos) ? null : liquid;
	}
}
