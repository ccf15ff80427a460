package me.welbevik.unbound.machine.fuel;

import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.air.AirDeviceBlockEntity;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Liquefier. Produces pearl fluid from ender pearls or, as a cryo still,
 * coolant from ice bound with magma cream. Draws power while working.
 *
 * <p>Empty canisters placed in the {@link #EMPTY} slot are filled from the
 * tank and come out in the {@link #READY} slot.
 */
public class LiquefierBlockEntity extends AirDeviceBlockEntity {
	
	/** Input slot with the "feed" – ice or ender pearls. */
	public static final int FEED = 0;
	/** Input slot with the "binder" – magma cream for coolant.
	* The pearl liquefier doesn't use that slot. */
	public static final int BINDER = 1;
	/** Input slot with the empty canister which will get filled with the
	 * produced fluid. */
	public static final int EMPTY = 2;
	/** The output. */
	public static final int READY = 3;

	/** Number of this device's own slots. */
	private static final int OWN = 4;
	/** Remaining feed. */
	public static final int VALUE_FEED_LEFT = OWN + 3;
	/** Total amount of feed from the current item. */
	public static final int VALUE_FEED_TOTAL = OWN + 4;
	/** Amount produced in the last process tick. */
	public static final int VALUE_RATE = OWN + 5;
	/** Remaining amount of binder. */
	public static final int VALUE_BINDER_LEFT = OWN + 6;
	/** Total amount of binder. */
	public static final int VALUE_BINDER_TOTAL = OWN + 7;

	/** Base amount produced per process tick. */
	private static final int PER_TICK = 5;
	/** Base power one process tick consumes. */
	private static final int DRAW = 12 * 1;
	/** Amount of fluid filling one canister, and binder from one item. */
	private static final int UNIT = 1_000;

	/** Feed remaining from the current item. */
	private int feedLeft;
	/** Feed the current item provided. */
	private int feedTotal;
	/** Binder remaining from the current item. */
	private int binderLeft;
	/** Binder the current item provided. */
	private int binderTotal;
	/** Amount produced in the last process tick, for display. */
	private int output;

	public LiquefierBlockEntity(BlockPos pos, BlockState state) {
		// Four own slots, FEED through READY, matching OWN; anything saved past them starts at
		// OWN.
		super(pos, state, OWN);
	}

	@Override
	public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

	/** Supplies the produced fluid to connected pipes. */
	@Override
	protected EnergyNode.Role airRole() { return EnergyNode.Role.SOURCE; }

	@Override
	public Pipes.Fluid fluid() {
		return cryo() ? Pipes.Fluid.COOLANT : Pipes.Fluid.PEARL;
	}

	@Override
	protected int baseCapacity() { return 4_000; }
	@Override
	protected int baseRate() { return 36; }

	@Override
	protected int baseTank() { return 4 * UNIT; }

	private boolean cryo() { return kind == Kind.CRYO_STILL; }

	/** Fuel this kind of device produces. */
	public static Fuel fuel(Kind kind) {
		return kind == Kind.CRYO_STILL ? Fuel.COOLANT : Fuel.PEARL;
	}

	/** Amount of feed one item yields; zero if the item is not accepted. */
	public static int feedIn(Kind kind, ItemStack stack) {
		if(kind == Kind.CRYO_STILL) {
			if(stack.is(Items.BLUE_ICE)) return 4 * 500;
			if(stack.is(Items.PACKED_ICE)) return 500;
			if(stack.is(Items.ICE)) return 125;
			return 0;
		} else
			return stack.is(Items.ENDER_PEARL) ? 500 : 0;
	}

	/** Conversion from stack to amount of binder. */
	public static int binderIn(Kind kind, ItemStack stack) {
		return kind == Kind.CRYO_STILL && stack.is(Items.MAGMA_CREAM)
				? UNIT : 0;
	}

	private void bottle(ServerLevel level) {
		ItemStack empty = items.get(EMPTY);
		var can = fuel(kind).canister();
		ItemStack ready = items.get(READY);
		// Filling needs a whole UNIT in the tank; a smaller amount stays there until production
		// tops it up.
		if(can == null || empty.isEmpty() || oxygen < UNIT)
			return;
		// READY must be empty, or hold this fuel's canister with room for one more; otherwise
		// nothing is filled.
		if(!ready.isEmpty() && (!ready.is(can)
				|| ready.getCount() >= ready.getMaxStackSize()))
			return;

		oxygen -= UNIT;
		empty.shrink(1);
		if(ready.isEmpty()) items.set(READY, new ItemStack(can));
		else ready.grow(1);

		level.playSound(null, worldPosition,
				ModSounds.of("act.fuel.fill"), SoundSource.BLOCKS,
				0.5f, cryo() ? 1.3f : 0.9f);
		setChanged();
	}

	@Override
	protected boolean work(ServerLevel level) {
		output = 0;
		// Bottling comes before the early returns, so canisters still fill while production is
		// stopped, and a full tank gets room this tick.
		bottle(level);

		int free = tank() - oxygen;
		// A full tank stops work before any item or power is used.
		if(free < 1) return false;
		// A new feed item is taken only once the current one is used up.
		if(feedLeft <= 0 && !feed()) return false;
		// Only the cryo still needs binder, and a new magma cream is taken only once the current
		// one is used up.
		if(cryo() && binderLeft <= 0 && !bind()) return false;
		// At least 1 power per tick, even when the multipliers round down to zero. Example: 12 ×
		// 1.0 × 0.5 = 6.
		int need = Math.max(1, Math.round(DRAW * mark.power() * appetite()));
		// Without power nothing is produced, but an item already taken this tick stays in feedLeft
		// or binderLeft for later ticks.
		if(!spend(need)) return false;

		// Capped by the speed-scaled rate, the remaining feed and the free tank space. Example:
		// speed 2 gives 10; with feedLeft 3 only 3 is made.
		output = Math.min(Math.min(Math.round(PER_TICK * speed()), feedLeft),
				free);
		if(cryo()) {
			// Coolant uses binder one for one, so one magma cream binds 1,000 coolant.
			output = Math.min(output, binderLeft);
			binderLeft -= output;
		}
		feedLeft -= output;
		oxygen += output;
		setChanged();

		return true;
	}

	private boolean feed() {
		ItemStack stack = items.get(FEED);
		int unit = feedIn(kind, stack);
		if(unit < 1) return false;

		// Each YIELD upgrade adds 25%. Example: an ender pearl with two upgrades gives 500 × 1.5 =
		// 750.
		feedTotal = Math.round(unit * (1 + .25f * count(Upgrade.YIELD)));
		feedLeft = feedTotal;
		stack.shrink(1);
		setChanged();
		return true;
	}

	private boolean bind() {
		ItemStack stack = items.get(BINDER);
		int unit = binderIn(kind, stack);
		if(unit < 1) return false;
		binderTotal = unit;
		binderLeft = unit;
		stack.shrink(1);
		setChanged();
		return true;
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		return switch (slot) {
			case FEED -> feedIn(kind, stack) > 0;
			case BINDER -> binderIn(kind, stack) > 0;
			case EMPTY -> stack.is(ModItems.EMPTY_CANISTER.get());
			// READY takes no placed items; canisters only come out of it.
			default -> false;
		};
	}

	@Override
	public Panel panel() { return DevicePanels.of(kind); }

	@Override
	public int value(int index) {
		return switch (index) {
			case VALUE_FEED_LEFT -> feedLeft;
			case VALUE_FEED_TOTAL -> feedTotal;
			case VALUE_RATE -> output;
			case VALUE_BINDER_LEFT -> binderLeft;
			case VALUE_BINDER_TOTAL -> binderTotal;
			default -> super.value(index);
		};
	}

	@Override
	protected int[] inputs() {
		return cryo() ? new int[] { FEED, BINDER, EMPTY }
			: new int[] { FEED, EMPTY };
	}
	@Override
	protected int[] outputs() {
		return new int[] { READY };
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("feed_left", feedLeft);
		output.putInt("feed_total", feedTotal);
		output.putInt("binder_left", binderLeft);
		output.putInt("binder_total", binderTotal);
		// Marks the save as having the canister slots, so loading skips the slot move.
		output.putBoolean("canisters", true);
	}

	/** Saves from before the canister slots existed get their old items
	 * moved past the own slots. */
	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		feedLeft = input.getIntOr("feed_left", 0);
		feedTotal = input.getIntOr("feed_total", 0);
		binderLeft = input.getIntOr("binder_left", 0);
		binderTotal = input.getIntOr("binder_total", 0);

		if(input.getBooleanOr("canisters", false)) return;

		// In such saves the four items after the device's own slots started at index 2 for the
		// cryo still and at 1 otherwise.
		int work = cryo() ? 2 : 1;
		// The old and new ranges can overlap, e.g. 2–5 and 4–7, so every item is read and cleared
		// before any is written.
		ItemStack[] fix = new ItemStack[4];
		for(int i = 0; i < 4; i++) {
			fix[i] = items.get(work + i);
			items.set(work + i, ItemStack.EMPTY);
		}
		for(int i = 0; i < 4; i++)
			items.set(OWN + i, fix[i]);
	}
}
