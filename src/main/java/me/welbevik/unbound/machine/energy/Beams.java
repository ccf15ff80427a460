package me.welbevik.unbound.machine.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
	Lines of light between energy nodes. A beam stays open while the
	line between its two ends is clear: air, glass and other
	see-through blocks, iron bars and blocks without collision let it
	pass; tinted glass and other solid blocks block it. Beams longer
	than their reach are FAR.

	Judging costs a raycast, so re-judging is spread by a fixed hash of
	each node's position: every node re-checks its beams once per
	{@link #CHECK}-tick window, and at once when it asks for a recheck.
*/
public final class Beams {
	/** re-judge cadence while nothing is happening, in ticks */
	public static final int CHECK = 20;

	/** sight length, in blocks */
	private static final double SIGHT = 48.0;

	/** how far a beam can reach, by grade */
	public static double range(int grade) {
		// Grade 1 and every unlisted grade, including 0 and anything above 5, get 24 blocks.
		return switch (grade) {
			case 2 -> 32.0;
			case 3 -> 40.0;
			case 4 -> 48.0;
			case 5 -> 64.0;
			default -> 24.0;
		};
	}

	/** a beam flies at the higher grade of its two ends, at least 1 */
	public static int grade(EnergyNode node, EnergyNode other) {
		// Two grade-0 nodes still fly at grade 1, so they get a range of 24 and an orange light.
		return Math.max(1, Math.max(node.grade(), other.grade()));
	}

	/** the grade's range, shortened by either end's own range */
	public static double reach(EnergyNode node, EnergyNode other) {
		// For example, grade 3 gives 40, and one end with ownRange 30 shortens it to 30. An
		// ownRange of 0 or below leaves the grade's range alone.
		var reach = range(grade(node, other));
		for (var reporter : new EnergyNode[]{node, other})
			if (reporter.ownRange() > 0) reach = Math.min(reach, reporter.ownRange());
		return reach;
	}

	/** the gate every new beam passes: a pair holds at most one beam,
		and each end has its own cap. */
	public static boolean joinable(EnergyNode node, EnergyNode other) {
		// Duplicates are checked only in node's list. The caps compare sizes before the link is
		// added, so a node holding maxBeams - 1 links can still take one more.
		return !node.links().contains(other.nodePos())
			&& node.links().size() < node.maxBeams()
			&& other.links().size() < other.maxBeams();
	}

	/**
		Drops links that can no longer stand. Unloaded peers are spared;
		a loaded peer that is no node, stands for another node, sits
		elsewhere or no longer holds the link ends it. Returns how many
		went.
	*/
	public static int prune(Level level, EnergyNode node) {
		var self = node.nodePos();
		var gone = 0;
		// Iterates a copy because drop unlinks from node.links() during the loop.
		for (var peer : List.copyOf(node.links())) {
			if (dead(level, self, peer)) {
				drop(level, node, peer);
				gone++;
			}
		}
		return gone;
	}

	/** does this link stand no longer? */
	private static boolean dead(Level level, BlockPos self, BlockPos peer) {
		// A node linked to itself is always dead.
		if (peer.equals(self)) return true;
		// Links to unloaded peers are kept, so chunk unloads never break beams.
		if (!level.isLoaded(peer)) return false;
		if (!(level.getBlockEntity(peer) instanceof EnergyNode other))
			return true;
		// The peer is dead to us if it stands in for another node, reports a different position,
		// or has already dropped its side.
		return other.acting() != other
			|| !other.nodePos().equals(peer)
			|| !other.links().contains(self);
	}

	/** a beam ceases: this end always, the peer only when it is loaded
		and still holds the link */
	private static void drop(Level level, EnergyNode node, BlockPos peer) {
		node.unlink(peer);
		// An unloaded peer keeps its side. Once it is loaded, its own prune finds this end without
		// the link and drops it there.
		if (level.isLoaded(peer)
			&& level.getBlockEntity(peer) instanceof EnergyNode other
			&& other.links().contains(node.nodePos()))
			other.unlink(node.nodePos());
	}

	/** a beam's light, by grade */
	public static int color(int grade) {
		return switch (grade) {
			case 2 -> 0x7CE8FF; // light blue
			case 3 -> 0xFFB040; // amber
			case 4 -> 0xB48CFF; // violet
			case 5 -> 0xFF6AE0; // pink
			default -> 0xFF4A26; // orange
		};
	}

	/** may a beam pass through this block without snapping?<br>
		Air, impermeable blocks, other half-transparent blocks and iron
		bars let it through; tinted glass does not. */
	public static boolean clear(BlockState state) {
		// The tinted glass test must come first. TintedGlassBlock is itself a HalfTransparentBlock
		// and would otherwise pass below.
		if (state.isAir()) return true;
		// tinted glass stops light
		if (state.getBlock() instanceof TintedGlassBlock) return false;
		return state.is(BlockTags.IMPERMEABLE)
			// glass, ice and the like
			|| state.getBlock() instanceof HalfTransparentBlock
			// bars and panes
			|| state.getBlock() instanceof IronBarsBlock;
	}

	/**
		Raycasts between two nodes and returns how far along the line it
		is blocked, -1 when it is clean, or NaN when a block along the
		line is not loaded. Blocks covered by either node never count.
	*/
	public static double cut(
		Level level,
		Vec3 from,
		Vec3 to,
		EnergyNode node,
		EnergyNode other
	) {
		// traverseBlocks stops at the first non-null result. An unloaded block before any wall
		// therefore yields NaN, and a walk that hits nothing yields -1.
		var t = BlockGetter.traverseBlocks(from, to, level, (lvl, pos) -> {
			if (node.covers(pos) || other.covers(pos)) return null;
			if (!lvl.isLoaded(pos)) return Double.NaN;
			var state = lvl.getBlockState(pos);
			if (clear(state)) return null;
			var shape = state.getCollisionShape(lvl, pos);
			// A solid-looking block with no collision shape does not stop the beam.
			if (shape.isEmpty()) return null;
			var hit = shape.clip(from, to, pos);
			// The line can cross a block's cell and still miss its shape, for example passing over
			// a slab.
			if (hit == null) return null;
			// The distance is measured from from, in blocks, to the wall's near face.
			return hit.getLocation().distanceTo(from);
		}, ignored -> -1.0);
		return t == null ? -1.0 : t;
	}

	/**
		Judges a beam's sight right now, or null when part of the line
		is not loaded.
	*/
	public static Beam.@Nullable Sight sight(Level level, EnergyNode node, EnergyNode other) {
		var from = Wires.end(node, other);
		var to = Wires.end(other, node);
		// FAR is judged before the raycast, so an over-long beam needs no loaded chunks. The 1e-3
		// keeps a beam at exactly its reach from turning FAR through rounding.
		if (from.distanceTo(to) > reach(node, other) + 1e-3) return Beam.Sight.FAR;
		var cut = cut(level, from, to, node, other);
		return Double.isNaN(cut) ? null : cut < 0 ? Beam.Sight.OPEN : Beam.Sight.BLOCKED;
	}

	/**
		Re-judges the beams of nodes due this tick: each node on its
		staggered tick, and any node that asks for a recheck. Links
		whose peer is missing from {@code nodes} or no longer holds the
		link are dropped when dead. Returns whether any sight changed
		or any link was dropped.
	*/
	static boolean check(ServerLevel level, Map<BlockPos, EnergyNode> nodes) {
		var tick = level.getGameTime();
		var changed = false;
		var due = new ArrayList<EnergyNode>();
		for (var node : nodes.values()) {
			// A recheck request makes the node due at once. Otherwise a node is due when (tick +
			// spread) % 20 == 0, i.e. once every 20 ticks.
			var wanted = (node instanceof NodeBlockEntity self && self.recheck())
				|| Math.floorMod(tick + spread(node.nodePos()), CHECK) == 0;
			if (wanted) due.add(node);
		}
		for (var node : due) {
			for (var to : List.copyOf(node.links())) {
				var other = nodes.get(to);
				// A peer that is absent from nodes, or holds only one side, is dropped only if
				// dead. Otherwise the link is left unjudged this tick.
				if (other == null || !other.links().contains(node.nodePos())) {
					if (dead(level, node.nodePos(), to)) {
						drop(level, node, to);
						changed = true;
					}
					continue;
				}
				changed |= check(level, node, other, tick);
			}
		}
		return changed;
	}

	private static boolean check(ServerLevel level, EnergyNode node, EnergyNode other, long tick) {
		var from = Wires.end(node, other);
		var to = Wires.end(other, node);
		var length = from.distanceTo(to);
		// how far from each end the line runs before it hits a block
		float cutIn = 0f, cutOut = 0f;
		Beam.Sight sight;
		if (length > reach(node, other) + 1e-3) sight = Beam.Sight.FAR;
		else {
			var a = cut(level, from, to, node, other);
			// Returns before writing either beam, so both ends keep their last judged sight.
			if (Double.isNaN(a)) return false; // a chunk between the ends is not loaded; they can't know
			if (a < 0) sight = Beam.Sight.OPEN;
			else {
				sight = Beam.Sight.BLOCKED;
				cutIn = (float) a;
				// The reverse raycast finds the wall's far face. If it sees nothing or hits
				// unloaded blocks, both cuts meet at one point: length 20 and a = 7 give cutOut
				// 13.
				var b = cut(level, to, from, other, node);
				cutOut = (float) (Double.isNaN(b) || b < 0 ? Math.max(0, length - a) : b);
			}
		}

		var before = node.beam(other.nodePos());
		var beforeOther = other.beam(node.nodePos());
		var flowing = sight == Beam.Sight.OPEN;
		// Flow survives only if the beam is open now and this end's stored beam was open. Any
		// other sight resets it to 0.
		node.beam(other.nodePos(), new Beam(sight, cutIn,
			flowing && before.open() ? before.flow() : 0));
		other.beam(node.nodePos(), new Beam(sight, cutOut,
			flowing && beforeOther.open() ? beforeOther.flow() : 0));

		// The change is judged against node's stored sight only. A sight change returns early, so
		// no crackle plays that tick.
		if (before.sight() != sight) { // any change of sight counts, FAR included
			changed(level, node, other, sight, from, to, cutIn);
			return true;
		}
		// a blocked beam crackles; only the end with the lower position plays it
		if (sight == Beam.Sight.BLOCKED && node.nodePos().asLong() < other.nodePos().asLong())
			crackle(level, node, other, from, to, cutIn, cutOut);
		return false;
	}

	/** a stable phase in {@code [0, CHECK)} for a position */
	private static int spread(BlockPos pos) {
		var h = pos.asLong();
		// Folds the high bits of the packed position into the low ones. The result always lies in
		// [0, 20), and a position always gets the same phase.
		return Math.floorMod((int) (h ^ h >>> 29) * 31, CHECK);
	}

	/** effects when a beam opens or gets blocked */
	private static void changed(
		ServerLevel level,
		EnergyNode node,
		EnergyNode other,
		Beam.Sight sight,
		Vec3 from,
		Vec3 to,
		float cut
	) {
		var rgb = color(grade(node, other));
		if (sight == Beam.Sight.OPEN) {
			lit(level, from, rgb, 1f);
			lit(level, to, rgb, 1f);
			var middle = from.lerp(to, 0.5);
			sound(level, middle, ModSounds.of("net.link"), 0.9f, 1.25f);
			sound(level, middle, ModSounds.of("net.on"), 0.35f, 1.9f);
		} else if (sight == Beam.Sight.BLOCKED) {
			// cut is a distance from from, so this is the point that far along the line toward to.
			var at = from.add(to.subtract(from).normalize().scale(cut));
			burst(level, at, rgb, 1f);
			sound(level, at, ModSounds.of("net.break"), 0.8f, 1.5f);
			sound(level, at, ModSounds.of("net.off"), 0.45f, 1.9f);
		}
	}

	/** a blocked beam's crackle at both wall faces */
	private static void crackle(ServerLevel level, EnergyNode node, EnergyNode other, Vec3 from, Vec3 to, float cutIn, float cutOut) {
		var rgb = color(grade(node, other));
		var direction = to.subtract(from).normalize();
		var random = level.getRandom();
		for (var end : new Vec3[]{
			from.add(direction.scale(cutIn)),
			to.subtract(direction.scale(cutOut))
		}) {
			emit(level, new BossParticle(BossParticle.Kind.SPARK, rgb, 0.7f), end,
				2 + random.nextInt(3), 0.12, 0.05);
		}
		if (random.nextFloat() < 0.45f)
			sound(level, from.add(direction.scale(cutIn)),
				ModSounds.of("net.spark"), 0.22f, 1.6f + random.nextFloat() * 0.5f);
	}

	/** a point link switches on: ring + sparks + rising motes */
	public static void lit(ServerLevel level, Vec3 at, int rgb, float scale) {
		emit(level, new BossParticle(BossParticle.Kind.RING, rgb, 0.5f * scale), at, 1, 0, 0);
		emit(level, new BossParticle(BossParticle.Kind.SPARK, rgb, 0.9f * scale), at, 6, 0.15, 0.06);
		emit(level, new BossParticle(BossParticle.Kind.MOTE, rgb, 0.8f * scale), at, 4, 0.2, 0.02);
	}

	private static void burst(ServerLevel level, Vec3 at, int rgb, float scale) {
		emit(level, new BossParticle(BossParticle.Kind.SPARK, rgb, 1.1f * scale), at, 12, 0.18, 0.14);
		emit(level, new BossParticle(BossParticle.Kind.RING, rgb, 0.45f * scale), at, 1, 0, 0);
	}

	private static void emit(ServerLevel level, BossParticle particle, Vec3 at, int count, double spread, double speed) {
		// Only players within 48 blocks (squared distance 2304) are sent the particles.
		for (var player : level.players())
			if (player.distanceToSqr(at) <= 48 * 48)
				level.sendParticles(player, particle, true, false, at.x, at.y, at.z, count, spread, spread, spread, speed);
	}

	private static void sound(ServerLevel level, Vec3 at, SoundEvent event, float volume, float pitch) {
		level.playSound(null, at.x, at.y, at.z, event, SoundSource.BLOCKS, volume, pitch);
	}

	private Beams() {}
}
