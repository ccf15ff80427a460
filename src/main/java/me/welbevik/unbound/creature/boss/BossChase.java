/*
 * Drives a boss toward its target each tick using three movement modes. DIRECT steers the move
 * control straight at the target when a ground probe finds an open line that ends near the
 * target's height. DETOUR walks to a side waypoint from which that line opens, and PATH hands
 * movement to the navigation. tick runs the melee cooldown and calls steer, which replans through
 * plan on a staggered schedule or on demand and watches for stalls. stall escalates from
 * distrusting the straight line, to a widened search, to a pause. The probes line, step, floor and
 * footing share one scratch BlockPos, and each call overwrites it.
 */
package me.welbevik.unbound.creature.boss;

import java.util.EnumSet;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Pursuit goal: walks straight at the target while the ground line is open, sidesteps around obstacles,
 * falls back to pathfinding otherwise, and widens or pauses the search when it keeps stalling.
 */
final class BossChase extends Goal {

	/**
	 * Ticks between scheduled replans; also the minimum attack cooldown kept while the boss is
	 * busy.
	 */
	private static final int PLAN = 10;
	private static final int REPATH = 30;
	/**
	 * Horizontal reach, in blocks, of the straight-line probe that decides DIRECT mode.
	 */
	private static final double AHEAD = 16.0;
	/**
	 * Reach of the probe from a candidate sidestep waypoint; targets farther than this skip the
	 * height check in level.
	 */
	private static final double FAR = 40.0;
	/**
	 * Cap on the body blocks checked above the floor in step.
	 */
	private static final int HEAD = 3;
	/**
	 * Farthest lateral distance, in blocks, that sidestep tries on each side.
	 */
	private static final int SIDE = 27;
	private static final int TURN_EVERY = 3;
	/**
	 * Base sidestep cooldown after a failed search, doubled per repeated failure: 40, 80, then 160
	 * ticks.
	 */
	private static final int SIDESTEP_REST = 40;
	/**
	 * Ticks spent within 0.6 blocks of the anchor before stall runs.
	 */
	private static final int STALL = 30;
	/**
	 * Ticks stall refuses DIRECT mode, and after a stalled detour also refuses sidesteps.
	 */
	private static final int DISTRUST = 100;
	/**
	 * Argument passed to the navigation's widen when a normal path search stalls.
	 */
	private static final int WIDE = 600;
	/**
	 * Ticks the chase pauses after even a widened search stalls.
	 */
	private static final int REST = 40;

	private enum Mode {DIRECT, DETOUR, PATH}

	private final BossCreature boss;
	private final double speed;
	/**
	 * Sidestep target used by DETOUR; null in the other modes.
	 */
	@Nullable private Vec3 waypoint;
	/**
	 * Target position at the last moveTo; path reissues only once the target is more than 2 blocks
	 * from it.
	 */
	@Nullable private Vec3 pathedTo;
	/**
	 * Position where the current stall count started; null makes the next steer tick take a new
	 * anchor.
	 */
	@Nullable private Vec3 anchor;

	private Mode mode = Mode.PATH;
	/**
	 * Forces plan on the next steer tick that is not resting.
	 */
	private boolean fresh;
	/**
	 * Melee cooldown in ticks.
	 */
	private int strike;
	/**
	 * Countdown during which plan refuses DIRECT mode.
	 */
	private int distrust;
	private int rest;
	private int repath;
	private int sidestepIn;
	private int stalled;
	/**
	 * Consecutive sidestep failures near failedAt; lengthens both the sidestep and the repath
	 * cooldowns.
	 */
	private int fails;
	@Nullable private Vec3 failedAt;

	/**
	 * Scratch position reused by every probe.
	 */
	private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

	BossChase(final BossCreature boss, final double speed) {
		this.boss = boss;
		this.speed = speed;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		final LivingEntity target = this.boss.getTarget();
		return target != null && target.isAlive();
	}

