package me.welbevik.unbound.machine.energy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
	Anything that stands on the grid. A node knows who stands at the
	other end of each link and answers questions about itself; the
	network is assembled on top.
*/
public interface EnergyNode extends Flow {
	int WIRES = 6;

	enum Role {SOURCE, SINK, STORE, RELAY}

	/** where this node stands */
	BlockPos nodePos();

	/** links to other nodes, as absolute positions */
	List<BlockPos> links();

	/** where a wire plugs into this node; {@code from} is where the
		wire comes from */
	Vec3 terminal(Vec3 from);

	/** the node that stands in the graph for this one; itself by
		default */
	default EnergyNode acting() {return this;}

	/** is this block part of this node? By default only its own
		position. */
	default boolean covers(BlockPos pos) {return pos.equals(nodePos());}

	/** record a link (both ends write their side) */
	void link(BlockPos to);
	/**
	 * Beams.drop calls this on each end in turn, and prune loops over a copy of links(). An
	 * implementation can therefore change links() directly without reaching the other end.
	 */
	void unlink(BlockPos from);

	/** this node's grade, or 0 when it has none */
	default int grade() {return 0;}

	/** the beam toward {@code to}, or {@link Beam#OPEN} by default */
	default Beam beam(BlockPos to) {return Beam.OPEN;}

	/** stores the beam toward {@code to}; ignored by default */
	default void beam(BlockPos to, Beam beam) {}

	/** the most beams this node can stand on at once */
	default int maxBeams() {return 6;}

	/** a range this node enforces on every beam it stands on — 0 means
		the grades decide alone. */
	default double ownRange() {return 0;}
}
