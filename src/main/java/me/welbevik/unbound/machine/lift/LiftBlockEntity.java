package me.welbevik.unbound.machine.lift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.mixin.ServerGamePacketListenerAccessor;
import me.welbevik.unbound.network.RosterPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComfort;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Drive block of a lift. It counts the rail above it, collects the call posts along that rail as
 * floors, and runs a cabin entity between them, drawing energy while the cabin climbs. A cabin that
 * runs dry stalls and can be let down to the floor below.
 */
public class LiftBlockEntity extends DeviceBlockEntity {

	/**
	 * Stored as plain ints in "lift_state" and passed to the cabin, so renumbering changes saved
	 * lifts.
	 */
	public static final int IDLE = 0, MOVING = 1, DWELL = 2, STALLED = 3, DESCENT = 4;
	public static final int VALUE_FLOORS = 5, VALUE_FLOOR = 6, VALUE_RAILS = 7, VALUE_REACH = 8,
			VALUE_STATE = 9, VALUE_SPEED = 10, VALUE_STARVED = 11, VALUES = 7;
	public static final int PRESS_FLOORS = 1;

	private double rest = Double.NaN;             // height the cabin currently rests at
	private @Nullable LiftMotion motion;
	private int state = IDLE;
	private final List<Integer> queue = new ArrayList<>(); // whole floor heights, in call order
	private int dwell;                            // ticks left to wait at the landing
	private double owed;                          // fractional energy owed but not yet drawn
	private double last;                          // height last ticked, for drain accumulation
	private int floorY = Integer.MIN_VALUE;       // the level of the floor blocks this cabin placed
	private boolean starved;
	private @Nullable LiftCabin cabin;            // the spawned carriage entity
	private final List<Floor> floors = new ArrayList<>(); // bottom to top, rebuilt on topology change
	private int rails, seen = -1;
	private int age;

	/** One calling station on this run — where the cabin stands when it is its turn. */
	public record Floor(int y, Component name, BlockPos post) {}

	/**
	 * Indexed by mark.ordinal(), so exactly five tiers are covered. Tier 0 with two Speed
	 * upgrades: 2.5 * 1.5 / 20 = 0.1875 blocks per tick.
	 */
	private static final double[] SPEEDS = { 2.5, 4.0, 6.0, 9.0, 12.0 }; // blocks/sec per tier
	private static final int[] HEIGHTS = { 24, 48, 96, 192, 320 };      // base reach per tier, blocks
	private static final int COST = 10;           // energy spent per block climbed, before appetite
	private static final int WAIT = 40;           // ticks a cabin waits at a landing
	private static final double CREEP = 0.045;    // descent speed, blocks per tick

