package me.welbevik.unbound.space.rift;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModRealmSpace;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Interrift's anomalies. They show on the Sounder through a
 * {@link ScanSources} entry, and their timing resolves from the world clock.
 *
 * <h2>The four phenomena</h2>
 * <ul>
 *   <li><b>The Knot</b> — a place. Readings are taken by passing near it,
 *       one per eighth of the compass around it.</li>
 *   <li><b>The Drifting Seam</b> — an event. On a seam day one of four pocket
 *       islands opens; reaching it pays once per cycle.</li>
 *   <li><b>The Call of the First</b> — a place; observing it also counts as a
 *       visit to the Nest.</li>
 *   <li><b>The Void Tide</b> — an event. On a tide day a front sweeps toward
 *       +X; exposed players are hurt, ships lose hull, and void crystal grows
 *       around whoever it passes.</li>
 * </ul>
 */
public final class RiftAnomalies {

    public static final String KNOT = "knot";
    public static final String SEAM = "drifting_seam";
    public static final String CALL = "call_of_first";
    public static final String TIDE = "void_tide";

    public static final List<String> IDS = List.of(KNOT, SEAM, CALL, TIDE);

    /** The seam opens on cycle day 3 of every 10. */
    public static final long SEAM_PERIOD = 10L;

    /** The tide passes on cycle day 8 of every 12; day 7 is its eve. */
    public static final long TIDE_PERIOD = 12L;

    private static final int NOTICE_REWARD = 4;

    /** The Rift's own anomalies, used when the shared registry has none by that id. */
    private static final Map<String, Anomaly> OWN = Map.of(
            KNOT,
            new Anomaly(KNOT, Anomaly.Kind.PLACE, 0x9A7CFF, "rift/knot", 3, List.of("threshold")),
            SEAM,
            new Anomaly(SEAM, Anomaly.Kind.EVENT, 0xFF7AD8, "rift/drifting_seam", 2, List.of("pocket")),
            CALL,
            new Anomaly(CALL, Anomaly.Kind.PLACE, 0xFFB05C, "rift/call_of_first", 1, List.of("nest")),
            TIDE,
            new Anomaly(TIDE, Anomaly.Kind.EVENT, 0x7CE8D0, "rift/void_tide", 2, List.of("shelter")));

    static {
        ScanSources.register(RealmSpaces.INTERRIFT, RiftAnomalies::scan);
    }

    private RiftAnomalies() {
    }

    public static @Nullable Anomaly anomaly(String id) {
        Anomaly sound = Anomaly.byId(id);
        return sound != null ? sound : OWN.get(id);
    }

    /** Day number of the given game time, shifted by {@link #dayShift}. */
    public static long day(long gameTime) {
        // A day is 24000 ticks. floorDiv puts negative game times in the earlier day. dayShift is
        // added after the division and tickShift is not applied here, so the two offsets move
        // independently.
        return Math.floorDiv(gameTime, 24000L) + dayShift;
    }

    public static boolean seamDay(long day) {
        // The argument is a day number: every caller passes day(...), not raw ticks. Day 3, 13, 23
        // … are seam days.
        return Math.floorMod(day, SEAM_PERIOD) == 3L;
    }

    public static boolean tideEve(long day) {
        // Also takes a day number. Only the eve, day 7 of 12, makes the tide visible; the sweep
        // itself runs on day 8.
        return Math.floorMod(day, TIDE_PERIOD) == 7L;
    }

    public static boolean tideDay(long day) {
        return Math.floorMod(day, TIDE_PERIOD) == 8L;
    }

    // ---- Void Tide -----------------------------------------------------

    // Offsets added to the day count and to the time of day.
    public static volatile long dayShift;
    /**
     * Volatile so a change made on another thread is seen by the next read here.
     */
    public static volatile long tickShift;

    public static long tickOfDay(long gameTime) {
        return Math.floorMod(gameTime + tickShift, 24000L);
    }

    /** Time of day at which the front starts moving. */
    public static final long TIDE_START = 6000L;
    /** Front speed, blocks/tick. */
    public static final double TIDE_SPEED = 30.0;
    /** X at which the front starts; it moves toward +X. */
    public static final double TIDE_FROM = -18000.0;
    /** Ticks the front runs for. */
    private static final long TIDE_TICKS = 1200L;

    /** The front's X this tick, or NaN outside the tide's run. */
    public static double tideFront(long gameTime) {
        long delta = tickOfDay(gameTime) - TIDE_START;
        // Outside ticks 6000..7200 of a tide day there is no front.
        if (delta < 0 || delta > TIDE_TICKS || !tideDay(day(gameTime))) {
            return Double.NaN;
        }
        // The front runs from -18000 to +18000 over 1200 ticks. For example, 600 ticks in gives
        // -18000 + 600 × 30 = 0.
        return TIDE_FROM + delta * TIDE_SPEED;
    }