	@Override
	public boolean canContinueToUse() {
		final LivingEntity target = this.boss.getTarget();
		// The chase also ends once the target leaves the boss's home area or is a spectator or
		// creative player.
		return target != null
			&& target.isAlive()
			&& this.boss.isWithinHome(target.blockPosition())
			&& (!(target instanceof Player player)
			|| !player.isSpectator() && !player.isCreative());
	}

	@Override
	public void start() {
		this.boss.setAggressive(true);
		// fresh makes the first steer tick plan at once instead of waiting for the staggered
		// schedule.
		this.fresh = true;
		this.mode = Mode.PATH;
		this.distrust = 0;
		this.rest = 0;
		this.repath = 0;
		this.sidestepIn = 0;
		this.fails = 0;
		this.failedAt = null;
		this.waypoint = null;
		this.pathedTo = null;
		this.still();
	}

	@Override
	public void stop() {
		// canUse does not reject creative or spectator players, so the target is cleared here to
		// keep the goal from restarting on it.
		if (!EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(this.boss.getTarget())) {
			this.boss.setTarget(null);
		}

		this.boss.setAggressive(false);
		this.boss.getNavigation().stop();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		final LivingEntity target = this.boss.getTarget();
		if (target == null) {
			return;
		}

		this.boss.getLookControl().setLookAt(target, 30.0f, 30.0f);
		// All cooldowns count down every tick, including while the boss is busy.
		this.strike = Math.max(0, this.strike - 1);
		this.distrust = Math.max(0, this.distrust - 1);
		this.repath = Math.max(0, this.repath - 1);
		this.sidestepIn = Math.max(0, this.sidestepIn - 1);

		if (this.boss.busy()) {
			// Holds at least PLAN ticks of attack cooldown while busy, and resets stall tracking
			// so a busy spell is not counted as being stuck.
			this.strike = Math.max(this.strike, PLAN);
			this.still();
		} else {
			// Steering only runs with the custom navigation on a server level.
			if (this.boss.getNavigation() instanceof BossNavigation nav && this.boss.level() instanceof ServerLevel server) {
				this.steer(server, nav, target);
			}

			if (this.strike <= 0 && this.boss.isWithinMeleeAttackRange(target) && this.boss.getSensing().hasLineOfSight(target)) {
				// A hit sets a 20-tick cooldown.
				this.strike = 20;
				this.boss.swingForAttack(InteractionHand.MAIN_HAND);
				this.boss.doHurtTarget((ServerLevel)this.boss.level(), target);
			}
		}
	}

	/**
	 * The next steer tick starts measuring stalls from the current position.
	 */
	private void still() {
		this.anchor = null;
		this.stalled = 0;
	}

	private void steer(final ServerLevel server, final BossNavigation nav, final LivingEntity target) {
		final double pace = this.boss.pace(this.speed);
		final double dist = Math.hypot(target.getX() - this.boss.getX(), target.getZ() - this.boss.getZ());

		// Close enough, or the boss reports pressing the target, so it stands still. Example:
		// widths 2.0 and 0.6 with standoff 0.5 stop it at 1.3 + 0.5 = 1.8 blocks.
		if (this.boss.pressing(target) || dist <= (this.boss.getBbWidth() + target.getBbWidth()) * 0.5 + this.boss.standoff()) {
			nav.stop();
			this.waypoint = null;
			this.still();
		} else if (this.rest > 0) {
			// A stall pause counts down; its last tick sets fresh so planning resumes at once.
			if (--this.rest == 0) {
				this.fresh = true;
			}
		} else {
			// Reaching the sidestep waypoint (within 0.75 blocks) triggers an immediate replan.
			final boolean tagged = this.mode == Mode.DETOUR
				&& this.waypoint != null
				&& Math.hypot(this.waypoint.x - this.boss.getX(), this.waypoint.z - this.boss.getZ()) < 0.75;

			// Scheduled replans are offset by entity id, so bosses spread their planning over
			// different ticks.
			if (this.fresh || tagged || (this.boss.tickCount + this.boss.getId()) % PLAN == 0) {
				this.fresh = false;
				this.plan(server, nav, target, dist, pace);
			}

			final Vec3 vec = this.mode == Mode.DIRECT ? target.position() : (this.mode == Mode.DETOUR ? this.waypoint : null);
			if (vec != null) {
				final double step = Math.hypot(vec.x - this.boss.getX(), vec.z - this.boss.getZ());

				// A near-zero step has no direction and skips the footing check. Missing floor
				// ahead switches to PATH and refuses DIRECT for PLAN * 2 = 20 ticks.
				if (step < 0.001 || this.footing((vec.x - this.boss.getX()) / step, (vec.z - this.boss.getZ()) / step)) {
					this.boss.getMoveControl().setWantedPosition(vec.x, this.boss.getY(), vec.z, pace);
				} else {
					this.mode = Mode.PATH;
					this.waypoint = null;
					this.distrust = PLAN * 2;
					this.path(nav, target, pace);
				}
			} else {
				nav.setSpeedModifier(pace);
			}

			// A finished path is not a stall. Moving more than 0.6 blocks (0.36 squared) from the
			// anchor restarts the count, and STALL ticks near it call stall.
			if (this.mode == Mode.PATH && nav.isDone()) {
				this.still();
			} else if (this.anchor == null || this.boss.position().distanceToSqr(this.anchor) > 0.36) {
				this.anchor = this.boss.position();
				this.stalled = 0;
			} else if (++this.stalled >= STALL) {
				this.still();
				this.stall(nav, target, pace);
			}
		}
	}

