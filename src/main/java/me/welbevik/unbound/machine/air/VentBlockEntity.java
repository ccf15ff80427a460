package me.welbevik.unbound.machine.air;

import me.welbevik.unbound.life.AirZones;
import me.welbevik.unbound.life.Rooms;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps the sealed room around it filled with oxygen. {@link Rooms} supplies the room's volume and
 * vents; every vent in it that is ready adds its {@link #fills()} to the room's limit and shares the
 * oxygen drawn. While filling, the vent holds the room's cells in {@link AirZones}.
 */
public class VentBlockEntity extends AirDeviceBlockEntity {
	/** Panel states: the outcome of the last tick's work. */
	public static final int FILLING = 0;
	public static final int LEAK = 1;
	public static final int TOO_BIG = 2;
	public static final int NO_OXYGEN = 3;
	public static final int NO_ENERGY = 4;

	/** Room blocks one vent can serve at unit power. */
	private static final int REACH = 300;

	/** Room blocks per unit of oxygen drawn per tick, split among the serving vents. */
	private static final int BLOCKS_PER_UNIT = 400;
	/** Energy drawn per tick at unit power. */
	private static final int DRAW = 4;
	/** Largest room the flood fill measures. */
	private static final int LARGEST = 20_000;

	/**
	 * The state reads LEAK until the first work tick sets it.
	 */
	private int state = LEAK;
	private int volume;
	private int limit;

	public VentBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state, 0);
	}

	@Override
	public EnergyNode.Role role() {
		return EnergyNode.Role.SINK;
	}

	@Override
	protected EnergyNode.Role airRole() {
		return EnergyNode.Role.SINK;
	}

	@Override
	protected int baseCapacity() {
		return 4000;
	}

	@Override
	protected int baseRate() {
		return 40;
	}

	@Override
	protected int baseTank() {
		return 2000;
	}

	/** Room volume this vent can serve. */
	public int fills() {
		// Creative counts as power 8. For example, power 2 and reach 1 give 600 blocks.
		return Math.round(REACH * (mark == Mark.CREATIVE ? 8 : mark.power()) * reach());
	}

	/** Whether it has oxygen and, unless creative, energy. */
	public boolean ready() {
		return oxygen() > 0 && (mark == Mark.CREATIVE || energy > 0);
	}

	@Override
	protected boolean work(ServerLevel level) {
		Rooms.Room room = Rooms.of(level).around(level, worldPosition, LARGEST);
		volume = room.volume();
		limit = 0;
		int serving = 0;
		for (BlockPos other : room.vents()) {
			// This vent always counts itself, ready or not. Other vents count only while ready.
			if (level.getBlockEntity(other) instanceof VentBlockEntity vent && (vent == this || vent.ready())) {
				limit += vent.fills();
				serving++;
			}
		}

		// A leak is reported before size, so an unsealed room never shows TOO_BIG.
		if (!room.sealed()) {
			state = LEAK;
			return false;
		} else if (volume > limit) {
			state = TOO_BIG;
			return false;
		}

		// For example, 4,000 blocks with one vent is 10 per tick, and 1,200 blocks with two vents
		// is 1 each. Small rooms still draw at least 1.
		int per = Math.max(1, volume / (BLOCKS_PER_UNIT * Math.max(1, serving)));
		// Oxygen is checked before spending, so a vent with too little oxygen uses no energy.
		if (oxygen() < per) {
			state = NO_OXYGEN;
			return false;
		} else if (!spend(Math.max(1, Math.round(DRAW * mark.power() * appetite())))) {
			state = NO_ENERGY;
			return false;
		}

		// Oxygen is drawn only after the energy was spent.
		air().take(per);
		state = FILLING;

		// Hold the room's cells as breathable for this vent.
		AirZones.of(level).hold(level, worldPosition, new AirZones.Room(room.cells()));
		return true;
	}

	@Override
	public void setRemoved() {
		// Forget this vent's room and release the air zone it held.
		if (level instanceof ServerLevel server) {
			Rooms.of(server).forget(worldPosition);
			AirZones.of(server).close(worldPosition);
		}

		super.setRemoved();
	}

	@Override
	public Panel panel() {
		return DevicePanels.of(kind);
	}

	@Override
	public int value(int tracked) {
		// Readouts from 7 on are this vent's own.
		return switch (tracked - 7) {
			// Index 7 is the state, 8 the volume and 9 the limit. Any other index goes to the
			// superclass.
			case 0 -> state;
			case 1 -> volume;
			case 2 -> limit;
			default -> super.value(tracked);
		};
	}
}
