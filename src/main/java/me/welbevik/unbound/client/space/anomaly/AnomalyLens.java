package me.welbevik.unbound.client.space.anomaly;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Merger;
import me.welbevik.unbound.space.anomaly.PlanetNine;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * The gravitational lens of {@link PlanetNine}, drawn over the screen.
 *
 * <p>Two post pipelines share one parameter block: {@code anomaly_small} renders the screen into a small
 * target, and {@code anomaly_overlay} draws that back over the full screen with premultiplied alpha.
 * Any failure turns the effect off instead of crashing.</p>
 */
public final class AnomalyLens {
	@Nullable private static RenderPipeline small;
	@Nullable private static RenderPipeline overlay;
	@Nullable private static TextureTarget target;
	@Nullable private static GpuBuffer smallInfo;
	@Nullable private static GpuBuffer overlayInfo;
	// Three params buffers used in turn, so a frame does not overwrite parameters an earlier frame may
	// still be reading.
	private static final GpuBuffer[] PARAMS = new GpuBuffer[3];
	private static int paramIndex;

	private static int infoWidth;
	private static int infoHeight;
	/**
	 * Only the small target's width is tracked, because its height always follows from it (480
	 * gives 270, 960 gives 540).
	 */
	private static int infoSmall;

	/** Set once drawing fails; the lens then stays off. */
	private static boolean broken;

	public static boolean disabled;

	// The parameters computed last frame, kept for {@link #describe}.
	static final float[] SENT = new float[20];

	private AnomalyLens() {}

	/**
	 * Builds one of the two post pipelines, sampling {@code input + "Sampler"}.
	 */
	private static RenderPipeline pipeline(String shader, @Nullable BlendFunction blend, String input) {
		BindGroupLayout uniforms = BindGroupLayout.builder()
				.withUniform(input + "Sampler", UniformType.COMBINED_IMAGE_SAMPLER)
				.withUniform("SamplerInfo", UniformType.UNIFORM_BUFFER)
				.withUniform("AnomalyParams", UniformType.UNIFORM_BUFFER)
				.build();
		return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
				.withLocation(ModCommon.id("pipeline/" + shader))
				.withFragmentShader(ModCommon.id("post/" + shader))
				.withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
				.withBindGroupLayout(uniforms)
				.withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
				.build();
	}

	/**
	 * Projects {@link PlanetNine#CENTER} and fills the lens parameters, and says whether the lens has
	 * anything to draw.
	 */
	private static boolean params(Minecraft minecraft, float[] out) {
		// Every slot starts at zero, so a false return, or a missing ship in craft(), leaves zeros
		// in place.
		Arrays.fill(out, 0f);

		// Only in the solar system, with a player, and not while the deck view is active.
		if (minecraft.level == null || minecraft.player == null
				|| !SpaceMap.SOLAR_SYSTEM.equals(minecraft.level.dimension()) || DeckView.active()) return false;

		var camera = minecraft.gameRenderer.mainCamera();
		var eye = SpaceEye.position();
		var toAnomaly = PlanetNine.CENTER.subtract(eye);
		double distance = toAnomaly.length();
		// Degrees to radians. The result is tan of half the vertical field of view, which turns
		// angles into fractions of screen height.
		float tanHalf = (float) Math.tan(camera.getFov() * Mth.DEG_TO_RAD * 0.5);

		// Too close or too far away, the lens is not drawn at all.
		if (distance <= 12.0 || distance >= 60000.0) return false;

		// Angular radius of the shadow as seen from here.
		double theta = Math.asin(Math.min(0.995, 26.0 / distance * Math.sqrt(Math.max(0.0, 1.0 - 10.0 / distance))));

		var vp = camera.getViewRotationProjectionMatrix(new Matrix4f());
		// Only the direction is projected, scaled to render units.
		var dir = toAnomaly.scale(1.0 / distance);
		// The rotation-only view matrix is used, so a direction point 100 units out lands where
		// the anomaly appears on screen.
		var clip = vp.transform(new Vector4f((float) dir.x * 100f, (float) dir.y * 100f, (float) dir.z * 100f, 1f));
		if (clip.w <= 0) return false; // behind the camera

		// Maps clip space -1..1 to screen UV 0..1.
		float cx = clip.x / clip.w * 0.5f + 0.5f;
		float cy = clip.y / clip.w * 0.5f + 0.5f;
		// The shadow radius as a fraction of screen height. theta is capped at 1.4 so tan stays
		// finite. Example: theta 0.25 and a 70° field of view give 0.5 * 0.2553 / 0.7002 ≈ 0.182.
		float shadow = (float) (0.5 * Math.tan(Math.min(theta, 1.4)) / tanHalf);

		// Fades in with on-screen size, out past the screen edges and when close to the anomaly.
		float alpha = Mth.clamp((shadow * minecraft.getWindow().getHeight() - 2f) / 10f, 0f, 1f)
				* (1f - Mth.clamp((Math.max(Math.abs(cx - 0.5f) * 2f - 1f, Math.abs(cy - 0.5f) * 2f - 1f) - shadow * 6f) / 0.3f, 0f, 1f))
				* (float) Mth.clamp((distance - 120.0) / 60.0, 0.0, 1.0);

		// max(1, ...) avoids dividing by zero when the window has no height.
		float aspect = (float) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight());
		if (alpha > 0.001F && disk(eye, dir, distance, vp, cx, cy, aspect, tanHalf, out)) {
			out[0] = cx;
			out[1] = cy;
			out[2] = shadow;
			// Einstein ring radius.
			out[3] = shadow * 1.55f;
			out[4] = alpha;
			// The ship slots are filled only when the lens itself is drawn.
			craft(minecraft, camera, vp, tanHalf, out);
			return true;
		}