	private void plan(
		final ServerLevel server,
		final BossNavigation nav,
		final LivingEntity target,
		final double dist,
		final double pace
	) {
		final PathfindingContext context = new PathfindingContext(server, this.boss);
		// deck is the floor height where the probe ends, or NaN if the line toward the target is
		// blocked within AHEAD blocks.
		final double deck = this.toward(server, context, this.boss.getX(), this.boss.getY(), this.boss.getZ(), target, AHEAD);
		final boolean standing = !Double.isNaN(deck);
		if (this.debug()) {
			ModCommon.LOGGER.debug(
				"UI chase {} plan at {}: mode {}, line open {}, distrust {}, sidestep in {}, repath {}, path done {}",
				this.boss.kind().id(),
				this.boss.blockPosition().toShortString(),
				this.mode,
				standing,
				this.distrust,
				this.sidestepIn,
				this.repath,
				nav.isDone()
			);
		}

		// DIRECT needs no distrust, an open line, and an end height near the target's.
		if (this.distrust == 0 && standing && level(target, deck, dist, AHEAD)) {
			this.mode = Mode.DIRECT;
			this.waypoint = null;
			this.fails = 0;
			nav.stop();
		} else {
			// An existing detour is kept while its waypoint is unreached and still has a clear,
			// level line to the target.
			if (this.mode == Mode.DETOUR && this.waypoint != null) {
				if (Math.hypot(this.waypoint.x - this.boss.getX(), this.waypoint.z - this.boss.getZ()) < 0.75
					|| !this.clear(server, context, this.waypoint.x, this.waypoint.y, this.waypoint.z, target)) {
					this.waypoint = null;
				} else {
					return;
				}
			}

			// A reaching path in progress is kept; path only reissues it when its cooldown and the
			// target's movement allow.
			if (this.mode == Mode.PATH && !nav.isDone() && reaching(nav)) {
				this.path(nav, target, pace);
			} else if (this.sidestepIn != 0 || standing && this.distrust == 0) {
				this.mode = Mode.PATH;
				this.path(nav, target, pace);
			} else {
				this.waypoint = this.sidestep(server, context, target, dist);
				if (this.debug()) {
					ModCommon.LOGGER.debug("UI chase {} sidestep: {}", this.boss.kind().id(), this.waypoint);
				}

				if (this.waypoint != null) {
					this.mode = Mode.DETOUR;
					nav.stop();
				} else {
					// Failures count per spot: once the target is over 2 blocks from the last
					// failure, the count restarts.
					if (this.failedAt == null || this.failedAt.distanceToSqr(target.position()) > 4.0) {
						this.fails = 0;
						this.failedAt = target.position();
					}

					// fails 0, 1, and 2 or more give 40, 80 and 160 ticks.
					this.sidestepIn = SIDESTEP_REST << Math.min(2, this.fails++);
					this.mode = Mode.PATH;
					this.path(nav, target, pace);
				}
			}
		}
	}

