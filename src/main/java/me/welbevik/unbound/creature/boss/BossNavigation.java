package me.welbevik.unbound.creature.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

import org.jspecify.annotations.Nullable;

/**
 * Ground navigation of a grounded boss, steered by {@link BossChase}: paths end within a reach of
 * the target, and after a stall the chase may widen the search until the next stop.
 */
final class BossNavigation extends GroundPathNavigation {

	/**
	 * Node budget the host gives this navigation's path finder. Set from the super constructor, so
	 * it has no initializer.
	 */
	private int nodes;
	/**
	 * Widened search size in nodes, or 0 while the search is the usual one.
	 */
	private int wide;
	private String lastSearch = "none yet";

	BossNavigation(final BossCreature boss, final Level level) {
		super(boss, level);
	}

	@Override
	protected PathFinder createPathFinder(final int nodes) {
		this.nodes = nodes;
		return super.createPathFinder(nodes);
	}

	/**
	 * Whether the searches are widened.
	 */
	boolean wide() {
		return this.wide > 0;
	}

	/**
	 * Lets the following searches visit up to {@code size} nodes, never fewer than usual, until
	 * the next {@link #stop()}.
	 */
	void widen(final int size) {
		this.wide = size;
		this.setMaxVisitedNodesMultiplier(this.nodes > 0 ? Math.max(1.0f, size / (float) this.nodes) : 1.0f);
	}

	/**
	 * Whether a new path may be searched: only with footing, in liquid or riding, as a path found
	 * mid-fall starts from the wrong place.
	 */
	boolean ready() {
		return this.mob.onGround() || this.mob.isInLiquid() || this.mob.isPassenger();
	}

	/**
	 * How the last search went, for the chase's debug log.
	 */
	String lastSearch() {
		return this.lastSearch;
	}

	/**
	 * Searches a path that ends within {@code reach} blocks of the target and follows it.
	 */
	boolean moveTo(final Entity target, final int reach, final double speed) {
		final long start = System.nanoTime();
		final @Nullable Path path = this.createPath(target, reach);
		final double millis = (System.nanoTime() - start) / 1.0e6;
		this.lastSearch = String.format("%s nodes, %.2f ms, %s",
			this.wide() ? this.wide : this.nodes,
			millis,
			path == null ? "no path" : path.canReach() ? "reaches" : "partial");
		return path != null && this.moveTo(path, speed);
	}

	@Override
	public void stop() {
		super.stop();
		// A widening lasts until the boss stops, so one stalled chase does not keep every later
		// search expensive.
		if (this.wide > 0) {
			this.wide = 0;
			this.resetMaxVisitedNodesMultiplier();
		}
	}
}
