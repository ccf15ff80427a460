/*
 * Builds camera-facing translucent geometry each frame for the energy network around one block
 * entity. collect (through gather) turns the entity's state into an immutable Frame of Ray records
 * in the block's local space: beams from mutual links, gantry arms, inductor arcs and field, a
 * paired crystal's sky column and a tuner preview. submit then culls each ray against the frustum,
 * splits hoses from the rest, and queues custom-geometry submissions whose builders call the
 * per-kind painters below. The painters share static scratch arrays and counters (SIDE_A, SIDE_B,
 * RIGHT, UP, glowCount, glowStamp, the timing totals) between calls without locking. The public
 * flags suspended, skipped and metered stop all work, drop single layers by bit, or add up
 * nanosecond timings.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.device.InductorBlockEntity;
import me.welbevik.unbound.machine.energy.Beam;
import me.welbevik.unbound.machine.energy.Beams;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.EntangledBlockEntity;
import me.welbevik.unbound.machine.energy.Wires;
import me.welbevik.unbound.machine.fuel.GantryBlockEntity;
import me.welbevik.unbound.mixin.client.RenderTypeInvoker;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the rays of energy nodes: beams between linked nodes, gantry charges and hoses,
 * inductor arcs and fields, the entangled sky column and the tuner's pending link.
 *
 * Rays are collected per block entity into a {@link Frame} and submitted as custom geometry
 * in several layers: a glowing halo, a scrolling flow texture, a sorted body and an overlay
 * for cores, particles and flares.
 */
public final class RayPainter {
	/**
	 * Key under which a collected Frame is attached for rendering; its name is the string form of
	 * the mod id "rays".
	 */
	public static final DataTicket<Frame> RAYS = DataTicket.create(ModCommon.id("rays").toString(), Frame.class);

	private static final Identifier ATLAS = ModCommon.id("textures/machine/rays.png");
	private static final Identifier FLOW = ModCommon.id("textures/machine/ray_flow.png");
	private static final Identifier HOSE = ModCommon.id("textures/machine/hose.png");
	/**
	 * Atlas size in texels; Sprite divides texel coordinates by these to get 0..1 UVs, so they
	 * have to agree with the size of rays.png.
	 */
	private static final float ATLAS_WIDTH = 128.0F;
	private static final float ATLAS_HEIGHT = 64.0F;
	/** World length over which the flow texture repeats. */
	private static final float FLOW_TILE = 1.5F;

	/**
	 * The two pipelines differ only in blend and depth write. GLOW uses the LIGHTNING blend
	 * without depth write and serves the halo, flow and overlay layers. BODY is translucent with
	 * depth write and serves the sorted body layer.
	 */
	private static final RenderPipeline GLOW = pipeline("ray_glow", BlendFunction.LIGHTNING, false);
	private static final RenderPipeline BODY = pipeline("ray_body", BlendFunction.TRANSLUCENT, true);
	/**
	 * Used only by the overlay render type: it hands the projection matrix and 2.5 to the current
	 * projection type's applyLayeringTransform.
	 */
	private static final LayeringTransform OVER = new LayeringTransform("unbound_ray_over",
		matrix4f -> RenderSystem.getProjectionType().applyLayeringTransform(matrix4f, 2.5F));

	/**
	 * Render types are built on first use by glow(), flow(), body() and over(), then reused for
	 * every later frame.
	 */
	private static @Nullable RenderType glowType;
	private static @Nullable RenderType flowType;
	private static @Nullable RenderType bodyType;
	private static @Nullable RenderType overType;

	/**
	 * Half width of the textured hose ribbon, so the hose is 0.17 blocks wide.
	 */
	private static final float HOSE_HALF = 0.085F;
	/** Tallest sky column above an entangled crystal. */
	private static final double SKY = 48.0;

	/** Colors of the two strands of the sky helix. */
	private static final int STRAND_A = 0x6CF0FF;
	private static final int STRAND_B = 0xFF6AE0;
	/** Tuner preview colors for a link that can or cannot be made. */
	private static final int GHOST_OK = 0x5CE0E8;
	private static final int GHOST_NO = 0xFF3A30;

	/**
	 * When true, gather returns Frame.NONE and submit returns before drawing. In the skipped mask,
	 * bit 1 drops the halo, 2 the flow layer, 4 the body, 8 the overlay rays, 0x10 the end flares,
	 * and 0x40 the placed lights.
	 */
	public static boolean suspended;
	/** Bit mask of draw layers to skip. */
	public static int skipped;
	/** When set, collection, submission and building times are accumulated. */
	public static boolean metered;
	/**
	 * Nanosecond totals, added to only while metered and never reset here. collectNanos covers
	 * gather, submitNanos covers draw's culling and queueing, and buildNanos covers the
	 * vertex-building lambdas whenever the collector runs them.
	 */
	public static long collectNanos;
	public static long submitNanos;
	public static long buildNanos;

	/** Scratch buffers, reused by every draw. */
	private static final float[] SIDE_A = new float[3];
	/**
	 * SIDE_A and SIDE_B receive side vectors from side(); segment and comet use one for each end
	 * of a quad, and hose uses SIDE_A only. strip allocates its own pair instead.
	 */
	private static final float[] SIDE_B = new float[3];
	/**
	 * Overwritten by every billboard call right before being rotated by the camera orientation.
	 */
	private static final Vector3f RIGHT = new Vector3f();
	private static final Vector3f UP = new Vector3f();

	private RayPainter() {}

	/**
	 * Chooses the painter for a ray. HOSE rays go to their own textured pass, FIELD rays have
	 * equal ends and carry their radius in cut, and SKY, ARC and GHOST each have a dedicated
	 * painter.
	 */
	public enum Kind { BEAM, CHARGE, HOSE, GHOST, ARC, FIELD, SKY }

	/**
	 * One ray in the local space of the frame's block. Start point, direction and length are
	 * cached when the ray is created.
	 */
	public record Ray(Kind kind,
					  Vec3 a,
					  Vec3 b,
					  boolean own,
					  int grade,
					  Beam.Sight sight,
					  float cut,
					  float level,
					  double phase,
					  float grown,
					  float born,
					  float broken,
					  int color,
					  int light,
					  int farLight,
					  int seed,
					  float ax,
					  float ay,
					  float az,
					  float dx,
					  float dy,
					  float dz,
					  float length) {
		/**
		 * Derives the length and unit direction once so the painters can read ax..dz directly. For
		 * a start of (0,0,0) and an end of (3,4,0), length is 5 and the direction is (0.6,0.8,0).
		 */
		static Ray of(Kind kind, Vec3 start, Vec3 end, boolean own, int grade,
					  Beam.Sight sight, float cut, float level, double phase, float grown,
					  float born, float broken, int color, int light, int farLight, int seed) {
			float length = (float) start.distanceTo(end);
			float dx = 0.0F, dy = 1.0F, dz = 0.0F;
			// Below this length the direction stays +Y. A FIELD ray, whose ends coincide,
			// therefore gets (0,1,0) and length 0.
			if (length > 0.0001F) {
				dx = (float) (end.x - start.x) / length;
				dy = (float) (end.y - start.y) / length;
				dz = (float) (end.z - start.z) / length;
			}
			return new Ray(kind, start, end, own, grade, sight, cut, level, phase, grown, born, broken,
				color, light, farLight, seed, (float) start.x, (float) start.y, (float) start.z, dx, dy, dz, length);
		}
	}

	/**
	 * The ray coordinates are relative to pos, and time is game time plus the partial tick.
	 */
	public record Frame(List<Ray> rays, double time, BlockPos pos) {
		/**
		 * Shared empty frame; submit returns at once for it because its list is empty.
		 */
		public static final Frame NONE = new Frame(List.of(), 0.0, BlockPos.ZERO);
	}

	/** Appearance of a beam, by grade. */
	private record Look(
		int color,
		int core,
		float halo,
		float body,
		float spacing,
		boolean rings,
		boolean dust,
		boolean shimmer,
		boolean stars
	) {}

	/**
	 * Indexed by grade 1 to 5. The fields are beam color, core color, halo width, body width,
	 * comet spacing, and flags for rings, dust, halo shimmer and stars.
	 */
	private static final Look[] LOOKS = {
		new Look(0xFF4A26, 0xFFE2D6, 0.26F, 0.058F, 1.6F, false, true, false, false),
		new Look(0x7CE8FF, 0xF0FFFF, 0.27F, 0.056F, 1.4F, false, false, false, false),
		new Look(0xFFB040, 0xFFF2CC, 0.30F, 0.062F, 1.8F, false, false, true, false),
		new Look(0xB48CFF, 0xF6F0FF, 0.27F, 0.050F, 1.2F, true, false, false, false),
		new Look(0xFF6AE0, 0xFFFFFF, 0.31F, 0.056F, 1.0F, false, false, false, true),
	};

	/**
	 * The clamp maps grade 0 or below to the first look and anything above 5 to the last; grade 7,
	 * for example, reads LOOKS[4].
	 */
	private static Look look(int grade) {
		return LOOKS[Mth.clamp(grade, 1, 5) - 1];
	}

	/** A 16 by 16 cell of the atlas, optionally inset horizontally, with a small margin against bleeding. */
	private record Sprite(int column, int row, int inset) {
		/**
		 * A cell with no inset, using the full 16-texel width.
		 */
		Sprite(int column, int row) {
			this(column, row, 0);
		}

		/**
		 * For HALO (column 0, inset 2) this gives (0 + 2 + 0.02) / 128 ≈ 0.0158, and u1 gives (16
		 * - 2 - 0.02) / 128 ≈ 0.1092.
		 */
		float u0() {
			return (column * 16 + inset + 0.02F) / ATLAS_WIDTH;
		}

		float u1() {
			return (column * 16 + 16 - inset - 0.02F) / ATLAS_WIDTH;
		}

		/**
		 * Maps t, clamped to 0..1, onto 15.96 texels of the row. For row 1 and t = 0.5 the result
		 * is (16 + 0.02 + 7.98) / 64 = 0.375.
		 */
		float v(float t) {
			return (row * 16 + 0.02F + 15.96F * Mth.clamp(t, 0.0F, 1.0F)) / ATLAS_HEIGHT;
		}
	}