	private boolean debug() {
		// Diagnostics are switched on per entity by the chase_debug tag.
		return this.boss.entityTags().contains("chase_debug");
	}

	private static boolean reaching(final BossNavigation nav) {
		final Path path = nav.getPath();
		return path != null && path.canReach();
	}

	private void stall(final BossNavigation nav, final LivingEntity target, final double pace) {
		// Clearing repath and pathedTo lets the closing path call start a new search at once.
		this.repath = 0;
		this.pathedTo = null;

		// A stalled straight run distrusts the line for DISTRUST ticks but allows sidesteps, and
		// replans on the next tick.
		if (this.mode == Mode.DIRECT) {
			this.distrust = DISTRUST;
			this.sidestepIn = 0;
			this.fresh = true;
			this.mode = Mode.PATH;
		} else if (this.mode == Mode.DETOUR) {
			this.waypoint = null;
			this.distrust = DISTRUST;
			this.sidestepIn = DISTRUST;
			this.mode = Mode.PATH;
		} else if (nav.wide()) {
			nav.stop();
			this.rest = REST;
			this.distrust = 0;
			this.sidestepIn = 0;
			return;
		} else {
			nav.stop();
			nav.widen(WIDE);
		}

		this.path(nav, target, pace);
	}

	private void path(final BossNavigation nav, final LivingEntity target, final double pace) {
		// moved is true on the first call, or once the target is over 2 blocks (4 squared) from
		// the last path goal.
		final boolean moved = this.pathedTo == null
			|| this.pathedTo.distanceToSqr(target.position()) > 4.0;

		// A new search needs the cooldown over, a reason (path finished or target moved) and a
		// ready navigation.
		if (this.repath <= 0 && (nav.isDone() || moved) && nav.ready()) {
			// Accuracy is half the boss's width plus standoff, floored, and at least 1; e.g. width
			// 3.0 with standoff 0.5 gives floor(2.0) = 2.
			nav.moveTo(target, Math.max(1, Mth.floor(this.boss.getBbWidth() * 0.5 + this.boss.standoff())), pace);
			this.pathedTo = target.position();
			if (this.debug()) {
				final Path path = nav.getPath();
				ModCommon.LOGGER.debug(
					"UI chase {} path: {} nodes, reaches {}, end {}, wide {}, fails {}; search: {}",
					this.boss.kind().id(),
					path == null ? -1 : path.getNodeCount(),
					path != null && path.canReach(),
					path == null || path.getEndNode() == null ? "-" : path.getEndNode().asBlockPos().toShortString(),
					nav.wide(),
					this.fails,
					nav.lastSearch()
				);
			}

			// Paths that fail to reach back off longer: 30 ticks if the path reaches, else 60, 90
			// or 120 for fails 0, 1, and 2 or more.
			this.repath = reaching(nav) ? REPATH : REPATH * Math.min(4, 2 + this.fails);
		}
	}

	private boolean clear(
		final ServerLevel server,
		final PathfindingContext context,
		final double x,
		final double y,
		final double z,
		final LivingEntity target
	) {
		// Probes from the candidate point up to FAR blocks and compares the end height with the
		// target's, using the horizontal distance from that point.
		final double sight = this.toward(server, context, x, y, z, target, FAR);
		return !Double.isNaN(sight) && level(target, sight, Math.hypot(target.getX() - x, target.getZ() - z), FAR);
	}

	/**
	 * True when the target is beyond the probe's reach, airborne, or within 2.5 blocks vertically
	 * of the probe's end height.
	 */
	private static boolean level(final LivingEntity target, final double sight, final double dist, final double far) {
		return dist > far || !target.onGround() || Math.abs(target.getY() - sight) <= 2.5;
	}