    /** Warn players the front is approaching, and sweep those it reaches. */
    static void tide(ServerLevel level) {
        long gameTime = level.getGameTime();
        if (!tideDay(day(gameTime))) {
            return;
        }
        // Warnings begin one full run before the front starts moving.
        long ticksIn = tickOfDay(gameTime) - TIDE_START;
        var players = level.players();
        // Before the start, from is the front's position projected backwards. At ticksIn = -1200
        // it is -54000.
        if (ticksIn >= -TIDE_TICKS && ticksIn <= TIDE_TICKS) {
            double from = TIDE_FROM + ticksIn * TIDE_SPEED;
            for (int i = 0; i < players.size(); i++) {
                // The cast truncates toward zero. A player already behind the front gets a
                // negative eta and no warning.
                long eta = (long) ((players.get(i).getX() - from) / TIDE_SPEED); // ticks; + means it's coming
                // Warns only while eta falls in 200..219, 400..419 or 600..619 ticks. The shown
                // count rounds to seconds: eta 600 gives (600 + 10) / 20 = 30.
                if (eta > 20 && eta <= 620 && Math.floorMod(eta, 200L) < 20) {
                    // Held in the HUD rather than sent once.
                    Notice.hold(players.get(i), Notice.Kind.WARN,
                            Component.translatable("anomaly.unbound.void.tide_soon", (eta + 10L) / 20L));
                }
            }
        }
        double front = tideFront(gameTime);
        if (Double.isNaN(front)) {
            return;
        }
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            // A band, not a line: everyone within the front's last 20 ticks of travel is swept.
            if (player.getX() <= front && player.getX() > front - TIDE_SPEED * 20) {
                swept(level, player);
            }
        }
    }

    /** True if a full block stands within 16 blocks on the -X side, at feet or head height. */
    static boolean sheltered(ServerLevel level, Entity cover) {
        final var cursor = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= 1; dy++) {
            for (int r = 1; r <= 16; r++) {
                // Only the -X side is checked because the front arrives from -X. An unloaded block
                // never counts as cover.
                cursor.set(Mth.floor(cover.getX()) - r, Mth.floor(cover.getY()) + dy, Mth.floor(cover.getZ()));
                if (level.isLoaded(cursor)
                        && level.getBlockState(cursor).isCollisionShapeFullBlock(level, cursor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Shelter check for the player, or for the vehicle they ride. */
    public static boolean shelteredFor(ServerPlayer player) {
        // A rider is judged by the vehicle's position, not their own.
        return sheltered(player.level(), player.getVehicle() != null ? player.getVehicle() : player);
    }

    /** The tide reaches a player: a sheltered one takes a reading, an exposed one
     *  is hurt or their ship loses a quarter of its hull. Void crystal then grows
     *  nearby. */
    private static void swept(ServerLevel level, ServerPlayer player) {
        Anomaly tide = anomaly(TIDE);
        Entity flying = player.getVehicle() != null ? player.getVehicle() : player;

        String k = "anomaly.unbound.void.";
        boolean cast = false;
        if (sheltered(level, flying)) {
            if (tide != null) {
                ProgressManager.grant(player, tide.key());
                ProgressManager.grant(player, tide.visitedKey());
                ProgressManager.grant(player, tide.deedKey("shelter"));
                // The reading id is day & 0xF. A second sweep on the same day is refused by
                // record, so cast is true at most once per day.
                cast = record(player, tide, (int) (day(level.getGameTime()) & 0xF));
            }
            // tide.collected is only evaluated when cast is true, and cast can only be true when
            // tide is non-null.
            Notice.send(player, Notice.Kind.DONE,
                    cast
                            ? Component.translatable(k + "tide_cast", tide.collected(ProgressManager.of(player)), tide.data())
                            : Component.translatable(k + "tide_passed"));
        } else {
            Notice.send(player, Notice.Kind.WARN, Component.translatable(k + "tide_hit"));
            // A ship rider takes hull loss instead of the 8 magic damage.
            if (flying instanceof ShipEntity ship) {
                // A quarter of the form's hull, never below 1.
                ship.setHull(Math.max(1, ship.hull() - ship.form().hull() * 0.25F));
                ship.syncKit(true);
            } else {
                // The key and visited grants below still happen for an exposed player, but the
                // shelter deed and the reading do not.
                player.hurtServer(level, level.damageSources().magic(), 8.0F);
            }
            if (tide != null) {
                ProgressManager.grant(player, tide.key());
                ProgressManager.grant(player, tide.visitedKey());
            }
        }
        level.playSound(null, player.blockPosition(), ModSounds.of("act.rift.tide"), SoundSource.AMBIENT, 0.7F, 0.5F);

        // Grow up to five void crystals on open ground around the player, away from stations.
        RandomSource random = player.getRandom();
        final var cursor = new BlockPos.MutableBlockPos();
        int grown = 0;
        for (int tries = 0; tries < 48 && grown < 5; tries++) {
            // nextInt(49) gives offsets of -24..24 around the player or their vehicle.
            int x = Mth.floor(flying.getX()) + random.nextInt(49) - 24;
            int z = Mth.floor(flying.getZ()) + random.nextInt(49) - 24;
            // Each column is scanned from 12 above down to 19 below. The first full block with air
            // on top is the surface.
            for (int y = Mth.floor(flying.getY()) + 12; y > Mth.floor(flying.getY()) - 20; y--) {
                cursor.set(x, y, z);
                if (!level.isLoaded(cursor)) {
                    break;
                }
                if (level.getBlockState(cursor).isCollisionShapeFullBlock(level, cursor)
                        && level.getBlockState(cursor.above()).isAir()) {
                    // A surface within 12 blocks of a station grows nothing, but the column is
                    // still used up by the break below.
                    if (Stations.near(level.dimension(), x, y, z, 12.0) == null) {
                        level.setBlockAndUpdate(cursor.above(), ModRealmSpace.VOID_CRYSTAL.get().defaultBlockState());
                        grown++;
                    }
                    break;
                }
            }
        }
    }

    // ---- Drifting Seam -------------------------------------------------

    /** Distance within which a player makes a pocket island update. */
    private static final double POCKET_NEAR = 300.0;

    /** Which pocket the seam brought this cycle, or -1 off a seam day. */
    public static int pocketOf(long day) {
        // Given a day number, this is the cycle index mod 4. Day 23 is cycle 2, pocket 2; day 43
        // is cycle 4, pocket 0.
        return seamDay(day) ? (int) Math.floorMod(Math.floorDiv(day, SEAM_PERIOD), 4L) : -1;
    }

    /** Opens or clears pocket islands near players, and rewards players who
     *  reach the open one. */
    static void pocket(ServerLevel level) {
        long day = day(level.getGameTime());
        // pocketOf takes the day number here, not raw ticks.
        int active = pocketOf(day);
        long cycle = Math.floorDiv(day, SEAM_PERIOD);
        var players = level.players();
        for (int i = 0; i < RiftSites.POCKETS.length; i++) {
            Vec3 pocket = RiftSites.POCKETS[i];
            boolean near = false;
            for (int j = 0; j < players.size() && !near; j++) {
                near = players.get(j).distanceToSqr(pocket) < POCKET_NEAR * POCKET_NEAR;
            }
            // The block one below the pocket point is the presence test: anything not air means
            // the island stands.
            BlockPos seat = BlockPos.containing(pocket.x, pocket.y - 1, pocket.z);
            if (!near || !level.isLoaded(seat)) {
                continue; // nobody near, or not loaded
            }
            boolean there = !level.getBlockState(seat).isAir();
            boolean due = i == active;
            // Only started when its state differs from the one this cycle wants. No new start
            // happens while PocketIsland.working is true.
            if (there != due && !PocketIsland.working(level) && PocketIsland.loaded(level, i)) {
                PocketIsland.start(level, i, due, cycle);
            }
            if (due && there) {
                Anomaly seam = anomaly(SEAM);
                for (int p = 0; p < players.size(); p++) {
                    ServerPlayer player = players.get(p);
                    // Pays once per player per cycle.
                    if (seam != null && player.distanceToSqr(pocket) <= 7 * 7
                            && ProgressManager.grant(player, seam.key() + "/pocket/" + cycle)) {
                        ProgressManager.grant(player, seam.key());
                        ProgressManager.grant(player, seam.visitedKey());
                        ProgressManager.grant(player, seam.deedKey("pocket"));
                        // The reading id is cycle & 0xF, so ids repeat every 16 cycles.
                        record(player, seam, (int) (cycle & 0xF));
                        Item sigil = BuiltInRegistries.ITEM.getValue(ModCommon.id("condensed_void"));
                        player.getInventory().placeItemBackInInventory(new ItemStack(sigil, 4), Prediction.SERVER_ONLY);
                        player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.VOID_SHARD.get(), 6), Prediction.SERVER_ONLY);
                        Notice.send(player, Notice.Kind.DONE, Component.translatable("anomaly.unbound.void.pocket"));
                        level.playSound(null, player.blockPosition(), ModSounds.of("act.rift.pocket"), SoundSource.PLAYERS, 1.0f, 1.4f);
                    }
                }
            }
        }
    }

    // ---- Predicted contract --------------------------------------------

    /** Whether a phenomenon can be seen on the given day. {@code blind_spot}
     *  is always visible. */
    public static boolean visible(String id, long day) {
        return switch (id) {
            case SEAM -> seamDay(day);
            case TIDE -> tideEve(day);
            case "blind_spot" -> true;
            // KNOT and CALL are always visible. An unknown id is never visible.
            default -> IDS.contains(id);
        };
    }

    public static void init() {
        // Loading the class runs the static block that registers the scan source.
    }

    // ---- Scan ------------------------------------------------------------

    private static void scan(ServerLevel level, ServerPlayer player, Vec3 where, double range, Consumer<ScanMark> emit) {
        Vec3 knot = RealmSpaces.KNOT;
        double dx = where.x - knot.x;
        double dz = where.z - knot.z;
        // The distance is horizontal only; the Y difference is ignored.
        double distance = Math.sqrt(dx * dx + dz * dz);
        int pocket = pocketOf(day(level.getGameTime()));
        // The open pocket shows to players who already know the seam.
        Anomaly ecko = anomaly(SEAM);
        if (pocket >= 0 && ecko != null && ProgressManager.of(player).has(ecko.key())) {
            Vec3 p = RiftSites.POCKETS[pocket];
            emit.accept(new ScanMark(ScanMark.Kind.CACHE, p.x, p.y, p.z, ecko.text("name"), ecko.text("scan"), 1.2f));
        }

        Anomaly knotA = anomaly(KNOT);
        if (knotA == null) {
            return;
        }
        // Being near the knot takes a reading for the compass eighth the player stands in.
        if (distance < 1000) {
            // atan2 + π lies in 0..2π, and dividing by π/4 gives 0..8. The & 7 folds the single
            // value 8 back to 0. A player due +X of the knot has angle 0, so sector 4.
            int sector = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI / 4)) & 7;
            record(player, knotA, sector);
        }
        // The knot's mark needs both range and the knot already being known. A player can
        // therefore take readings before the mark is shown.
        if (distance < 1000 + range && ProgressManager.of(player).has(knotA.key())) {
            emit.accept(new ScanMark(ScanMark.Kind.OTHER, knot.x, knot.y, knot.z, knotA.text("name"), knotA.text("scan"), 1.4f));
        }
    }

    /** A new reading for a player; false if this one was already taken or the
     *  anomaly is fully read. */
    static boolean record(ServerPlayer player, Anomaly anomaly, int id) {
        int collected = anomaly.collected(ProgressManager.of(player));
        // Checked before the sector key is granted, so a fully read anomaly records nothing new.
        // Readings count distinct ids, not specific ones: the knot needs any 3 of 8 sectors.
        if (collected >= anomaly.data() || !ProgressManager.grant(player, anomaly.key() + "/sector/" + id)) {
            return false;
        }
        ProgressManager.grant(player, anomaly.key());
        ProgressManager.grant(player, anomaly.dataKey(collected + 1));
        // Completing the anomaly pays a bonus.
        int paid = collected + 1 >= anomaly.data() && ProgressManager.grant(player, anomaly.studiedKey())
                ? NOTICE_REWARD : 0;
        int shards = 1 + paid;
        player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.VOID_SHARD.get(), shards), Prediction.SERVER_ONLY);
        Notice.progress(player, Component.translatable("anomaly.unbound.void.cast", collected + 1, anomaly.data()),
                collected + 1, anomaly.data());
        // The pitch rises with each reading. With data 3 it goes 0.5, 0.7, 0.9.
        player.level().playSound(null, player.blockPosition(), ModSounds.of("act.rift.cast"), SoundSource.PLAYERS, 0.9f, 0.5f + 0.2f * collected);
        return true;
    }

    /** A player observes a visible phenomenon: its key is granted, paying shards
     *  the first time; the call also marks the Nest visited. */
    public static void observe(ServerPlayer player, String id) {
        Anomaly anomaly = anomaly(id);
        // IDS is checked as well as visible, so blind_spot cannot be observed even though it is
        // always visible.
        if (anomaly == null || !IDS.contains(id) || !visible(id, day(player.level().getGameTime()))) {
            return;
        }
        if (CALL.equals(id)) {
            // The Nest visit is granted on every valid observation, even when the call's key is
            // already held.
            ProgressManager.grant(player, Stations.visitKey(RiftEnd.NEST));
        }
        if (ProgressManager.grant(player, anomaly.key())) {
            player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.VOID_SHARD.get(), 4), Prediction.SERVER_ONLY);
        }
    }

}
