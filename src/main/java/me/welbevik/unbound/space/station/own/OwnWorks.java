/*
 * Runs the works of player-owned stations, keeping each station's state in the compound returned
 * by OwnStations.works(id) and calling touched() after every write. Most works store only a
 * game-time stamp plus counters, and the output earned since that stamp is worked out each time it
 * is read (distil, still, repairs, rations), so nothing needs ticking while no one is near. use()
 * sends a right-click on a work block to its handler, feed() and forecast() are server-wide passes
 * over players and stations, and values(), line() and probe() turn the same lazy tallies into
 * readouts. Container holds are cached in HOLDS and written back into the works whenever they
 * change.
 */
package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.machine.Feedstock;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.research.Observatory;
import me.welbevik.unbound.space.research.Research;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationService;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The works of a player-owned station: storage, greenhouse, observatory, refinery, workshop,
 * crew, drone bay, forge and still. Each tallies its progress from stored game times, so the
 * works keep going between visits.
 */
public final class OwnWorks {
    private OwnWorks() {
    }

    /**
     * Every message key is built under the shared "station.unbound.own.work." prefix, so callers
     * pass only the tail, for example "idle" or "refinery.full".
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("station.unbound.own.work." + key, args);
    }

    /**
     * Each constant's lowercase id is also the key that station.has() checks, so a station offers
     * a work only when that id is among its parts.
     */
    public enum Work implements StringRepresentable {
        STORAGE, GREENHOUSE, OBSERVATORY, REFINERY, WORKSHOP, CREW, DRONE_BAY, FORGE, RINGWOODITE_STILL;

        /** The lowercase name, used as the work's key. */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
        /**
         * Serializes to the same lowercase id, so stored or synced values match the keys used by
         * has().
         */
        @Override public String getSerializedName() { return id(); }
    }

    /** Raw matter the refinery accepts and its worth in fuel. */
    public record Raw(Item item, int fuel) {
    }

    /** Fuel distilled per tick at base speed. */
    private static final int FUEL_RATE = 5;
    /** One repair point per ten seconds, up to sixty. */
    private static final int REPAIR_TICKS = 200;
    /**
     * The most repair points that can be banked; repairs() clamps to it, so workshop time beyond
     * sixty points is not kept.
     */
    public static final int REPAIR_CAP = 60;
    /** A ration every sixty seconds, up to twelve held. */
    private static final int RATION_TICKS = 1200;
    /**
     * The most rations that can be banked; rations() clamps to it, and takeRations may discard the
     * time beyond it.
     */
    public static final int RATION_CAP = 12;
    /** Every crop the greenhouse tends lands one age on this beat. */
    private static final int GROW_TICKS = 400;
    /**
     * Added to the short-warning window in forecast(), so an event counts as near slightly before
     * EARLY ticks remain.
     */
    public static final int FEED_EVERY = 200;
    /** Stardust per tier for a workshop upgrade. */
    private static final int UPGRADE_PRICE = 24;
    /**
     * Upper bound on distilled fuel; distil() stops converting once fuel reaches it, even if raw
     * matter remains.
     */
    public static final int FUEL_CAP = 24000;
    /**
     * Upper bound on raw matter in the refinery; refinery() accepts only whole items that fit
     * under it.
     */
    public static final int RAW_CAP = 64000;
    /**
     * Live hold containers keyed by station id for the main hold and by "id#generation" for the
     * others; an entry lives until a forget call removes it.
     */
    private static final Map<String, SimpleContainer> HOLDS = new HashMap<>();
    /**
     * Built on first use by raws(); null until then.
     */
    private static @Nullable List<Raw> raws;

    /**
     * Drops one station's forge state and its cached holds (main, #1 and #2), so the next hold()
     * call rebuilds them from the saved works.
     */
    static void forget(String id) {
        ZeroGForge.forget(id);
        HOLDS.remove(id);
        HOLDS.remove(id + "#1");
        HOLDS.remove(id + "#2");
    }

    /**
     * Clears every cache, including TOLD, so forecasts that were already sent may be sent again
     * after this.
     */
    static void forget() {
        ZeroGForge.forget();
        HOLDS.clear();
        TOLD.clear();
    }

    /**
     * Builds the refinery table once. Items missing from the registry are skipped, so the list can
     * have fewer than four entries; List.copyOf makes it unmodifiable. For example comet_ice maps
     * to 2000 fuel.
     */
    public static List<Raw> raws() {
        if (raws == null) {
            var list = new ArrayList<Raw>();
            for (var e : new Object[][]{{"comet_ice", 2000}, {"methane_crystal", 1500},
                    {"ammonia_crystal", 1000}, {"asteroid_regolith", 500}}) {
                BuiltInRegistries.ITEM.getOptional(ModCommon.id((String) e[0]))
                        .ifPresent(item -> list.add(new Raw(item, (Integer) e[1])));
            }
            raws = List.copyOf(list);
        }
        return raws;
    }

    /** The fuel an item is worth at the refinery — raw matter by its table, refined fuel by its energy. */
    public static int fuelOf(ItemStack stack) {
        // The fixed table comes first, so an item in both the table and Feedstock is priced by the
        // table.
        for (Raw raw : raws()) {
            if (stack.is(raw.item())) {
                return raw.fuel();
            }
        }
        var feed = stack.isEmpty() ? null : Feedstock.of(stack);
        // Feedstock is worth 250 fuel per unit when chemical and 500 otherwise; a chemical feed of
        // 4 units gives 1000, and anything unrecognised or an empty stack gives 0.
        return feed == null ? 0 : feed.units() * (feed.fuel() == Fuel.CHEMICAL ? 250 : 500);
    }

    /**
     * The next tier of a ship module, or null at the top of its line.
     */
    public static @Nullable Item nextTier(ItemStack stack) {
        // Finds the module by its registry path, then scans the catalogue for one of the same kind
        // exactly one tier higher. The first match is returned, and null means the item is not a
        // module or has no higher tier.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        var module = ShipCatalog.MODULES.get(id);
        if (module == null) {
            return null;
        }
        for (var other : ShipCatalog.MODULES.values()) {
            if (other.kind().equals(module.kind()) && other.tier() == module.tier() + 1) {
                return ModShips.part(other.item());
            }
        }
        return null;
    }

