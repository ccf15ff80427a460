package me.welbevik.unbound.machine.drone;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.RouteCardItem;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.mail.ItemPort;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComfort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Flies one drone between the two ends of its route cards. The flight state below is kept on the
 * server, and the entity only replays the timed path it is given.
 */
public class DroneNestBlockEntity extends DeviceBlockEntity {
    public static final int ROUTES = 4;
    /** Nest status (`value(VALUE_STATUS)`). */
    public static final int READY = 0, NO_CARD = 1, NO_WORK = 2, FAR = 3, NO_PATH = 4, CHARGING = 5, FLYING = 6;
    /**
     * Value indices 5 to 10 (VALUES of them) belong to the nest. value() hands every other index
     * to the base device.
     */
    public static final int VALUE_STATUS = 5, VALUE_BATTERY = 6, VALUE_BATTERY_MAX = 7, VALUE_RANGE = 8, VALUE_CARGO = 9, VALUE_TRIPS = 10;
    public static final int VALUES = 6;

    // Maximum distance from the nest to either end of a route.
    private static final int[] RANGE = {16, 24, 32, 48, 64};
    /**
     * Per-mark tables are indexed by mark.ordinal(), so every mark needs an entry in each of them.
     * CARGO caps the items moved in one leg.
     */
    private static final int[] CARGO = {8, 16, 32, 64, 64};
    /**
     * Blocks per tick. Each SPEED upgrade adds 25%, so mark 0 with two upgrades flies at 0.22 *
     * 1.5 = 0.33.
     */
    private static final double[] SPEED = {0.22, 0.30, 0.40, 0.55, 0.80};
    /**
     * Battery size before upgrades. Each CAPACITY upgrade adds half, so mark 0 with two upgrades
     * holds 160 * 2 = 320.
     */
    private static final int[] ENDURANCE = {160, 260, 400, 640, 2000};
    /** Ticks spent hovering to load / unload. */
    private static final int HOVER = 14;
    /** Ticks between work-plans while docked. */
    private static final int PERIOD = 40;
    /** Ticks the nest stays active after a landing. */
    private static final int DUTY = 60;
    /** Where the disc rests on the block. */
    private static final Vec3 DOCK = new Vec3(0.5, 0.82, 0.5);

    /**
     * value() reports FLYING during a flight whatever is stored here.
     */
    private int status = NO_CARD;
    private double battery;
    /** Cargo currently carried by the drone. */
    private ItemStack hold = ItemStack.EMPTY;
    /** Round-robin cursor over the route card slots. */
    private int next;
    /**
     * Counts flights that delivered at least one item.
     */
    private int trips;
    /** Ticks this nest has worked; staggers the planning passes. */
    private int age;
    /** Game-time the last flight came home. */
    private long landed = Long.MIN_VALUE / 2;
    /** The entity that shows the drone in the world. */
    private @Nullable DroneEntity drone;

    // -- the flight in progress (server truth; the entity animates only) --
    private boolean flying;
    private long started;
    /**
     * Tick offsets from `started`, filled in by fly().
     */
    private double loadAt, unloadAt, landAt;
    private boolean loaded, unloaded;
    private @Nullable BlockPos from, to;
    private Route flown = Route.BLANK;
    /** The amount booked for the load step. */
    private int planned;