		return false;
	}

	/**
	 * Projects the disc around the anomaly and writes its screen axis direction and the two half-axes.
	 * False when it cannot be projected.
	 */
	private static boolean disk(Vec3 eye, Vec3 toward, double distance, Matrix4f vp,
			float cx, float cy, float aspect, float tanHalf, float[] out) {
		// Half the disc's extent, in logical units.
		var span = 160.0;
		// Two axes in the disc's plane: one across the view direction, one along it.
		Vec3 across = PlanetNine.AXIS.cross(toward);
		// When the view runs along the axis, the cross product vanishes and U is used as the
		// across axis instead.
		if (across.lengthSqr() < 1e-8) across = PlanetNine.U;
		across = across.normalize();
		var along = across.cross(PlanetNine.AXIS).normalize();

		float[] a = new float[2], b = new float[2], c = new float[2], d = new float[2];
		Vec3 at = PlanetNine.CENTER.subtract(eye);
		// All four rim points must be in front of the camera, or the disc is skipped.
		if (!screen(vp, at.add(across.scale(span)), a)
				|| !screen(vp, at.subtract(across.scale(span)), b)
				|| !screen(vp, at.add(along.scale(span)), c)
				|| !screen(vp, at.subtract(along.scale(span)), d)) return false;

		// Screen direction of the long axis, aspect-corrected.
		float ax = (a[0] - b[0]) * aspect, ay = a[1] - b[1];
		float reach = (float) Math.sqrt(ax * ax + ay * ay);
		// A collapsed long axis has no direction to normalise.
		if (reach < 1e-5f) return false;

		float width = Math.max(dist(a, cx, cy, aspect), dist(b, cx, cy, aspect));
		// The short half-axis, padded by a small angular margin.
		float pad = (float) (0.5 * Math.tan(12.0 / distance) / tanHalf);
		float length = Math.max(Math.max(dist(c, cx, cy, aspect), dist(d, cx, cy, aspect)), 0f) + pad;
		out[16] = ax / reach;
		out[17] = ay / reach;
		out[18] = width * 1.08f;
		// The short half-axis never exceeds the long one.
		out[19] = Math.min(width, length * 1.15f);
		return true;
	}

	/** Project one world-logical point to screen UV. false means behind the camera. */
	private static boolean screen(Matrix4f viewProj, Vec3 point, float[] out) {
		var clip = viewProj.transform(new Vector4f((float) point.x, (float) point.y, (float) point.z, 1f));
		if (clip.w <= 0f) return false;
		out[0] = clip.x / clip.w * 0.5f + 0.5f;
		out[1] = clip.y / clip.w * 0.5f + 0.5f;
		return true;
	}

	/** Aspect-corrected distance from a screen point to (cx, cy). */
	private static float dist(float[] p, float cx, float cy, float aspect) {
		float dx = (p[0] - cx) * aspect, dy = p[1] - cy;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The screen position the wave comes from: the dive direction while diving, otherwise the source of
	 * the current merger. A source off screen or behind the camera is pushed out to a fixed rim.
	 */
	private static void waveOrigin(Minecraft minecraft, float[] out) {
		out[10] = 0.5f;
		out[11] = 0.5f;
		Vec3 source;
		if (HoleClient.diving()) source = HoleClient.diveForward();
		else {
			var started = Merger.start(minecraft.level);
			if (started == null) return;
			source = Merger.source(started);
		}

		var vp = minecraft.gameRenderer.mainCamera().getViewRotationProjectionMatrix(new Matrix4f());
		var clip = vp.transform(new Vector4f((float) source.x * 100f, (float) source.y * 100f, (float) source.z * 100f, 1f));
		// Behind the camera only the direction of the projection is used.
		boolean front = clip.w > 0.001f;
		// Dividing by a w near zero or below zero would flip or blow up the point, so only the raw
		// direction is kept.
		float x = front ? clip.x / clip.w : clip.x;
		float y = front ? clip.y / clip.w : clip.y;
		float length = (float) Math.sqrt(x * x + y * y);
		float rim = 3.0f; // outside the screen
		// Example: clip (6, 8) has length 10 and is pulled in to (1.8, 2.4), which is UV (1.4,
		// 1.7). A zero-length direction points along +x instead.
		if (!front || length > rim) {
			x = length < 1e-5f ? rim : x / length * rim;
			y = length < 1e-5f ? 0f : y / length * rim;
		}
		out[10] = x * 0.5f + 0.5f;
		out[11] = y * 0.5f + 0.5f;
	}

	/** The screen position and size of the ship you ride, when there is one in front of the camera. */
	private static void craft(Minecraft minecraft, Camera camera, Matrix4f vp, float tanHalf, float[] out) {
		// Without a ship, slots 5 to 7 stay zero.
		if (!(minecraft.player.getVehicle() instanceof ShipEntity ship)) return;

		// Uses the interpolated position relative to the camera, matching the rotation-only
		// matrix.
		var toShip = ship.getPosition(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false))
				.add(0, ship.getBbHeight() * 0.5, 0).subtract(camera.position());
		double range = toShip.length();
		// A very near ship would give an unbounded radius.
		if (range < 0.5) return;

		var clip = vp.transform(new Vector4f((float) toShip.x, (float) toShip.y, (float) toShip.z, 1f));
		if (clip.w <= 0) return;

		// A radius from the bounding box, large enough to cover the hull.
		float radius = Math.max(ship.getBbWidth(), ship.getBbHeight()) * 1.2f;
		// An off-screen ship lands just outside the screen instead of far away.
		out[5] = Mth.clamp(clip.x / clip.w * 0.5f + 0.5f, -0.5f, 1.5f);
		out[6] = Mth.clamp(clip.y / clip.w * 0.5f + 0.5f, -0.5f, 1.5f);
		// Example: radius 6 at range 30 with tanHalf 0.7 gives 6 / 30 / 1.4 ≈ 0.143 of screen
		// height.
		out[7] = Mth.clamp((float) (radius / range / (2.0 * tanHalf)), 0.0f, 1.5f);
	}

	/** Draws the lens over the screen target, or nothing when there is nothing to show. */
	public static void draw(RenderTarget screen) {
		// broken is never cleared, so one failure turns the lens off for the rest of the session.
		if (broken || disabled || !Quality.post()) return;
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || !SpaceMap.SOLAR_SYSTEM.equals(minecraft.level.dimension())
				|| DeckView.active()) return;

		// Layout: 0-1 lens centre, 2 shadow, 3 ring, 4 alpha, 5-7 craft, 8-15 wave and flash,
		// 16-19 disc.
		var values = new float[20];
		boolean lensing = params(minecraft, values);
		// The wave and flash values come from AnomalyEffects.
		float[] effect = AnomalyEffects.screen();
		values[8] = effect[0];
		values[9] = effect[1];
		values[10] = effect[2];
		values[11] = effect[3];
		values[12] = effect[4];
		values[13] = effect[5];
		values[14] = effect[6];
		values[15] = effect[7];
		// waveOrigin replaces slots 10 and 11. If there is no dive and no merger, they become the
		// screen centre.
		if (values[8] > 0.001f) waveOrigin(minecraft, values);
		// The snapshot is taken even on frames where nothing is drawn.
		System.arraycopy(values, 0, SENT, 0, 20);
		// No disc, no wave and no flash: nothing to draw.
		if (!lensing && values[8] <= 0.001f && values[12] <= 0.001f) return;

		try {
			if (small == null || overlay == null) {
				small = pipeline("anomaly_small", null, "In");
				overlay = pipeline("anomaly_overlay", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA, "Small");
			}
			// Compile failure is thrown so the catch below switches the lens off.
			if (RenderSystem.getCompiledPipelineNullable(small) == null
					|| RenderSystem.getCompiledPipelineNullable(overlay) == null) {
				throw new IllegalStateException("anomaly lens pipelines did not compile");
			}

			var screenView = screen.getColorTextureView();
			// A missing screen view skips only this frame and does not set broken.
			if (screenView == null) return;

			// The small target is rebuilt only when its size changes.
			int width = Quality.postScale() < 0.75F ? 480 : 960;
			int height = Quality.postScale() < 0.75F ? 270 : 540;
			if (target == null || target.width != width || target.height != height) {
				// The old target's buffers are released before it is replaced.
				if (target != null) target.destroyBuffers();
				target = new TextureTarget("Anomaly lens", width, height, GpuFormat.RGBA8_UNORM, null);
			}
			if (smallInfo == null || overlayInfo == null) {
				smallInfo = RenderSystem.getDevice().createBuffer(() -> "Anomaly lens small info", 136, 32L);
				overlayInfo = RenderSystem.getDevice().createBuffer(() -> "Anomaly lens overlay info", 136, 32L);
			}
			// infoWidth starts at 0, so both blocks are written on the first frame.
			if (infoWidth != screen.width || infoHeight != screen.height || infoSmall != width) {
				info(smallInfo, width, height, screen.width, screen.height);
				// The overlay's block is the mirror of the small one: its own size is the screen,
				// and its source is the small target.
				info(overlayInfo, screen.width, screen.height, width, height);
				infoWidth = screen.width;
				infoHeight = screen.height;
				infoSmall = width;
			}

			GpuBuffer params = upload(values);
			var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

			// The small pass must run first, because the overlay samples the target it writes.
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "Anomaly lens small", target.getColorTextureView(), Optional.empty())) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(small));
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("SamplerInfo", smallInfo);
				pass.setUniform("InSampler", screenView, sampler);
				pass.setUniform("AnomalyParams", params);
				// Three vertices for the full-screen triangle of the screenquad shader.
				pass.draw(3, 1, 0, 0);
			}
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "Anomaly lens overlay", screenView, Optional.empty())) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(overlay));
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("SamplerInfo", overlayInfo);
				pass.setUniform("SmallSampler", target.getColorTextureView(), sampler);
				pass.setUniform("AnomalyParams", params);
				pass.draw(3, 1, 0, 0);
			}
		} catch (RuntimeException e) {
			// Any failure turns the lens off for good instead of failing every frame.
			broken = true;
			ModCommon.LOGGER.warn("Anomaly lens is off: its passes could not be drawn", e);
		}
	}

	/**
	 * Writes the parameters into the next buffer in the rotation and returns it.
	 */
	private static GpuBuffer upload(float[] values) {
		// Advances before use, so the first buffer used is index 1.
		paramIndex = (paramIndex + 1) % PARAMS.length;
		if (PARAMS[paramIndex] == null) {
			PARAMS[paramIndex] = RenderSystem.getDevice().createBuffer(() -> "Anomaly lens params", 136, 80L);
		}
		GpuBuffer buffer = PARAMS[paramIndex];
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// 80 bytes is five vec4 of 16 bytes, which covers all 20 floats in order; values must
			// hold at least 20.
			var data = Std140Builder.onStack(stack, 80);
			for (int i = 0; i < 5; i++) {
				data.putVec4(values[i * 4], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
			}
			var raw = data.get();
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, raw.remaining()), raw);
		}
		return buffer;
	}

	/** Writes a pass's own size and its source's size into its SamplerInfo block. */
	private static void info(GpuBuffer buffer, int ownWidth, int ownHeight, int sourceWidth, int sourceHeight) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			var data = Std140Builder.onStack(stack, 32)
					.putVec2(ownWidth, ownHeight)
					.putVec2(sourceWidth, sourceHeight)
					.get();
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, data.remaining()), data);
		}
	}

	/**
	 * A one-line summary of the parameters computed last frame, for debugging.
	 */
	public static String describe() {
		// Slots 10, 11 and 13 to 15 are not shown.
		return String.format(Locale.ROOT,
				"lens at %.3f,%.3f shadow=%.4f einstein=%.4f strength=%.2f craft=%.3f,%.3f r=%.3f wave=%.2f@%.2f flash=%.2f disk=%.2f,%.2f %.3fx%.3f broken=%s post=%s",
				SENT[0], SENT[1], SENT[2], SENT[3], SENT[4], SENT[5], SENT[6], SENT[7],
				SENT[8], SENT[9], SENT[12], SENT[16], SENT[17], SENT[18], SENT[19],
				broken, Quality.post());
	}
}