    /**
     * Costs 24 stardust per tier counted from one, so a tier-2 module costs 24 × 3 = 72; items
     * that are not modules cost 0.
     */
    public static int upgradePrice(ItemStack stack) {
        var module = ShipCatalog.MODULES.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        return module == null ? 0 : UPGRADE_PRICE * (module.tier() + 1);
    }

    /**
     * Advances the refinery to the given time and returns {fuel, raw}. Made fuel is the smallest
     * of the raw left, the room under FUEL_CAP and elapsed × 5 × crew speed. For example fuel
     * 1000, raw 3000, 100 ticks at speed 1.25 gives 625, leaving 1625 fuel and 2375 raw. The clock
     * is then set to now, so time during which the tank was full or empty is not banked. A missing
     * stamp defaults to now, so the first call makes nothing and only records the clock.
     */
    private static int[] distil(OwnStations all, OwnStation station, long time) {
        var row = all.works(station.id());
        int fuel = row.getIntOr("fuel", 0);
        int raw = row.getIntOr("raw", 0);
        long at = row.getLongOr("fuel_at", time);
        int made = station.has("refinery")
                ? (int) Math.max(0, Math.min(Math.min(raw, FUEL_CAP - fuel),
                (long) ((time - at) * FUEL_RATE * speed(all, station, Work.REFINERY)))) : 0;
        // Writes only when fuel moved, the clock moved or the stamp is missing, so repeated reads
        // in the same tick leave the saved data alone.
        if (made > 0 || at != time || !row.contains("fuel_at")) {
            row.putInt("fuel", fuel + made);
            row.putInt("raw", raw - made);
            row.putLong("fuel_at", time);
            all.touched();
        }
        return new int[]{fuel + made, raw - made};
    }

    /** The crew's work-rate multiplier for a work kind. */
    static float speed(OwnStations all, OwnStation station, Work work) {
        float base = OwnCrew.power(all, station);
        return switch (work) {
            case GREENHOUSE -> base * (OwnCrew.has(all, station, "venusian") ? 1.25F : 1F)
                    * (OwnCrew.has(all, station, "myconid") ? 2F : 1F)
                    * (OwnCrew.gifted(all, station, "martian") ? 1.5F : 1F);
            case REFINERY -> base * (OwnCrew.has(all, station, "saturnian") ? 1.25F : 1F);
            case WORKSHOP -> base * (OwnCrew.has(all, station, "giantkin") ? 1.5F : 1F)
                    * (OwnCrew.has(all, station, "martian") ? 1.25F : 1F);
            default -> base;
        };
    }

    /** A work period shortened by its crew — never below one game tick. */
    private static long period(int base, float speed) {
        // Divides the base period by the speed and rounds. For example 1200 ticks at speed 2.5
        // gives 480, and the floor of one tick keeps later divisions by the period from dividing
        // by zero.
        return Math.max(1, Math.round(base / speed));
    }

    /** Fuel on offer now, in whole 500-unit parcels. */
    static int offerFuel(OwnStations all, OwnStation station, long time, int cap) {
        // Rounds down to whole 500-unit parcels: 1625 fuel with a cap of 5000 offers 1500. Reading
        // it also advances and saves the refinery through distil().
        return station.has("refinery") ? Math.min(distil(all, station, time)[0], cap) / 500 * 500 : 0;
    }

    static int offerRations(OwnStations all, OwnStation station, long time, int cap) {
        // Offers rations only in pairs, so 7 ready with a large cap offers 6.
        return Math.min(rations(all, station, time), cap) / 2 * 2;
    }

    /** Draws up to cap fuel in 500-unit parcels and returns the amount taken. */
    static int takeFuel(OwnStations all, OwnStation station, long time, int cap) {
        // Distil first so the fuel count includes everything made up to now; raw is already
        // settled by that call, so only fuel needs rewriting here.
        if (!station.has("refinery")) {
            return 0;
        }
        int available = distil(all, station, time)[0];
        int taken = Math.min(available, cap) / 500 * 500;
        if (taken > 0) {
            all.works(station.id()).putInt("fuel", available - taken);
            all.touched();
        }
        return taken;
    }

    /**
     * Takes rations in pairs. Instead of resetting the clock it moves harvest_at back by the
     * leftover count in periods, so untaken rations stay ready. For example 7 ready, 6 taken and a
     * 480-tick period puts harvest_at 480 ticks before now, leaving exactly 1, while partial
     * progress toward the next ration is dropped.
     */
    static int takeRations(OwnStations all, OwnStation station, long time, int cap) {
        int ready = rations(all, station, time);
        int taken = Math.min(ready, cap) / 2 * 2;
        if (taken > 0) {
            var row = all.works(station.id());
            long period = period(RATION_TICKS, speed(all, station, Work.GREENHOUSE));
            row.putLong("harvest_at", time - (ready - taken) * period);
            all.touched();
        }
        return taken;
    }

    /**
     * Counts repair points banked since repair_at, stamping the clock on the first call. For
     * example a Giantkin gives speed 1.5, a period of round(200 / 1.5) = 133 ticks, and 1330
     * elapsed ticks yield 10 points, up to REPAIR_CAP.
     */
    private static int repairs(OwnStations all, OwnStation station, long time) {
        if (!station.has("workshop")) {
            return 0;
        }
        var row = all.works(station.id());
        if (!row.contains("repair_at")) {
            row.putLong("repair_at", time);
            all.touched();
        }
        long period = period(REPAIR_TICKS, speed(all, station, Work.WORKSHOP));
        return (int) Mth.clamp((time - row.getLongOr("repair_at", time)) / period, 0, REPAIR_CAP);
    }

    /**
     * Same banking as repairs() but for rations: whole greenhouse periods since harvest_at,
     * clamped to 0..RATION_CAP, with the stamp laid down on the first read.
     */
    private static int rations(OwnStations all, OwnStation station, long time) {
        if (!station.has("greenhouse")) {
            return 0;
        }
        var row = all.works(station.id());
        if (!row.contains("harvest_at")) {
            row.putLong("harvest_at", time);
            all.touched();
        }
        long period = period(RATION_TICKS, speed(all, station, Work.GREENHOUSE));
        return (int) Mth.clamp((time - row.getLongOr("harvest_at", time)) / period, 0, RATION_CAP);
    }