    public DroneNestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, ROUTES);
    }

    @Override public EnergyNode.Role role() { return EnergyNode.Role.SINK; }
    @Override protected int baseCapacity() { return 1_000; }
    @Override protected int baseRate() { return 10; }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    public @Nullable DroneEntity drone() { return drone; }
    public int status() { return status; }
    private int range() { return Math.round(RANGE[mark.ordinal()] * reach()); }
    private int endurance() { return Math.round(ENDURANCE[mark.ordinal()] * (1f + 0.5f * count(Upgrade.CAPACITY))); }
    private double pace() { return SPEED[mark.ordinal()] * (1.0 + 0.25 * count(Upgrade.SPEED)); }
    private Vec3 dock() { return new Vec3(worldPosition.getX() + DOCK.x, worldPosition.getY() + DOCK.y, worldPosition.getZ() + DOCK.z); }

    @Override
    protected boolean work(ServerLevel level) {
        // Drives both the planning stagger and the 20-tick save throttle.
        age++;
        // An entity the world dropped (chunk unload, death) is spawned again at the dock.
        if (drone == null || drone.isRemoved()) spawn(level);

        if (flying) {
            // Ticks since takeoff, on the same scale as loadAt, unloadAt and landAt.
            double t = level.getGameTime() - started;
            // Each hand-off happens once, as soon as its time has passed.
            if (!loaded && t >= loadAt) { loaded = true; load(level); }
            // If a lagging server passes both times in one tick, load still runs first, so unload
            // delivers what was just taken.
            if (!unloaded && t >= unloadAt) { unloaded = true; unload(level); }
            // Landing comes after the hand-offs, so none is skipped even when several times pass
            // in one tick.
            if (t >= landAt) land(level);
            return true;
        }

        // Docked: the battery charges from stored energy, and now and then the disc checks the cards for work.
        int cap = endurance();
        // Pays at least 1 energy for every 2 points of battery. While charging, the nest saves
        // only every 20 ticks.
        if (battery < cap && spend(Math.max(1, Math.round(2f * appetite())))) { battery = Math.min(cap, battery + 2); if (age % 20 == 0) setChanged(); }
        // The position offset spreads neighbouring nests over different ticks. A nest at x=1, z=0
        // plans when age is 33, 73, …
        if ((age + worldPosition.getX() * 7 + worldPosition.getZ() * 3) % PERIOD == 0) plan(level);

        // Stay active while flying and for a while after landing.
        return flying || level.getGameTime() - landed < DUTY;
    }

    private void spawn(ServerLevel level) {
        DroneEntity d = new DroneEntity(ModComfort.DRONE.get(), level);
        d.setHome(worldPosition, mark);
        d.setPos(dock());
        d.setCargo(hold);
        level.addFreshEntity(d);
        // A respawned drone sits at the dock, so any flight in progress is dropped. The hold is
        // kept.
        drone = d; flying = false;
    }

    private void status(int s) { if (status != s) { status = s; setChanged(); } }

    private static @Nullable ItemPort port(ServerLevel level, BlockPos pos, Direction face) {
        // An unloaded chunk gives no port, which plan() reports as NO_WORK and which load() and
        // unload() skip.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return null; // never wake a chunk to ask a port
        return Services.ITEMS.port(level, pos, face);
    }

    /** Plans one leg from the next card that can be flown; a flight goes down or a status says why not. */
    private void plan(ServerLevel level) {
        // Statuses rise NO_WORK < FAR < NO_PATH < CHARGING, so Math.max keeps the card that came
        // closest to flying.
        int best = NO_CARD;
        for (int i = 0; i < mark.slots(); i++) {
            // Starts at `next`. After a takeoff the cursor moves past that slot so cards take
            // turns.
            int slot = (next + i) % mark.slots();
            Route r = RouteCardItem.route(items.get(slot));
            if (!r.complete()) continue;
            int why = fly(level, r);
            if (why == FLYING) { next = (slot + 1) % mark.slots(); status(FLYING); return; }
            best = Math.max(best, why);
        }
        status(best == NO_CARD ? NO_CARD : best);
    }

    /** Plans the leg, checks every constraint against the whole flight, and only then takes off. */
    private int fly(ServerLevel level, Route r) {
        // Both ends are present, because incomplete cards were skipped.
        BlockPos a = r.from().orElseThrow(), b = r.to().orElseThrow();
        int seen = range();
        if (a.distSqr(worldPosition) > (double) seen * seen || b.distSqr(worldPosition) > (double) seen * seen) return FAR;

        ItemPort src = port(level, a, Direction.DOWN), dst = port(level, b, Direction.UP);
        if (src == null || dst == null) return NO_WORK;

        int load;
        // Held cargo goes to this card's destination, whatever the card's filter. With a hold, the
        // flight only delivers, since the takeoff's `loaded = !hold.isEmpty()` marks the load as done.
        if (!hold.isEmpty()) {
            // Cargo already carried is delivered before anything new is loaded.
            load = dst.insert(hold, true);
        } else {
            ItemStack cargo = src.find(r::wants);
            if (cargo.isEmpty()) return NO_WORK;
            int cap = Math.min(cargo.getCount(), CARGO[mark.ordinal()]);
            int into = dst.insert(cargo.copyWithCount(cap), true);        // simulated — nothing has left the source
            // The source holds 40, mark 0 caps at 8, the destination takes 5: 5 is booked.
            load = Math.min(into, src.extract(cargo, cap, true));         // the most both ends agree on
        }
        if (load <= 0) return NO_WORK;                                    // nothing can be moved

        // Legs start and end at a point just above the dock.
        Vec3 dock = dock();
        // The two 0.9 terms in `cost` are the dock-to-mast and mast-to-dock hops.
        Vec3 mast = dock.add(0, 0.9, 0);
        Vec3 ha = DronePath.hover(level, a), hb = DronePath.hover(level, b);
        if (ha == null || hb == null) return NO_PATH;

        // Every leg is planned before the disc leaves.
        List<Vec3> up = DronePath.leg(level, mast, ha);
        List<Vec3> across = DronePath.leg(level, ha, hb);
        List<Vec3> down = DronePath.leg(level, hb, mast);
        if (up == null || across == null || down == null) return NO_PATH;
        double ascent = DronePath.length(mast, up), cruise = DronePath.length(ha, across), descent = DronePath.length(hb, down);
        // The battery is spent in blocks flown, and it is checked only after every leg has been
        // found.
        double cost = 0.9 + ascent + cruise + descent + 0.9;
        if (battery < cost) return CHARGING;

        // The flight is one timed list — `[dock, mast, corners…, hover, corners…, hover, corners…, mast, dock]` —
        // shared by the server's clock and the renderer's lerp.
        double s = pace();
        List<Vec3> pts = new ArrayList<>();
        List<Double> at = new ArrayList<>();
        // Held in one-element arrays so the lambda can advance them.
        double[] t = new double[] { 0 };
        Vec3[] prev = new Vec3[] { dock };
        pts.add(dock);
        at.add(0.0);
        // Time per segment is distance / pace, and never less than 2 ticks.
        Consumer<Vec3> push = p -> { t[0] += Math.max(2, prev[0].distanceTo(p) / s); prev[0] = p; pts.add(p); at.add(t[0]); };
        push.accept(mast);
        up.forEach(push);
        // The load happens halfway through the hover over the source.
        loadAt = t[0] + HOVER / 2.0;
        // `up` already ends at ha. Adding ha again makes a still segment HOVER ticks long.
        t[0] += HOVER; pts.add(ha); at.add(t[0]);
        across.forEach(push);
        unloadAt = t[0] + HOVER / 2.0;
        t[0] += HOVER; pts.add(hb); at.add(t[0]);
        down.forEach(push);
        push.accept(dock);
        landAt = t[0];

        started = level.getGameTime();
        battery -= cost;
        // With a hold already, load() is skipped.
        flying = true; loaded = !hold.isEmpty(); unloaded = false;
        // `planned` caps the real extraction at what both ends agreed on.
        from = a; to = b; flown = r; planned = load;
        if (drone != null) drone.setFlight(DroneEntity.Flight.of(started, pts, at));
        level.playSound(null, worldPosition, ModComfort.DRONE_LIFT.get(), SoundSource.BLOCKS, 0.7f, 1.0f + mark.ordinal() * 0.08f);
        setChanged();
        return FLYING;
    }

    /** At the source: takes up to the booked amount. */
    private void load(ServerLevel level) {
        ItemPort src = from == null ? null : port(level, from, Direction.DOWN);
        ItemStack cargo = src == null ? ItemStack.EMPTY : src.find(flown::wants);
        if (src == null || cargo.isEmpty()) return;                       // source gone or emptied mid-flight
        // The source may have changed since planning, so the stack found now sets what is taken.
        int take = src.extract(cargo, Math.min(planned, cargo.getCount()), false);
        if (take <= 0) return;
        hold = cargo.copyWithCount(take);
        if (drone != null) drone.setCargo(hold);
        cue(level, from);
        setChanged();
    }

    /** At the destination: inserts what fits; the rest stays in the hold. */
    private void unload(ServerLevel level) {
        // Whatever the destination refuses stays in the hold for a later flight.
        ItemPort dst = to == null || hold.isEmpty() ? null : port(level, to, Direction.UP);
        if (dst == null) return;                                          // no port or nothing carried
        int given = dst.insert(hold, false);
        hold.shrink(given);
        // Keeps the empty hold as ItemStack.EMPTY, which saveAdditional tests before storing it.
        if (hold.isEmpty()) hold = ItemStack.EMPTY;
        if (drone != null) drone.setCargo(hold);
        if (given > 0) { trips++; cue(level, to); }
        setChanged();
    }

    private void cue(ServerLevel level, BlockPos at) {
        level.playSound(null, at, ModComfort.DRONE_GRAB.get(), SoundSource.BLOCKS, 0.6f, 1.2f);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.MOTE, 0x7CFFC8, 0.6f),
                at.getX() + 0.5, at.getY() + 1.15, at.getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.02);
    }

    private void land(ServerLevel level) {
        // Starts the DUTY window that keeps the nest active after landing.
        flying = false; landed = level.getGameTime();
        if (drone != null) { drone.setFlight(DroneEntity.Flight.NONE); drone.setPos(dock()); }
        status(READY);
        level.playSound(null, worldPosition, ModComfort.DRONE_DOCK.get(), SoundSource.BLOCKS, 0.6f, 1.0f);
        setChanged();
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_STATUS -> flying ? FLYING : status;
            case VALUE_BATTERY -> (int) battery;
            case VALUE_BATTERY_MAX -> endurance();
            case VALUE_RANGE -> range();
            case VALUE_CARGO -> CARGO[mark.ordinal()];
            case VALUE_TRIPS -> trips;
            default -> super.value(index);
        };
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only route cards, and only in the slots the mark unlocks.
        return slot < ROUTES ? slot < mark.slots() && stack.getItem() instanceof RouteCardItem
                : super.canPlaceItem(slot, stack);
    }

    /**
     * This applies to every slot.
     */
    @Override public int getMaxStackSize() { return 1; }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("status", status);
        out.putDouble("battery", battery);
        out.putInt("next", next);
        out.putInt("trips", trips);
        if (!hold.isEmpty()) out.store("hold", ItemStack.CODEC, hold);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        status = in.getIntOr("status", NO_CARD);
        battery = in.getDoubleOr("battery", 0);
        next = in.getIntOr("next", 0);
        trips = in.getIntOr("trips", 0);
        hold = in.read("hold", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Cards and cargo are left out of the update tag.
        tag.remove("Items");
        tag.remove("hold");
        return tag;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // The hold is cleared after dropping, so it cannot be dropped twice.
        if (level != null && !hold.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, hold);
            hold = ItemStack.EMPTY;
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The drone leaves the world with its nest.
        if (drone != null) { drone.discard(); drone = null; }
    }
}
