package me.welbevik.unbound.machine.air;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.machine.energy.Flow;
import me.welbevik.unbound.machine.energy.Grid;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.rocket.Fuel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * A level's pipe networks for one fluid. Nodes {@link #join} and {@link #leave} as they load and
 * unload; each trace walks out from every node through pipes that carry this fluid
 * ({@link AirPipeBlock}), picks up other nodes and any foreign storage a pipe touches, and makes one
 * {@link Grid} of every group with more than one member.
 *
 * <p>The trace is redone when {@link #stale} is set, and otherwise every {@link #LOOK_AROUND} ticks.</p>
 */
public final class Pipes {
	/** A fluid pipes can carry; each one flows in networks of its own. */
	public enum Fluid {
		/** Breathable air. */
		OXYGEN,
		CHEMICAL,
		HELIUM,
		PEARL,
		COOLANT;

		/** Whether this fluid is a rocket fuel rather than air. */
		public boolean fuel() {
			// Every fluid except OXYGEN counts as fuel.
			return this != OXYGEN;
		}

		/** The fluid that carries {@code fuel}. */
		public static Fluid of(Fuel fuel) {
			// This switch has no default, so adding a Fuel constant without a case here stops the
			// build.
			return switch (fuel) {
				case CHEMICAL -> CHEMICAL;
				case HELIUM -> HELIUM;
				case PEARL -> PEARL;
				case COOLANT -> COOLANT;
			};
		}
	}

	/** The networks of each fluid, per level. */
	private static final Map<ServerLevel, EnumMap<Fluid, Pipes>> ALL = new WeakHashMap<>();
	/** Most pipe blocks traced from one seed, so a huge network cannot stall the tick. */
	private static final int LONGEST = 4096;
	/** Ticks between re-traces even if nothing was flagged. */
	private static final int LOOK_AROUND = 100;

	private final Fluid fluid;
	/** The nodes that joined, by position. */
	private final Map<BlockPos, AirNode> nodes = new HashMap<>();
	/** The grids found by the last trace. */
	private final List<Grid> grids = new ArrayList<>();
	/** The positions that joined a grid in the last trace. */
	private final Set<BlockPos> linked = new HashSet<>();
	private boolean stale = true;
	private int looked;

	private Pipes(Fluid fluid) {
		this.fluid = fluid;
	}

	/** The pipe networks of this fluid in {@code level}, created on first use. */
	public static Pipes of(ServerLevel level, Fluid fluid) {
		// Levels are weak keys, so a level's networks go once the level is no longer reachable;
		// forget drops them sooner.
		return ALL.computeIfAbsent(level, l -> new EnumMap<>(Fluid.class)).computeIfAbsent(fluid, Pipes::new);
	}

	/** Adds {@code node} at its position. */
	public void join(AirNode node) {
		// The key is made immutable so a mutable position cannot shift under the map. Putting the
		// same node again does not force a re-trace.
		if (nodes.put(node.nodePos().immutable(), node) != node) {
			stale = true;
		}
	}

	/** Removes {@code node}, if it is still the one at its position. */
	public void leave(AirNode node) {
		// This removes only if this exact node is still mapped, so a stale node leaving cannot
		// evict its replacement.
		if (nodes.remove(node.nodePos(), node)) {
			stale = true;
		}
	}

	/** Whether the last trace put {@code node} in a grid. */
	public boolean linked(AirNode node) {
		return linked.contains(node.nodePos());
	}

	/** Drop this level's networks. */
	public static void forget(ServerLevel level) {
		ALL.remove(level);
	}

	/** Marks every network in {@code level} for a re-trace. */
	public static void rewire(ServerLevel level) {
		EnumMap<Fluid, Pipes> networks = ALL.get(level);
		if (networks != null) networks.values().forEach(pipes -> pipes.stale = true);
	}

	/** Trace if needed and flow every fluid's networks in {@code level} for one tick. */
	public static void tick(ServerLevel level) {
		EnumMap<Fluid, Pipes> networks = ALL.get(level);
		if (networks != null) networks.values().forEach(pipes -> pipes.flow(level));
	}

	private void flow(ServerLevel level) {
		// When stale, the counter is not bumped; rebuild resets it. An untouched network re-traces
		// on every 100th tick.
		if (stale || ++looked >= LOOK_AROUND) {
			rebuild(level);
		}
		for (Grid grid : grids) grid.tick();
	}

	private void rebuild(ServerLevel level) {
		stale = false;
		looked = 0;
		grids.clear();
		linked.clear();
		Set<BlockPos> done = new HashSet<>();
		// The done set is shared by all seeds, so each node, pipe and storage lands in at most one
		// group.
		for (BlockPos seed : nodes.keySet()) {
			if (!done.add(seed)) continue;

			List<AirNode> members = new ArrayList<>();
			Deque<BlockPos> queue = new ArrayDeque<>();
			queue.add(seed);
			// This counts pipe blocks for this seed only. Past LONGEST no more pipes are entered,
			// but neighbouring nodes still are.
			int walked = 0;
			while (!queue.isEmpty()) {
				BlockPos at = queue.poll();
				AirNode node = nodes.get(at);
				if (node != null) members.add(node);
				// Foreign storage is only picked up from a pipe, not from beside a node.
				boolean joins = node == null;
				for (Direction side : Direction.values()) {
					BlockPos next = at.relative(side);
					// Unloaded positions are never read, so a network is cut at unloaded chunks.
					if (done.contains(next) || !level.isLoaded(next)) continue;

					// A node's block is never walked as a pipe. Nodes next to each other join
					// directly, with no pipe between them.
					boolean pipe = !nodes.containsKey(next) && walked < LONGEST
						&& level.getBlockState(next).getBlock() instanceof AirPipeBlock found && found.carries(fluid);
					if (pipe) walked++;
					if (pipe || nodes.containsKey(next)) {
						// A position is marked when queued, not when polled, so it is queued at
						// most once.
						done.add(next.immutable());
						queue.add(next);
					} else if (joins) {
						// The storage is asked for the face that touches the pipe.
						Flow flow = Services.FLUIDS.storage(level, next, side.getOpposite(), fluid);
						if (flow != null) {
							done.add(next.immutable());
							members.add(new Foreign(next.immutable(), flow));
						}
					}
				}
			}
			// A lone node or storage makes no grid and is not linked.
			if (members.size() > 1) {
				Grid grid = new Grid();
				for (AirNode member : members) {
					grid.add(member.air());
					linked.add(member.nodePos().immutable());
				}
				grids.add(grid);
			}
		}
	}

	/** Storage from another source that a pipe touches. */
	private record Foreign(BlockPos nodePos, Flow air) implements AirNode {
	}
}