    /**
     * Rejects clients farther than 8 blocks (64 squared) from the block, then finds the station
     * within 4 blocks of it. A missing station or one without this work gets the idle notice.
     * Ownership counts creative players as owners, and each work handles its own foreign-visitor
     * rules.
     */
    public static void use(ServerPlayer player, BlockPos pos, Work work, ItemStack held) {
        if (!(player.level() instanceof ServerLevel level)
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64) {
            return;
        }
        var here = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4);
        var all = OwnStations.of(level.getServer());
        var station = here == null ? null : all.get(here.id());
        if (station == null || !station.has(work.id())) {
            Notice.send(player, Notice.Kind.DENY, text("idle"));
            return;
        }
        boolean yours = station.owner().equals(player.getUUID()) || player.getAbilities().instabuild;
        long time = level.getGameTime();
        switch (work) {
            case GREENHOUSE -> greenhouse(player, level, all, station, pos, yours, time);
            case OBSERVATORY -> {
                if (!Observatory.hooked(player, level, pos)) {
                    Observatory.open(player, level, pos, observatory(player, level, pos));
                }
            }
            case REFINERY -> refinery(player, level, all, station, pos, held, time);
            case WORKSHOP -> workshop(player, level, all, station, pos, held, time);
            case CREW -> OwnCrew.use(player, level, all, station, pos, yours, time);
            case DRONE_BAY -> OwnRoutes.use(player, level, all, station, pos, yours, held, time);
            case FORGE -> ZeroGForge.use(player, level, all, station, pos);
            case RINGWOODITE_STILL -> still(player, level, all, station, pos, held, time);
            case STORAGE -> {
                if (!yours) {
                    foreign(player, level, pos);
                    return;
                }
                // Shift-clicking with a Comb Keeper aboard opens a side hold: generation 1 with an
                // empty hand, generation 2 while holding something; otherwise the main hold.
                int hold = player.isShiftKeyDown() && OwnCrew.has(all, station, "comb_keeper")
                        ? (held.isEmpty() ? 1 : 2) : 0;
                var inventory = hold(level, all, station.id(), hold);
                // A gifted Saturnian grows comet ice in the main hold, four a day up to sixteen.
                if (hold == 0 && OwnCrew.gifted(all, station, "saturnian")) {
                    var row = all.works(station.id());
                    // Whole days since ice_at times four, capped at 16: 30000 ticks is one whole
                    // day and gives 4. Integer division drops the partial day, and resetting the
                    // stamp loses it too.
                    int grown = (int) Math.min(16, (time - row.getLongOr("ice_at", time)) / 24000 * 4);
                    if (grown > 0 || !row.contains("ice_at")) {
                        row.putLong("ice_at", time);
                        all.touched();
                    }
                    if (grown > 0) {
                        inventory.addItem(new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("comet_ice")), grown));
                    }
                }
                // The menu shares the cached container, so edits go through its setChanged and
                // land in the station's works.
                player.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> holdMenu(id, inv, inventory, level, pos),
                        text("storage.title")));
                level.playSound(null, pos, ModSounds.of("act.station.storage"),
                        SoundSource.BLOCKS, 0.8F, 0.8F);
            }
        }
    }

    /**
     * The shared refusal for players who are not the owner, with a deny notice and sound.
     */
    static void foreign(ServerPlayer player, ServerLevel level, BlockPos pos) {
        deny(player, level, pos, text("foreign"));
    }

    /**
     * Sends the reason as a deny notice and plays the deny sound at the block for everyone nearby.
     */
    private static void deny(ServerPlayer player, ServerLevel level, BlockPos pos, Component reason) {
        Notice.send(player, Notice.Kind.DENY, reason);
        level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7F, 0.6F);
    }

    /** Bread, potato and carrot rations, and the crops moving onward. */
    private static void greenhouse(ServerPlayer player, ServerLevel level, OwnStations all,
                                   OwnStation station, BlockPos pos, boolean yours, long time) {
        // Crop growth happens before the ownership check, so any visitor advances the crops even
        // though only the owner may harvest.
        var row = all.works(station.id());
        // Crops advance at most seven ages per visit.
        int grown = (int) Math.min(7, (time - row.getLongOr("grow_at", time)) / GROW_TICKS);
        if (grown > 0 || !row.contains("grow_at")) {
            row.putLong("grow_at", time);
            all.touched();
        }
        if (grown > 0) {
            // Scans a 29 × 6 × 29 box around the block and raises each unripe crop by the same
            // number of ages, never past its maximum; UPDATE_CLIENTS sends the change without
            // neighbour updates.
            for (var p : BlockPos.betweenClosed(pos.offset(-14, -2, -14), pos.offset(14, 3, 14))) {
                var state = level.getBlockState(p);
                if (state.getBlock() instanceof CropBlock crop && !crop.isMaxAge(state)) {
                    level.setBlock(p, crop.getStateForAge(Math.min(crop.getMaxAge(), crop.getAge(state) + grown)), Block.UPDATE_CLIENTS);
                }
            }
        }
        if (!yours) {
            deny(player, level, pos, text("foreign"));
            return;
        }
        int ready = rations(all, station, time);
        if (ready <= 0) {
            // Tells the seconds until the next ration: with a 1200-tick period and 500 ticks
            // elapsed, 700 ticks remain, shown as 35 seconds; short waits are shown as at least 1.
            long period = period(RATION_TICKS, speed(all, station, Work.GREENHOUSE));
            long wait = period - (time - row.getLongOr("harvest_at", time)) % period;
            Notice.send(player, Notice.Kind.PROGRESS, text("greenhouse.wait", Math.max(1, wait / 20)));
            return;
        }
        // The clock is reset to now rather than moved back, because every banked ration is handed
        // out here.
        row.putLong("harvest_at", time);
        all.touched();
        // Each ration gives one bread, one baked potato and one carrot, so 3 ready rations give
        // three of each.
        give(player, new ItemStack(Items.BREAD, ready));
        give(player, new ItemStack(Items.BAKED_POTATO, ready));
        give(player, new ItemStack(Items.CARROT, ready));
        level.playSound(null, pos, ModSounds.of("act.station.greenhouse"), SoundSource.BLOCKS, 1F, 1F);
        Notice.send(player, Notice.Kind.DONE, text("greenhouse.harvest", ready));
        ProgressManager.grant(player, "own_station/harvest");
    }

    /** Reveals the unseen anomalies, with the crew's extras, and returns how many were revealed. */
    private static int observatory(ServerPlayer player, ServerLevel level, BlockPos pos) {
        var here = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4);
        var all = OwnStations.of(level.getServer());
        var station = here == null ? null : all.get(here.id());
        // An Uranian crew member adds four stardust.
        if (station != null && OwnCrew.has(all, station, "uranian")) {
            give(player, new ItemStack(ModItems.STARDUST.get(), 4));
        }
        // A Lunarian names the next forecast event and the days until it.
        if (station != null && OwnCrew.has(all, station, "lunarian")) {
            // Among the forecast events with a due time still in the future, keeps the earliest,
            // then reports the gap in days to one decimal: 36000 ticks ahead shows 1.5.
            var chart = level.getServer().getLevel(SpaceMap.SOLAR_SYSTEM);
            String next = null;
            long best = Long.MAX_VALUE;
            for (String id : FORECAST) {
                var due = chart == null ? null : EventSchedule.due(chart, id);
                if (due != null && due - chart.getOverworldClockTime() > 0 && due < best) {
                    best = due;
                    next = id;
                }
            }
            if (next != null) {
                player.sendSystemMessage(Component.translatable("station.unbound.own.almanac",
                        Component.translatable("event.unbound." + next + ".name"),
                        String.format(java.util.Locale.ROOT, "%.1f",
                                (best - chart.getOverworldClockTime()) / 24000F)));
            }
        }
        int revealed = 0;
        // Reveals every anomaly not tied to an event that the player has not yet recorded,
        // counting each one.
        for (var anomaly : Anomaly.ALL) {
            if (anomaly.event() == null && !ProgressManager.of(player).has(anomaly.key())) {
                Anomalies.notice(player, anomaly);
                revealed++;
            }
        }
        // The comet bonus of four stardust is given and counted only when the grant call returns
        // true.
        if (ProgressManager.grant(player, "comet/seen")) {
            give(player, new ItemStack(ModItems.STARDUST.get(), 4));
            revealed++;
        }
        level.playSound(null, pos, ModSounds.of("act.station.observatory"), SoundSource.BLOCKS, 1F, 0.8F);
        ProgressManager.grant(player, "own_station/observed");
        return revealed;
    }

    /** Feeds a held matter stack into the reflux — fuel appears when time and crew allow. */
    private static void refinery(ServerPlayer player, ServerLevel level, OwnStations all,
                                 OwnStation station, BlockPos pos, ItemStack held, long time) {
        // Distil before adding matter, so the new raw is not converted as if it had been present
        // during the elapsed time.
        var state = distil(all, station, time);
        int worth = fuelOf(held);
        // Anything without a fuel worth, an empty hand included, just shows the status with a fill
        // bar of fuel over FUEL_CAP.
        if (worth <= 0) {
            Notice.progress(player, text("refinery.status", Buckets.number(state[0]),
                    Buckets.number((float) FUEL_CAP), Buckets.of(state[1])),
                    state[0] / (float) FUEL_CAP);
            return;
        }
        // Accepts only whole items that fit under RAW_CAP: with 60000 raw and comet ice worth
        // 2000, two items fit, however many are held.
        int units = Math.min((RAW_CAP - state[1]) / worth, held.getCount());
        if (units <= 0) {
            deny(player, level, pos, text("refinery.full"));
            return;
        }
        if (!player.getAbilities().instabuild) {
            held.shrink(units);
        }
        all.works(station.id()).putInt("raw", state[1] + units * worth);
        all.touched();
        level.playSound(null, pos, ModSounds.of("act.station.refinery"), SoundSource.BLOCKS, 1F, 0.8F);
        Notice.send(player, Notice.Kind.DONE,
                text("refinery.fed", units, Buckets.of(units * worth)));
        ProgressManager.grant(player, "own_station/refined");
    }

    /** Minerals the still accepts. */
    public static final TagKey<Item> HYDROUS = TagKey.create(Registries.ITEM, ModCommon.id("hydrous_minerals"));

    /**
     * Advances the still and returns {coolant, air, minerals}. Batches made are the smallest of
     * the minerals left, the number of 500-coolant batches that fit under COOLANT_CAP and the
     * elapsed periods. Each batch adds 500 coolant and 2 air, with air capped at AIR_CAP so any
     * surplus air is lost.
     */
    private static int[] still(OwnStations all, OwnStation station, long time) {
        var row = all.works(station.id());
        int coolant = row.getIntOr("still_coolant", 0);
        int air = row.getIntOr("still_air", 0);
        int minerals = row.getIntOr("still_raw", 0);
        long at = row.getLongOr("still_at", time);
        long period = period(STILL_TICKS, speed(all, station, Work.RINGWOODITE_STILL));
        int made = station.has("ringwoodite_still")
                ? (int) Math.max(0, Math.min(Math.min(minerals, (COOLANT_CAP - coolant) / STILL_COOLANT),
                (time - at) / period)) : 0;
        // An empty or full still keeps its clock at the present, so it banks no time for later.
        if (made > 0 || !row.contains("still_at")
                || ((minerals == 0 || coolant + STILL_COOLANT > COOLANT_CAP) && at != time)) {
            coolant += made * STILL_COOLANT;
            air = Math.min(AIR_CAP, air + made * STILL_AIR);
            minerals -= made;
            row.putInt("still_coolant", coolant);
            row.putInt("still_air", air);
            row.putInt("still_raw", minerals);
            // An empty or full still restarts its clock at now; otherwise it moves on by exactly
            // the periods used, so leftover time carries: with 400-tick periods and 1000 elapsed,
            // two batches move the clock 800 and keep 200.
            row.putLong("still_at", minerals == 0 || coolant + STILL_COOLANT > COOLANT_CAP ? time : at + made * period);
            all.touched();
        }
        return new int[]{coolant, air, minerals};
    }

    /**
     * One click does one of three things: hydrous minerals are loaded, an empty bucket draws 1000
     * coolant, and anything else shows the status.
     */
    private static void still(ServerPlayer player, ServerLevel level, OwnStations all,
                              OwnStation station, BlockPos pos, ItemStack held, long time) {
        var state = still(all, station, time);
        var row = all.works(station.id());
        if (hydrous(held)) {
            // Loads as many held minerals as fit under STILL_CAP: with 60 loaded and 10 held, 4
            // are taken.
            int units = Math.min(STILL_CAP - state[2], held.getCount());
            if (units <= 0) {
                deny(player, level, pos, text("ringwoodite_still.full"));
                return;
            }
            if (!player.getAbilities().instabuild) {
                held.shrink(units);
            }
            // A still that was empty starts timing from the moment it is loaded, so idle time
            // before loading earns nothing.
            if (state[2] == 0) {
                row.putLong("still_at", time);
            }
            row.putInt("still_raw", state[2] + units);
            all.touched();
            level.playSound(null, pos, ModSounds.of("act.station.still"), SoundSource.BLOCKS, 1F, 0.7F);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BREWING_STAND_BREW), SoundSource.BLOCKS, 0.8F, 0.8F);
            level.sendParticles(new BossParticle(BossParticle.Kind.STEAM, 0x9CB0FF, 0.9F),
                    pos.getX() + .5, pos.getY() + 1.3, pos.getZ() + .5, 4, .3, .2, .3, 0.02);
            Notice.send(player, Notice.Kind.DONE, text("ringwoodite_still.fed", units, Buckets.of(units * STILL_COOLANT)));
            ProgressManager.grant(player, "own_station/still");
            return;
        }
        if (held.is(Items.BUCKET)) {
            // Drawing needs a registered coolant_bucket item and at least one full bucket (1000)
            // of coolant; without either the player is told the still is dry.
            var bucket = BuiltInRegistries.ITEM.getOptional(ModCommon.id("coolant_bucket")).orElse(null);
            if (bucket == null || state[0] < 1000) {
                deny(player, level, pos, text("ringwoodite_still.dry"));
                return;
            }
            row.putInt("still_coolant", state[0] - 1000);
            all.touched();
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            var filled = new ItemStack(bucket);
            player.getInventory().placeItemBackInInventory(filled, net.minecraft.util.Prediction.SERVER_ONLY);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BUCKET_FILL), SoundSource.BLOCKS, 1F, 1.2F);
            Notice.send(player, Notice.Kind.DONE, text("ringwoodite_still.poured", Buckets.of(state[0] - 1000)));
            return;
        }
        // The status fill bar shows coolant over COOLANT_CAP, and the hint is added only when the
        // still has no minerals and less than one bucket of coolant.
        Notice.progress(player, line(Work.RINGWOODITE_STILL, state), state[0] / (float) COOLANT_CAP);
        if (state[2] == 0 && state[0] < 1000) {
            Notice.send(player, Notice.Kind.HINT, text("ringwoodite_still.hint"));
        }
    }

    /** Tops up a suit tank from the still's air reserve once it is at least half an air unit short. */
    private static void breathe(ServerPlayer player, OwnStations all, OwnStation station, long time) {
        // Returns early without a tank, or when less than 750 oxygen is missing, so small
        // shortfalls do not use air.
        var suit = Suit.torso(player);
        if (!Suit.hasTank(suit)) {
            return;
        }
        int missing = Suit.tank(suit) - Suit.oxygen(suit);
        if (missing < 750) {
            return;
        }
        int[] state = still(all, station, time);
        // Whole air units, each worth 1500 oxygen, but at least one: 2000 missing takes one unit
        // and 3500 takes two, limited by the air stored.
        int take = Math.min(state[1], Math.max(1, missing / AIR_OXYGEN));
        if (take <= 0) {
            return;
        }
        all.works(station.id()).putInt("still_air", state[1] - take);
        all.touched();
        Suit.setOxygen(suit, Suit.oxygen(suit) + take * AIR_OXYGEN);
        player.level().playSound(null, player.blockPosition(), ModSounds.of("act.station.air"),
                SoundSource.PLAYERS, 0.4F, 1.6F);
    }

    /**
     * Coolant ceiling of the still; a batch is made only while another 500 fits under it.
     */
    public static final int COOLANT_CAP = 16000;
    /**
     * Most air units the still can hold; breathe() draws from this reserve.
     */
    public static final int AIR_CAP = 32;
    /**
     * Most mineral items the still holds at once.
     */
    public static final int STILL_CAP = 64;
    /**
     * Base ticks per still batch before crew speed is applied.
     */
    private static final int STILL_TICKS = 400;
    public static final int STILL_COOLANT = 500;
    public static final int STILL_AIR = 2;
    /**
     * Oxygen added to a suit tank for each air unit drawn.
     */
    public static final int AIR_OXYGEN = 1500;

    /**
     * Membership in the hydrous_minerals item tag decides what the still accepts.
     */
    private static boolean hydrous(ItemStack stack) {
        return stack.is(HYDROUS);
    }

    /** Upgrades a held module one tier for stardust, or shows the repair status. */
    private static void workshop(ServerPlayer player, ServerLevel level, OwnStations all,
                                 OwnStation station, BlockPos pos, ItemStack held, long time) {
        // Without an upgradable module in hand, the workshop reports the banked repair points
        // instead.
        Item upgrade = held.isEmpty() ? null : nextTier(held);
        if (upgrade == null) {
            Notice.progress(player, text("workshop.status", repairs(all, station, time), REPAIR_CAP),
                    repairs(all, station, time) / (float) REPAIR_CAP);
            return;
        }
        // A Facetkin crew member cuts the price by a quarter.
        int price = Math.max(1, Math.round(upgradePrice(held)
                * (OwnCrew.has(all, station, "facetkin") ? 0.75F : 1F)));
        java.util.function.Predicate<ItemStack> stardust = stack -> stack.is(ModItems.STARDUST.get());
        if (!player.getAbilities().instabuild) {
            // Counts first and refuses when short, so the removal loop below always takes the full
            // price, spread across slots in inventory order.
            int have = ShipyardWork.count(player.getInventory(), stardust);
            if (have < price) {
                deny(player, level, pos, text("workshop.need", price - have));
                return;
            }
            int left = price;
            for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
                var slot = player.getInventory().getItem(i);
                if (stardust.test(slot)) {
                    int take = Math.min(left, slot.getCount());
                    slot.shrink(take);
                    left -= take;
                }
            }
        }
        // The main-hand slot is replaced by a single new item of the next tier, so nothing from
        // the held stack's data is carried over.
        var forged = new ItemStack(upgrade);
        player.setItemInHand(InteractionHand.MAIN_HAND, forged);
        level.playSound(null, pos, ModSounds.of("act.station.workshop"), SoundSource.BLOCKS, 1F, 1F);
        Notice.send(player, Notice.Kind.DONE, text("workshop.upgraded", forged.getHoverName()));
        ProgressManager.grant(player, "own_station/upgraded");
    }

    /**
     * Puts the stack into the player's inventory through placeItemBackInInventory, marked as a
     * server-side-only change.
     */
    static void give(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack, net.minecraft.util.Prediction.SERVER_ONLY);
    }

    /** The main storage hold of a station, fifty-four slots. */
    public static SimpleContainer storage(ServerLevel level, OwnStations all, String id) {
        // The main hold is generation 0, stored under "hold" and cached under the bare station id.
        return hold(level, all, id, 0);
    }

    /** A cached station hold, saved into the station's works on every change; generation 0 is the main hold. */
    static SimpleContainer hold(ServerLevel level, OwnStations all, String id, int generation) {
        // Generation 0 is saved under "hold", others under "hold_N"; the cache key uses "id#N" so
        // each generation gets its own container.
        String key = generation == 0 ? "hold" : "hold_" + generation;
        return HOLDS.computeIfAbsent(generation == 0 ? id : id + "#" + generation, store -> {
            var ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            return new SimpleContainer(54) {
                // Declared before the initializer block, so it is already true while saved stacks
                // are placed; setItem triggers setChanged, and the flag stops those calls from
                // rewriting the saved list half-loaded.
                private boolean loading = true;

                {
                    var list = all.works(id).getListOrEmpty(key);
                    for (int i = 0; i < list.size(); i++) {
                        var row = list.getCompoundOrEmpty(i);
                        int slot = row.getIntOr("slot", -1);
                        // Rows without a slot or with one outside the 54 slots are skipped, and
                        // items that fail to decode are dropped.
                        if (slot >= 0 && slot < getContainerSize()) {
                            ItemStack.CODEC.parse(ops, row.getCompoundOrEmpty("item"))
                                    .result().ifPresent(stack -> setItem(slot, stack));
                        }
                    }
                    loading = false;
                }

                @Override
                public void setChanged() {
                    // Every change re-encodes the whole container and replaces the saved list,
                    // keeping only filled slots with their slot numbers.
                    super.setChanged();
                    if (loading) {
                        return;
                    }
                    var list = new net.minecraft.nbt.ListTag();
                    for (int i = 0; i < getContainerSize(); i++) {
                        var stack = getItem(i);
                        if (!stack.isEmpty()) {
                            int slot = i;
                            ItemStack.CODEC.encodeStart(ops, stack).result().ifPresent(tag -> {
                                var row = new CompoundTag();
                                row.putInt("slot", slot);
                                row.put("item", tag);
                                list.add(row);
                            });
                        }
                    }
                    all.works(id).put(key, list);
                    all.touched();
                }
            };
        });
    }

    private static ChestMenu holdMenu(int id, Inventory playerInventory, SimpleContainer hold,
                                      ServerLevel level, BlockPos pos) {
        // A 9 × 6 chest view over the hold. The menu stays valid within 10 blocks in the same
        // level, a wider reach than the 8 blocks needed to open it, so small moves do not close
        // it.
        return new ChestMenu(MenuType.GENERIC_9x6, id, playerInventory, hold, 6) {
            @Override
            public boolean stillValid(Player player) {
                return player.level() == level && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 100;
            }
        };
    }

    /** Tops a docked ship with the station's own labour — fuel from the refinery, hull from the workshop. */
    public static @Nullable Component attend(ServerPlayer player, BlockPos pos) {
        // Needs an own station within 8 blocks with a refinery or a workshop and a ship docked
        // there; any missing piece returns null.
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        var place = Stations.near(level.dimension(), Vec3.atCenterOf(pos), 8);
        var all = place != null && place.own() ? OwnStations.of(level.getServer()) : null;
        var station = all == null ? null : all.get(place.id());
        if (station == null || (!station.has("refinery") && !station.has("workshop"))) {
            return null;
        }
        var ship = StationService.docked(level, place, player, pos);
        if (ship == null) {
            return null;
        }
        long time = level.getGameTime();
        var form = ship.form();
        var row = all.works(station.id());
        int fuel = distil(all, station, time)[0];
        boolean basket = form.has("light_tank");
        // A light tank reaches only two thirds of the stock and costs three halves per unit.
        int flow = (int) Math.max(0, Math.min(basket ? fuel * 2 / 3 : fuel, form.tank() * 1000F - ship.fuel()));
        if (flow > 0) {
            ship.kit().setFuel(ship.fuel() + flow);
            row.putInt("fuel", fuel - (basket ? (flow * 3 + 1) / 2 : flow));
        }
        // Mends whole hull points only, up to the banked repairs; the clock is then moved back by
        // the unused points, so leftover repairs stay banked as in takeRations.
        int mended = (int) Math.max(0, Math.min(repairs(all, station, time), (float) Math.floor(form.hull() - ship.hull())));
        if (mended > 0) {
            ship.setHull(ship.hull() + mended);
            row.putLong("repair_at", time - (repairs(all, station, time) - mended)
                    * period(REPAIR_TICKS, speed(all, station, Work.WORKSHOP)));
        }
        // Nothing is saved or announced when neither fuel nor hull changed, and the null tells the
        // caller nothing happened.
        if (flow <= 0 && mended <= 0) {
            return null;
        }
        all.touched();
        // The ship's kit is synced and its record refreshed, so the new fuel and hull reach
        // clients and the saved ship data.
        ship.syncKit(true);
        ShipRecords.update(ship, true);
        level.playSound(null, pos, ModSounds.of("act.station.attend"), SoundSource.BLOCKS, 0.8F, 1.2F);
        return text("dock", Buckets.of(flow), mended);
    }

    /** The scheduled events the observatory forecasts. */
    private static final List<String> FORECAST = List.of(
            "solar_cme", "gamma_burst", "black_hole_merger", "comet");

    /** Ticks ahead of an event when the short forecast is given. */
    public static final int EARLY = 1200;
    /** The event times each station has already been told, so each warning goes out once. */
    private static final Map<String, Long> TOLD = new java.util.HashMap<>();

    /**
     * Warns observatory keepers of upcoming events: a day ahead when a Lunarian is gifted, then
     * shortly before; solar eruptions name the sun's bearing, and a mourner rings a bell and
     * passes the warning to players near the station.
     */
    static void forecast(net.minecraft.server.MinecraftServer server) {
        // Only events due within 24200 ticks, a day plus a margin, are considered, and events
        // already past are skipped.
        if (OwnStations.none()) {
            return;
        }
        var level = server.getLevel(SpaceMap.SOLAR_SYSTEM);
        if (level == null) {
            return;
        }
        long now = level.getOverworldClockTime();
        for (String id : FORECAST) {
            var due = EventSchedule.due(level, id);
            if (due == null || due - now <= 0 || due - now > 24200L) {
                continue;
            }
            var event = Component.translatable("event.unbound." + id + ".name");
            for (var station : OwnStations.of(server).all()) {
                // Only built stations with an observatory and an owner who is online get warnings.
                var holder = station.built() && station.has("observatory")
                        ? server.getPlayerList().getPlayer(station.owner()) : null;
                // A Lashkin doubles the short warning.
                long early = OwnCrew.has(OwnStations.of(server), station, "lashkin")
                        ? 2400L : EARLY;
                // Near means due within the short window plus FEED_EVERY; outside it only a gifted
                // Lunarian earns the day-ahead warning.
                boolean near = due - now <= early + FEED_EVERY;
                // TOLD.put returns the due time stored before, so a warning goes out only when
                // this key has not yet been told this due time; a rescheduled event is warned
                // again.
                if (holder == null || (!near && !OwnCrew.gifted(OwnStations.of(server), station, "lunarian"))
                        || due.equals(TOLD.put(id + "@" + station.id() + (near ? "" : "#day"), due))) {
                    continue;
                }
                if (!near) {
                    Notice.send(holder, Notice.Kind.CHANNEL, text("observatory.forecast_day", event));
                    holder.level().playSound(null, holder.blockPosition(), ModSounds.of("act.station.forecast"),
                            SoundSource.PLAYERS, 0.9F, 0.5F);
                    continue;
                }
                var body = SpaceMap.byId(station.body());
                boolean sky = body != null && SpaceMap.spaceOf(body).equals(SpaceMap.SOLAR_SYSTEM);
                if (id.equals("solar_cme") && sky) {
                    // The sun's bearing, from the keeper when in the system, else from the station.
                    var from = holder.level().dimension().equals(SpaceMap.SOLAR_SYSTEM)
                            ? holder.position() : station.center();
                    var bearing = SpaceMap.SUN.center().subtract(from);
                    // Bearing in degrees from atan2(-x, z), wrapped into 0..359: a sun straight
                    // along +z reads 0, and one along -x reads 90.
                    int degrees = Math.floorMod(Math.round(
                            (float) (Mth.atan2(-bearing.x, bearing.z) * Mth.RAD_TO_DEG)), 360);
                    Notice.send(holder, Notice.Kind.CHANNEL,
                            text("observatory.forecast_sun", event, degrees));
                } else {
                    Notice.send(holder, Notice.Kind.CHANNEL, text("observatory.forecast", event));
                }
                holder.level().playSound(null, holder.blockPosition(), ModSounds.of("act.station.forecast"),
                        SoundSource.PLAYERS, 0.9F, 0.7F);
                // A mourner rings a bell at the station and warns other players within 96 blocks.
                if (OwnCrew.has(OwnStations.of(server), station, "mourner")) {
                    // The mourner's warning reaches other players in the station's space within 96
                    // blocks of its center, and the bell plays at the center at volume 3.
                    var domain = Stations.byId(station.id());
                    var biome = domain == null ? null : server.getLevel(domain.space());
                    if (biome != null) {
                        for (var flier : biome.players()) {
                            if (flier != holder && flier.position().distanceToSqr(station.center()) < 96D * 96D) {
                                Notice.send(flier, Notice.Kind.CHANNEL, text("observatory.forecast", event));
                            }
                        }
                        biome.playSound(null, BlockPos.containing(station.center()),
                                ModSounds.of("act.station.forecast.bell"),
                                SoundSource.BLOCKS, 3F, 0.7F);
                    }
                }
                ProgressManager.grant(holder, "own_station/forecast");
            }
        }
    }

    /** The live pulse for players on own stations: greenhouse food, crew, drones, still air and refuelling nearby ships. */
    static void feed(net.minecraft.server.MinecraftServer server) {
        // Goes through every online player in a space level who stands at an own station (search
        // radius 2). The station store is loaded at most once per pass, and only when a work needs
        // it.
        if (OwnStations.none()) {
            return;
        }
        var players = server.getPlayerList().getPlayers();
        OwnStations all = null;
        for (int i = 0; i < players.size(); i++) {
            var player = players.get(i);
            if (SpaceMap.isSpace(player.level()) && player.level() instanceof ServerLevel level) {
                var over = OwnStations.at(level.dimension(), player.position(), 2);
                if (over != null) {
                    // Any player at a greenhouse station, not only the owner, gets one hunger
                    // point and 0.6 saturation whenever they need food.
                    if (over.has("greenhouse") && player.getFoodData().needsFood()) {
                        player.getFoodData().eat(1, 0.6F);
                    }
                    if (over.owner().equals(player.getUUID())) {
                        if (all == null) {
                            all = OwnStations.of(server);
                        }
                        var kept = all.get(over.id());
                        if (kept != null) {
                            OwnCrew.remember(player, all, kept);
                        }
                    }
                    if (over.has("crew") || over.has("drone_bay")) {
                        if (all == null) {
                            all = OwnStations.of(server);
                        }
                        var shift = all.get(over.id());
                        if (shift != null) {
                            OwnCrew.settle(level, all, shift);
                            OwnRoutes.pass(level, all, shift, level.getGameTime());
                        }
                    }
                    if (over.has("ringwoodite_still")) {
                        if (all == null) {
                            all = OwnStations.of(server);
                        }
                        var still = all.get(over.id());
                        if (still != null) {
                            breathe(player, all, still, level.getGameTime());
                        }
                    }
                    if (over.has("refinery")) {
                        if (all == null) {
                            all = OwnStations.of(server);
                        }
                        var station = all.get(over.id());
                        if (station != null) {
                            // Ships within 24 blocks of the player are refuelled only if they lack
                            // at least 100 fuel, are nearly still, are not assembling and the
                            // player may pilot them.
                            for (var ship : level.getEntitiesOfClass(ShipEntity.class,
                                    player.getBoundingBox().inflate(24))) {
                                float gap = ship.form().tank() * 1000F - ship.fuel();
                                if (gap < 100 || ship.getDeltaMovement().lengthSqr() > 0.01
                                        || ship.kit().assembling(level.getGameTime())
                                        || !ShipUpkeep.mayPilot(ship, player)) {
                                    continue;
                                }
                                // Fuel is re-read for each ship, so ships served later in the loop
                                // share what is left; light tanks get the same two-thirds reach
                                // and three-halves cost as in attend().
                                int fuel = distil(all, station, level.getGameTime())[0];
                                boolean basket = ship.form().has("light_tank");
                                int flow = (int) Math.min(basket ? fuel * 2 / 3 : fuel, gap);
                                if (flow > 0) {
                                    ship.kit().setFuel(ship.fuel() + flow);
                                    all.works(station.id()).putInt("fuel", fuel
                                            - (basket ? (flow * 3 + 1) / 2 : flow));
                                    all.touched();
                                    ship.syncKit(true);
                                    ShipRecords.update(ship, true);
                                    level.playSound(null, ship.blockPosition(),
                                            ModSounds.of("act.station.feed"), SoundSource.BLOCKS, 0.8F, 1.2F);
                                    Notice.send(player, Notice.Kind.DONE, text("dock", Buckets.of(flow), 0));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Whether the position lies at an own station with an observatory. */
    public static boolean observatory(Level level, BlockPos pos) {
        // Returns false at once when no own stations exist or the level is not space, before
        // searching 4 blocks around the block.
        if (OwnStations.none() || !SpaceMap.isSpace(level)) {
            return false;
        }
        var here = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4);
        return here != null && here.has("observatory");
    }

    /**
     * Writes the work's live values into the tag under "sw"; a missing station or work, or an
     * empty array, leaves the tag unchanged.
     */
    public static void probe(ServerLevel level, BlockPos pos, Work work, CompoundTag tag) {
        var here = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4);
        var all = OwnStations.of(level.getServer());
        var station = here == null ? null : all.get(here.id());
        if (station == null || !station.has(work.id())) {
            return;
        }
        int[] values = values(all, station, work, level.getGameTime());
        if (values.length > 0) {
            tag.putIntArray("sw", values);
        }
    }

    /** The live numbers of a work, for menus and probes. */
    public static int[] values(OwnStations all, OwnStation station, Work work, long time) {
        // Reading these values can advance and save the lazy clocks, since the refinery,
        // greenhouse, workshop and still tallies write their stamps. Storage counts the saved
        // non-empty slots, not the cached container.
        return switch (work) {
            case STORAGE -> new int[]{all.works(station.id()).getListOrEmpty("hold").size()};
            case GREENHOUSE -> new int[]{rations(all, station, time)};
            case OBSERVATORY -> Research.values(all, station, time);
            case REFINERY -> distil(all, station, time);
            case WORKSHOP -> new int[]{repairs(all, station, time)};
            case CREW -> new int[]{OwnCrew.count(all, station), EmitterRules.tier(station.level()).crew()};
            case DRONE_BAY -> OwnRoutes.values(all, station, time);
            case FORGE -> ZeroGForge.values(all, station, time);
            case RINGWOODITE_STILL -> still(all, station, time);
        };
    }

    /**
     * Each field falls back to 0 when the array is shorter than expected, so an empty array still
     * gives a complete line. The refinery expects {fuel, raw} and the still {coolant, air,
     * minerals}, matching values().
     */
    public static Component line(Work work, int[] values) {
        return switch (work) {
            case STORAGE -> text("storage.status", values.length > 0 ? values[0] : 0, 54);
            case GREENHOUSE -> text("greenhouse.status", values.length > 0 ? values[0] : 0, RATION_CAP);
            case OBSERVATORY -> Research.line(values);
            case REFINERY -> text("refinery.status", Buckets.number(values.length > 0 ? values[0] : 0F),
                    Buckets.number((float) FUEL_CAP), Buckets.of(values.length > 1 ? values[1] : 0F));
            case WORKSHOP -> text("workshop.status", values.length > 0 ? values[0] : 0, REPAIR_CAP);
            case CREW -> text("crew.status", values.length > 0 ? values[0] : 0,
                    values.length > 1 ? values[1] : 0);
            case DRONE_BAY -> text("drone_bay.status", values.length > 0 ? values[0] : 0,
                    values.length > 1 ? values[1] : 0, values.length > 2 ? values[2] : 0);
            case FORGE -> ZeroGForge.line(values);
            case RINGWOODITE_STILL -> text("ringwoodite_still.status",
                    Buckets.number(values.length > 0 ? values[0] : 0F), Buckets.number((float) COOLANT_CAP),
                    values.length > 1 ? values[1] : 0, AIR_CAP,
                    values.length > 2 ? values[2] : 0);
        };
    }

    /** Where a work stands in the world, or null if the layout has no spot for it. */
    public static @Nullable Vec3 spot(Station station, Work work) {
        // Converts the layout's local spot for the work into world coordinates; no layout, or no
        // spot under the work's id, gives null.
        var layout = station.layout();
        return layout != null && layout.spots().containsKey(work.id())
                ? station.toWorld(layout.spot(work.id())) : null;
    }
}