	public LiftBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state, 0);
	}

	@Override public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

	@Override
	protected int baseCapacity() { return 2000; }

	@Override protected int baseRate() { return 20; }
	@Override public Panel panel() { return DevicePanels.of(kind); }

	/** Direction from the drive block towards the shaft. */
	public Direction facing() { return getBlockState().getValue(DeviceBlock.FACING); }

	public BlockPos centre() { return worldPosition.relative(facing(), 2); }

	public int reachHeight() {
		return Math.round(HEIGHTS[mark.ordinal()] * reach());
	}

	/** Blocks per tick — tier and Speed only. Energy demand is scaled separately, see {@link #appetite()}. */
	private double pace() {
		return SPEEDS[mark.ordinal()] * (1 + 0.25 * count(Upgrade.SPEED)) / 20.0;
	}

	/** The carriage entity, or null before it has been spawned. */
	public @Nullable LiftCabin cabin() { return cabin; }

	public int state() { return state; }

	/** Height the cabin rests at, or the drive's own height while that is not known yet. */
	public double cabinLevel() { return Double.isNaN(rest) ? worldPosition.getY() : rest; }

	/** The stops on this run, bottom to top. */
	public List<Floor> floors() { return floors; }

	/**
	 * Walk the shaft: the run's posts at or above this floor, joined up, sorted, names defaulted —
	 * and the carriage rails above this block counted, which is the whole reach readout and the cap.
	 */
	private void survey(ServerLevel level) {
		Lifts lifts = Lifts.of(level);
		lifts.join(worldPosition, true);
		seen = lifts.version();

		int cap = reachHeight();
		rails = 0;
		BlockPos.MutableBlockPos pos = worldPosition.mutable();
		while (rails < cap && level.getBlockState(pos.move(Direction.UP)).is(ModComfort.LIFT_RAIL.get())) rails++;

		floors.clear();
		int base = worldPosition.getY();
		for (BlockPos post : lifts.posts()) {
			if (post.getY() < base || post.getY() > base + rails) continue;
			if (lifts.driveFor(level, post) != this) continue;
			if (!(level.getBlockEntity(post) instanceof LiftCallBlockEntity call)) continue;
			// The first post found at a height wins; later posts at the same height are skipped.
			if (floors.stream().anyMatch(f -> f.y() == post.getY())) continue;
			floors.add(new Floor(post.getY(), call.name() == null ? Component.empty() : call.name(), post.immutable()));
		}
		// The drive's own height is always a floor, so floors is never empty and descend() always
		// has a target.
		if (floors.stream().noneMatch(f -> f.y() == base))
			floors.add(new Floor(base, Component.empty(), worldPosition));
		floors.sort(Comparator.comparingInt(Floor::y));
		for (int i = 0; i < floors.size(); i++) {
			Floor f = floors.get(i);
			// Unnamed floors are numbered 1-based after sorting, so adding a floor below renumbers
			// the ones above.
			if (f.name().getString().isEmpty())
				floors.set(i, new Floor(f.y(), text("floor", i + 1), f.post()));
		}
		queue.removeIf(y -> index(y) < 0); // floors change under a pending call
	}

	/**
	 * Exact match against whole floor heights, so a fractional rest after a stall gives -1;
	 * VALUE_FLOOR then reads 0 and the status line is empty.
	 */
	private int index(double y) {
		for (int i = 0; i < floors.size(); i++) if (floors.get(i).y() == y) return i;
		return -1;
	}

	private static Component text(String key, Object... args) {
		return Component.translatable("lift.unbound." + key, args);
	}

	@Override
	protected boolean work(ServerLevel level) {
		if (Double.isNaN(rest)) rest = worldPosition.getY();
		age++;
		// Also resurveys every 100 ticks so rail changes are counted even when the post registry
		// version is unchanged.
		if (seen != Lifts.of(level).version() || age % 100 == 0) survey(level);
		// The cabin field is not saved, so after a load or a discard a fresh cabin is spawned
		// here.
		if (cabin == null || cabin.isRemoved()) spawn(level);
		long t = level.getGameTime();

		switch (state) {
			case IDLE -> {
				// The head of the queue is served first, in call order, not the nearest floor.
				if (!queue.isEmpty() && age % 5 == 0) depart(level, queue.getFirst());
				// lay the landing floor if none is placed yet
				else if (floorY == Integer.MIN_VALUE && age % 20 == 0) floor(level, true);
			}
			case MOVING, DESCENT -> {
				LiftMotion m = motion;
				if (m == null) { state(level, IDLE); break; }
				double h = m.at(t - m.start());
				if (Double.isNaN(last)) last = h;
				if (state == MOVING) {
					// drain accumulates through the tick, not at launch: a cage stopped by a dry
					// battery must not keep flying for free inside its final ticks
					owed += Math.abs(h - last) * COST * appetite();
					int take = Mth.floor(owed);
					// On a failed draw the cabin stalls at last, the height already paid for, not
					// at h; owed keeps the unpaid part.
					if (take > 0 && !spend(take)) { stall(level, last); break; }
					owed -= take;
				}
				last = h;
				if (age % 10 == 0) hold(level, 2.5); // keep riders from being flagged for flying
				if (m.done(t - m.start())) arrive(level, m.to());
			}
			// WAIT of 40 ticks is two seconds at the landing.
			case DWELL -> { if (--dwell <= 0) state(level, IDLE); }
			case STALLED -> {
				// hold riders in place and retry the queue once there is energy again
				if (age % 10 == 0) hold(level, 0.6); // an off cage should not be a trampoline
				// Retrying needs 40 energy, twice what depart() demands, so a barely recharged
				// battery does not launch only to stall again.
				if (age % 20 == 0 && !queue.isEmpty() && energy() >= COST * 4)
					depart(level, queue.getFirst());
			}
		}
		return state == MOVING || state == DESCENT;
	}

	private void state(ServerLevel level, int next) {
		this.state = next;
		if (cabin != null) cabin.setState(next);
		setChanged();
	}

	private void spawn(ServerLevel level) {
		LiftCabin c = new LiftCabin(ModComfort.LIFT_CABIN.get(), level);
		BlockPos mid = centre();
		c.setHome(worldPosition, mark, facing());
		c.setPos(mid.getX() + 0.5, cabinLevel(), mid.getZ() + 0.5);
		c.setMotion(motion != null ? motion : LiftMotion.still(cabinLevel()));
		c.setState(state);
		level.addFreshEntity(c);
		cabin = c;
	}

	private void depart(ServerLevel level, int height) {
		int roofY = worldPosition.getY() + rails;
		// Targets whose floor vanished or that lie above the counted rail are dropped without
		// moving.
		if (index(height) < 0 || height > roofY) { queue.remove((Integer) height); return; }
		if (height == rest) { queue.remove((Integer) height); arrive(level, height); return; }
		// starved is refreshed on each attempt; a starved call stays queued and IDLE retries it
		// every 5 ticks.
		starved = energy() < COST * 2;
		if (starved) return;
		ride(level, new LiftMotion(rest, height, level.getGameTime(), pace(), pace() / 16), MOVING);
		level.playSound(null, centre(), ModSounds.of("act.lift.depart"), SoundSource.BLOCKS, 0.6F, 0.7F);
		level.playSound(null, centre(), ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.BLOCKS, 0.5F, 1.4F);
		Floor f = floors.get(index(height));
		for (ServerPlayer p : riders(level, 0.6)) Notice.send(p, Notice.Kind.PROGRESS,
				text(height > rest ? "going_up" : "going_down", f.name()));
	}

	/** Shared tail of every move: the cabin leaves its landing. */
	private void ride(ServerLevel level, LiftMotion to, int next) {
		// The landing floor is taken away before the cabin leaves, so it never hangs at the old
		// height.
		floor(level, false);
		motion = to;
		last = to.from();
		owed = 0;
		state(level, next);
		if (cabin != null) cabin.setMotion(to);
	}

	private void arrive(ServerLevel level, double height) {
		rest = height;
		motion = null;
		// The queue holds whole heights, so the arrival height is rounded to match.
		queue.remove((Integer) (int) Math.round(height));
		if (cabin != null) cabin.setMotion(LiftMotion.still(height));
		dwell = WAIT;
		state(level, DWELL);
		floor(level, true);
		BlockPos mid = centre().atY((int) Math.round(height));
		level.playSound(null, mid, ModSounds.layer(SoundEvents.PISTON_CONTRACT), SoundSource.BLOCKS, 0.5F, 0.8F);
		level.playSound(null, mid, ModSounds.of("act.lift.arrive"), SoundSource.BLOCKS, 0.9F, 1.3F);
		int i = index(height);
		if (i >= 0) for (ServerPlayer p : riders(level, 1.0)) Notice.send(p, Notice.Kind.DONE, text("arrived", floors.get(i).name()));
	}

	private void stall(ServerLevel level, double height) {
		rest = height;
		motion = null;
		if (cabin != null) cabin.setMotion(LiftMotion.still(height));
		state(level, STALLED);
		BlockPos m = centre();
		double cx = m.getX() + 0.5, cz = m.getZ() + 0.5;
		level.playSound(null, cx, height, cz, ModSounds.of("act.lift.stall"), SoundSource.BLOCKS, 0.5F, 0.6F);
		level.playSound(null, cx, height, cz, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.BLOCKS, 0.9F, 0.8F);
		// the sparks show at the cabin itself, not at the caller's post
		Direction out = facing().getOpposite();
		DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFB648, 1.0F),
				cx + out.getStepX() * 1.4, height + 0.6, cz + out.getStepZ() * 1.4, 18, 0.25, 0.4, 0.25, 0.12);
		for (ServerPlayer p : riders(level, 2.5)) Notice.send(p, Notice.Kind.WARN,
				text("stalled", Component.keybind("key.sneak")));
	}

	/** The hand-brake: lets the cabin down to the nearest floor below and costs nothing. */
	private void descend(ServerLevel level) {
		int to = worldPosition.getY();
		// Nearest floor at or below rest, falling back to the drive height; settle() uses the same
		// rule.
		for (Floor f : floors) if (f.y() <= rest) to = Math.max(to, f.y());
		// to can only reach rest when rest is exactly a floor height.
		if (to >= rest) { arrive(level, to); return; } // already at a floor
		// 0.045 blocks per tick is 0.9 blocks per second; a ten-block drop takes about 222 ticks.
		ride(level, new LiftMotion(rest, to, level.getGameTime(), CREEP, 0.0045), DESCENT);
		level.playSound(null, centre().atY(Mth.floor(rest)), ModSounds.of("act.lift.descend"), SoundSource.BLOCKS, 1.0F, 0.6F);
	}

	/** The solid floor floats where the cabin waits, so the read is "platform", not "stairs". */
	private void floor(ServerLevel level, boolean wantOn) {
		BlockPos m = centre();
		// Only LIFT_FLOOR blocks in the 3x3 layer are removed; anything placed there since is left
		// alone.
		if (!wantOn && floorY != Integer.MIN_VALUE) {
			for (BlockPos p : BlockPos.betweenClosed(m.getX() - 1, floorY, m.getZ() - 1, m.getX() + 1, floorY, m.getZ() + 1))
				if (level.getBlockState(p).is(ModComfort.LIFT_FLOOR.get())) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
			floorY = Integer.MIN_VALUE;
			setChanged();
		} else if (wantOn && rest == Math.rint(rest)) {
			// only at a whole-block rest: clear the old floor, then fill the air around the shaft centre
			floor(level, false);
			floorY = (int) Math.rint(rest);
			for (BlockPos p : BlockPos.betweenClosed(m.getX() - 1, floorY, m.getZ() - 1, m.getX() + 1, floorY, m.getZ() + 1))
				if (level.getBlockState(p).isAir()) level.setBlock(p, ModComfort.LIFT_FLOOR.get().defaultBlockState(), Block.UPDATE_CLIENTS);
			setChanged();
		}
	}

	/** Is {@code pos} part of the floor this lift placed under its cabin? */
	public boolean owns(BlockPos pos) {
		BlockPos m = centre();
		return pos.getY() == floorY && Math.abs(pos.getX() - m.getX()) <= 1 && Math.abs(pos.getZ() - m.getZ()) <= 1;
	}

	private List<ServerPlayer> riders(ServerLevel level, double box) {
		List<ServerPlayer> out = new ArrayList<>();
		if (cabin == null) return out;
		for (ServerPlayer p : level.players())
			if (!p.isSpectator() && cabin.holds(p, box)) out.add(p);
		return out;
	}

	/**
	 * Anti-cheat reconciliation: players inside the cage have their above-ground tick counter and
	 * fall distance cleared, so a ride is not taken for flying or falling.
	 */
	private void hold(ServerLevel level, double box) {
		for (ServerPlayer p : riders(level, box)) {
			((ServerGamePacketListenerAccessor) p.connection).unbound$setAboveGroundTickCount(0);
			p.resetFallDistance();
		}
	}

	/** Is this player plausibly at this lift? For client-supplied intents: a far-away client must not aim real calls. */
	public boolean near(ServerPlayer player) {
		BlockPos m = centre();
		// An 8-block horizontal box around the shaft centre, from 3 below the drive to 6 above the
		// roof.
		return player.level() == level
				&& Math.abs(player.getX() - m.getX() - 0.5) <= 8.0
				&& Math.abs(player.getZ() - m.getZ() - 0.5) <= 8.0
				&& player.getY() >= worldPosition.getY() - 3 && player.getY() <= worldPosition.getY() + rails + 6;
	}

	/**
	 * Re-seat a rider on the floor the cage is headed to, or for a stalled cage on the floor below it,
	 * and clear their fall distance.
	 */
	void settle(ServerPlayer player) {
		if (cabin == null || !cabin.holds(player, 2.5)) return;
		double y = Double.NaN;
		if ((state == MOVING || state == DESCENT) && motion != null) y = motion.to();
		else if (state == STALLED) {
			y = worldPosition.getY();
			for (Floor f : floors) if (f.y() <= rest) y = Math.max(y, f.y());
		}
		if (!Double.isNaN(y)) {
			// Puts the rider 0.125 above the target height.
			player.setPos(player.getX(), y + 0.125, player.getZ());
			player.resetFallDistance();
		}
	}

	/* ---------------------------------------------------------------------------- panel actions */

	/** A call button was pressed — someone else calling, or the plate in the car. */
	public void call(ServerPlayer player, int height) {
		if (!(this.level instanceof ServerLevel level)) return;
		if (seen != Lifts.of(level).version()) survey(level);
		int i = index(height);
		if (i < 0) {
			Notice.send(player, Notice.Kind.DENY,
					text(height > worldPosition.getY() + rails ? "no_rail" : "no_floor"));
			return;
		}
		Component name = floors.get(i).name();
		if (rest == height && (state == IDLE || state == DWELL)) {
			Notice.send(player, Notice.Kind.HINT, text("here", name));
			return;
		}
		// A repeated call keeps its place in the queue.
		if (!queue.contains((Integer) height)) { queue.add(height); setChanged(); }
		level.playSound(null, player.blockPosition(), SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.6F, 1.2F);
		// Uses the queue size after adding; the energy threshold matches the one depart() checks.
		Notice.send(player, energy() < COST * 2 ? Notice.Kind.DENY
				: queue.size() > 1 ? Notice.Kind.PROGRESS : Notice.Kind.DONE,
				text(energy() < COST * 2 ? "no_energy" : queue.size() > 1 ? "queued" : "called", name, queue.size()));
	}

	/**
	 * A button in the cabin was pressed. Slots: one per floor (die exakt das angeforderte Ziel),
	 * {@link #ACTION_UP}/{@link #ACTION_DOWN} fuer die naechste Etage in die eigene Richtung,
	 * {@link #ACTION_DESCEND} als Hand-Bremse; {@link #ACTION_DOWN} wirkt bei stehengebliebener
	 * Kabine ebenfalls als Hand-Bremse.
	 */
	public static final int ACTION_DESCEND = -1, ACTION_UP = -3, ACTION_DOWN = -4;

	public void chosen(ServerPlayer player, int slot) {
		if (!(this.level instanceof ServerLevel level)) return;
		// A panel click is sent by a client, so the player behind it must be standing where they
		// claim to be: otherwise a far-away player calls or descends this cabin.
		if (!near(player)) return;
		// A DOWN press on a stalled cabin acts as the hand-brake.
		if (slot == ACTION_DESCEND || (slot == ACTION_DOWN && state == STALLED)) {
			// only a stalled cabin can be let down, and only by someone inside it
			if (state == STALLED && cabin != null && cabin.holds(player, 2.5)) descend(level);
			return;
		}
		if (slot == ACTION_UP || slot == ACTION_DOWN) {
			if ((state != IDLE && state != DWELL) || cabin == null || !cabin.holds(player, 1.0)) return;
			int next = index(rest) + (slot == ACTION_UP ? 1 : -1);
			if (next < 0 || next >= floors.size()) return;
			int target = floors.get(next).y();
			queue.remove((Integer) target);
			queue.addFirst(target); // in der eigenen Knopfdruckfolge vorn
			// depart() does not check state, so a DWELL cabin is forced to IDLE first; if it then
			// starves it waits as IDLE with this target at the head.
			state(level, IDLE);
			depart(level, target);
			// depart() prüft die Energie erst hier — wer hier nichts faehrt, soll es hören
			if (starved) Notice.send(player, Notice.Kind.DENY,
					text("no_energy", floors.get(next).name(), 1));
			return;
		}
		// Slots are floor indices bottom to top, matching the row index sent in openFloors().
		if (slot < 0 || slot >= floors.size()) return;
		call(player, floors.get(slot).y());
		// a destination button inside an idle cabin means "now": jump the queue
		if (cabin != null && cabin.holds(player, 1.0) && (state == IDLE || state == DWELL)) {
			int height = floors.get(slot).y();
			// Jumps only if call() actually queued it; call() returns early for an unknown floor
			// or the current one.
			if (queue.remove((Integer) height)) {
				queue.addFirst(height);
				state(level, IDLE);
				depart(level, height);
			}
		}
	}

	/** Sends the floor list and the current status to the player's panel. */
	public void openFloors(ServerPlayer player) {
		if (!(this.level instanceof ServerLevel level)) return;
		survey(level);
		List<RosterPayload.Row> rows = new ArrayList<>();
		for (int i = floors.size() - 1; i >= 0; i--) { // top of the shaft first, like a hoistway
			Floor f = floors.get(i);
			boolean at = rest == f.y() && (state == IDLE || state == DWELL);
			// Bit 1 marks the floor the cabin stands at, bit 2 a queued call.
			int flags = (at ? 1 : 0) | (queue.contains((Integer) f.y()) ? 2 : 0);
			// Heights are shown relative to the drive block.
			rows.add(new RosterPayload.Row(i, f.name(), text("height", f.y() - worldPosition.getY()), flags));
		}
		Component status = switch (state) {
			case STALLED -> text("status.stalled");
			case DESCENT -> text("status.descent");
			case MOVING -> { // the destination floor
				int t = motion == null ? -1 : index(motion.to());
				yield text("status.moving", t < 0 ? Component.empty() : floors.get(t).name());
			}
			// Covers IDLE and DWELL.
			default -> starved && !queue.isEmpty() ? text("status.no_energy")
					: index(rest) < 0 ? Component.empty() : text("status.at", floors.get(index(rest)).name());
		};
		Services.NETWORK.sendToPlayer(player, new RosterPayload(0, worldPosition,
				text("title"), status, 0xFFB648, rows,
				state == STALLED ? text("descend") : Component.empty(), false));
	}

	@Override
	public void pressed(ServerPlayer player, int action) {
		if (action == PRESS_FLOORS) openFloors(player);
	}

	@Override
	public int value(int field) {
		return switch (field) {
			case VALUE_FLOORS -> floors.size();
			case VALUE_FLOOR -> index(rest) + 1;
			case VALUE_RAILS -> rails;
			case VALUE_REACH -> reachHeight();
			case VALUE_STATE -> state;
			// blocks per minute
			case VALUE_SPEED -> (int) Math.round(pace() * 1200.0);
			case VALUE_STARVED -> starved && !queue.isEmpty() || state == STALLED ? 1 : 0;
			default -> super.value(field);
		};
	}

	@Override
	protected void saveAdditional(ValueOutput tag) {
		super.saveAdditional(tag);
		// Saves cabinLevel(), so an unknown rest is stored as the drive height.
		tag.putDouble("level", cabinLevel());
		tag.putInt("lift_state", state);
		tag.putInt("floor_y", floorY);
		tag.putIntArray("queue", queue.stream().mapToInt(Integer::intValue).toArray());
		if (motion != null) tag.putString("motion", motion.write());
	}

	@Override
	protected void loadAdditional(ValueInput tag) {
		super.loadAdditional(tag);
		rest = tag.getDoubleOr("level", Double.NaN);
		state = tag.getIntOr("lift_state", IDLE);
		floorY = tag.getIntOr("floor_y", Integer.MIN_VALUE);
		queue.clear();
		tag.getIntArray("queue").ifPresent(a -> { for (int y : a) queue.add(y); });
		String m = tag.getStringOr("motion", "");
		motion = m.isEmpty() ? null : LiftMotion.read(m, cabinLevel());
		// a moving state without a saved motion falls back to idle
		if (motion == null && (state == MOVING || state == DESCENT)) state = IDLE;
		// With a saved motion, last stays NaN so the first tick seeds it from the motion and
		// charges nothing for time spent unloaded.
		last = motion == null ? cabinLevel() : Double.NaN;
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState removed) {
		super.preRemoveSideEffects(pos, removed);
		// Clears the placed floor layer before the drive block goes.
		if (level instanceof ServerLevel sl) floor(sl, false);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		if (level instanceof ServerLevel sl) Lifts.of(sl).leave(worldPosition, true);
		// The cabin belongs to this drive and goes with it.
		if (cabin != null) { cabin.discard(); cabin = null; }
	}
}
