/*
 * Draws the orbital heart block entity and its surroundings for each stage of its emitter cycle.
 * extractRenderState copies the stage, timing, camera distance, tint and, by stage, either the
 * missing structure pieces or sampled ground heights into a reusable State. While charging on a
 * client level it also registers a client launch for the current charge, and in the stages after
 * charging it drops a launch record older than 10 ticks. submit then calls one stage painter.
 * Painters queue textured quads into a per-texture Quads batch that is flushed once at the end,
 * while beams and ghost block models are submitted directly.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.emitter.EmitterClient;
import me.welbevik.unbound.client.space.emitter.EmitterStage;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.emitter.EmitterLaunch;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.emitter.EmitterStructure;
import me.welbevik.unbound.space.emitter.OrbitalHeartBlock;
import me.welbevik.unbound.space.emitter.OrbitalHeartBlockEntity;
import me.welbevik.unbound.space.emitter.OrbitalPlateBlock;
import me.welbevik.unbound.space.emitter.OrbitalPylonBlock;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Per-frame data passes from extraction to submit only through State; the painters are static and
 * keep nothing between frames except the ghost quad cache.
 */
public final class OrbitalHeartRenderer
		implements BlockEntityRenderer<OrbitalHeartBlockEntity, OrbitalHeartRenderer.State> {

	private static final Identifier HALO = ModCommon.id("textures/entity/orbital/halo.png");
	private static final Identifier RING = ModCommon.id("textures/entity/orbital/ring.png");
	private static final Identifier FLARE = ModCommon.id("textures/entity/orbital/flare.png");
	private static final Identifier HEX = ModCommon.id("textures/entity/orbital/hex.png");
	private static final Identifier VEIN = ModCommon.id("textures/entity/orbital/vein.png");

	public static final float FOCUS = 6.5F;
	/**
	 * Caps the charging column in charging(): 12 + age * 60 reaches 300 when age is 4.8 ticks.
	 */
	public static final float BEAM_HEIGHT = 300.0F;

	/**
	 * Beam style name for the active column; the charging side beams use "plain" instead.
	 */
	private static final String COLUMN = "column_star";
	/**
	 * RAYS and STEPS form the vein grid, 16 directions with 9 samples each, stored in State.ground
	 * at index i * STEPS + j.
	 */
	private static final int RAYS = 16;
	private static final int STEPS = 9;

	public static final class State extends BlockEntityRenderState {

		OrbitalHeartBlock.Stage stage = OrbitalHeartBlock.Stage.IDLE;
		/**
		 * -1 means no charge time was set this frame; submit only runs the charging painter when
		 * ticks is at least 0.
		 */
		float ticks = -1.0F;
		float time;
		int tint = 0x5CE0E8;
		double distance;
		/**
		 * Each entry is {dx, dy, dz, kind} relative to the heart; kind is 0 for non-pylon pieces
		 * and the pylon's height offset otherwise, so a pylon two blocks up draws the shaft model.
		 */
		final java.util.List<int[]> ghosts = new java.util.ArrayList<>();
		/**
		 * Surface heights per ray and step, relative to the heart; only filled when veins is true.
		 */
		final float[] ground = new float[RAYS * STEPS];
		boolean veins;
		/**
		 * Low 32 bits of the packed block position, used to vary beam seeds between hearts.
		 */
		int seed;
		float daylight;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(
			final OrbitalHeartBlockEntity blockEntity,
			final State state,
			final float partial,
			final Vec3 cam,
			final ModelFeatureRenderer.@Nullable CrumblingOverlay breaking) {
		// The resets below come before the null-level return, so a frame without a level still
		// leaves no charge time, ghosts or veins behind.
		BlockEntityRenderState.extractBase(blockEntity, state, breaking);
		state.stage = blockEntity.stage();
		state.ticks = -1;
		state.ghosts.clear();
		state.veins = false;

		final Level level = blockEntity.getLevel();
		if (level == null) return;
		final BlockPos pos = blockEntity.getBlockPos();
		state.time = level.getGameTime() + partial;
		// Distance to the block centre; later compared with 40, 48, 64 and the quality-scaled far
		// distances.
		state.distance = Math.sqrt(pos.distToCenterSqr(cam));
		state.seed = (int) pos.asLong();
		state.daylight = BossBeamRenderer.daylight(level, pos.above(2));

		final SpaceMap.Body body = SpaceMap.bodyOf(level.dimension());
		// body may be null here and is passed to colour as is; the launch code below checks it.
		state.tint = EmitterRules.colour(body);

		// Idle hearts only collect ghost pieces, and only within 40 blocks, then skip all launch
		// and vein work.
		if (state.stage == OrbitalHeartBlock.Stage.IDLE) {
			if (state.distance < 40) {
				for (final EmitterStructure.Piece p : EmitterStructure.missing(level, pos))
					state.ghosts.add(new int[]{
						p.pos().getX() - pos.getX(),
						p.pos().getY() - pos.getY(),
						p.pos().getZ() - pos.getZ(),
						p.pylon() ? p.pos().getY() - pos.getY() : 0
					});
			}
			return;
		}

		// Outside charging, a launch record left at this position is removed once it is more than
		// 10 ticks old.
		if (state.stage != OrbitalHeartBlock.Stage.CHARGING
				&& level instanceof final ClientLevel cl) {
			final EmitterClient.Launch stale = EmitterClient.at(cl, pos);
			if (stale != null && stale.ticks(cl, 0) > 10)
				EmitterClient.launches().remove(stale);
		}

		if (state.stage == OrbitalHeartBlock.Stage.CHARGING) {
			// Example: charge started at game time 1000, now 1050 with partial 0.25, giving 50.25
			// ticks.
			state.ticks = (level.getGameTime() - blockEntity.chargeStart()) + partial;

			if (body != null && level instanceof final ClientLevel cl) {
				final EmitterClient.Launch mine = EmitterClient.at(cl, pos);
				// A record whose start differs belongs to an earlier charge, so a new charge
				// registers its own launch instead of reusing it.
				if (mine == null || mine.start() != blockEntity.chargeStart()) {
					// The station's trailing digit selects the orbital slot.
					final String station = blockEntity.station();
					// An empty station gives slot 0, and a last character below '0' is clamped to
					// 0; "alpha7" gives 7.
					final int slot = station.isEmpty() ? 0
							: Math.max(0, station.charAt(station.length() - 1) - '0');
					EmitterClient.launch(pos, body.id(), slot, blockEntity.chargeStart(),
							OwnStations.slotCenter(body, slot));
				}
			}
		}

		// Veins need charging, glow quality and a camera closer than far(96); otherwise ground
		// sampling is skipped.
		if (state.stage != OrbitalHeartBlock.Stage.CHARGING
				|| !Quality.glow() || state.distance >= Quality.far(96))
			return;
		state.veins = true;

		// Ray 0 points at 11.25 degrees, and the rays are spaced 22.5 degrees apart; samples run
		// from radius 4.2 out to 14.2 in steps of 1.25.
		for (int i = 0; i < RAYS; i++) {
			final double angle = (i + 0.5) / RAYS * Math.PI * 2;
			for (int j = 0; j < STEPS; j++) {
				final double r = 4.2 + j * 1.25;
				final int bx = Mth.floor(pos.getX() + 0.5 + Math.cos(angle) * r);
				final int bz = Mth.floor(pos.getZ() + 0.5 + Math.sin(angle) * r);
				// Stored minus one so that charging() can add 1.04 and place each vein vertex 0.04
				// above the surface in block-local space.
				state.ground[i * STEPS + j] =
						level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - pos.getY() - 1;
			}
		}
	}

	/**
	 * One model quad list per ghost kind, built on first use and reused until the models reload.
	 */
	private static final Map<Integer, List<BakedQuad>> GHOSTS = new HashMap<>();
	private static @Nullable Object ghostModels;

	/**
	 * Compares the current block model set by identity with the one the cache was built from, and
	 * clears the cache when it differs.
	 */
	private static List<BakedQuad> ghost(final int kind) {
		final Object models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		if (models != ghostModels) {
			GHOSTS.clear();
			ghostModels = models;
		}
		return GHOSTS.computeIfAbsent(kind, k -> {
			final net.minecraft.world.level.block.state.BlockState look = switch (k) {
				case 1 -> ModOrbital.PYLON.get().defaultBlockState()
						.setValue(OrbitalPylonBlock.PART, OrbitalPylonBlock.Part.BASE);
				case 2 -> ModOrbital.PYLON.get().defaultBlockState()
						.setValue(OrbitalPylonBlock.PART, OrbitalPylonBlock.Part.SHAFT);
				case 3 -> ModOrbital.PYLON.get().defaultBlockState()
						.setValue(OrbitalPylonBlock.PART, OrbitalPylonBlock.Part.TIP)
						.setValue(OrbitalPylonBlock.LIT, true);
				default -> ModOrbital.PLATE.get().defaultBlockState().setValue(OrbitalPlateBlock.LIT, true);
			};

			final List<BlockStateModelPart> parts = new java.util.ArrayList<>();
			// A fixed seed of 42 makes the chosen model variant the same each time the cache is
			// rebuilt.
			Minecraft.getInstance().getModelManager().getBlockStateModelSet()
					.get(look).collectParts(RandomSource.create(42L), parts);

			final List<BakedQuad> quads = new java.util.ArrayList<>();
			for (final BlockStateModelPart part : parts) {
				// Faces for every cull direction plus the unculled list are kept, so the ghost
				// shows all sides whatever its neighbours are.
				for (final net.minecraft.core.Direction side : net.minecraft.core.Direction.values())
					quads.addAll(part.getQuads(side));
				quads.addAll(part.getQuads(null));
			}
			return quads;
		});
	}

	/**
	 * Batches quads per texture in first-use order; each quad is 21 floats: four corners, rgb
	 * channels 0 to 255, top and bottom alpha 0 to 255, then u0, v0, u1, v1.
	 */
	private static final class Quads {

		private final Map<Identifier, List<float[]>> byTexture = new LinkedHashMap<>();

		void add(
				final Identifier texture,
				final Vector3f a,
				final Vector3f b,
				final Vector3f c,
				final Vector3f d,
				final int rgb,
				final float alpha) {
			// Same alpha on both edges and the full 0 to 1 texture.
			raw(texture, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, rgb, alpha, alpha, 0, 0, 1, 1);
		}

		void raw(
				final Identifier texture,
				final float ax, final float ay, final float az,
				final float bx, final float by, final float bz,
				final float cx, final float cy, final float cz,
				final float dx, final float dy, final float dz,
				final int rgb,
				final float topAlpha,
				final float bottomAlpha,
				final float u0,
				final float v0,
				final float u1,
				final float v1) {
			// Quads with both alphas at or below 0.004, about one step of 255, are dropped before
			// reaching a buffer.
			if (topAlpha <= 0.004F && bottomAlpha <= 0.004F) return;
			byTexture.computeIfAbsent(texture, t -> new ArrayList<>()).add(new float[]{
				ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz,
				(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
				Mth.clamp(topAlpha, 0, 1) * 255.0F, Mth.clamp(bottomAlpha, 0, 1) * 255.0F,
				u0, v0, u1, v1
			});
		}

		void billboard(
				final Identifier texture,
				final Quaternionf camera,
				final float x,
				final float y,
				final float z,
				final float size,
				final float roll,
				final int rgb,
				final float alpha) {
			// size is the half width; with roll 0 the corners are (-s,-s), (s,-s), (s,s), (-s,s),
			// which the camera rotation turns to face the viewer.
			final float cc = Mth.cos(roll) * size, ss = Mth.sin(roll) * size;
			add(texture,
					camera.transform(new Vector3f(-cc + ss, -ss - cc, 0)).add(x, y, z),
					camera.transform(new Vector3f(cc + ss, ss - cc, 0)).add(x, y, z),
					camera.transform(new Vector3f(cc - ss, ss + cc, 0)).add(x, y, z),
					camera.transform(new Vector3f(-cc - ss, -ss + cc, 0)).add(x, y, z),
					rgb, alpha);
		}

		void flat(
				final Identifier texture,
				final float x,
				final float y,
				final float z,
				final float size,
				final float roll,
				final int rgb,
				final float alpha) {
			// Same rotated square as billboard, laid flat at height y with roll turning it in the
			// XZ plane.
			final float cc = Mth.cos(roll) * size, ss = Mth.sin(roll) * size;
			raw(texture,
					x - cc + ss, y, z - ss - cc,
					x + cc + ss, y, z + ss - cc,
					x + cc - ss, y, z + ss + cc,
					x - cc - ss, y, z - ss + cc,
					rgb, alpha, alpha, 0, 0, 1, 1);
		}

		void flush(final PoseStack poses, final SubmitNodeCollector submit) {
			// One custom geometry submission per texture, using the glow render type for that
			// texture.
			for (final var layer : byTexture.entrySet()) {
				final var billboards = layer.getValue();
				submit.submitCustomGeometry(poses, BeamPainter.glowOver(layer.getKey()),
						(pose, buf) -> {
							for (final float[] q : billboards) {
								// Corners a and b take the top alpha and v1, while c and d take
								// the bottom alpha and v0, so a quad can fade from one edge to the
								// other.
								final int top = Math.round(q[15]), bottom = Math.round(q[16]);
								vertex(pose, buf, q, 0, top, q[17], q[20]);
								vertex(pose, buf, q, 3, top, q[19], q[20]);
								vertex(pose, buf, q, 6, bottom, q[19], q[18]);
								vertex(pose, buf, q, 9, bottom, q[17], q[18]);
							}
						});
			}
		}

		private static void vertex(
				final PoseStack.Pose pose, final VertexConsumer buf, final float[] q, final int o, final int alpha, final float u, final float v) {
			put(pose, buf, q[o], q[o + 1], q[o + 2], u, v, (int) q[12], (int) q[13], (int) q[14], alpha);
		}
	}

	private static void put(
			final PoseStack.Pose pose,
			final VertexConsumer buf,
			final float x,
			final float y,
			final float z,
			final float u,
			final float v,
			final int r,
			final int g,
			final int b,
			final int a) {
		// Every vertex is full-bright with no overlay and an upward normal, so lighting does not
		// dim the effects.
		buf.addVertex(pose, x, y, z)
				.setColor(r, g, b, a)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(0xF000F0)
				.setNormal(pose, 0, 1, 0);
	}

	@Override
	public void submit(
			final State state,
			final PoseStack poses,
			final SubmitNodeCollector submit,
			final CameraRenderState camera) {
		// Nothing is drawn in a shadow pass or while the "heart" stage is muted.
		if (RenderCompat.shadowPass() || EmitterStage.MUTED.contains("heart")) return;

		// The timing taken here reaches EmitterStage.cpu after the flush, so it includes queuing
		// the batched quads.
		final long cpu = System.nanoTime();
		final Quads quads = new Quads();
		final Quaternionf look = new Quaternionf(camera.orientation);

		switch (state.stage) {
			case IDLE -> ghosts(state, quads, look, poses, submit);
			case READY -> ready(state, quads, look);
			case CHARGING -> {
				// Guards against the -1 charge time left when extraction had no level.
				if (state.ticks >= 0) charging(state, quads, look, poses, submit, camera);
			}
			case ACTIVE -> active(state, quads, look, poses, submit, camera);
			default -> {
			}
		}

		// Flushed after the painter, so batched glow quads are submitted after any beams or ghost
		// models it sent directly.
		quads.flush(poses, submit);
		EmitterStage.cpu(0, cpu);
	}

	private static void ghosts(
			final State state,
			final Quads quads,
			final Quaternionf look,
			final PoseStack poses,
			final SubmitNodeCollector submit) {
		if (state.ghosts.isEmpty()) return;
		// The geometry callback reads this snapshot instead of the state's list, which the next
		// extraction clears.
		final var list = List.copyOf(state.ghosts);

		// Alpha byte swinging between 82 and 143 as the sine moves from -1 to 1.
		final int breath = Math.round((0.32F + 0.24F * (0.5F + 0.5F * Mth.sin(state.time * 0.12F))) * 255);
		if (state.distance < Quality.far(48))
			for (int i = 0; i < list.size(); i++) {
				final int[] g = list.get(i);
				final float seed = 0.6F + 0.4F * Mth.sin(state.time * 0.2F + i * 0.7F);
				// Plate ghosts use a cyan tint and pylon ghosts a warm one, matching the model
				// colours below.
				final int tint = g[3] == 0 ? 0x9CF0FF : 0xFFD8A0;
				quads.flat(HEX, g[0] + 0.5F, g[1] + 1.0F, g[2] + 0.5F,
						0.5F, 0, tint, 0.55F + 0.35F * seed);
				// Pylon ghosts always get a halo, while plate ghosts only get one with glow
				// quality.
				if (g[3] != 0 || Quality.glow())
					quads.billboard(HALO, look, g[0] + 0.5F, g[1] + 0.6F, g[2] + 0.5F,
							g[3] == 0 ? 0.42F : 0.6F, 0, tint, 0.22F + 0.20F * seed);
			}

		submit.submitCustomGeometry(poses, RenderTypes.translucentMovingBlock(), (pose, buf) -> {
			final QuadInstance normal = new QuadInstance();
			// Alpha goes in the top byte above the rgb.
			normal.setColor((breath << 24) | 0x9CF0FF);
			normal.setLightCoords(0xF000F0);
			final QuadInstance glass = new QuadInstance();
			glass.setColor((breath << 24) | 0xFFD8A0);
			glass.setLightCoords(0xF000F0);
			final PoseStack.Pose each = new PoseStack.Pose();
			for (final int[] g : list) {
				each.set(pose);
				// Offset by 0.02 and scaled by 0.96, the ghost stays centred with a 0.02 margin
				// inside its cell.
				each.translate(g[0] + 0.02F, g[1] + 0.02F, g[2] + 0.02F);
				each.scale(0.96F, 0.96F, 0.96F);
				for (final BakedQuad quad : ghost(g[3]))
					buf.putBakedQuad(each, quad, g[3] == 0 ? normal : glass);
			}
		});
	}

	private static void ready(
			final State state,
			final Quads quads,
			final Quaternionf look) {
		// Beyond 64 blocks nothing is drawn for this stage.
		if (state.distance > 64) return;
		final float breath = 0.5F + 0.5F * Mth.sin(state.time * 0.08F);
		quads.flat(HALO, 0.5F, 1.03F, 0.5F, 0.7F + 0.1F * breath, 0, state.tint,
				0.35F + 0.25F * breath);
		// Over a 60-tick cycle the ring grows from 0.6 to 3.8 while fading from 0.55 to 0; at tick
		// 30 it has size 2.2 and alpha 0.275.
		final float phase = (state.time % 60) / 60.0F;
		quads.flat(RING, 0.5F, 1.04F, 0.5F, 0.6F + phase * 3.2F, 0, state.tint,
				(1.0F - phase) * 0.55F);
	}

	private static void charging(
			final State state,
			final Quads quads,
			final Quaternionf look,
			final PoseStack poses,
			final SubmitNodeCollector submit,
			final CameraRenderState camera) {
		final float t = state.ticks;
		final float charge = EmitterLaunch.charge(t);
		final float beam = EmitterLaunch.beam(t);
		final float flash = EmitterLaunch.flash(t);
		final int hot = state.tint;
		final int pale = Rgb.lerp(hot, 0xFFFFFF, 0.6F);
		// Once full, the floor grid, veins, side beams and rising rings are left out.
		final boolean full = beam > 0.5F && Quality.glow();
		final boolean local = state.distance < Quality.far(96) && !full;
		final float tension = Math.max(charge, beam);

		if (local) {
			for (int x = -3; x <= 3; x++)
				for (int z = -3; z <= 3; z++) {
					// ring is the square distance 1 to 3 from the centre, with the centre skipped;
					// the outer ring arrives first, with ring 3 full at charge 0.2 and ring 1
					// fading in from 0.44 to 0.64.
					final int ring = Math.max(Math.abs(x), Math.abs(z));
					if (ring == 0) continue;
					final float arrive = Mth.clamp((charge - (3 - ring) * 0.22F) / 0.20F, 0, 1);
					final float pulse = 0.65F + 0.35F * Mth.sin(state.time * 0.45F + ring * 1.4F);
					quads.flat(HALO, x + 0.5F, 1.03F, z + 0.5F, 0.42F + 0.10F * pulse,
							0, pale, arrive * pulse * 0.9F);
					if (Quality.glow()) {
						// Hex tiles lag the halos: ring 3 fades in from charge 0.25 to 0.5 and
						// ring 1 from 0.55 to 0.8.
						final float hex = Mth.clamp((charge - 0.25F - (3 - ring) * 0.15F) / 0.25F, 0, 1);
						quads.flat(HEX, x + 0.5F, 1.035F, z + 0.5F, 0.62F, 0, hot,
								hex * (0.35F + 0.25F * pulse) + flash * 0.4F);
					}
				}
		}

		if (state.veins && !full) {
			// Veins reach full length at charge 0.8; at charge 0.4 reach is 4.5, so segments 0 to
			// 4 draw and segment 4 is half grown.
			final float reach = Mth.clamp(charge * 1.25F, 0, 1) * STEPS;
			for (int i = 0; i < RAYS; i++) {
				final double angle = (i + 0.5) / RAYS * Math.PI * 2;
				// Each segment reads sample j + 1, so at most 8 segments per ray are drawn.
				for (int j = 0; j + 1 < STEPS && j < reach; j++) {
					final float grown = Mth.clamp(reach - j, 0, 1);
					// The waver depends only on ray and step, so the vein shape stays fixed from
					// frame to frame.
					final double waver0 = Math.sin(i * 2.3 + j * 0.9) * 0.16;
					final double waver1 = Math.sin(i * 2.3 + (j + 1) * 0.9) * 0.16;
					final float r0 = 4.2F + j * 1.25F;
					final float r1 = r0 + 1.25F * grown;
					vein(quads,
							0.5F + (float) Math.cos(angle + waver0) * r0, state.ground[i * STEPS + j] + 1.04F,
							0.5F + (float) Math.sin(angle + waver0) * r0,
							0.5F + (float) Math.cos(angle + waver1) * r1, state.ground[i * STEPS + j + 1] + 1.04F,
							0.5F + (float) Math.sin(angle + waver1) * r1,
							0.22F, hot,
							(1.0F - j / (float) STEPS) * (beam > 0 ? 1.0F : charge)
									* (0.55F + 0.45F * Mth.sin(state.time * 0.6F - j * 1.1F + i)) * 0.8F
									+ flash * 0.3F);
				}
			}
		}

		// Height where the four side beams end and the central halos and flare sit.
		final float boom = 7.5F;
		for (int sx = -1; sx <= 1; sx += 2)
			for (int sz = -1; sz <= 1; sz += 2) {
				// The four relays sit at (±3, 3.75, ±3) from the heart, shifted to block centres.
				final float x = sx * 3 + 0.5F, z = sz * 3 + 0.5F;
				final float relay = 3.75F;
				final float flow = 0.8F + 0.2F * Mth.sin(state.time * 1.7F + sx * 2 + sz);
				quads.billboard(HALO, look, x, relay, z, 0.5F + 1.1F * tension, 0, pale, tension * flow * 0.9F);
				quads.billboard(FLARE, look, x, relay, z, 0.8F + 1.8F * tension, state.time * 0.02F * sx,
						0xFFFFFF, tension * flow * 0.8F);

				if (local)
					for (int k = 0; k < 2; k++) {
						final float pulse = (state.time * 0.045F + k * 0.5F + (sx + sz) * 0.13F) % 1;
						quads.flat(RING, x, 1.2F + pulse * 2.6F, z, 0.50F + 0.15F * (1 - pulse),
								0, hot, charge * (1 - pulse) * 0.8F);
					}

				// Side beams appear above charge 0.3 and reach full strength at 0.7; the seed term
				// gives each corner a distinct value, -4, -2, 2 or 4.
				if (charge > 0.3F && !full) {
					final float shown = Mth.clamp((charge - 0.3F) / 0.4F, 0, 1);
					final float jitter = 0.75F + 0.25F * Mth.sin(state.time * 2.9F + sx * 5 + sz * 3);
					beam(state, poses, submit, camera, x, relay, z, 0.5F, boom, 0.5F,
							pale, 0.22F + 0.20F * shown * jitter, shown * jitter,
							Math.max(0, t - 60.000004F), state.seed + sx * 3 + sz, 18, "plain");
				}
			}

		// Squaring keeps the central glow small early and makes it swell late in the charge.
		final float swell = charge * charge;
		quads.billboard(HALO, look, 0.5F, boom, 0.5F, 0.6F + 2.6F * swell + 5.0F * flash, 0, hot,
				Math.min(1.0F, 0.25F + swell) * (beam > 0 ? 0.9F : 1.0F));
		quads.billboard(HALO, look, 0.5F, boom, 0.5F, 0.3F + 1.3F * swell + 3.0F * flash, 0, 0xFFFFFF,
				Math.min(1.0F, 0.4F + swell));
		quads.billboard(FLARE, look, 0.5F, boom, 0.5F, 1.0F + 4.5F * swell + 9.0F * flash,
				state.time * 0.03F, 0xFFFFFF, 0.3F + 0.6F * swell);

		// Rings are spread evenly through the cycle by i / count, with six close up and three
		// further out.
		final int count = full ? 0 : local ? 6 : 3;
		for (int i = 0; i < count; i++) {
			final float k = (state.time * (0.02F + 0.05F * charge)
					+ i / (float) count) % 1.0F;
			quads.flat(RING, 0.5F, 1.1F + k * 6.5F, 0.5F, Mth.lerp(k, 2.6F, 0.5F),
					state.time * 0.05F, i % 2 == 0 ? hot : pale,
					tension * (1 - k * 0.6F) * 0.75F);
		}
		quads.flat(HALO, 0.5F, 1.03F, 0.5F, 0.9F + 0.6F * tension, 0, 0xFFFFFF,
				0.5F + 0.5F * tension);

		// Everything below only draws once the beam has begun.
		if (beam <= 0) return;
		final float age = t - 200.0F;
		final float column = Math.min(BEAM_HEIGHT, 12.0F + age * 60.0F);
		// The opening effects reach full size at beam 0.4.
		final float opening = Mth.clamp(beam / 0.4F, 0, 1);

		// A fading shockwave halo widens from 10 to 26 over the first 40 ticks after age 0.
		if (age < 40) {
			final float f = age / 40;
			quads.billboard(HALO, look, 0.5F, 4, 0.5F, 10 + 16 * f, 0, 0xFFFFFF, (1 - f) * 0.7F);
		}
		quads.flat(HALO, 0.5F, 1.05F, 0.5F, 5.5F * opening, 0, 0xFFFFFF, 0.7F * opening);
		quads.billboard(HALO, look, 0.5F, 3, 0.5F, 7.0F * opening, 0, pale, 0.55F * opening);

		halo(state, quads, look, beam, column);
	}

	private static void halo(
			final State state,
			final Quads quads,
			final Quaternionf look,
			final float beam,
			final float column) {
		if (!Quality.glow()) return;
		// Each halo rises to at most 130 blocks above height 4, bounded by the column, and its
		// alpha follows sin(phase * pi) so it fades in and out at both ends.
		final int prisms = Quality.layers(5);
		for (int i = 0; i < prisms; i++) {
			final float phase = (state.time * 0.006F + (float) i / prisms) % 1.0F;
			final float altitude = 4.0F + phase * Math.min(column, 130);
			final float bloom = 12.0F + 18.0F * phase;
			final float drift = Mth.sin(state.time * 0.05F + i * 2.1F) * 1.4F;
			quads.billboard(HALO, look, 0.5F + drift, altitude,
					0.5F + Mth.cos(state.time * 0.04F + i) * 1.4F,
					bloom * (0.5F + 0.5F * beam), 0, state.tint,
					beam * Mth.sin(phase * (float) Math.PI) * 0.26F);
		}
	}

	private static void active(
			final State state,
			final Quads quads,
			final Quaternionf look,
			final PoseStack poses,
			final SubmitNodeCollector submit,
			final CameraRenderState camera) {
		final int hot = state.tint;
		final int pale = Rgb.lerp(hot, 0xFFFFFF, 0.6F);

		// The column runs from height 1.2 to 301.2, a length of BEAM_HEIGHT, and is drawn at any
		// distance; the rest of this stage is limited to far(96).
		beam(state, poses, submit, camera, 0.5F, 1.2F, 0.5F, 0.5F,
				301.2F, 0.5F, hot,
				0.73F * (1.0F + 0.08F * Mth.sin(state.time * 0.25F)), 0.85F,
				40.0F, state.seed, 16, COLUMN);

		if (state.distance > Quality.far(96)) return;

		quads.flat(HALO, 0.5F, 1.03F, 0.5F, 1.1F, 0,
				pale, 0.8F);

		for (int i = 0; i < 4; i++) {
			// Four rings a quarter cycle apart rise 7 blocks while shrinking and fading.
			final float pulse = (state.time * 0.012F + i * 0.25F) % 1.0F;
			quads.flat(RING, 0.5F, 1.1F + pulse * 7.0F, 0.5F,
					0.9F - 0.3F * pulse, state.time * 0.03F, i % 2 == 0 ? hot : pale,
					(1 - pulse) * 0.7F);
		}

		for (int x = -3; x <= 3; x++)
			for (int z = -3; z <= 3; z++) {
				final int ring = Math.max(Math.abs(x), Math.abs(z));
				if (ring == 0) continue;
				final float pulse = 0.5F + 0.5F * Mth.sin(state.time * 0.10F - ring * 1.1F);
				quads.flat(HALO, x + 0.5F, 1.03F, z + 0.5F, 0.4F, 0, pale,
						0.18F + 0.30F * pulse);
			}

		for (int sx = -1; sx <= 1; sx += 2)
			for (int sz = -1; sz <= 1; sz += 2)
				quads.billboard(HALO, look, sx * 3 + 0.5F, 3.75F, sz * 3 + 0.5F, 0.9F,
						0, pale, 0.55F);
	}

	private static void vein(
			final Quads quads,
			final float ax,
			final float ay,
			final float az,
			final float bx,
			final float by,
			final float bz,
			final float half,
			final int rgb,
			final float alpha) {
		// Builds a flat ribbon 2 * half wide perpendicular to the segment in XZ; near-zero
		// segments are skipped to avoid dividing by zero.
		final float dx = bx - ax, dz = bz - az;
		final float len = Mth.sqrt(dx * dx + dz * dz);
		if (len < 1.0e-3F) return;
		final float px = -dz / len * half, pz = dx / len * half;
		quads.add(VEIN,
				new Vector3f(ax - px, ay, az - pz),
				new Vector3f(bx - px, by, bz - pz),
				new Vector3f(bx + px, by, bz + pz),
				new Vector3f(ax + px, ay, az + pz),
				rgb, alpha);
	}

	private static void beam(
			final State state,
			final PoseStack poses,
			final SubmitNodeCollector submit,
			final CameraRenderState camera,
			final float sx, final float sy, final float sz,
			final float tx, final float ty, final float tz,
			final int rgb,
			final float scale,
			final float energy,
			final float ticks,
			final int seed,
			final int rays,
			final String name) {
		final BossBeamRenderer.State beam = new BossBeamRenderer.State();
		// start is a world position, while end is the offset from start to the target.
		beam.start = new Vec3(state.blockPos.getX() + sx,
				state.blockPos.getY() + sy, state.blockPos.getZ() + sz);
		beam.end.set(tx - sx, ty - sy, tz - sz);
		beam.style = BeamStyles.of(name);
		beam.color = rgb & 0xFFFFFF;
		beam.daylight = state.daylight;

		beam.width = scale;
		beam.power = energy;
		beam.fired = ticks;
		// The ray count is passed through the beam's flags field.
		beam.flags = rays;
		beam.seed = seed;
		beam.time = state.time;

		// The pose is moved to the beam start only while painting and restored afterwards.
		poses.pushPose();
		poses.translate(sx, sy, sz);
		BeamPainter.paint(beam, poses, submit, camera);
		poses.popPose();
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// Drawn even when the block itself is off screen, so tall beams stay visible.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 512;
	}
}
