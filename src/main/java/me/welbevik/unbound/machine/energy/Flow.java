package me.welbevik.unbound.machine.energy;

/**
	Power moving in or out of a block. The {@code can*} calls answer how
	much this end would carry right now; {@link #give}/{@link #take}
	move it.
*/
public interface Flow {
	/** the part this block plays on a grid */
	EnergyNode.Role role();

	/** how much energy this end can give and take right now */
	int canGive();
	/**
	 * canGive and canTake are asked separately. A store such as the entangled crystal answers both
	 * at once.
	 */
	int canTake();

	/** moves energy into this end; callers keep the amount within {@link #canTake()} */
	void give(int energy);

	/** moves energy out of this end; callers keep the amount within {@link #canGive()} */
	void take(int energy);
}
