package me.welbevik.unbound.machine.air;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.air.SuitFitting.Filler;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fills a {@link Suit}'s oxygen tank and charges its cells: the suit in its slot, or, when that slot
 * holds none, the suits worn by players who have its panel open. Slots 1 to 4 show the mounted
 * suit's {@link SuitModule} bay.
 */
public class SuitStationBlockEntity extends AirDeviceBlockEntity implements SuitFitting.Filler {
	/** First of the four slots that show the mounted suit's module bay. */
	public static final int MODULES = 1;

	/**
	 * Readouts 7 to 12 are the station's own. Any other index falls through to the superclass.
	 */
	public static final int VALUE_SUIT_OXYGEN = 7;
	public static final int VALUE_SUIT_TANK = 8;
	public static final int VALUE_SUIT_CHARGE = 9;
	public static final int VALUE_SUIT_CELLS = 10;
	/** A suit — the mounted one, or {@link SuitFitting the worn one} — is in view. */
	public static final int VALUE_HAS_SUIT = 11;
	/** Whether that suit is the player's, not the station's slot. */
	public static final int VALUE_WORN = 12;

	/** Oxygen moved into a suit per tick at base speed. */
	private static final int FILL = 40;
	/** Charge pressed into the cells per tick at base speed. */
	private static final int CHARGE = 20;

	public SuitStationBlockEntity(BlockPos pos, BlockState state) {
		// There are five slots: slot 0 holds the suit and slots 1 to 4 hold the module bay.
		super(pos, state, 5);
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
		return 20_000;
	}

	@Override
	protected int baseRate() {
		return FILL;
	}

	@Override
	protected int baseTank() {
		return 20_000;
	}

	@Override
	protected boolean work(ServerLevel level) {
		boolean dirty = false;
		// Worn suits are filled only while the slot has no tanked suit.
		if (Suit.hasTank(items.get(Filler.SUIT))) {
			dirty = fill(items.get(Filler.SUIT));
		} else for (ItemStack suit : SuitFitting.wornBy(level, this)) dirty |= fill(suit);
		if (dirty) setChanged();

		return dirty;
	}

	/** One tick's top-up of {@code suit}'s two gauges. */
	private boolean fill(ItemStack suit) {
		if (!Suit.hasTank(suit)) return false;

		boolean dirty = false;

		int room = Suit.tank(suit) - Suit.oxygen(suit);
		if (room > 0) {
			// The amount is the rounded rate, capped by stored oxygen and by the room left. For
			// example, speed 1.5 gives 60, which drops to 25 if only 25 units of room remain.
			int take = Math.min(Math.min(Math.round(FILL * speed()), oxygen()), room);
			if (take > 0) {
				Suit.setOxygen(suit, Suit.oxygen(suit) + take);
				// The oxygen put into the suit is the same amount taken from the station's own
				// air.
				air().take(take);
				dirty = true;
			}
		}

		int cells = Suit.cells(suit) - Suit.charge(suit);
		if (cells > 0) {
			int send = Math.min(Math.round(CHARGE * speed()), cells);
			// The cost is send × appetite rounded, at least 1. The charge is added only if the
			// whole cost was spent.
			if (spend(Math.max(1, Math.round(send * appetite())))) {
				Suit.setCharge(suit, Suit.charge(suit) + send);
				dirty = true;
			}
		}

		return dirty;
	}

	private static boolean moduleSlot(int slot) {
		return slot >= MODULES && slot < MODULES + Suit.MOUNTS;
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// The suit slot takes only suits with a tank.
		if (slot == Filler.SUIT) return Suit.hasTank(stack);
		// The bay only takes modules while a suit is mounted.
		if (moduleSlot(slot)) return Suit.hasTank(items.get(Filler.SUIT)) && SuitModule.of(stack) != null;

		return super.canPlaceItem(slot, stack);
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		super.setItem(slot, stack);
		// Mounting a suit copies its modules into the bay, and editing a bay slot writes the bay
		// back into the suit.
		if (slot == Filler.SUIT) unpack();
		else if (moduleSlot(slot)) pack();
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		ItemStack taken = super.removeItem(slot, amount);
		taken(slot);
		return taken;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack taken = super.removeItemNoUpdate(slot);
		taken(slot);
		return taken;
	}

	/** A suit taken off the station takes its modules with it; a module taken out repacks the suit's bay. */
	private void taken(int slot) {
		if (slot == Filler.SUIT) {
			// The bay is cleared through items directly, which skips setItem's pack. That keeps
			// empties from being written into the suit just taken off.
			for (int module = 0; module < Suit.MOUNTS; module++) items.set(MODULES + module, ItemStack.EMPTY);
			setChanged();
		} else if (moduleSlot(slot)) pack();
	}

	/** Shows the mounted suit's modules in the bay, or empties it. */
	private void unpack() {
		ItemStack suit = items.get(Filler.SUIT);
		for (int module = 0; module < Suit.MOUNTS; module++) {
			items.set(MODULES + module, Suit.hasTank(suit) ? Suit.modules(suit).get(module) : ItemStack.EMPTY);
		}
		setChanged();
	}

	/** Whatever the bay holds now is what the suit keeps. */
	private void pack() {
		ItemStack suit = items.get(Filler.SUIT);
		// With no suit mounted, there is nothing to write the bay into.
		if (!Suit.hasTank(suit)) return;

		// Slots 1 to 4 become the suit's modules, in order.
		Suit.setModules(suit, items.subList(MODULES, MODULES + Suit.MOUNTS));
		setChanged();
	}

	@Override
	public PanelHost host(ServerPlayer player) {
		return new SuitFitting(this, player);
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// The bay only mirrors the mounted suit's modules, which stay in the suit; clear it so they
		// are not dropped as well.
		if (Suit.hasTank(items.get(Filler.SUIT))) {
			for (int module = 0; module < Suit.MOUNTS; module++) items.set(MODULES + module, ItemStack.EMPTY);
		}

		super.preRemoveSideEffects(pos, state);
	}

	@Override
	public int modules() {
		return MODULES;
	}

	@Override
	public Panel panel() {
		return DevicePanels.of(kind);
	}

	@Override
	public int value(int tracked) {
		// Without a player, the station reports its mounted suit as not worn.
		return value(tracked, items.get(Filler.SUIT), false);
	}

	@Override
	public int value(int tracked, ItemStack suit, boolean worn) {
		boolean has = Suit.hasTank(suit);
		return switch (tracked) {
			case VALUE_WORN -> worn ? 1 : 0;
			case VALUE_HAS_SUIT -> has ? 1 : 0;
			case VALUE_SUIT_OXYGEN -> has ? Suit.oxygen(suit) : 0;
			// With no suit, tank and cells read 1 rather than 0, so oxygen over tank is 0/1 and
			// never a division by zero.
			case VALUE_SUIT_TANK -> has ? Suit.tank(suit) : 1;
			case VALUE_SUIT_CHARGE -> has ? Suit.charge(suit) : 0;
			case VALUE_SUIT_CELLS -> has ? Suit.cells(suit) : 1;
			default -> super.value(tracked);
		};
	}

	@Override
	public int signal() {
		ItemStack suit = items.get(Filler.SUIT);
		// This gives 0 with no suit, otherwise 1 to 15. For example, 10,000 of 20,000 gives 1 + 7
		// = 8. The long product keeps 14 × oxygen from overflowing, and max(1, …) covers a zero
		// tank.
		return !Suit.hasTank(suit) ? 0 : 1 + (int) (14L * Suit.oxygen(suit) / Math.max(1, Suit.tank(suit)));
	}
}