	private static final Sprite HALO = new Sprite(0, 0, 2);
	/**
	 * Shared scale for every halo and flow width.
	 */
	private static final float HALO_SPAN = 0.75F;
	/**
	 * The flow layer divides its alpha by this, so it comes out brighter than the halo it
	 * replaces.
	 */
	private static final float HALO_SHARE = 0.68F;
	/**
	 * Caps a fading strip's half-width at 7% of its distance to the eye, so halos narrow when seen
	 * up close.
	 */
	private static final float NEAR_GLOW = 0.07F;
	private static final Sprite CORE = new Sprite(1, 0);
	private static final Sprite RING = new Sprite(7, 0);
	private static final Sprite IMPACT = new Sprite(5, 1);
	private static final Sprite DASH = new Sprite(6, 1);
	private static final Sprite SPARKLE = new Sprite(7, 1);
	private static final Sprite TARGET = new Sprite(5, 2);
	private static final Sprite BLOB = new Sprite(6, 2);

	/**
	 * One sprite per grade, chosen with the same 1..5 clamp as LOOKS. comets() narrows the comet
	 * quads by each COMETS inset so the sprite keeps its aspect.
	 */
	private static final Sprite[] BODIES = { new Sprite(2, 0), new Sprite(3, 0), new Sprite(4, 0), new Sprite(5, 0), new Sprite(6, 0) };
	private static final Sprite[] COMETS = { new Sprite(0, 1, 3), new Sprite(1, 1, 4), new Sprite(2, 1, 4), new Sprite(3, 1, 4), new Sprite(4, 1, 2) };
	private static final Sprite[] FLARES = { new Sprite(0, 2), new Sprite(1, 2), new Sprite(2, 2), new Sprite(3, 2), new Sprite(4, 2) };
	/** Most beam lights placed per frame, over all nodes. */
	private static final int GLOWS = 18;
	/**
	 * Lights placed so far at the current frame time, counted across all nodes; glows resets it
	 * when the time changes.
	 */
	private static int glowCount;

	private static Sprite body(int grade) {
		return BODIES[Mth.clamp(grade, 1, 5) - 1];
	}

	private static Sprite comet(int grade) {
		return COMETS[Mth.clamp(grade, 1, 5) - 1];
	}

	private static Sprite flare(int grade) {
		return FLARES[Mth.clamp(grade, 1, 5) - 1];
	}

	/**
	 * Gathers the rays of a block entity for this frame. A beam is only drawn when both ends list
	 * each other as links.
	 */
	public static Frame collect(BlockEntity entity, float partial) {
		// Without metering the timing calls are skipped entirely.
		if (!metered) return gather(entity, partial);
		long start = System.nanoTime();
		Frame frame = gather(entity, partial);
		collectNanos += System.nanoTime() - start;
		return frame;
	}

	private static Frame gather(BlockEntity entity, float partial) {
		Level level = entity.getLevel();
		// Returns the empty frame when suspended, when the entity has no level, or when it is not
		// an EnergyNode.
		if (suspended || level == null || !(entity instanceof EnergyNode node)) return Frame.NONE;

		// A float time that advances smoothly between ticks and drives every animation.
		double time = (double) level.getGameTime() + partial;
		BlockPos pos = entity.getBlockPos();
		// Called before any track for this position is looked up below.
		RayTracks.visit(pos, time);
		// The block's lower corner. Every world point is reduced by it, so rays are stored in
		// block-local space.
		Vec3 ghost = Vec3.atLowerCornerOf(pos);
		// Rays are appended in a fixed order: gantry arm, inductor arcs and field, sky column,
		// beams, then the preview. lenses relies on list order, because the first ray found at an
		// end draws that end's flare.
		List<Ray> rays = new ArrayList<>(node.links().size() + 1);
		if (entity instanceof GantryBlockEntity gantry) mast(level, gantry, ghost, time, rays);
		if (entity instanceof InductorBlockEntity inductor && inductor.working()) {
			induction(level, inductor, node, ghost, rays);
		}
		// A paired crystal sends a column upward, capped by the build height and by SKY.
		if (entity instanceof EntangledBlockEntity link && link.paired()) {
			// The column height is the room from the crystal up to one block past the top build
			// height, capped at SKY. A column of 2 blocks or less is not added.
			double span = Math.min(SKY,
				level.getMaxY() + 1 - (pos.getY() + EntangledBlockEntity.CRYSTAL.y));
			if (span > 2.0) {
				Vec3 crystal = EntangledBlockEntity.CRYSTAL;
				RayTracks.Track track = RayTracks.sky(pos, link.flow(), time);
				// The sky column always has grade 4, is always owned and always OPEN, and uses its
				// track's level and phase for flow.
				rays.add(Ray.of(Kind.SKY, crystal, crystal.add(0.0, span, 0.0), true,
					4, Beam.Sight.OPEN, 0.0F, track.level(true),
					track.phase(), 1.0F, -1.0F, -1.0F, 0xC8A0FF, 0xF000F0, 0xF000F0, pos.hashCode()));
			}
		}
		// A link produces a beam only when the other block is also an EnergyNode that links back
		// to this position; one-way links are skipped.
		for (BlockPos other : node.links()) {
			if (!(level.getBlockEntity(other) instanceof EnergyNode linked)) continue;
			if (!linked.links().contains(pos)) continue;
			Beam beam = node.beam(other);
			RayTracks.Track track = RayTracks.track(pos, other, beam, time);
			int grade = Beams.grade(node, linked);
			int color = Beams.color(grade);
			// Both ends emit the same beam; it always starts at the end of the lower position.
			boolean own = pos.asLong() < other.asLong();
			Vec3 from = Wires.end(node, linked);
			Vec3 to = Wires.end(linked, node);
			Vec3 localFrom = from.subtract(ghost);
			Vec3 localTo = to.subtract(ghost);
			// A pending shock: 1 strikes the blocking wall, 2 strikes the middle of the beam.
			int shock = track.takeShock();
			if (shock == 1 && beam.sight() == Beam.Sight.BLOCKED) {
				// The strike lands cut blocks along the line from this node's end toward the
				// other's.
				RayShock.shock(from.add(to.subtract(from).normalize().scale(beam.cut())), color, 1.0F);
			} else if (shock == 2) {
				RayShock.shock(from.lerp(to, 0.5), color, 0.6F);
			}
			// For the owning frame, a is this node's end; for the other frame, a is the linked
			// node's end and b is this one's.
			rays.add(Ray.of(Kind.BEAM, own ? localFrom : localTo, own ? localTo : localFrom, own, grade, beam.sight(), beam.cut(),
				track.level(true), track.phase(), track.grown(time), track.sinceBorn(time), track.sinceBroken(time), color, 0xF000F0, 0xF000F0,
				RayTracks.seed(pos, other)));
		}
		// The tuner preview is added last.
		Ray ghostRay = ghost(level, node, pos, ghost, time);
		if (ghostRay != null) rays.add(ghostRay);

		// The position is stored immutable so the frame keeps it even if the entity's position
		// object changes.
		return rays.isEmpty() ? Frame.NONE : new Frame(rays, time, pos.immutable());
	}

