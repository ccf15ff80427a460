package me.welbevik.unbound.client;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.mc.client.Cam;
import me.welbevik.unbound.mc.env.client.Fog;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Fog for whatever cloud the camera is inside.
 *
 * <p>The colour comes from the cloud block itself (the same shape as {@link LiquidFog}).
 */
public final class CloudFog {
	/** Blocks of cloud before it is opaque. */
	private static final float VISIBILITY = 7f;

	private CloudFog() {}

	public static Vector3fc color(Camera camera) {
		CloudBlock cloud = cloudAt(Cam.entity(camera));
		int argb = cloud == null ? 0xFFFFFF : cloud.color();
		// Only the low 24 bits are used, and alpha is ignored. Outside a cloud the colour falls
		// back to white. For example, 0xFF8000 gives (1, 0.502, 0).
		return new Vector3f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
	}

	/** Where the fog stands. Spectators see further through it. */
	public static void setup(Fog fog, Camera camera, float renderDistance) {
		boolean spectator = Cam.entity(camera).isSpectator();
		// A negative start begins the fog behind the eye. Spectators also get half the render
		// distance instead of 7 blocks.
		fog.environmentalStart = spectator ? -8f : 0f;
		fog.environmentalEnd = spectator ? renderDistance * 0.5f : VISIBILITY;
		// Sky and cloud fog end with the environmental fog, so nothing shows past it.
		fog.skyEnd = fog.environmentalEnd;
		fog.cloudEnd = fog.environmentalEnd;
	}

	/**
	 * Whether the camera is inside a cloud and no other fog applies.
	 */
	public static boolean applies(@Nullable FogType mode, Entity entity) {
		// Any other fog type reported by the game, or a null one, wins over the cloud.
		return mode == FogType.NONE && cloudAt(entity) != null;
	}

	/**
	 * The cloud block the eye is inside, if there is one.
	 */
	private static @Nullable CloudBlock cloudAt(Entity entity) {
		BlockPos pos = BlockPos.containing(entity.getEyePosition());
		return entity.level().getBlockState(pos).getBlock() instanceof CloudBlock cloud ? cloud : null;
	}
}