	private double toward(
		final ServerLevel server,
		final PathfindingContext context,
		final double x,
		final double y,
		final double z,
		final LivingEntity target,
		final double limit
	) {
		final double remaining = Math.hypot(target.getX() - x, target.getZ() - z);
		// Standing over the target counts as an open line at the start height.
		if (remaining < 0.001) {
			return y;
		} else {
			// Stops half the target's width short of its centre, and never beyond limit.
			final double max = Math.min(remaining - target.getBbWidth() * 0.5, limit);
			return this.line(server, context, x, y, z, (target.getX() - x) / remaining, (target.getZ() - z) / remaining, max);
		}
	}

	@Nullable
	private Vec3 sidestep(final ServerLevel server, final PathfindingContext context, final LivingEntity target, final double dist) {
		if (dist < 0.001) {
			return null;
		} else {
			double x = (target.getX() - this.boss.getX()) / dist;
			double z = (target.getZ() - this.boss.getZ()) / dist;
			Vec3 best = null;
			double score = Double.MAX_VALUE;

			for (int side = 0; side < 2; side++) {
				// (-z, x) and (z, -x) are the two normals of the unit direction (x, z).
				final double dx = side == 0 ? -z : z;
				final double dz = side == 0 ? x : -x;
				double y = this.boss.getY();

				for (int i = 1; i <= SIDE; i++) {
					final double px = this.boss.getX() + dx * i;
					final double pz = this.boss.getZ() + dz * i;
					y = this.step(server, context, px, y, pz, dx, dz);
					// A blocked step ends that side. Every candidate's score is at least its
					// lateral distance, so once i + 1 reaches the best score no later point can
					// beat it.
					if (Double.isNaN(y) || i + 1.0 >= score) {
						break;
					}

					// Every third block is scored as lateral distance plus the remaining distance
					// to the target; e.g. i = 3 with 10 blocks left scores 13. The first clear
					// point on a side is taken, so the second side wins only with a lower score.
					if (i % TURN_EVERY == 0) {
						final double value = i + Math.hypot(target.getX() - px, target.getZ() - pz);
						if (value < score && this.clear(server, context, px, y, pz, target)) {
							best = new Vec3(px, y, pz);
							score = value;
							break;
						}
					}
				}
			}

			return best;
		}
	}

	private double line(
		final ServerLevel server,
		final PathfindingContext context,
		final double x,
		final double y,
		final double z,
		final double dx,
		final double dz,
		final double max
	) {
		// Walks the floor in one-block increments along (dx, dz), each sample starting from the
		// previous surface height. Example: max 3.5 samples at 1, 2 and 3 blocks. Returns the last
		// surface height, or NaN at the first blocked sample.
		double surface = y;

		for (double length = Math.min(1.0, max); length <= max + 0.001; length += 1.0) {
			surface = this.step(server, context, x + dx * length, surface, z + dz * length, dx, dz);
			if (Double.isNaN(surface)) {
				return Double.NaN;
			}
		}

		return surface;
	}

	private double step(
		final ServerLevel server,
		final PathfindingContext context,
		final double x,
		final double y,
		final double z,
		final double dx,
		final double dz
	) {
		// Finds the floor at the point, then checks the body column above it for collision.
		final double surface = this.floor(server, context, x, y, z);
		if (Double.isNaN(surface)) {
			return Double.NaN;
		} else {
			// Also checks the body edges, beyond a 0.3 half width, perpendicular to travel; e.g.
			// width 2.0 checks 0.7 blocks to either side.
			final double radius = Math.max(0.0, this.boss.getBbWidth() * 0.5 - 0.3);
			// Body height is rounded up and capped at HEAD; e.g. height 2.2 checks 3 blocks.
			final int column = Math.min(HEAD, Mth.ceil(this.boss.getBbHeight()));
			final int feet = Mth.floor(surface + 0.001);

			for (int height = 0; height < column; height++) {
				if (blocked(server, this.at.set(x, feet + height, z), surface)) {
					return Double.NaN;
				}

				// The feet layer skips the side checks.
				if (height > 0
					&& radius > 0.0
					&& (blocked(server, this.at.set(x - dz * radius, feet + height, z + dx * radius), surface)
					|| blocked(server, this.at.set(x + dz * radius, feet + height, z - dx * radius), surface))) {
					return Double.NaN;
				}
			}

			return surface;
		}
	}

