package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.creature.watch.WatchRing;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Glow effects drawn around a watch ring: the spinning ring plane, the core bloom, and the aim
 * line and ground mark while it has a target. All values are computed once per frame in
 * {@link #of} and carried to the renderer on one data ticket.
 */
final class RingGlow {

	private static final Identifier HALO = ModCommon.id("textures/entity/drift/halo.png");
	private static final Identifier RING = ModCommon.id("textures/entity/drift/ring.png");
	private static final Identifier FLARE = ModCommon.id("textures/entity/drift/flare.png");

	/**
	 * One ticket carries the whole Frame, so the renderer reads every animation value from a
	 * single entry.
	 */
	static final DataTicket<Frame> TICKET = DataTicket.create(ModCommon.id("ring_glow").toString(), Frame.class);

	private static final int COLOR = 0x8CF0F4;

	/** Ring-local. {@code y} is the hull center. */
	private static final float HULL_Y = 1.0625f;

	record Frame(
			Vector3f core,
			Vector3f normal,
			/** Ring-plane spin. */
			float spin,
			/** Halo brightness. */
			float halo,
			/** Glow-ring brightness. */
			float ring,
			/** Core bloom. */
			float flare,
			float flareSize,
			/** Ring-local vector from the ring's origin to the target's body, or null. */
			@Nullable Vector3f aim,
			/** Aim-line alpha. */
			float aimAlpha,
			/** Spawn flash, 1 decaying to 0. */
			float arrival,
			/** Where the ring is. */
			Vec3 origin,
			/** Ground-mark center, or null. */
			@Nullable Vector3f mark,
			float markRadius,
			float markAlpha,
			/** Lock ripple, 0 at the start and out to 1. */
			float ripple) {
	}

	private RingGlow() {
	}

	/** Computes the frame's animation values for the given partial tick. */
	static Frame of(WatchRing ring, float partialTick) {
		Vec3 origin = ring.getPosition(partialTick);

		Vector3f core = new Vector3f(0.0f, HULL_Y, 0.0f);

		// The plane normal follows the body yaw.
		float bodyYaw = Mth.rotLerp(partialTick, ring.yBodyRotO, ring.yBodyRot) * Mth.DEG_TO_RAD;
		Vector3f normal = new Vector3f(-Mth.sin(bodyYaw), 0.0f, Mth.cos(bodyYaw));

		// Seconds since spawn, at 20 ticks per second.
		float time = (ring.tickCount + partialTick) / 20.0f;

		// One full turn every 8 seconds: at time 8 the spin is 2π.
		float spin = time * (float) (Math.PI * 2.0) / 8.0f;

		// Ticks spent in the current state. It drives the charge ramp and the ripple period.
		float age = ring.stateTicks() + partialTick;

		float halo = 0.1f;
		float ringBright = 0.55f;
		float flare = 0.35f;
		float flareSize = 1.0f;
		Vector3f aim = null;
		float aimAlpha = 0.0f;
		Vector3f mark = null;
		float markRadius = 0.0f;
		float markAlpha = 0.0f;
		float ripple = 0.0f;

		// Every value starts at the idle default above. Each case overwrites what its state
		// changes.
		switch (ring.state()) {
			case 1 -> {
				// Charging on the target: everything brightens over one second.
				float charge = Mth.clamp(age / 20.0f, 0.0f, 1.0f);
				halo = 0.35f + 0.55f * charge;
				ringBright = 0.7f + 0.3f * charge;
				flare = 0.5f + 0.5f * charge;
				flareSize = 1.0f + 1.8f * charge;

				Entity target = ring.aimed();
				if (target != null) {
					// Aims at 55% of the target's height rather than at its feet.
					Vec3 tracked = target.getPosition(partialTick).add(0.0, target.getBbHeight() * 0.55, 0.0);
					Vec3 rel = tracked.subtract(origin);
					aim = new Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
					// Flickering line that fades in with the charge.
					aimAlpha = charge * (0.6f + 0.4f * Mth.sin(time * 40.0f));

					Vector3f spot = feet(target, origin, partialTick);
					mark = spot;
					// Shrinks from wide to tight as the charge builds.
					markRadius = Mth.lerp(charge * charge, 4.5f, 1.2f);
					markAlpha = 0.4f + 0.6f * charge;
				}
			}
			case 2 -> {
				// Locked: fast pulse.
				float beat = 0.85f + 0.15f * Mth.sin(time * 55.0f);
				halo = 0.9f * beat;
				ringBright = 1.0f;
				flare = beat;
				flareSize = 2.4f;

				Entity target = ring.aimed();
				if (target != null) {
					mark = feet(target, origin, partialTick);
					markRadius = 1.2f;
					markAlpha = beat;
					// A ring leaving the mark every half second.
					ripple = (age % 10.0f) / 10.0f;
				}
			}
			case 3 -> {
				// Dimmer everywhere.
				halo = 0.15f;
				ringBright = 0.3f + 0.1f * Mth.sin(time * 3.0f);
				flare = 0.2f;
				flareSize = 0.8f;
			}
			default -> {
				float breath = 0.5f + 0.5f * Mth.sin(time * 1.6f);
				halo = 0.1f + 0.05f * breath;
				ringBright = 0.55f + 0.15f * breath;
				flare = 0.35f + 0.15f * breath;
			}
		}

		// Dying: halo and ring fade out while the core flares and shrinks.
		if (!ring.isAlive()) {
			// Overrides whatever the state switch set. Over 12 ticks the flare goes from 2 to 1
			// and its size from 3 to 0.9. Values above 1 are clamped later in alpha().
			float t = Mth.clamp((ring.deathTime + partialTick) / 12.0f, 0.0f, 1.0f);
			halo = 1.0f - t;
			ringBright = 1.0f - t;
			flare = 1.0f + (1.0f - t);
			flareSize = 3.0f * (1.0f - t * 0.7f);
		}

		// Starts at 1 on the first tick and reaches 0 after 20 ticks. At tickCount 10 it is 0.5.
		float arrival = Mth.clamp(1.0f - (ring.tickCount + partialTick) / 20.0f, 0.0f, 1.0f);

		return new Frame(core, normal, spin, halo, ringBright, flare, flareSize, aim, aimAlpha, arrival, origin, mark, markRadius, markAlpha, ripple);
	}

	/** Ring-local position of the target's feet, lifted slightly off the ground. */
	private static Vector3f feet(Entity target, Vec3 origin, float partialTick) {
		Vec3 p = target.getPosition(partialTick).subtract(origin);
		return new Vector3f((float) p.x, (float) p.y + 0.07f, (float) p.z);
	}

	/** Ring-local, like everything else in this pose stack. */
	static void submit(Frame frame, PoseStack poseStack, SubmitNodeCollector submits, CameraRenderState camera) {
		// Nothing from this effect is drawn in the shadow pass.
		if (RenderCompat.shadowPass()) {
			return;
		}

		// Distance from the camera to the hull center in world space, used by both fade checks
		// below.
		double range = camera.pos.distanceTo(frame.origin().add(0.0, HULL_Y, 0.0));

		// The ground mark under the target, drawn at any camera distance.
		Vector3f mark = frame.mark();
		if (mark != null && frame.markAlpha() > 0.02f) {
			Vector3f ex = new Vector3f(1.0f, 0.0f, 0.0f);
			Vector3f ez = new Vector3f(0.0f, 0.0f, 1.0f);

			// The quad's edge is 2.5 times the mark radius. The locked radius of 1.2 gives a quad
			// 3 units wide.
			plane(submits, poseStack, RING, mark, ex, ez, frame.markRadius() * 2.5f, frame.spin() * 3.0f, alpha(frame.markAlpha() * 0.9f));
			// A fixed-size ring counter-rotating inside it.
			plane(submits, poseStack, RING, mark, ex, ez, 1.6500001f, -frame.spin() * 2.0f, alpha(frame.markAlpha() * 0.6f));

			if (frame.ripple() > 0.0f) {
				// Expanding ripple that fades as it grows.
				float reach = Mth.lerp(frame.ripple(), 1.2f, 3.6000001f);
				plane(submits, poseStack, RING, mark, ex, ez, reach * 2.5f, frame.spin(), alpha(frame.markAlpha() * (1.0f - frame.ripple()) * 0.7f));
			}
		}

		// The rest fades out when the camera is close to the core.
		float near = (float) Mth.clamp((range - 1.5) / 2.5, 0.0, 1.0);
		if (near <= 0.0f) {
			return;
		}

		Quaternionf face = new Quaternionf(camera.orientation);

		// The ring plane, perpendicular to the body normal.
		Vector3f ex = new Vector3f(frame.normal()).cross(0.0f, 1.0f, 0.0f);
		if (ex.lengthSquared() < 1.0e-6f) {
			ex.set(1.0f, 0.0f, 0.0f);
		}
		ex.normalize();
		// Perpendicular to both the normal and ex, so ex and ey span the plane that faces along
		// the normal.
		Vector3f ey = new Vector3f(ex).cross(frame.normal()).normalize();

		plane(submits, poseStack, RING, frame.core(), ex, ey, 1.7f, frame.spin(), alpha(frame.ring() * 0.85f * near));

		// Beyond the quality range only the ring plane is drawn.
		if (range > Quality.far(64.0)) {
			return;
		}

		// Extra layers when the quality setting allows: a counter-turning inner ring and the halo.
		if (Quality.glow()) {
			plane(submits, poseStack, RING, frame.core(), ex, ey, 1.1f, -frame.spin() * 1.5f, alpha(frame.ring() * 0.45f * near));
			// The halo is 1.87 wide at brightness 0 and 3.4 at brightness 1.
			spot(submits, poseStack, face, HALO, frame.core(), 3.4f * (0.55f + 0.45f * frame.halo()), 0.0f, alpha(frame.halo() * 0.7f * near), COLOR);
		}

		// The core bloom, and the spawn flash while it lasts.
		spot(submits, poseStack, face, FLARE, frame.core(), frame.flareSize(), frame.spin() * 0.5f, alpha(frame.flare() * near), 0xE0FFFF);

		if (frame.arrival() > 0.0f) {
			spot(submits, poseStack, face, FLARE, frame.core(), 1.0f + 5.0f * frame.arrival(), frame.arrival() * 3.0f, alpha(frame.arrival() * near), COLOR);
		}

		// The aim line: a hot core through a soft colour sheath.
		Vector3f aim = frame.aim();
		if (aim != null && frame.aimAlpha() > 0.02f) {
			line(submits, poseStack, frame.core(), aim, alpha(frame.aimAlpha()), camera);
		}
	}

	// ----- Painters, all drawn with the beam's glow pipeline.

	/** Alpha as a clamped byte. */
	private static int alpha(float fraction) {
		// Inputs can go above 1, for example the dying flare up to 2, so the clamp keeps the byte
		// in 0..255.
		return Mth.clamp(Math.round(fraction * 255.0f), 0, 255);
	}

	private static void spot(SubmitNodeCollector submits, PoseStack poseStack, Quaternionf face, Identifier sprite, Vector3f center, float size, float angle, int alpha, int color) {
		// Quads that would be almost invisible are skipped.
		if (alpha <= 2) {
			return;
		}

		float half = size * 0.5f;
		// Half the size is folded into cos and sin, so the offsets are already in world units.
		float cos = Mth.cos(angle) * half;
		float sin = Mth.sin(angle) * half;

		// Each row holds x, y, u, v for one corner.
		float[][] corner = {{-1, 1, 0, 0}, {1, 1, 1, 0}, {1, -1, 1, 1}, {-1, -1, 0, 1}};

		Vector3f[] world = new Vector3f[4];
		for (int i = 0; i < 4; i++) {
			float x = corner[i][0];
			float y = corner[i][1];
			Vector3f offset = new Vector3f(x * cos - y * sin, x * sin + y * cos, 0.0f);
			// Rotating by the camera orientation makes the quad face the camera.
			world[i] = face.transform(offset).add(center);
		}

		submits.submitCustomGeometry(poseStack, BeamPainter.glowOver(sprite), (last, out) -> {
			for (int i = 0; i < 4; i++) {
				BrightVertex.put(last, out, world[i], color, alpha, corner[i][2], corner[i][3]);
			}
		});
	}

	/** A textured quad in the plane spanned by {@code ex} and {@code ey}, rotated by {@code angle}, drawn from both sides. */
	private static void plane(SubmitNodeCollector submits, PoseStack poseStack, Identifier sprite, Vector3f center, Vector3f ex, Vector3f ey, float size, float angle, int alpha) {
		if (alpha <= 2) {
			return;
		}

		float half = size * 0.5f;
		float cos = Mth.cos(angle);
		float sin = Mth.sin(angle);

		// The plane axes rotated by angle, each scaled to half the quad size.
		Vector3f du = new Vector3f(ex).mul(cos).add(new Vector3f(ey).mul(sin)).mul(half);
		Vector3f dv = new Vector3f(ey).mul(cos).sub(new Vector3f(ex).mul(sin)).mul(half);

		Vector3f v0 = new Vector3f(center).sub(du).add(dv);
		Vector3f v1 = new Vector3f(center).add(du).add(dv);
		Vector3f v2 = new Vector3f(center).add(du).sub(dv);
		Vector3f v3 = new Vector3f(center).sub(du).sub(dv);

		int color = COLOR;
		// The second four vertices repeat the quad in reverse winding so it shows from both sides.
		submits.submitCustomGeometry(poseStack, BeamPainter.glowOver(sprite), (last, out) -> {
			BrightVertex.put(last, out, v0, color, alpha, 0, 0);
			BrightVertex.put(last, out, v1, color, alpha, 1, 0);
			BrightVertex.put(last, out, v2, color, alpha, 1, 1);
			BrightVertex.put(last, out, v3, color, alpha, 0, 1);
			BrightVertex.put(last, out, v3, color, alpha, 0, 1);
			BrightVertex.put(last, out, v2, color, alpha, 1, 1);
			BrightVertex.put(last, out, v1, color, alpha, 1, 0);
			BrightVertex.put(last, out, v0, color, alpha, 0, 0);
		});
	}

	private static void line(SubmitNodeCollector submits, PoseStack poseStack, Vector3f a, Vector3f b, int alpha, CameraRenderState camera) {
		Vector3f along = new Vector3f(b).sub(a);
		if (along.lengthSquared() < 1.0e-4f) {
			return;
		}

		// The camera's view direction. Crossing it with the line makes the ribbon's width face the
		// camera.
		Vector3f toCamera = camera.orientation.transform(new Vector3f(0.0f, 0.0f, -1.0f));
		Vector3f side = new Vector3f(along).cross(toCamera);
		// Skipped when the camera looks straight along the line.
		if (side.lengthSquared() < 1.0e-8f) {
			return;
		}
		// Half-width 0.045, so the core is 0.09 wide and the sheath 0.36.
		side.normalize().mul(0.045f);

		Vector3f[] p = {new Vector3f(a).sub(side), new Vector3f(a).add(side), new Vector3f(b).add(side), new Vector3f(b).sub(side)};

		// The soft sheath, four times as wide and dimmer.
		Vector3f wide = new Vector3f(side).mul(4.0f);
		Vector3f[] q = {new Vector3f(a).sub(wide), new Vector3f(a).add(wide), new Vector3f(b).add(wide), new Vector3f(b).sub(wide)};

		submits.submitCustomGeometry(poseStack, BeamPainter.glowOver(HALO), (last, out) -> {
			// Integer alpha fades toward the far end: the sheath goes from alpha/3 to alpha/4 and
			// the core from alpha to 2/3 alpha. The fixed v of 0.5 samples the texture's middle
			// row.
			BrightVertex.put(last, out, q[0], COLOR, alpha / 3, 0, 0.5f);
			BrightVertex.put(last, out, q[1], COLOR, alpha / 3, 1, 0.5f);
			BrightVertex.put(last, out, q[2], COLOR, alpha / 4, 1, 0.5f);
			BrightVertex.put(last, out, q[3], COLOR, alpha / 4, 0, 0.5f);

			// The narrow white core.
			BrightVertex.put(last, out, p[0], 0xFFFFFF, alpha, 0, 0.5f);
			BrightVertex.put(last, out, p[1], 0xFFFFFF, alpha, 1, 0.5f);
			BrightVertex.put(last, out, p[2], 0xFFFFFF, alpha * 2 / 3, 1, 0.5f);
			BrightVertex.put(last, out, p[3], 0xFFFFFF, alpha * 2 / 3, 0, 0.5f);
		});
	}
}
