/*
 * Runs a mail station. On its first tick after loading, it joins the level's shared Mail network.
 * After that, each tick it lands capsules that are due, and every period() ticks it runs act().
 * For stations not in SEND mode, act() first empties the tray into neighbouring machines and
 * retries stuck capsules. It then either serves the head of the job queue or, in SEND mode with no
 * jobs, sends filtered offers from neighbouring machines. launch() routes through Mail, spends
 * energy, extracts from a port and adds a Capsule with an absolute arrival time to the target
 * station's incoming list, which that station later stows into its own ports or tray.
 * Configuration and status reach the panel through value() and pressed().
 */
package me.welbevik.unbound.machine.mail;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.network.MailCapsulePayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A station on the mail tube network.
 *
 * Items are carried as stacks inside {@link #incoming} capsules and land in the attached machines or in
 * {@code items[5..13]} once the capsule's flight time has elapsed.
 */
public class MailStationBlockEntity extends DeviceBlockEntity {

    /**
     * Slots 0..4 hold filter samples that are only compared in passes(), never consumed.
     */
    public static final int FILTERS = 5;
    /** Arrival tray slots, placed after the filters. */
    public static final int TRAY = 9;
    /**
     * 5 + 9 = 14 slots handed to the superclass; every tray loop runs from FILTERS up to, but not
     * including, OWN_SLOTS.
     */
    public static final int OWN_SLOTS = FILTERS + TRAY;

    /**
     * accepts() requires RECEIVE; serves() is true for SEND and SERVE, takesOrders() for RECEIVE
     * and SERVE.
     */
    public enum Mode { RECEIVE, SEND, SERVE }

    /** How a configured filter entry matches an item. */
    public enum Match { ITEM, TAG, MOD }

    // ---- status shown on the panel so a stuck station says why -----------------------------------------------
    public static final int READY = 0;
    /**
     * Status codes 0..4 are also indices into LAMPS, so each one picks the lamp loop at the same
     * position; JAM also forces signal() to 15.
     */
    public static final int NO_TUBE = 1;
    public static final int NO_TARGET = 2;
    public static final int JAM = 3;
    public static final int NO_ENERGY = 4;

    /**
     * Panel indices run consecutively from 5 to VALUE_SENT = 15; value() subtracts VALUE_RECEIVE,
     * so its cases 0..10 line up with these constants and any other index goes to super.value.
     */
    public static final int VALUE_RECEIVE = 5;
    public static final int VALUE_SEND = VALUE_RECEIVE + 1;
    public static final int VALUE_SERVE = VALUE_SEND + 1;
    public static final int VALUE_BY_ITEM = VALUE_SERVE + 1;
    public static final int VALUE_BY_TAG = VALUE_BY_ITEM + 1;
    public static final int VALUE_BY_MOD = VALUE_BY_TAG + 1;
    public static final int VALUE_PRIORITY = VALUE_BY_MOD + 1;
    public static final int VALUE_LOWER = VALUE_PRIORITY + 1;
    public static final int VALUE_HIGHER = VALUE_LOWER + 1;
    public static final int VALUE_STATUS = VALUE_HIGHER + 1;
    public static final int VALUE_SENT = VALUE_STATUS + 1;

    /**
     * 15 + 1 - 5 = 11 station-specific panel values.
     */
    public static final int VALUES = VALUE_SENT + 1 - VALUE_RECEIVE;

    /**
     * Button ids read by pressed(); any other id returns without resetting the clock or marking
     * the entity changed.
     */
    public static final int PRESS_MODE = 0;
    public static final int PRESS_MATCH = 1;
    public static final int PRESS_LOWER = 2;
    public static final int PRESS_HIGHER = 3;

    /**
     * Priority stays within 0..TOP_PRIORITY: the buttons clamp it, loading clamps it, and it
     * starts at 4.
     */
    public static final int TOP_PRIORITY = 9;

    /** Offers looked at per attached port when sending. */
    private static final int SCAN = 12;

    /**
     * Cap on distinct jobs; when full, order() drops a new job without notice, though merging into
     * an existing job still works.
     */
    private static final int QUEUE = 32;

    /** Empty serve pulses a job survives before the station gives up and moves on. */
    private static final int PATIENCE = 40;

    /** Base energy cost of launching one capsule. */
    private static final int LAUNCH = 16;

    /**
     * Returned by launch() only when spend() fails, kept apart from 0 (nothing launched) and from
     * positive launched counts.
     */
    private static final int UNPOWERED = -1;

    /**
     * Offset used by valve(), passed through turned() before it is added to the block's lower
     * corner.
     */
    private static final Vec3 VALVE = Kind.knob(0.0, 17.0, -6.0);

    /**
     * Order matches READY, NO_TUBE, NO_TARGET, JAM, NO_ENERGY; NO_TUBE and NO_ENERGY share the
     * idle loop.
     */
    private static final RawAnimation[] LAMPS = {
        RawAnimation.begin().thenLoop("lamp_ok"),
        RawAnimation.begin().thenLoop("lamp_idle"),
        RawAnimation.begin().thenLoop("lamp_wait"),
        RawAnimation.begin().thenLoop("lamp_jam"),
        RawAnimation.begin().thenLoop("lamp_idle"),
    };

    /** A capsule in flight toward this station; lands when the game time reaches {@link #arrive}. */
    private static final class Capsule {
        /**
         * Only stack and arrive are serialized, so after a reload every capsule starts with stuck
         * false and is tried again by the next tick's land().
         */
        private static final Codec<Capsule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.CODEC.fieldOf("item").forGetter(s -> s.stack),
            Codec.LONG.fieldOf("arrive").forGetter(s -> s.arrive)
        ).apply(instance, Capsule::new));

        /**
         * Not final because land() replaces it with whatever stow() could not place.
         */
        private ItemStack stack;
        private final long arrive;

        /** Could not be fully stowed; retried only on the station's periodic pass. */
        private boolean stuck;

        private Capsule(final ItemStack stack, final long arrive) {
            this.stack = stack;
            this.arrive = arrive;
        }
    }

    /** A pending order: send {@link #count} items like {@link #like} to the station at {@link #to}. */
    private static final class Job {
        /**
         * waited is not serialized, so a job's patience count starts again from zero after a
         * reload.
         */
        private static final Codec<Job> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.CODEC.fieldOf("item").forGetter(j -> j.like),
            Codec.INT.fieldOf("count").forGetter(j -> j.count),
            BlockPos.CODEC.fieldOf("to").forGetter(j -> j.to)
        ).apply(instance, Job::new));

        /**
         * One-item sample, since order() stores copyWithCount(1); the amount still owed lives in
         * count.
         */
        private final ItemStack like;
        private int count;
        private final BlockPos to;
        /**
         * Consecutive serve passes without a launch; reset to 0 whenever a launch succeeds.
         */
        private int waited;

        private Job(final ItemStack like, final int count, final BlockPos to) {
            this.like = like;
            this.count = count;
            this.to = to;
        }
    }

    private static final Codec<List<Capsule>> CAPSULES = Capsule.CODEC.listOf();
    private static final Codec<List<Job>> JOBS = Job.CODEC.listOf();

    /**
     * Mode, match and priority are changed by pressed() and saved by ordinal or value.
     */
    private Mode mode = Mode.RECEIVE;
    private Match match = Match.ITEM;
    private int priority = 4;
    /**
     * Stays NO_TUBE until the first act() pass works out a real status.
     */
    private int status = NO_TUBE;
    /**
     * Capsules launched by this station, counted up in launch() and shown as VALUE_SENT.
     */
    private int sent;

    /**
     * Other stations append here through expect() from their own launch(); land() removes capsules
     * once they are fully stowed.
     */
    private final List<Capsule> incoming = new ArrayList<>();
    private final List<Job> jobs = new ArrayList<>();

    private @Nullable Component name;

    /**
     * Whether this station has joined Mail; setRemoved() and clearRemoved() reset it so the next
     * work() joins again.
     */
    private boolean listed;
    /**
     * Counts 0..period()-1 between passes; work() seeds it from the position hash, which staggers
     * passes between stations.
     */
    private int clock;
    /**
     * Absolute game time up to which work() reports the station as busy.
     */
    private long busyUntil;

    public MailStationBlockEntity(final BlockPos pos, final BlockState state) {
        super(pos, state, OWN_SLOTS);
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.SINK;
    }

    @Override
    protected int baseCapacity() {
        // Energy buffer size; baseRate() below returns the same value as LAUNCH.
        return 2000;
    }

    @Override
    protected int baseRate() {
        return LAUNCH;
    }

    /** Ticks between the station's send and serve passes. */
    public int period() {
        // Higher marks act more often; any mark past MK3 acts every 5 ticks.
        return switch (mark) {
            case MK1 -> 40;
            case MK2 -> 20;
            case MK3 -> 10;
            default -> 5;
        };
    }

    /** Blocks of route a capsule covers per twenty ticks. */
    public int pace() {
        // Sets flight time in launch(): for example, a 30-block route at MK1 takes ceil(30 * 20 /
        // 8) = 75 ticks.
        return switch (mark) {
            case MK1 -> 8;
            case MK2 -> 12;
            case MK3 -> 16;
            default -> 24;
        };
    }

    public Mode mode() {
        return mode;
    }

    public int priority() {
        return priority;
    }

    public int status() {
        return status;
    }

    public boolean serves() {
        return mode != Mode.RECEIVE;
    }

    public boolean takesOrders() {
        return mode != Mode.SEND;
    }

    /**
     * A custom name wins. Otherwise the label is the block name of the first neighbour, in
     * Direction.values() order, that is not air, not a tube, and has a block entity that is not
     * another station. Failing that, it is the station's own block name.
     */
    public Component label() {
        if (name != null) {
            return name;
        }
        final var region = level;
        if (region != null) {
            for (final var face : Direction.values()) {
                final var pos = worldPosition.relative(face);
                final var state = region.getBlockState(pos);
                if (!state.isAir() && !(state.getBlock() instanceof MailTubeBlock)
                    && region.getBlockEntity(pos) != null && !(region.getBlockEntity(pos) instanceof MailStationBlockEntity)) {
                    return state.getBlock().getName();
                }
            }
        }
        return getBlockState().getBlock().getName();
    }

    @Override
    protected boolean work(final ServerLevel level) {
        // floorMod keeps the seed in 0..period()-1 even when hashCode() is negative.
        if (!listed) {
            listed = true;
            Mail.of(level).join(this);
            clock = Math.floorMod(worldPosition.hashCode(), period());
        }

        final long now = level.getGameTime();

        // Due capsules land on every tick, but stuck ones are skipped here (alarm false) and only
        // retried inside act().
        if (!incoming.isEmpty()) {
            land(level, now, false);
        }

        // pressed() sets clock to period(), so after a button press the next tick runs act() at
        // once.
        if (++clock >= period()) {
            clock = 0;
            act(level, now);
        }

        // True within 24 ticks of a landing, or within the longer window that launch() sets.
        return now < busyUntil;
    }

    /** Release every capsule whose time has come. What does not fit stays stuck in its capsule. */
    private void land(final ServerLevel level, final long now, final boolean alarm) {
        boolean moved = false;

        for (final var iterator = incoming.iterator(); iterator.hasNext();) {
            final var capsule = iterator.next();
            // && binds tighter than ||, so a capsule is skipped when it is not yet due, or when it
            // is stuck and this is not the alarm pass from act().
            if (capsule.arrive > now || capsule.stuck && !alarm) {
                continue;
            }

            // A capsule that is fully placed is removed; a remainder stays in the capsule, marked
            // stuck.
            capsule.stack = stow(level, capsule.stack);
            moved = true;

            if (capsule.stack.isEmpty()) {
                iterator.remove();
            } else {
                capsule.stuck = true;
            }
        }

        if (moved) {
            // max keeps a longer busy window already set by launch() instead of cutting it short.
            busyUntil = Math.max(busyUntil, now + 24);
            setChanged();
        }
    }

    /** Push into the attached machine when it will take it, else the tray. Returns the unplaced rest. */
    private ItemStack stow(final ServerLevel level, final ItemStack stack) {
        // Works on a copy so that the capsule's own stack is only replaced through the return
        // value.
        final var left = stack.copy();

        for (final var port : ports(level)) {
            if (left.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // Shrinks by the count that the port's real insert reports as placed.
            left.shrink(port.insert(left, false));
        }

        // The remainder first merges into matching stacks, then drops whole into the first empty
        // slot. For example, a slot holding 60 of 64 takes 4 of a 10-item remainder, leaving 6 to
        // place.
        for (int slot = FILTERS; slot < OWN_SLOTS && !left.isEmpty(); slot++) {
            final var current = items.get(slot);
            if (current.isEmpty()) {
                // The slot takes ownership of the copy itself.
                items.set(slot, left);
                return ItemStack.EMPTY;
            }
            if (ItemStack.isSameItemSameComponents(current, left)) {
                final int moved = Math.min(left.getCount(), current.getMaxStackSize() - current.getCount());
                current.grow(moved);
                left.shrink(moved);
            }
        }

        return left;
    }

    private void act(final ServerLevel level, final long now) {
        final var mail = Mail.of(level);
        int next = READY;

        // Without a tube connection the status becomes NO_TUBE, and neither unloading nor sending
        // happens.
        if (!mail.connected(level, worldPosition)) {
            next = NO_TUBE;
        } else {
            // Unloading before the alarm landing frees tray slots that stuck capsules can then
            // fill.
            if (mode != Mode.SEND) {
                unload(level);
                land(level, now, true);

                // A stranded capsule or a full tray means the station is jammed.
                if (incoming.stream().anyMatch(capsule -> capsule.stuck) || trayFull()) {
                    next = JAM;
                }
            }

            // Queued jobs take precedence, so a SEND station with jobs serves them instead of
            // sending; a RECEIVE or SERVE station with no jobs reports READY.
            final int served = jobs.isEmpty()
                ? mode == Mode.SEND ? send(level, mail, now) : READY
                : serve(level, mail, now);

            // NO_ENERGY always wins, while NO_TARGET only replaces READY; a jammed station with no
            // target stays JAM.
            if (served == NO_ENERGY || served == NO_TARGET && next == READY) {
                next = served;
            }
        }

        // changed() runs only when the status actually differs.
        if (next != status) {
            status = next;
            changed();
        }
    }

    /** Carry the tray back to the attached machine. */
    private void unload(final ServerLevel level) {
        // Ports are looked up lazily, only once a non-empty tray slot is found; if none are
        // attached, the whole tray is left as it is.
        List<ItemPort> ports = null;

        for (int slot = FILTERS; slot < OWN_SLOTS; slot++) {
            final var stack = items.get(slot);
            if (stack.isEmpty()) {
                continue;
            }
            if (ports == null) {
                ports = ports(level);
                if (ports.isEmpty()) {
                    return; // nothing attached to unload into
                }
            }
            for (final var port : ports) {
                // The slot's stack is shrunk in place, and the slot is set to EMPTY as soon as one
                // port has taken the last item.
                final int placed = port.insert(stack, false);
                if (placed > 0) {
                    stack.shrink(placed);
                    setChanged();
                }
                if (stack.isEmpty()) {
                    items.set(slot, ItemStack.EMPTY);
                    break;
                }
            }
        }
    }

    /**
     * True only when all nine tray slots hold something, even if those stacks are only partly
     * full.
     */
    private boolean trayFull() {
        for (int slot = FILTERS; slot < OWN_SLOTS; slot++) {
            if (items.get(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Send whatever the attached machines offer that passes the filter to a destination chosen by the network. */
    private int send(final ServerLevel level, final Mail mail, final long now) {
        int seen = READY;

        for (final var port : ports(level)) {
            // Looks at up to SCAN offers per port; offers that fail the filter are skipped.
            for (final var offer : port.offers(SCAN)) {
                if (!passes(offer)) {
                    continue;
                }

                // No destination for this offer: note it for the status and try the next one.
                final var target = mail.destination(level, this, offer);
                if (target == null) {
                    seen = NO_TARGET;
                    continue;
                }

                // The count is capped by the offer and by the target's room; a room of 0 makes
                // launch() return 0, so the loop goes on to the next offer.
                final int launched = launch(level, mail, now, port, offer, Math.min(offer.getCount(), target.room(level, offer)), target);
                // Running out of energy ends the pass, and so does the first launch, so each pass
                // sends at most one capsule.
                if (launched == UNPOWERED) {
                    return NO_ENERGY;
                }
                if (launched > 0) {
                    return READY;
                }
            }
        }

        return seen;
    }

    /** Serve the head of the queue. */
    private int serve(final ServerLevel level, final Mail mail, final long now) {
        // Only the head job is worked on each pass; later jobs wait behind it.
        final var job = jobs.getFirst();
        final var target = mail.station(job.to);

        // The job is dropped when its target station is missing or removed, when Mail reports no
        // path (negative distance), or when nothing is owed.
        if (target == null || target.isRemoved() || mail.distance(level, worldPosition, job.to) < 0 || job.count <= 0) {
            jobs.removeFirst();
            setChanged();
            return READY;
        }

        // Example: 100 owed, a max stack of 64 and room for 20 gives want = 20.
        final int want = Math.min(Math.min(job.count, job.like.getMaxStackSize()), target.room(level, job.like));
        if (want <= 0) {
            // The job is dropped on the 41st consecutive pass without room; NO_TARGET is reported
            // either way.
            if (++job.waited > PATIENCE) {
                jobs.removeFirst();
                setChanged();
            }
            // The requester has no room right now.
            return NO_TARGET;
        }

        for (final var port : ports(level)) {
            // A simulated extract finds a port that actually holds the item before launch() is
            // tried.
            final int got = port.extract(job.like, want, true);
            if (got <= 0) {
                continue;
            }
            final int launched = launch(level, mail, now, port, job.like, got, target);
            if (launched == UNPOWERED) {
                return NO_ENERGY;
            }
            // Zero means no route or no items extracted, so the next port is tried.
            if (launched <= 0) {
                continue;
            }
            // Only the count actually launched is deducted, and a finished job leaves the queue.
            job.count -= launched;
            job.waited = 0;
            if (job.count <= 0) {
                jobs.removeFirst();
            }
            setChanged();
            return READY;
        }

        // When no port can supply the item, the pass counts toward patience but still reports
        // READY.
        if (++job.waited > PATIENCE) {
            jobs.removeFirst();
            setChanged();
        }
        return READY;
    }

    /** Route, afford, extract, stamp a capsule, and announce it to nearby players. */
    private int launch(
        final ServerLevel level,
        final Mail mail,
        final long now,
        final ItemPort port,
        final ItemStack sample,
        final int maxCount,
        final MailStationBlockEntity to
    ) {
        // A missing route, a zero count or a failed simulated extract returns before any energy is
        // spent.
        final var route = mail.route(level, worldPosition, to.getBlockPos());
        if (route == null || maxCount <= 0 || port.extract(sample, maxCount, true) <= 0) {
            return READY;
        }

        // The energy cost grows with the route length.
        final int cost = Math.max(1, Math.round((LAUNCH + route.length() * 0.5f) * appetite()));
        if (!spend(cost)) {
            return UNPOWERED;
        }

        // The real extract decides the launched count, which may be less than maxCount.
        final int count = port.extract(sample, maxCount, false);
        if (count <= 0) {
            return READY;
        }

        // Flight time is at least 4 ticks; for example, 30 blocks at pace 12 gives ceil(50) = 50
        // ticks.
        final int ticks = Math.max(4, Mth.ceil(route.length() * 20f / pace()));
        // The target owns the capsule from here on, and it lands when the target's game time
        // reaches now + ticks.
        to.expect(sample.copyWithCount(count), now + ticks);

        sent++;
        // MK1 gives 52 ticks and MK2 gives 32; MK3 and higher marks get the floor of 30.
        busyUntil = now + Math.max(30, period() + 12);
        setChanged();

        // Clients receive the route corners, flight ticks and mark number for the capsule visual.
        announce(level, new MailCapsulePayload(route.corners(), ticks, mark.number()));
        return count;
    }

    private void expect(final ItemStack stack, final long arrive) {
        incoming.add(new Capsule(stack, arrive));
        setChanged();
    }

    private static void announce(final ServerLevel level, final MailCapsulePayload payload) {
        final var mail = Mail.of(level);

        for (final ServerPlayer player : level.players()) {
            // Skips players whose connection cannot receive this payload type.
            if (!Services.NETWORK.canSend(player, MailCapsulePayload.TYPE)) {
                continue;
            }

            // Any corner of the route within range is enough for the player to get the whole run.
            for (final var corner : payload.corners()) {
                // Within 72 blocks of any corner counts; break ensures each player is tested and
                // sent at most once.
                if (corner.closerToCenterThan(player.position(), 72)) {
                    // mail.shows has the final say for each player, given the game time and the
                    // level's random source.
                    if (mail.shows(player, level.getGameTime(), level.getRandom())) {
                        Services.NETWORK.sendToPlayer(player, payload);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Scans all six faces, skipping unloaded positions and neighbours without a block entity.
     */
    public List<ItemPort> ports(final ServerLevel level) {
        final var found = new ArrayList<ItemPort>(2);

        for (final var face : Direction.values()) {
            final var pos = worldPosition.relative(face);
            if (!level.isLoaded(pos)) {
                continue;
            }
            final var neighbour = level.getBlockEntity(pos);
            // Adjacent stations only connect through the tube.
            if (neighbour == null || neighbour instanceof MailStationBlockEntity) {
                continue;
            }
            // The face passed is the neighbour's side that faces the station.
            final var port = Mail.port(level, pos, face.getOpposite(), neighbour);
            // contains() depends on ItemPort equality to drop a machine that is reached through
            // more than one face.
            if (port != null && !found.contains(port)) {
                found.add(port);
            }
        }

        return found;
    }

    public boolean filtered() {
        // True when at least one filter slot is set.
        for (int slot = 0; slot < FILTERS; slot++) {
            if (!items.get(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean passes(final ItemStack stack) {
        // With no filters set every stack passes; otherwise any one matching filter is enough.
        boolean configured = false;

        for (int slot = 0; slot < FILTERS; slot++) {
            final var filter = items.get(slot);
            if (filter.isEmpty()) {
                continue;
            }
            configured = true;
            if (alike(filter, stack)) {
                return true;
            }
        }

        return !configured;
    }

    private boolean alike(final ItemStack filter, final ItemStack stack) {
        // ITEM compares items only, ignoring components. TAG also accepts a stack that has any tag
        // in the "c" namespace which the filter shares. MOD compares registry namespaces.
        return switch (match) {
            case ITEM -> filter.is(stack.getItem());
            case TAG -> filter.is(stack.getItem())
                || stack.tags().anyMatch(tag -> tag.location().getNamespace().equals("c") && filter.is(tag));
            case MOD -> BuiltInRegistries.ITEM.getKey(filter.getItem()).getNamespace()
                .equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
        };
    }

    /** Whether this station, as a receiver, takes {@code sample}. */
    public boolean accepts(final ItemStack sample) {
        return mode == Mode.RECEIVE && passes(sample);
    }

    /**
     * How many of {@code sample} this station could still take: free room in the attached machines
     * (simulated) and in its own tray, minus everything already on the way in capsules.
     */
    public int room(final ServerLevel level, final ItemStack sample) {
        // The probe is a full stack, so each port's simulated insert reports how much of one stack
        // it could take.
        final var probe = sample.copyWithCount(sample.getMaxStackSize());
        int free = 0;

        for (final var port : ports(level)) {
            free += port.insert(probe, true);
        }
        // An empty tray slot counts as a full stack, a matching partial stack counts its free
        // space, and other items count nothing.
        for (int slot = FILTERS; slot < OWN_SLOTS; slot++) {
            final var current = items.get(slot);
            if (current.isEmpty()) {
                free += probe.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(current, probe)) {
                free += current.getMaxStackSize() - current.getCount();
            }
        }
        // Every capsule in flight is subtracted, whatever its item. Example: 128 free with 150
        // incoming gives -22, which is clamped to 0.
        for (final var capsule : incoming) {
            free -= capsule.stack.getCount();
        }

        return Math.max(0, free);
    }

    /** Queue an order for the station at {@code to}, merging into an existing job for the same item. */
    public void order(final ItemStack like, final int count, final BlockPos to) {
        // A match needs the same destination and the same item and components; merging adds to
        // count even when the queue is full.
        for (final var job : jobs) {
            if (job.to.equals(to) && ItemStack.isSameItemSameComponents(job.like, like)) {
                job.count += count;
                setChanged();
                return;
            }
        }

        if (jobs.size() < QUEUE) {
            // Stores a one-item copy and an immutable position.
            jobs.add(new Job(like.copyWithCount(1), count, to.immutable()));
            setChanged();
        }
    }

    /** Units still queued in this station's jobs for {@code to} that match {@code kind}. */
    public int queued(final BlockPos to, final Predicate<ItemStack> kind) {
        int total = 0;
        // Sums only jobs that match both the destination and the predicate.
        for (final var job : jobs) {
            if (job.to.equals(to) && kind.test(job.like)) {
                total += job.count;
            }
        }
        return total;
    }

    /** Copies of {@code kind} currently launched toward, or parked inside, this station. */
    public int arriving(final Predicate<ItemStack> kind) {
        int total = 0;
        // Counts stacks in flight and stacks already in the tray.
        for (final var capsule : incoming) {
            if (kind.test(capsule.stack)) {
                total += capsule.stack.getCount();
            }
        }
        for (int slot = FILTERS; slot < OWN_SLOTS; slot++) {
            // Empty tray slots are passed to the predicate too.
            if (kind.test(items.get(slot))) {
                total += items.get(slot).getCount();
            }
        }
        return total;
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(final int index) {
        // Cases 7 and 8 report whether the lower and higher buttons can still change priority.
        return switch (index - VALUE_RECEIVE) {
            case 0 -> mode == Mode.RECEIVE ? 1 : 0;
            case 1 -> mode == Mode.SEND ? 1 : 0;
            case 2 -> mode == Mode.SERVE ? 1 : 0;
            case 3 -> match == Match.ITEM ? 1 : 0;
            case 4 -> match == Match.TAG ? 1 : 0;
            case 5 -> match == Match.MOD ? 1 : 0;
            case 6 -> priority;
            case 7 -> priority > 0 ? 1 : 0;
            case 8 -> priority < TOP_PRIORITY ? 1 : 0;
            case 9 -> status;
            case 10 -> sent;
            default -> super.value(index);
        };
    }

    @Override
    public void pressed(final ServerPlayer player, final int button) {
        switch (button) {
            // Cycles RECEIVE, then SEND, then SERVE, then back to RECEIVE; match cycles in the
            // same way.
            case PRESS_MODE -> mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            case PRESS_MATCH -> match = Match.values()[(match.ordinal() + 1) % Match.values().length];
            case PRESS_LOWER -> priority = Math.max(0, priority - 1);
            case PRESS_HIGHER -> priority = Math.min(TOP_PRIORITY, priority + 1);
            default -> {
                return;
            }
        }
        // Forces the next tick to run act() with the new settings.
        clock = period();
        setChanged();
    }

    // ---- item interface: 0..4 are the filters, 5..13 the arrival tray ----------------------------------------

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        // Filter slots accept any stack; tray slots 5..13 refuse all placement; indices from
        // OWN_SLOTS up defer to the superclass.
        return slot < FILTERS || (slot >= OWN_SLOTS && super.canPlaceItem(slot, stack));
    }

    @Override
    protected int[] outputs() {
        // Exposes tray indices 5..13 as outputs.
        final var slots = new int[TRAY];
        for (int index = 0; index < TRAY; index++) {
            slots[index] = FILTERS + index;
        }
        return slots;
    }

    @Override
    public int signal() {
        // A jammed station emits the full signal of 15; otherwise the superclass decides.
        return status == JAM ? 15 : super.signal();
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // Enums are saved by ordinal, and loading clamps them back into range.
        output.putInt("mode", mode.ordinal());
        output.putInt("match", match.ordinal());
        output.putInt("priority", priority);
        output.putInt("status", status);
        output.putInt("sent", sent);
        output.store("incoming", CAPSULES, incoming);
        output.store("jobs", JOBS, jobs);
        output.storeNullable("name", ComponentSerialization.CODEC, name);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        mode = Mode.values()[Math.clamp(input.getIntOr("mode", 0), 0, Mode.values().length - 1)];
        match = Match.values()[Math.clamp(input.getIntOr("match", 0), 0, Match.values().length - 1)];
        priority = Math.clamp(input.getIntOr("priority", 4), 0, TOP_PRIORITY);
        // Status is not clamped here; the lamp controller clamps it when it picks an animation.
        status = input.getIntOr("status", NO_TUBE);
        sent = input.getIntOr("sent", 0);

        // Clearing first keeps a reload from doubling the capsules or jobs.
        incoming.clear();
        input.read("incoming", CAPSULES).ifPresent(incoming::addAll);
        jobs.clear();
        input.read("jobs", JOBS).ifPresent(jobs::addAll);
        name = input.read("name", ComponentSerialization.CODEC).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final var tag = super.getUpdateTag(registries);
        // Inventory, capsules and jobs are not sent to clients.
        tag.remove("Items");
        tag.remove("incoming");
        tag.remove("jobs");
        return tag;
    }

    @Override
    protected void applyImplicitComponents(final DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // Takes the item's custom name when the block is placed.
        name = input.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Writes the name back onto the item stack.
        builder.set(DataComponents.CUSTOM_NAME, name);
    }

    @Override
    public void removeComponentsFromTag(final ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The name already travels as a component, so it is kept out of the saved block data.
        output.discard("name");
    }

    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState oldState) {
        super.preRemoveSideEffects(pos, oldState);
        // Items still in flight toward this station are dropped rather than lost.
        if (this.level != null) {
            // Drops every capsule, stuck or still in flight, at the block's centre, then clears
            // the list so nothing drops twice.
            for (final var capsule : incoming) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, capsule.stack);
            }
            incoming.clear();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only the server leaves the network, and listed is reset so a later work() joins again.
        if (this.level instanceof ServerLevel level) {
            Mail.of(level).leave(this);
        }
        listed = false;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        listed = false;
    }

    public Vec3 valve() {
        // The valve's world position: the block's lower corner plus the rotated offset.
        return Vec3.atLowerCornerOf(worldPosition).add(turned(VALVE));
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar registrar) {
        super.registerControllers(registrar);
        // Status is clamped into 0..4, so any unknown value still maps to a lamp loop.
        registrar.add(new AnimationController<>("lamp", 4, test -> Motion.play(test,
            LAMPS[Math.clamp(((MailStationBlockEntity) test.animatable()).status, 0, LAMPS.length - 1)], 4)));
    }
}