	private double floor(
		final ServerLevel server,
		final PathfindingContext context,
		final double x,
		final double y,
		final double z
	) {
		// Returns the standable surface height at (x, z) starting from y, or NaN. A solid block is
		// climbed if its top is within maxUpStep; an empty one is scanned downward for a floor
		// within the fall distance.
		final double step = this.boss.maxUpStep();
		final int drop = this.boss.getMaxFallDistance();
		final int top = Mth.floor(y + 0.001);
		this.at.set(x, top, z);
		final VoxelShape solid = server.getBlockState(this.at).getCollisionShape(server, this.at);

		if (!solid.isEmpty()) {
			final double surface = top + solid.max(Direction.Axis.Y);
			// Example: y = 64.0 with a half-height block at 64 gives surface 64.5, a rise of 0.5
			// checked against maxUpStep.
			if (surface - y > step + 0.001 || this.harmful(context.getPathTypeFromState(this.at.getX(), top, this.at.getZ()), true)) {
				return Double.NaN;
			} else {
				return surface;
			}
		} else if (this.harmful(context.getPathTypeFromState(this.at.getX(), top, this.at.getZ()), false)) {
			return Double.NaN;
		} else {
			final int col = this.at.getX();
			final int row = this.at.getZ();

			// Scans drop + 1 blocks down; fluid above the floor, or no floor at all, refuses the
			// point.
			for (int i = 1; i <= drop + 1; i++) {
				this.at.set(col, top - i, row);
				if (!Ledge.floorAt(server, this.at)) {
					if (!server.getFluidState(this.at).isEmpty()) {
						return Double.NaN;
					}
				} else {
					final VoxelShape hit = server.getBlockState(this.at).getCollisionShape(server, this.at);
					// A floor block with no collision shape counts as having a full block top.
					final double deck = this.at.getY() + (hit.isEmpty() ? 1.0 : hit.max(Direction.Axis.Y));
					// The fall from y to the floor may not exceed the max fall distance.
					if (y - deck > drop + 0.001 || this.harmful(context.getPathTypeFromState(col, top - i, row), true)) {
						return Double.NaN;
					} else {
						return deck;
					}
				}
			}

			return Double.NaN;
		}
	}

	private boolean harmful(final PathType kind, final boolean below) {
		// For a floor, only fire, damaging and honey types with a nonzero malus count; for open
		// space, any non-OPEN type with a nonzero malus does.
		return below
			? (kind == PathType.FIRE || kind == PathType.DAMAGING || kind == PathType.STICKY_HONEY)
			&& this.boss.getPathfindingMalus(kind) != 0.0F
			: kind != PathType.OPEN && this.boss.getPathfindingMalus(kind) != 0.0F;
	}

	private static boolean blocked(final ServerLevel server, final BlockPos pos, final double feet) {
		final VoxelShape shape = server.getBlockState(pos).getCollisionShape(server, pos);
		// Only a collision top above the feet height blocks, so the floor block itself and low
		// shapes pass.
		return !shape.isEmpty() && pos.getY() + shape.max(Direction.Axis.Y) > feet + 0.001;
	}

	private boolean footing(final double dx, final double dz) {
		// Looks half the width plus half a block ahead of the boss's centre, and accepts any floor
		// from the feet block down to drop + 1 blocks below.
		final double step = this.boss.getBbWidth() * 0.5 + 0.5;
		final int top = Mth.floor(this.boss.getY() + 0.001);
		final int drop = this.boss.getMaxFallDistance();

		for (int i = 0; i <= drop + 1; i++) {
			this.at.set(this.boss.getX() + dx * step, top - i, this.boss.getZ() + dz * step);
			if (Ledge.floorAt(this.boss.level(), this.at)) {
				return true;
			}
		}

		return false;
	}

}