	/** The gantry's arm: a fuel hose or a charge ray down to its target. */
	private static void mast(Level level, GantryBlockEntity gantry, Vec3 ghost, double time, List<Ray> rays) {
		Vec3 to = gantry.target();
		// A gantry without a target adds no ray.
		if (to == null) return;
		Vec3 from = gantry.arm();
		boolean working = gantry.working();

		// Both branches use the gantry position's hash as the ray seed.
		int hash = gantry.getBlockPos().hashCode();
		if (gantry.hose()) {
			// The hose is lit by the world; its far end takes the brighter of the target and a point just before it.
			Vec3 near = to.add(from.subtract(to).normalize().scale(0.75));
			int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(from));
			int farLight = LightCoordsUtil.max(
				LightCoordsUtil.getLightCoords(level, BlockPos.containing(near)),
				LightCoordsUtil.getLightCoords(level, BlockPos.containing(to)));
			// A hose has level 3 and scrolls by 0.12 per tick while working; when idle both are
			// zero, which stops its blobs and dims its fuel line.
			rays.add(Ray.of(Kind.HOSE, from.subtract(ghost), to.subtract(ghost), true, 1,
				Beam.Sight.OPEN, 0.0F, working ? 3.0F : 0.0F, time * (working ? 0.12 : 0.0), 1.0F, -1.0F, -1.0F, fuel(gantry.fluid()), light, farLight,
				hash));
		} else {
			int grade = gantry.grade();
			// A charge's phase advances at RayTracks.speed for level 3 while working and for level
			// 0 otherwise.
			rays.add(Ray.of(Kind.CHARGE, from.subtract(ghost), to.subtract(ghost), true, grade,
				Beam.Sight.OPEN, 0.0F, working ? 3.0F : 0.0F, time * RayTracks.speed(working ? 3.0F : 0.0F), 1.0F,
				-1.0F, -1.0F, Beams.color(grade), 0xF000F0, 0xF000F0, hash));
		}
	}

	/**
	 * Adds one ARC from the crown to each fed position that holds an EnergyNode, and one FIELD at
	 * the block center with the field radius in cut.
	 */
	private static void induction(Level level, InductorBlockEntity inductor, EnergyNode node, Vec3 ghost, List<Ray> rays) {
		BlockPos pos = inductor.getBlockPos();
		Vec3 tip = Vec3.atLowerCornerOf(pos).add(inductor.crown());
		int grade = inductor.grade();
		int color = Beams.color(grade);
		List<BlockPos> fed = inductor.fed();
		for (int i = 0; i < fed.size(); i++) {
			if (!(level.getBlockEntity(fed.get(i)) instanceof EnergyNode sink)) continue;
			Vec3 to = Wires.end(sink, node);
			// Seeds mix both the target position and its index, so two arcs to equal positions
			// still differ.
			rays.add(Ray.of(Kind.ARC, tip.subtract(ghost), to.subtract(ghost), true, grade,
				Beam.Sight.OPEN, 0.0F, 0.0F, 0.0D, 1.0F, -1.0F, -1.0F, color, 0xF000F0, 0xF000F0,
				mix(fed.get(i).hashCode() * 31 + i)));
		}
		Vec3 center = Vec3.atCenterOf(pos).subtract(ghost);
		rays.add(Ray.of(Kind.FIELD, center, center, true, grade, Beam.Sight.OPEN,
			inductor.field().radius(), 0.0F, 0.0D, 1.0F, -1.0F, -1.0F, color, 0xF000F0, 0xF000F0,
			pos.hashCode()));
	}

	/** Hose color by fluid. */
	private static int fuel(Pipes.Fluid fluid) {
		// Helium, pearl and coolant have their own colors; every other fluid falls to the default.
		return switch (fluid) {
			case HELIUM -> 0x8CF2FF;
			case PEARL -> 0xB46CFF;
			case COOLANT -> 0x9CE8FF;
			default -> 0xFF9A30;
		};
	}

	/**
	 * The link a held tuner would make from this node: to the aimed node, colored by whether the
	 * link can be made, or otherwise from the node's terminal to the aimed point.
	 */
	private static @Nullable Ray ghost(Level level, EnergyNode node, BlockPos pos, Vec3 ghost, double time) {
		// Returns null unless the client player is in this level and holds a tuner whose TUNING
		// component names this block in this dimension.
		Minecraft client = Minecraft.getInstance();
		Player player = client.player;
		if (player == null || player.level() != level) return null;
		ItemStack main = player.getMainHandItem();
		// The main hand wins when it holds a tuner; otherwise the off hand is checked.
		ItemStack tuner = main.is(ModItems.TUNER.get()) ? main : player.getOffhandItem();
		GlobalPos stored = tuner.is(ModItems.TUNER.get()) ? tuner.get(ModComponents.TUNING.get()) : null;
		if (stored == null || !stored.pos().equals(pos) || !stored.dimension().equals(level.dimension())) return null;

		HitResult hit = client.hitResult;
		// By default the preview ends 8 blocks along the look direction; a block hit replaces that
		// with the hit point.
		Vec3 end = player.getEyePosition().add(player.getLookAngle().scale(8.0));
		EnergyNode candidate = null;
		if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
			candidate = Wires.node(level, blockHit.getBlockPos());
			end = hit.getLocation();
		}

		Vec3 from;
		int color;
		// Aiming at a node other than this one snaps both ends to the wire ends between the two
		// nodes.
		if (candidate != null && candidate != node) {
			from = Wires.end(node, candidate);
			end = Wires.end(candidate, node);
			boolean portal = node instanceof EntangledBlockEntity && candidate instanceof EntangledBlockEntity;
			// Two entangled nodes always preview as joinable; any other pair needs Beams.joinable
			// and an OPEN sight.
			color = portal || (Beams.joinable(node, candidate) && Beams.sight(level, node, candidate) == Beam.Sight.OPEN)
				? GHOST_OK : GHOST_NO;
		} else {
			// With no other node aimed at, the start is this node's terminal for the direction
			// from its center to the end point, turned back into world coordinates.
			from = Vec3.atLowerCornerOf(pos).add(node.terminal(end.subtract(Vec3.atCenterOf(pos))));
			color = 0xC8F4F8;
		}
		// A phase of 0.06 per tick makes the preview's dashes march in ghosted.
		return Ray.of(Kind.GHOST, from.subtract(ghost), end.subtract(ghost), true, 1, Beam.Sight.OPEN, 0.0F,
			0.0F, time * 0.06D, 1.0F, -1.0F, -1.0F, color, 0xF000F0, 0xF000F0, 0);
	}

	/**
	 * Both pipelines use the entity shaders with emissive, no-overlay and no-cardinal-lighting
	 * defines and an alpha cutout of 0.02, and draw quads. Culling is off so the ribbons show from
	 * both sides.
	 */
	private static RenderPipeline pipeline(String name, BlendFunction blend, boolean depthWrite) {
		return RenderPipeline.builder()
			.withBindGroupLayout(BindGroupLayouts.GLOBALS)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withBindGroupLayout(BindGroupLayouts.FOG)
			.withLocation(ModCommon.id("pipeline/" + name))
			.withVertexShader("core/entity").withFragmentShader("core/entity")
			.withShaderDefine("ALPHA_CUTOUT", 0.02F)
			.withShaderDefine("EMISSIVE").withShaderDefine("NO_OVERLAY").withShaderDefine("NO_CARDINAL_LIGHTING")
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withColorTargetState(new ColorTargetState(blend))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
			.withCull(false)
			.build();
	}

	/**
	 * glow and flow share the GLOW pipeline and differ only in texture, the atlas versus the
	 * scrolling flow texture.
	 */
	private static RenderType glow() {
		if (glowType == null) glowType = RenderTypeInvoker.unbound$create("unbound_ray_glow",
			RenderSetup.builder(GLOW).setOitPipelines(RenderPipelines.OIT_ENERGY_SWIRL).withTexture("Sampler0", ATLAS).createRenderSetup());
		return glowType;
	}

	private static RenderType flow() {
		if (flowType == null) flowType = RenderTypeInvoker.unbound$create("unbound_ray_flow",
			RenderSetup.builder(GLOW).setOitPipelines(RenderPipelines.OIT_ENERGY_SWIRL).withTexture("Sampler0", FLOW).createRenderSetup());
		return flowType;
	}

	private static RenderType over() {
		if (overType == null) overType = RenderTypeInvoker.unbound$create("unbound_ray_over",
			RenderSetup.builder(GLOW).setOitPipelines(RenderPipelines.OIT_ENERGY_SWIRL)
				.withTexture("Sampler0", ATLAS).setLayeringTransform(OVER).createRenderSetup());
		return overType;
	}

	/**
	 * The body type is sorted on upload and offset in view depth, since it is the only layer that
	 * writes depth.
	 */
	private static RenderType body() {
		if (bodyType == null) bodyType = RenderTypeInvoker.unbound$create("unbound_ray_body",
			RenderSetup.builder(BODY).setOitPipelines(RenderPipelines.OIT_EYES).withTexture("Sampler0", ATLAS)
				.setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING).sortOnUpload().createRenderSetup());
		return bodyType;
	}

	/**
	 * Also skips everything during RenderCompat's shadow pass.
	 */
	public static void submit(Frame frame, PoseStack pose, SubmitNodeCollector sink, CameraRenderState camera) {
		if (frame.rays().isEmpty() || suspended || RenderCompat.shadowPass()) return;
		if (!metered) {
			draw(frame, pose, sink, camera);
			return;
		}
		long start = System.nanoTime();
		draw(frame, pose, sink, camera);
		submitNanos += System.nanoTime() - start;
	}

	private static void draw(Frame frame, PoseStack pose, SubmitNodeCollector sink, CameraRenderState camera) {
		BlockPos pos = frame.pos();
		// The eye is the camera in block-local float coordinates. Time is taken modulo 24000
		// before narrowing to float, so any animation whose period does not divide 24000 jumps
		// once at the wrap.
		Eye eye = new Eye(
			(float) (camera.pos.x - pos.getX()),
			(float) (camera.pos.y - pos.getY()),
			(float) (camera.pos.z - pos.getZ()),
			new Quaternionf(camera.orientation),
			(float) (frame.time() % 24000.0));

		List<Ray> tongues = new ArrayList<>(frame.rays().size());
		List<Ray> hoses = new ArrayList<>(1);
		for (Ray ray : frame.rays()) {
			// Rays outside the view frustum are dropped before any geometry or light work.
			if (!visible(ray, pos, camera)) continue;
			(ray.kind() == Kind.HOSE ? hoses : tongues).add(ray);
		}
		// RayShock.project runs even when no ray is visible.
		RayShock.project(camera);
		if (tongues.isEmpty() && hoses.isEmpty()) return;

		// Lights are placed before the layers are queued and use only the visible rays.
		glows(tongues, pos, eye, frame.time());

		int layers = Quality.layers(4);
		// Copied locally so the deferred builders use the mask as it was at submission.
		int skipped = RayPainter.skipped;
		if (!tongues.isEmpty()) {
			// The flow layer needs at least 4 quality layers and bit 2 clear; when it is on, the
			// halo skips the rays that flow draws.
			boolean shining = layers >= 4 && (skipped & 2) == 0;
			if (Quality.glow() && (skipped & 1) == 0) sink.submitCustomGeometry(pose, glow(), (stack, vertices) -> {
				long start = clock();
				for (Ray ray : tongues) halo(stack, vertices, ray, eye, shining);
				built(start);
			});
			if (Quality.glow() && shining) sink.submitCustomGeometry(pose, flow(), (stack, vertices) -> {
				long start = clock();
				for (Ray ray : tongues) flow(stack, vertices, ray, eye);
				built(start);
			});
			if ((skipped & 4) == 0) sink.submitCustomGeometry(pose, body(), (stack, vertices) -> {
				long start = clock();
				for (Ray ray : tongues) body(stack, vertices, ray, eye);
				built(start);
			});
		}
		// The overlay is always queued, since it also carries the hoses' fuel line even when no
		// other ray is visible.
		sink.submitCustomGeometry(pose, over(), (stack, vertices) -> {
			long start = clock();
			if ((skipped & 8) == 0) {
				for (Ray ray : tongues) over(stack, vertices, ray, eye);
			}
			for (Ray ray : hoses) fuel(stack, vertices, ray, eye);
			if ((skipped & 0x10) == 0) lenses(stack, vertices, tongues, eye);
			built(start);
		});
		if (!hoses.isEmpty()) {
			// Hoses use a stock translucent entity type with their own texture, lit by world light
			// through lit() instead of full brightness.
			sink.submitCustomGeometry(pose, RenderTypes.entityTranslucent(HOSE), (stack, vertices) -> {
				for (Ray ray : hoses) hose(stack, vertices, ray, eye);
			});
		}
	}

	/** Camera position relative to the frame's block, its orientation and the animation time. */
	private record Eye(float x, float y, float z, Quaternionf facing, float time) {}

	private static boolean visible(Ray ray, BlockPos origin, CameraRenderState camera) {
		// The box covers both ends, grown by a margin per kind. A hose's margin adds its midpoint
		// dip: for length 10, the dip is min(2.5, 1.2 + 0.4) = 1.6, so sag(0.5) is -1.6 and the
		// margin is 2.8.
		double grew = ray.kind() == Kind.HOSE ? 1.2D - sag(ray, 0.5F)
			: ray.kind() == Kind.FIELD ? ray.cut() + 0.5D
			: ray.kind() == Kind.SKY ? 1.0D
			: 0.6D;
		AABB box = new AABB(ray.a().x, ray.a().y, ray.a().z, ray.b().x, ray.b().y, ray.b().z)
			.inflate(grew)
			.move(origin.getX(), origin.getY(), origin.getZ());
		return camera.cullFrustum.isVisible(box);
	}

	/**
	 * Start of the drawn part of a ray. A beam that is still growing or blocked is drawn only from
	 * its owning end, up to its reach.
	 */
	private static float spanFrom(Ray ray) {
		// A whole beam is drawn over 0..length by the owning frame and over an empty span by the
		// other. Otherwise each end draws its own part: for length 10 and grown 0.5, the owner
		// draws 0..2.5 and the other frame 7.5..10.
		if (ray.kind() != Kind.BEAM) return 0.0F;

		if (whole(ray)) return ray.own() ? 0.0F : ray.length();
		return ray.own() ? 0.0F : ray.length() - reach(ray);
	}

	private static float spanTo(Ray ray) {
		// Only a beam that is still growing or blocked uses reach.
		if (ray.kind() != Kind.BEAM || whole(ray)) return ray.length();
		return ray.own() ? reach(ray) : ray.length();
	}

	/** An open beam that has fully grown. */
	private static boolean whole(Ray ray) {
		// Not-whole beams are drawn from their ends only.
		return ray.sight() == Beam.Sight.OPEN && ray.grown() >= 1.0F;
	}

	/** Start time for build metering, or zero when not metered. */
	private static long clock() {
		return metered ? System.nanoTime() : 0L;
	}

	private static void built(long start) {
		if (metered) buildNanos += System.nanoTime() - start;
	}

	/** How far one end reaches: to the wall when blocked, otherwise half the length scaled by growth. */
	private static float reach(Ray ray) {
		// A blocked beam reaches min(length, cut) from each end. An open beam reaches half its
		// length times growth, so the two halves meet once grown is 1.
		return ray.sight() == Beam.Sight.BLOCKED
			? Math.min(ray.length(), ray.cut())
			: ray.length() * 0.5F * ray.grown();
	}

	/** Flow strength in either direction, from 0 to 1. */
	private static float load(Ray ray) {
		// Four units of level count as full load: level 3 gives 0.75, and level -2 gives 0.5.
		return Mth.clamp(Math.abs(ray.level()) / 4.0F, 0.0F, 1.0F);
	}

	/** Open beams are steady, blocked ones flicker, far ones are not drawn. */
	private static float presence(Ray ray, float time) {
		// A blocked beam flickers between 0.25 and 0.85, each ray with its own phase from its
		// seed. A FAR beam gives 0, which hides every layer scaled by presence.
		return switch (ray.sight()) {
			case OPEN -> 1.0F;
			case BLOCKED -> 0.55F + 0.30F
				* Mth.sin(time * 1.9F + ray.seed()) * Mth.sin(time * 0.53F + ray.seed() * 0.7F);
			case FAR -> 0.0F;
		};
	}

	/**
	 * Starts as NaN, which compares unequal to any time, so the first call always resets the
	 * count.
	 */
	private static double glowStamp = Double.NaN;

	/** Places lights along busy open beams; at most GLOWS per frame time, shared by all nodes. */
	private static void glows(List<Ray> rays, BlockPos origin, Eye eye, double time) {
		// Lights only go on open, fully grown, busy beams within Quality.far(22) of the eye.
		if (!Quality.glow() || (skipped & 0x40) != 0) return;
		if (time != glowStamp) {
			glowStamp = time;
			glowCount = 0;
		}

		float range = (float) Quality.far(22.0D);
		for (Ray ray : rays) {
			// The cap holds across every node drawn at the same frame time, because the count is
			// reset only when the time changes.
			if (glowCount >= GLOWS) return;
			if (!solid(ray) || ray.kind() != Kind.BEAM || ray.sight() != Beam.Sight.OPEN
				|| Math.abs(ray.level()) < 0.05F || ray.grown() < 1.0F) continue;

			float to = spanTo(ray);
			Look look = look(ray.grade());
			float energy = 0.15F + 0.13F * load(ray);
			// Lights sit 2 blocks past the drawn start and then every 4 blocks. A whole owned beam
			// of length 10 gets lights at 2 and 6; the other frame's empty span gets none.
			for (float t = spanFrom(ray) + 2.0F; t < to && glowCount < GLOWS; t += 4.0F) {
				float x = ray.ax() + ray.dx() * t;
				float y = ray.ay() + ray.dy() * t;
				float z = ray.az() + ray.dz() * t;
				if (distance(x - eye.x, y - eye.y, z - eye.z) > range) continue;

				Stage.light(new Vec3(origin.getX() + x, origin.getY() + y, origin.getZ() + z),
					3.4F, look.color(), energy);
				glowCount++;
			}
		}
	}

	/** Beams and charges that are not out of sight. */
	private static boolean solid(Ray ray) {
		// Arcs, fields, hoses, sky columns and previews fail this test, as do beams out of sight.
		return (ray.kind() == Kind.BEAM || ray.kind() == Kind.CHARGE) && ray.sight() != Beam.Sight.FAR;
	}

	private static void halo(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye, boolean shining) {
		// The sky column's halo runs its full length and skips the distance and flow checks.
		if (ray.kind() == Kind.SKY) {
			float load = load(ray);
			strip(pose, out, ray, 0.0F, ray.length(), eye, (0.32F + 0.12F * load) * HALO_SPAN,
				HALO, ray.color(), 0.18F + 0.22F * load, 2.6F, true, false, Float.NaN);
			return;
		}
		if (!solid(ray)) return;
		float from = spanFrom(ray);
		float to = spanTo(ray);
		float reach = closest(ray, from, to, eye);
		// Halos are dropped beyond Quality.far(72) from the nearest drawn point.
		if (reach > Quality.far(72.0D)) return;
		// where the flow layer draws this ray, it replaces the halo
		if (shining && tongues(ray, reach)) return;

		Look look = look(ray.grade());
		float load = load(ray);
		// The base alpha of 0.26 to 0.76 by load is also scaled by presence, so blocked beams
		// flicker and far ones vanish.
		float alpha = (0.26F + 0.50F * load) * presence(ray, eye.time());
		strip(pose, out, ray, from, to, eye, look.halo() * (0.75F + 0.6F * load) * HALO_SPAN, HALO, look.color(),
			alpha,
			2.6F, true, look.shimmer(), Float.NaN);
	}

	/** Whether a ray carries flow and is near enough to draw it. */
	private static boolean tongues(Ray ray, float reach) {
		// Uses the same 0.05 level threshold as glows, plus a nearness limit of Quality.far(40).
		return Math.abs(ray.level()) >= 0.05F && reach <= Quality.far(40.0D);
	}

	private static void flow(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		if (!solid(ray)) return;
		float from = spanFrom(ray);
		float to = spanTo(ray);
		if (!tongues(ray, closest(ray, from, to, eye))) return;

		Look look = look(ray.grade());
		float load = load(ray);
		// For example, load 0.5 gives 0.51 / 0.68 ≈ 0.75, and full load is capped at 1.
		float alpha = Math.min(1.0F, (0.26F + 0.50F * load) / HALO_SHARE)
			* presence(ray, eye.time());
		float halo = look.halo() * (0.75F + 0.60F * load) * HALO_SPAN;
		// the texture scrolls in the direction of flow
		float u = (float) (Math.signum(ray.level()) * ray.phase() * 0.5 / FLOW_TILE % 64.0D);
		strip(pose, out, ray, from, to, eye, halo, null, look.color(),
			alpha,
			2.6F, true, look.shimmer(), u);
	}

	private static void body(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		// The sky column and arcs have their own body painters.
		if (ray.kind() == Kind.SKY) {
			helix(pose, out, ray, eye, true);
			return;
		}
		if (ray.kind() == Kind.ARC) {
			arc(pose, out, ray, eye, true);
			return;
		}
		// Previews and out-of-sight beams become dashed lines rather than solid bodies.
		if (ray.kind() == Kind.GHOST || ray.sight() == Beam.Sight.FAR) {
			ghosted(pose, out, ray, eye);
		} else {
			if (!solid(ray)) return;
			Look look = look(ray.grade());
			float load = load(ray);
			float alpha = (0.80F + 0.20F * load) * presence(ray, eye.time());
			// White vertex color, so the grade's body sprite supplies the color.
			strip(pose, out, ray, spanFrom(ray), spanTo(ray), eye, look.body() * (0.9F + 0.5F * load),
				body(ray.grade()), 0xFFFFFF, alpha, 1.3F, false, false, Float.NaN);
		}
	}

	private static void over(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		// Arcs, fields and sky columns get their own overlay painters; other non-solid rays draw
		// no overlay.
		if (ray.kind() == Kind.ARC) {
			arc(pose, out, ray, eye, false);
			return;
		}
		if (ray.kind() == Kind.FIELD) {
			shimmer(pose, out, ray, eye);
			return;
		}
		if (ray.kind() == Kind.SKY) {
			helix(pose, out, ray, eye, false);
			return;
		}
		if (!solid(ray)) return;

		Look look = look(ray.grade());
		float load = load(ray);
		float presence = presence(ray, eye.time());
		float from = spanFrom(ray);
		float to = spanTo(ray);
		// A thin bright core from 0.013 to 0.023 wide, fainter at low load.
		strip(pose, out, ray, from, to, eye,
			0.013F + 0.010F * load, CORE, look.core(),
			(0.35F + 0.65F * load) * presence, 1.0F, false, false, Float.NaN);

		float reach = closest(ray, from, to, eye);
		// Comets need some flow and a distance under Quality.far(56).
		if (load > 0.01F && reach < Quality.far(56.0D)) {
			comets(pose, out, ray, look, eye, from, to, load);
		}
		if (look.rings() && reach < Quality.far(40.0D)) {
			rings(pose, out, ray, look, eye, from, to, load);
		}

		if ((look.dust() || look.stars()) && Quality.glow()
			&& reach < Quality.far(28.0D)) sparkles(pose, out, ray, look, eye, from, to);
		float time = eye.time();
		// impact at the blocking wall, brighter just after the beam broke
		if (ray.sight() == Beam.Sight.BLOCKED) {
			// The wall is at the end of this frame's drawn span.
			float wall = ray.own() ? to : from;
			float alive = 0.60F + 0.40F * Math.abs(Mth.sin(time * 2.3F + ray.seed()));
			// During the first 10 ticks after breaking the impact is boosted, from about 2.67
			// times at 0 down to 1 at 10.
			float spark = ray.broken() >= 0.0F && ray.broken() < 10.0F
				? 1.0F + (10.0F - ray.broken()) / 6.0F : 1.0F;
			billboard(pose, out, ray, wall, 0.25F, eye, 0.55F * alive * spark,
				time * 9.0F + ray.seed(), IMPACT, look.color(), 0.9F * alive);
			billboard(pose, out, ray, wall, 0.25F, eye, 0.20F * spark, 0.0F, SPARKLE, 0xFFFFFF, 0.9F);
		}
		// a flare on the tip of a growing beam, and a fading one in the middle shortly after it connected
		if (ray.kind() == Kind.BEAM && ray.grown() < 1.0F) {
			billboard(pose, out, ray, ray.own() ? to : from, 0.0F, eye, 0.35F,
				time * 6.0F, flare(ray.grade()), look.color(), 1.0F);
		} else if (ray.kind() == Kind.BEAM && ray.born() >= 14.0F && ray.born() < 22.0F) {
			float apex = 1.0F - (ray.born() - 14.0F) / 8.0F;
			billboard(pose, out, ray, ray.length() * 0.5F, 0.0F, eye, 0.5F + 0.9F * apex,
				ray.seed(), flare(ray.grade()), look.color(), apex);
		}
	}

	/**
	 * Comets travelling along the ray in the direction of flow, spaced by the look and thinned out
	 * at low particle settings.
	 */
	private static void comets(PoseStack.Pose pose, VertexConsumer out, Ray ray, Look look, Eye eye, float from, float to, float load) {
		float length = ray.length();
		// A zero level draws no comets.
		float facing = Math.signum(ray.level());
		if (facing == 0.0F) return;

		// only every cut-th comet is drawn
		int cut = Math.max(1, Math.round(1.0F / Math.max(0.25F, Quality.particles())));
		float spacing = look.spacing();
		float tail = 0.45F + 0.40F * load;
		float peak = Mth.clamp(load * 2.2F, 0.0F, 1.0F);
		double phase = ray.phase();
		// cell counts whole spacings passed and local is the remainder. A phase of 3.5 with
		// spacing 1.6 gives cell 2 and local 0.3.
		long cell = (long) Math.floor(phase / spacing);
		float local = (float) (phase - cell * spacing);

		Sprite sprite = comet(ray.grade());
		float span = (0.07F + 0.04F * load) * (16 - 2 * sprite.inset()) / 16.0F;
		for (int i = -1; i * spacing < length + tail + spacing; i++) {
			// cell - i identifies a comet as it moves, so the same comets stay selected as cell
			// advances and thinning does not flicker.
			if (Math.floorMod(cell - i, cut) != 0) continue;

			float leading = local + i * spacing;
			float trailing = leading - tail;
			// Skips comets wholly before the start or past the end of the ray.
			if (leading <= 0.0F || trailing >= length) continue;

			// Each comet fades in over 0.6 blocks at both ends of the ray.
			float fade = peak
				* Mth.clamp(leading / 0.60F, 0.0F, 1.0F)
				* Mth.clamp((length - trailing) / 0.60F, 0.0F, 1.0F);
			// With negative flow the positions are mirrored, so comets run from b toward a.
			comet(pose, out, ray,
				facing > 0.0F ? trailing : length - trailing,
				facing > 0.0F ? leading : length - leading,
				from, to, eye, span, sprite, look.color(), fade);
		}
	}

	/** Turning rings moving along the ray with the flow. */
	private static void rings(PoseStack.Pose pose, VertexConsumer out, Ray ray, Look look, Eye eye, float from, float to, float load) {
		// two axes perpendicular to the ray
		float ax, ay, az;
		// The two branches avoid crossing with an axis nearly parallel to the ray, which would
		// give a near-zero vector.
		if (Math.abs(ray.dy()) < 0.9F) { // cross(d, +Y)
			ax = -ray.dz();
			ay = 0.0F;
			az = ray.dx();
		} else { // cross(d, +X)
			ax = 0.0F;
			ay = ray.dz();
			az = -ray.dy();
		}
		float len = Mth.sqrt(ax * ax + ay * ay + az * az);
		ax /= len;
		ay /= len;
		az /= len;
		// b = d × a completes a frame around the ray together with a.
		float bx = ray.dy() * az - ray.dz() * ay;
		float by = ray.dz() * ax - ray.dx() * az;
		float bz = ray.dx() * ay - ray.dy() * ax;

		float spacing = 1.25F;
		// Rings advance 0.15 blocks per phase unit, repeating every 1.25 blocks.
		float offset = (float) (ray.phase() * 0.15D % spacing);
		int core = lighter(look.color(), 0.45F);
		float reach = 0.17F + 0.06F * load;
		// Rings start 0.6 past a and stop 0.4 before b; with negative flow the offset is mirrored
		// so they move the other way.
		for (float t = 0.6F + (ray.level() >= 0.0F ? offset : spacing - offset);
			 t < ray.length() - 0.4F; t += spacing) {
			if (t < from || t > to) continue;

			float x = ray.ax() + ray.dx() * t;
			float y = ray.ay() + ray.dy() * t;
			float z = ray.az() + ray.dz() * t;
			float alpha = 0.85F * near(distance(x, y, z, eye) - reach, 1.4F);
			if (alpha <= 0.01F) continue;

			// Each ring turns 4 degrees per tick, offset by 40 degrees per block along the ray.
			float turn = (eye.time() * 4.0F + t * 40.0F) * Mth.DEG_TO_RAD;
			float u = Mth.cos(turn) * reach, v = Mth.sin(turn) * reach;
			// w and q are the rotated half-extents across the ray, so a ring lies across the ray
			// instead of facing the camera.
			float wx = u * ax + v * bx, wy = u * ay + v * by, wz = u * az + v * bz;
			float qx = u * bx - v * ax, qy = u * by - v * ay, qz = u * bz - v * az;
			vertex(pose, out, x - wx + qx, y - wy + qy, z - wz + qz, core, alpha, RING.u0(), RING.v(0.0F));
			vertex(pose, out, x + wx + qx, y + wy + qy, z + wz + qz, core, alpha, RING.u1(), RING.v(0.0F));
			vertex(pose, out, x + wx - qx, y + wy - qy, z + wz - qz, core, alpha, RING.u1(), RING.v(1.0F));
			vertex(pose, out, x - wx - qx, y - wy - qy, z - wz - qz, core, alpha, RING.u0(), RING.v(1.0F));
		}
	}

	/** Twinkling motes scattered along the ray: dust or stars, depending on the look. */
	private static void sparkles(PoseStack.Pose pose, VertexConsumer out, Ray ray, Look look, Eye eye, float from, float to) {
		float spacing = look.stars() ? 0.9F : 0.6F;
		// One mote slot per spacing along the whole ray; slots outside the drawn span are skipped
		// below.
		int motes = (int) (ray.length() / spacing);
		float spread = look.stars() ? 0.07F : 0.045F;
		int color = look.stars() ? 0xFFFFFF : 0xFF8060;
		for (int i = 0; i < motes; i++) {
			// Bits of the hash pick the offset within the slot (low 8), twinkle speed (8 to 11),
			// phase (12 to 19), sideways jitter (20 to 23), vertical jitter (24 to 27) and spin
			// (low 6).
			int hash = mix(ray.seed() * 73 + i * 9176);
			float t = (i + (hash & 0xFF) / 255.0F) * spacing;
			if (t < from || t > to) continue;

			float shine = Mth.sin(eye.time() * (0.11F + (hash >> 8 & 0xF) * 0.012F) + (hash >> 12 & 0xFF));
			// Only the top of the sine shows, and 0.35..1 is remapped to 0..1, so each mote is
			// dark most of the time.
			if (shine < 0.35F) continue;
			shine = (shine - 0.35F) / 0.65F;

			float jitter = ((hash >> 20 & 0xF) / 15.0F - 0.5F) * spread * 2.0F;
			float px = ray.ax() + ray.dx() * t + jitter;
			float py = ray.ay() + ray.dy() * t + ((hash >> 24 & 0xF) / 15.0F - 0.5F) * spread * 2.0F;
			// z reuses the x jitter at half strength and opposite sign.
			float pz = ray.az() + ray.dz() * t - jitter * 0.5F;
			float size = look.stars() ? 0.16F : 0.09F;
			billboard(pose, out, px, py, pz, eye, size * (0.6F + 0.4F * shine),
				hash & 63, SPARKLE, color, shine);
		}
	}

	/**
	 * Dashed line: the tuner preview with a target mark at its end, or a beam that is out of sight,
	 * drawn pulsing red over its owning half.
	 */
	private static void ghosted(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		float length = ray.length();
		boolean unbound = ray.kind() == Kind.GHOST;
		int color = unbound ? ray.color() : GHOST_NO;
		// A preview draws steady in its own color; a far beam pulses red between 0.15 and 0.85.
		float alpha = unbound ? 0.90F : 0.50F + 0.35F * Mth.sin(eye.time() * 0.35F + ray.seed());
		float from = unbound ? 0.0F : spanFrom(ray);
		float to = unbound ? length : spanTo(ray);
		// A far beam ignores its reach: the owning frame dashes the first half and the other frame
		// the second.
		if (!unbound) {
			from = ray.own() ? 0.0F : length * 0.5F;
			to = ray.own() ? length * 0.5F : length;
		}

		float dash = 0.32F;
		float gap = 0.22F;
		float cycle = dash + gap;
		// only the preview's dashes march
		float drift = unbound ? (float) (ray.phase() % cycle) : 0.0F;
		// The loop starts one cycle early so a dash already in progress at from is drawn clipped.
		for (float t = from - cycle + drift; t < to; t += cycle) {
			float a = Math.max(from, t);
			float b = Math.min(to, t + dash);
			if (b > a) strip(pose, out, ray, a, b, eye, 0.03F,
				DASH, color, alpha, 0.8F, false, false, Float.NaN);
		}
		if (!unbound) return;

		billboard(pose, out, ray, length, 0.0F, eye, 0.30F, eye.time() * 3.0F,
			TARGET, color, 0.95F);
	}

	/**
	 * A flare at each emitting end. Rays sharing an end draw one flare, with their highest grade
	 * and strongest flow.
	 */
	private static void lenses(PoseStack.Pose pose, VertexConsumer out, List<Ray> rays, Eye eye) {
		// Compares every ray with every other, so work grows with the square of the ray count.
		for (int i = 0; i < rays.size(); i++) {
			Ray ray = rays.get(i);
			if (ray.kind() != Kind.BEAM && ray.kind() != Kind.CHARGE) continue;

			// The end at this frame's node: a when own, b otherwise.
			Vec3 tip = ray.own() ? ray.a() : ray.b();
			boolean drawn = false;
			float load = 0.0F;
			int overlaid = 0x000000;
			for (int j = 0; j < rays.size(); j++) {
				Ray other = rays.get(j);
				if (other.kind() != Kind.BEAM && other.kind() != Kind.CHARGE) continue;

				Vec3 there = other.own() ? other.a() : other.b();
				// Ends within 0.01 blocks count as the same.
				if (there.distanceToSqr(tip) > 0.0001D) continue;
				if (j < i) {
					drawn = true; // an earlier ray at this end already drew the flare
					break;
				}
				// Only the lowest-index ray at an end gets here, and it gathers the strongest load
				// and highest grade from itself and the later rays at that end.
				load = Math.max(load, load(other));
				overlaid = Math.max(overlaid, other.grade());
			}
			if (drawn) continue;

			Look look = look(overlaid);
			float beat = eye.time();
			float flare = 0.9F + 0.1F * Mth.sin(beat * (0.2F + 0.25F * load) + ray.seed());
			// Drawn at the emitting end, lifted 0.12 toward the eye so the end block does not
			// cover it.
			billboard(pose, out, ray, ray.own() ? 0.0F : ray.length(), 0.12F, eye,
				(0.34F + 0.32F * load) * flare, beat * (0.6F + 1.4F * load),
				flare(overlaid), look.color(), 0.6F + 0.4F * load);
			// a charge also flares at its target
			if (ray.kind() == Kind.CHARGE) billboard(pose, out, ray, ray.length(), 0.12F, eye,
				(0.28F + 0.28F * load) * flare, -beat, flare(overlaid), look.color(), 0.5F + 0.5F * load);
		}
	}

	/**
	 * An occasional lightning arc: a jagged line that strikes for about five ticks per cycle and
	 * takes a new shape every whole tick.
	 */
	private static void arc(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye, boolean bodyPass) {
		float time = eye.time();
		// Each arc has its own cycle of 26 to 41 ticks and a start offset from seed bits 8 to 13.
		int cycle = 26 + (ray.seed() & 15);
		float at = Math.floorMod((int) time + (ray.seed() >>> 8 & 63), cycle) + (time - (float) Math.floor(time));
		if (at > 5.0F) return;
		// snap rises from 0 to 1 during the first tick, holds until tick 3, then fades to 0 at
		// tick 5; at tick 4 it is 0.5.
		float snap = at < 1.0F ? at : 1.0F - Math.max(0.0F, at - 3.0F) / 2.0F;

		float length = ray.length();
		float ax, ay, az;
		if (Math.abs(ray.dy()) < 0.9F) { // cross(d, +Y)
			ax = -ray.dz();
			ay = 0.0F;
			az = ray.dx();
		} else { // d is (anti)vertical: cross(d, +X)
			ax = 0.0F;
			ay = ray.dz();
			az = -ray.dy();
		}
		float len = Mth.sqrt(ax * ax + ay * ay + az * az);
		ax /= len;
		ay /= len;
		az /= len;
		float bx = ray.dy() * az - ray.dz() * ay;
		float by = ray.dz() * ax - ray.dx() * az;
		float bz = ray.dx() * ay - ray.dy() * ax;

		// At least two segments, about 1.6 per block; an arc of length 2.5 has 4.
		int links = Math.max(2, Math.round(length * 1.6F));
		// The seed changes every whole tick, giving a new jagged shape each tick.
		int seed = mix(ray.seed() * 977 + (int) Math.floor(time));
		float px = ray.ax(), py = ray.ay(), pz = ray.az();
		for (int i = 1; i <= links; i++) {
			float t = (float) i / links;
			float nx = ray.ax() + ray.dx() * length * t;
			float ny = ray.ay() + ray.dy() * length * t;
			float nz = ray.az() + ray.dz() * length * t;
			if (i < links) { // a kink out of the line everywhere but the landing
				int ticket = mix(seed + i * 7919);
				// Kink size peaks mid-arc at 0.22, is smaller for arcs under 2 blocks, and falls
				// to zero toward the ends.
				float out2 = 0.22F * Math.min(1.0F, length / 2.0F) * Mth.sin(t * Mth.PI);
				float roll = ((ticket & 1023) / 1023.0F) * Mth.TWO_PI;
				nx += (ax * Mth.cos(roll) + bx * Mth.sin(roll)) * out2;
				ny += (ay * Mth.cos(roll) + by * Mth.sin(roll)) * out2;
				nz += (az * Mth.cos(roll) + bz * Mth.sin(roll)) * out2;
			}
			// The body pass draws a thin white line; the overlay draws a colored halo and then a
			// white core over the same segment.
			if (bodyPass) segment(pose, out, px, py, pz, nx, ny, nz, eye, 0.03F,
				body(ray.grade()), 0xFFFFFF, snap * 0.9F);
			else {
				segment(pose, out, px, py, pz, nx, ny, nz, eye, 0.09F, HALO, ray.color(), 0.55F * snap);
				segment(pose, out, px, py, pz, nx, ny, nz, eye, 0.022F, CORE, 0xFFFFFF, snap);
			}
			px = nx;
			py = ny;
			pz = nz;
		}
	}

	/** The sky column: a double helix widening as it rises, with sparkles climbing the strands. */
	private static void helix(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye, boolean bodyPass) {
		// Points are placed every 0.35 blocks upward, turning 1.3 radians per block and 0.12 per
		// tick, with the second strand half a turn behind.
		float length = ray.length();
		float time = eye.time();
		float load = load(ray);
		float step = 0.35F;
		int lengths = Math.max(2, (int) (length / step));
		float radius = 0.16F + 0.05F * load;
		for (int strand = 0; strand < 2; strand++) {
			int color = strand == 0 ? STRAND_A : STRAND_B;
			float swirl = strand * Mth.PI;
			float lx = 0.0F, ly = 0.0F, lz = 0.0F;
			for (int i = 0; i <= lengths; i++) {
				float s = Math.min(length, i * step);
				// The radius grows by 1/24 per block, so 24 blocks up the helix is twice as wide.
				float r = radius * (1.0F + s / 24.0F);
				float ang = s * 1.3F + time * 0.12F + swirl;
				float nx = ray.ax() + Mth.cos(ang) * r;
				float ny = ray.ay() + s;
				float nz = ray.az() + Mth.sin(ang) * r;
				if (i > 0) {
					// Quadratic fade toward the top: halfway up, strands are at a quarter
					// strength.
					float fade = (1.0F - s / length) * (1.0F - s / length);
					if (bodyPass) segment(pose, out, lx, ly, lz, nx, ny, nz, eye, 0.03F,
						body(strand == 0 ? 2 : 5), 0xFFFFFF, fade * 0.85F);
					else {
						segment(pose, out, lx, ly, lz, nx, ny, nz, eye, 0.07F, HALO, color, fade * (0.35F + 0.35F * load));
						segment(pose, out, lx, ly, lz, nx, ny, nz, eye, 0.014F, CORE, 0xFFFFFF, fade * (0.5F + 0.5F * load));
					}
				}
				lx = nx;
				ly = ny;
				lz = nz;
			}
			// Sparkles are overlay-only and need some flow.
			if (bodyPass || load < 0.01F) continue;

			float sign = Math.signum(ray.level());
			float sparkle = 2.2F;
			// The second strand's sparkles are staggered by half a spacing; with negative flow
			// they run down from the top.
			for (float s = (float) (ray.phase() % sparkle) + strand * sparkle * 0.5F;
				 s < length; s += sparkle) {
				float at = sign >= 0.0F ? s : length - s;
				float r = radius * (1.0F + at / 24.0F);
				float ang = at * 1.3F + time * 0.12F + swirl;
				// A sparkle fades in over its first 0.8 blocks and fades linearly toward the top.
				float near = Mth.clamp(at / 0.8F, 0.0F, 1.0F) * (1.0F - at / length);
				billboard(pose, out, ray.ax() + Mth.cos(ang) * r, ray.ay() + at,
					ray.az() + Mth.sin(ang) * r, eye, 0.22F + 0.1F * load,
					time * 5.0F + s * 40.0F, SPARKLE, color, near);
			}
		}
	}

	/**
	 * Sparkles on the surface of the inductor's field sphere, reshuffled every four ticks and
	 * fading in and out over each period.
	 */
	private static void shimmer(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		if (!Quality.glow()) return;
		float radius = ray.cut();
		// Up to 14 sparkles, scaled by the particle setting.
		int shards = Quality.particles(14);
		float time = eye.time();
		int segment = (int) Math.floor(time / 4.0F);
		float within = time - segment * 4.0F;
		// Brightness is 0 at each four-tick boundary and 1 in the middle, hiding the reshuffle.
		float beat = Mth.sin(within / 4.0F * Mth.PI);
		for (int i = 0; i < shards; i++) {
			int hash = mix(ray.seed() * 131 + i * 977 + segment * 7349);
			// uniform on the sphere: the height is uniform, not the latitude
			float cos = (hash & 1023) / 1023.0F * 2.0F - 1.0F;
			// The next 10 hash bits pick the longitude; bits 20 to 25 pick the spin in steps of 6
			// degrees.
			float turn = ((hash >>> 10 & 1023) / 1023.0F) * Mth.TWO_PI;
			float sin = Mth.sqrt(Math.max(0.0F, 1.0F - cos * cos));
			billboard(pose, out, ray.ax() + sin * Mth.cos(turn) * radius,
				ray.ay() + cos * radius, ray.az() + sin * Mth.sin(turn) * radius,
				eye, 0.22F, (hash >>> 20 & 63) * 6.0F, SPARKLE, ray.color(), 0.7F * beat);
		}
	}

	/** Downward sag of the hose at fraction s of its length, deeper for longer hoses. */
	private static float sag(Ray ray, float s) {
		float length = ray.length();
		// A length of 5 gives a dip of 0.3 + 0.2 = 0.5. The 4s(1-s) parabola is 0 at both ends and
		// gives the full dip at s = 0.5.
		float dip = Math.min(2.5F, 0.012F * length * length + 0.04F * length);
		return -dip * 4.0F * s * (1.0F - s);
	}

	/** The textured hose, sagging between its ends and lit by the world at both ends. */
	private static void hose(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		// About three chords per block and at least six; a 4-block hose has 12.
		int chords = Math.max(6, Math.round(ray.length() * 3.0F));
		float run = 0.0F;
		float length = ray.length();
		for (int i = 0; i < chords; i++) {
			float s0 = (float) i / chords;
			float s1 = (float) (i + 1) / chords;
			float ax = ray.ax() + ray.dx() * length * s0;
			float ay = ray.ay() + ray.dy() * length * s0 + sag(ray, s0);
			float az = ray.az() + ray.dz() * length * s0;
			float bx = ray.ax() + ray.dx() * length * s1;
			float by = ray.ay() + ray.dy() * length * s1 + sag(ray, s1);
			float bz = ray.az() + ray.dz() * length * s1;
			float dx = ax - bx, dy = ay - by, dz = az - bz;
			float chord = distance(dx, dy, dz);
			// Each chord end gets light blended from the arm's light to the far end's by its
			// fraction of the length.
			int nearer = blend(ray.light(), ray.farLight(), s0);
			int farther = blend(ray.light(), ray.farLight(), s1);

			// The side vector is taken once at the chord's start and used at both ends, so each
			// chord is a parallelogram.
			float[] side = side(bx - ax, by - ay, bz - az, ax, ay, az, eye, SIDE_A);
			float wx = side[0] * HOSE_HALF, wy = side[1] * HOSE_HALF, wz = side[2] * HOSE_HALF;
			// the texture repeats every half block along the hose
			float v0 = run * 2.0F;
			float v1 = (run + chord) * 2.0F;
			lit(pose, out, ax - wx, ay - wy, az - wz, 0.0F, v0, nearer);
			lit(pose, out, ax + wx, ay + wy, az + wz, 1.0F, v0, nearer);
			lit(pose, out, bx + wx, by + wy, bz + wz, 1.0F, v1, farther);
			lit(pose, out, bx - wx, by - wy, bz - wz, 0.0F, v1, farther);
			run += chord;
		}
	}

	/** The glowing fuel line along the hose, with blobs travelling down it while fuel flows. */
	private static void fuel(PoseStack.Pose pose, VertexConsumer out, Ray ray, Eye eye) {
		// Fuel counts as moving above level 0.5; the gantry gives its hose 3 while working and 0
		// otherwise.
		boolean moving = ray.level() > 0.5F;
		int chords = Math.max(6, Math.round(ray.length() * 3.0F));
		float length = ray.length();
		float alpha = moving ? 0.80F : 0.32F;
		for (int i = 0; i < chords; i++) {
			float s0 = (float) i / chords, s1 = (float) (i + 1) / chords;
			segment(pose, out, ray.ax() + ray.dx() * length * s0, ray.ay() + ray.dy() * length * s0 + sag(ray, s0), ray.az() + ray.dz() * length * s0,
				ray.ax() + ray.dx() * length * s1, ray.ay() + ray.dy() * length * s1 + sag(ray, s1), ray.az() + ray.dz() * length * s1,
				eye, 0.026F, CORE, ray.color(), alpha);
		}
		if (!moving) return;

		float chordLength = 0.7F;
		// Blobs sit 0.7 blocks apart, move with the phase, and fade within 0.5 blocks of either
		// end.
		for (float s = (float) (ray.phase() % chordLength); s < length; s += chordLength) {
			float s0 = s / length;
			float face = Mth.clamp(s / 0.5F, 0.0F, 1.0F) * Mth.clamp((length - s) / 0.5F, 0.0F, 1.0F);
			billboard(pose, out, ray.ax() + ray.dx() * s, ray.ay() + ray.dy() * s + sag(ray, s0),
				ray.az() + ray.dz() * s, eye, 0.13F, 0.0F, BLOB, ray.color(), 0.9F * face);
		}
	}

	/** Distance from the eye to the nearest point of the ray between from and to. */
	private static float closest(Ray ray, float from, float to, Eye eye) {
		// Projects the eye onto the drawn span, clamped to 0..to-from past the start point, and
		// returns the distance to that point.
		float sx = ray.ax() + ray.dx() * from;
		float sy = ray.ay() + ray.dy() * from;
		float sz = ray.az() + ray.dz() * from;
		float t = Mth.clamp(
			(eye.x - sx) * ray.dx() + (eye.y - sy) * ray.dy() + (eye.z - sz) * ray.dz(),
			0.0F, Math.max(0.0F, to - from));
		return distance(sx + ray.dx() * t - eye.x, sy + ray.dy() * t - eye.y, sz + ray.dz() * t - eye.z);
	}

	private static float distance(float dx, float dy, float dz) {
		return Mth.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static float distance(float px, float py, float pz, Eye eye) {
		return distance(px - eye.x, py - eye.y, pz - eye.z);
	}

	/** Unit vector across the line, facing the eye: the line direction crossed with the direction to the eye. */
	private static float[] side(float dx, float dy, float dz, float px, float py, float pz, Eye eye, float[] into) {
		float vx = eye.x - px, vy = eye.y - py, vz = eye.z - pz;
		// s is the line direction crossed with the direction to the eye, so it lies across the
		// line and in the plane facing the eye.
		float sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
		float length = Mth.sqrt(sx * sx + sy * sy + sz * sz);
		if (length < 1.0E-6F) {
			// line parallel to the gaze: any perpendicular will do
			boolean vertical = Math.abs(dy) >= 0.9F;
			into[0] = vertical ? 1.0F : -dz;
			into[1] = 0.0F;
			into[2] = vertical ? 0.0F : dx;
			return into;
		}
		into[0] = sx / length;
		into[1] = sy / length;
		into[2] = sz / length;
		return into;
	}

	/**
	 * A camera-facing ribbon along the ray from one distance to another, split into pieces that
	 * grow longer with distance from the eye. Without a sprite the texture scrolls along the ray by
	 * travel.
	 */
	private static void strip(PoseStack.Pose pose, VertexConsumer out, Ray ray, float from, float to, Eye eye,
							  float width, @Nullable Sprite cross, int color, float alpha, float shadow, boolean fade,
							  boolean pulse, float travel
	) {
		// Too-short spans and near-invisible strips emit nothing.
		if (to - from < 0.001F || alpha <= 0.004F) return;
		float dx = ray.dx(), dy = ray.dy(), dz = ray.dz();
		float u0 = cross == null ? 0.0F : cross.u0();
		float u1 = cross == null ? 1.0F : cross.u1();
		float v = cross == null ? 0.0F : cross.v(0.5F);
		float time = eye.time();

		float t = from;
		float x0 = ray.ax() + dx * t, y0 = ray.ay() + dy * t, z0 = ray.az() + dz * t;
		float d0 = distance(x0, y0, z0, eye);
		float[] sideA = edge(ray, t, x0, y0, z0, d0, eye, width, fade, pulse, time, new float[3]);
		float[] sideB = new float[3];
		float a0 = alpha * near(d0, shadow);
		while (t < to) {
			// Pieces are 0.3 times the eye distance, kept between 0.25 and a cap: 0.6 for wobbling
			// halos, 2 for the flow texture, and 4 for sprites. A point 5 blocks away gives 1.5.
			float next = Math.min(to, t + Mth.clamp(d0 * 0.3F, 0.25F, pulse ? 0.60F : cross == null ? 2.0F : 4.0F));
			float x1 = ray.ax() + dx * next, y1 = ray.ay() + dy * next, z1 = ray.az() + dz * next;
			float d1 = distance(x1, y1, z1, eye);
			edge(ray, next, x1, y1, z1, d1, eye, width, fade, pulse, time, sideB);
			float a1 = alpha * near(d1, shadow);
			// A piece is skipped only when both of its ends fade below visibility.
			if (a0 > 0.004F || a1 > 0.004F) {
				// With no sprite, v runs 1/FLOW_TILE per block minus travel, so the flow texture
				// repeats every 1.5 blocks and scrolls.
				float v0 = cross == null ? t / FLOW_TILE - travel : v;
				float v1 = cross == null ? next / FLOW_TILE - travel : v;
				vertex(pose, out, x0 - sideA[0], y0 - sideA[1], z0 - sideA[2], color, a0, u0, v0);
				vertex(pose, out, x0 + sideA[0], y0 + sideA[1], z0 + sideA[2], color, a0, u1, v0);
				vertex(pose, out, x1 + sideB[0], y1 + sideB[1], z1 + sideB[2], color, a1, u1, v1);
				vertex(pose, out, x1 - sideB[0], y1 - sideB[1], z1 - sideB[2], color, a1, u0, v1);
			}
			t = next;
			x0 = x1;
			y0 = y1;
			z0 = z1;
			d0 = d1;
			// Swaps the arrays so the end's side vector becomes the next piece's start without
			// copying.
			float[] swap = sideA;
			sideA = sideB;
			sideB = swap;
			a0 = a1;
		}
	}

	/** Half-width vector of a strip at one point, widened with distance and optionally wobbling. */
	private static float[] edge(Ray ray, float t, float ex, float ey, float ez, float distance, Eye eye,
								float width, boolean fade, boolean pulse, float time, float[] into) {
		float side;
		if (fade) {
			// Past 24 blocks the half-width grows by 1/40 per block, capped at NEAR_GLOW of the
			// distance; a width of 0.2 seen from 2 blocks becomes min(0.2, 0.14) = 0.14.
			side = Math.min(width * (1.0F + Math.max(0.0F, distance - 24.0F) / 40.0F), distance * NEAR_GLOW);
			if (pulse) {
				// The wobble changes the width by up to 30% and slides along the ray over time.
				side *= 1.0F
					+ 0.2F * Mth.sin(t * 2.1F - time * 0.27F + ray.seed())
					+ 0.1F * Mth.sin(t * 4.7F + time * 0.41F);
			}
		} else {
			// Solid strips keep at least 0.0011 of their distance; a 0.058 body starts widening
			// past about 53 blocks.
			side = Math.max(width, distance * 0.0011F);
		}
		float[] out = side(ray.dx(), ray.dy(), ray.dz(), ex, ey, ez, eye, into);
		out[0] *= side;
		out[1] *= side;
		out[2] *= side;
		return out;
	}

	/**
	 * One comet quad between two distances along the ray, clipped to the drawn span; the sprite is
	 * mapped from the trailing to the leading distance.
	 */
	private static void comet(PoseStack.Pose pose, VertexConsumer out, Ray ray, float pastHead, float leadingFace, float from, float to, Eye eye,
							  float size, Sprite sprite, int color, float alpha
	) {
		// The ends are ordered and clipped to the drawn span; v is mapped from pastHead toward
		// leadingFace even when they are reversed, so a clipped comet shows only its visible part
		// of the sprite.
		float inFrom = Math.min(pastHead, leadingFace);
		float inTo = Math.max(pastHead, leadingFace);
		float tail = Math.max(inFrom, from);
		float head = Math.min(inTo, to);
		if (head - tail < 0.001F || alpha <= 0.004F) return;

		float tx = ray.ax() + ray.dx() * tail, ty = ray.ay() + ray.dy() * tail, tz = ray.az() + ray.dz() * tail;
		float hx = ray.ax() + ray.dx() * head, hy = ray.ay() + ray.dy() * head, hz = ray.az() + ray.dz() * head;
		float v0 = sprite.v((tail - pastHead) / (leadingFace - pastHead));
		float v1 = sprite.v((head - pastHead) / (leadingFace - pastHead));

		float[] sideT = side(ray.dx(), ray.dy(), ray.dz(), tx, ty, tz, eye, SIDE_A);
		float[] sideH = side(ray.dx(), ray.dy(), ray.dz(), hx, hy, hz, eye, SIDE_B);
		float a0 = alpha * near(distance(tx, ty, tz, eye), 1.2F);
		float a1 = alpha * near(distance(hx, hy, hz, eye), 1.2F);
		vertex(pose, out, tx - sideT[0] * size, ty - sideT[1] * size, tz - sideT[2] * size, color, a0, sprite.u0(), v0);
		vertex(pose, out, tx + sideT[0] * size, ty + sideT[1] * size, tz + sideT[2] * size, color, a0, sprite.u1(), v0);
		vertex(pose, out, hx + sideH[0] * size, hy + sideH[1] * size, hz + sideH[2] * size, color, a1, sprite.u1(), v1);
		vertex(pose, out, hx - sideH[0] * size, hy - sideH[1] * size, hz - sideH[2] * size, color, a1, sprite.u0(), v1);
	}

	/** One camera-facing quad between two points. */
	private static void segment(PoseStack.Pose pose, VertexConsumer out, float ax, float ay, float az, float bx, float by, float bz,
								Eye eye, float width, Sprite cross, int color, float alpha
	) {
		if (alpha <= 0.004F) return;
		float dx = bx - ax, dy = by - ay, dz = bz - az;
		// Zero-length segments have no side direction and are skipped.
		if (dx * dx + dy * dy + dz * dz < 1.0E-8F) return;

		float[] sideA = side(dx, dy, dz, ax, ay, az, eye, SIDE_A);
		float[] sideB = side(dx, dy, dz, bx, by, bz, eye, SIDE_B);
		float a0 = alpha * near(distance(ax, ay, az, eye), 1.0F);
		float a1 = alpha * near(distance(bx, by, bz, eye), 1.0F);
		// The sprite is sampled across its width along its middle row only.
		float v = cross.v(0.5F);
		vertex(pose, out, ax - sideA[0] * width, ay - sideA[1] * width, az - sideA[2] * width, color, a0, cross.u0(), v);
		vertex(pose, out, ax + sideA[0] * width, ay + sideA[1] * width, az + sideA[2] * width, color, a0, cross.u1(), v);
		vertex(pose, out, bx + sideB[0] * width, by + sideB[1] * width, bz + sideB[2] * width, color, a1, cross.u1(), v);
		vertex(pose, out, bx - sideB[0] * width, by - sideB[1] * width, bz - sideB[2] * width, color, a1, cross.u0(), v);
	}

	/** A billboard at a distance along the ray, pulled up to lift blocks toward the eye. */
	private static void billboard(PoseStack.Pose pose, VertexConsumer out, Ray ray, float t, float lift, Eye eye, float size, float spin, Sprite sprite, int color, float alpha
	) {
		float x = ray.ax() + ray.dx() * t;
		float y = ray.ay() + ray.dy() * t;
		float z = ray.az() + ray.dz() * t;
		if (lift > 0.0F) {
			// never more than half the way to the eye
			float ex = eye.x - x, ey = eye.y - y, ez = eye.z - z;
			float gap = distance(ex, ey, ez);
			if (gap > 0.001F) {
				// The point moves toward the eye by lift, at most half the gap: with a gap of 0.2
				// and lift 0.25, it moves 0.1.
				float shift = Math.min(lift, gap * 0.5F) / gap;
				x += ex * shift;
				y += ey * shift;
				z += ez * shift;
			}
		}
		billboard(pose, out, x, y, z, eye, size, spin, sprite, color, alpha);
	}

	/** A quad facing the camera, rotated by spin degrees. */
	private static void billboard(PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, Eye eye, float size, float spin, Sprite sprite, int color, float alpha
	) {
		// The fade uses the distance minus half the size, so a large billboard fades before its
		// center reaches the eye.
		float fade = alpha * near(distance(x, y, z, eye) - size * 0.5F, 1.0F);
		if (fade <= 0.004F || size <= 0.0F) return;

		float turn = spin * Mth.DEG_TO_RAD;
		// Spin rotates the half-extents in the camera plane; the camera orientation then turns
		// them into world space so the quad faces the camera.
		float hu = Mth.cos(turn) * size * 0.5F, hv = Mth.sin(turn) * size * 0.5F;
		Quaternionf facing = eye.facing;
		Vector3f right = facing.transform(RIGHT.set(hu, hv, 0.0F));
		Vector3f up = facing.transform(UP.set(-hv, hu, 0.0F));
		vertex(pose, out, x - right.x + up.x, y - right.y + up.y, z - right.z + up.z, color, fade, sprite.u0(), sprite.v(0.0F));
		vertex(pose, out, x + right.x + up.x, y + right.y + up.y, z + right.z + up.z, color, fade, sprite.u1(), sprite.v(0.0F));
		vertex(pose, out, x + right.x - up.x, y + right.y - up.y, z + right.z - up.z, color, fade, sprite.u1(), sprite.v(1.0F));
		vertex(pose, out, x - right.x - up.x, y - right.y - up.y, z - right.z - up.z, color, fade, sprite.u0(), sprite.v(1.0F));
	}

	/** Fades geometry out as it comes close to the eye: zero inside 0.4 of inner, full from inner on. */
	private static float near(float distance, float inner) {
		// With inner 1, the fade starts at 0.4: a distance of 0.7 gives 0.5. The 0.01 floor avoids
		// dividing by zero when inner is 0.
		float open = inner * 0.4F;
		return Mth.clamp((distance - open) / Math.max(0.01F, inner - open), 0.0F, 1.0F);
	}

	private static int lighter(int color, float amount) {
		// Moves each channel toward 255 by amount: black with 0.45 becomes 115 in each channel.
		int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
		return Math.round(r + (255 - r) * amount) << 16
			| Math.round(g + (255 - g) * amount) << 8
			| Math.round(b + (255 - b) * amount);
	}

	/** Interpolates packed light from one value to another, block and sky parts separately. */
	private static int blend(int from, int to, float s) {
		// Both halves of the packed light are interpolated separately: from 0x10 to 0xF0 in the
		// low half at s = 0.5 gives 0x80.
		int r = Math.round((from & 0xFFFF) + ((to & 0xFFFF) - (from & 0xFFFF)) * s);
		int g = Math.round((from >> 16 & 0xFFFF) + ((to >> 16 & 0xFFFF) - (from >> 16 & 0xFFFF)) * s);
		return (r & 0xFFFF) | (g & 0xFFFF) << 16;
	}

	/** Integer hash used for per-ray pseudo-random choices. */
	static int mix(int value) {
		// Deterministic, so the same seed gives the same pattern every frame.
		int h = value * 0x9E3779B9;
		h = (h ^ (h >>> 15)) * 0x85EBCA6B;
		return h ^ (h >>> 13);
	}

	/** Position through the matrix, alpha into the color's top byte, full brightness. */
	private static void vertex(PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, int color, float alpha, float u, float v) {
		// Applies the pose matrix to the point by hand. Alpha from 0 to 1 becomes the top color
		// byte, clamped to 0..255, and every vertex gets packed light 0xF000F0 and an up normal.
		Matrix4f matrix4f = pose.pose();
		out.addVertex(matrix4f.m00() * x + matrix4f.m10() * y + matrix4f.m20() * z + matrix4f.m30(), matrix4f.m01() * x + matrix4f.m11() * y
			+ matrix4f.m21() * z + matrix4f.m31(), matrix4f.m02() * x + matrix4f.m12() * y + matrix4f.m22() * z + matrix4f.m32(), Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24 | (color & 0xFFFFFF), u,
					 v, OverlayTexture.NO_OVERLAY, 0xF000F0, 0.0F, 1.0F, 0.0F);
	}

	/** A white vertex with the given packed light. */
	private static void lit(PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, float u, float v, int light) {
		// Opaque white, with the world light passed in and an up normal.
		out.addVertex(pose, x, y, z).setColor(0xFFFFFFFF).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
	}
}
