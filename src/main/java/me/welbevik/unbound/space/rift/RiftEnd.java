package me.welbevik.unbound.space.rift;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.SunderedRecordPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.world.GravityPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Sundered's End: the interrift realm's stations, its per-level tick
 * (anomalies, the enderhome's messengers, the first nest's wyrmlings) and
 * the six sundered records.
 */
public final class RiftEnd {

    /**
     * Record indices run 1..6 and each maps to one bit of an int mask, so all six read gives 63.
     */
    public static final int RECORDS = 6;
    /** Void Shards paid for each newly read record. */
    private static final int RECORD_REWARD = 2;
    /**
     * Granted once the read mask reaches 63, which means all six records are read.
     */
    public static final String RECORDS_KEY = "record/sundered/all";

    /** The arrival site: the shard plain. */
    public static final Station SHARDS = Stations.add(Stations.at(
            "sundered_shards", RealmSpaces.INTERRIFT, "sundered", "",
            RealmSpaces.END.body(), RealmSpaces.SHARDS, 96.0, 70.0, 0x8CE8D8));

    // the wander way ---------------------------------------------------------

    /** Horizontal radius around the knot in which its anomaly is entered. */
    public static final double KNOT_RADIUS = 1000.0;

    /** The threshold station at the knot. */
    public static final Station THRESHOLD = Stations.add(Stations.at(
            "loom_threshold", RealmSpaces.INTERRIFT, "ringwright", "",
            RealmSpaces.END.body(), RealmSpaces.KNOT, 40.0, 52.0, 0x8CFFD8));
    /** Visit reward: Void Shards paid on first entering an anomaly. */
    private static final int VISIT_REWARD = 12;

    /** The first nest: low gravity. */
    public static final Station NEST = Stations.add(Stations.at(
            "first_nest", RealmSpaces.INTERRIFT, "first", "", RealmSpaces.END.body(), RiftSites.NEST, 80.0, 70.0, 0xD9A8FF));

    // the enderhome ----------------------------------------------------------

    /** The enderhome: near-standard gravity. */
    public static final Station HOME = Stations.add(Stations.at(
            "enderhome", RealmSpaces.INTERRIFT, "messenger", "", RealmSpaces.END.body(), RiftSites.HOME, 84.0, 60.0, 0xE0A0FF));
    /** Cap on endermen around the home, and the number of named
     *  messenger spots in its layout. */
    private static final int MESSENGERS = 8;
    /** Distance within which a player makes messengers arrive. */
    private static final double HOME_NEAR = 120.0;

    // the first nest ---------------------------------------------------------

    /** Clutch positions, relative to the nest station. */
    private static final Vec3[] CLUTCH = {
            new Vec3(-9, 3, -14), new Vec3(-6, 3, -17), new Vec3(-11, 3, -18),
            new Vec3(8, 3, -12), new Vec3(11, 3, -15),
    };
    /** Most wyrmlings a hatching tops the nest up to. */
    private static final int WYRMLINGS = 4;
    /** Below this many living wyrmlings the nest hatches fresh ones. */
    private static final int WYRMLINGS_LOW = 2;
    /** Ticks between hatchings: 45 seconds. */
    private static final long HATCH_REST = 900L;
    /**
     * Compared squared against distance to the nest site. Only non-spectator players count.
     */
    private static final double NEST_NEAR = 110.0;
    /** Per level, the game time before which no new hatching happens. */
    private static final Map<ServerLevel, Long> HATCH =
            new WeakHashMap<>();

    static {
        // The low-gravity zone reaches 30 blocks past the station radius, so players feel it
        // before they reach the station proper.
        GravityPlaces.add(RealmSpaces.INTERRIFT, NEST.center(), NEST.radius() + 30, 0.5f);
        GravityPlaces.add(RealmSpaces.INTERRIFT, HOME.center(), HOME.radius() + 30, 0.8f);
    }

    /** The anomaly wiring to register. */
    public static void init() { RiftAnomalies.init(); }

    /**
     * Holds only static state and ticks, never instantiated.
     */
    private RiftEnd() {}

    /** Server per-level tick. */
    public static void tick(ServerLevel level) {
        // Every other level returns here, so none of the rift work below runs outside the
        // interrift.
        if (!level.dimension().equals(RealmSpaces.INTERRIFT)) return;

        RiftAnomalies.tide(level);
        RiftAnomalies.pocket(level);

        List<ServerPlayer> players = level.players();
        // Both scans run once per 100 ticks (5 seconds). Phases 7 and 67 are 60 ticks apart, so
        // they never share a tick.
        if (level.getGameTime() % 100L == 7L) messengers(level, players);
        // offset from the messengers
        if (level.getGameTime() % 100L == 67L) wyrmlings(level, players);
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            nest(level, p);
            // the home deed: only standing on the ground near the home counts
            if (p.onGround() && !p.isPassenger()
                    && p.distanceToSqr(RiftSites.HOME) < 95 * 95)
                ProgressManager.grant(p, "planetoid/enderhome");

            // the wander way: near the knot
            double dx = p.getX() - RealmSpaces.KNOT.x, dz = p.getZ() - RealmSpaces.KNOT.z;
            // Squared horizontal distance only; height is ignored for entering the knot. 1000
            // squared matches KNOT_RADIUS.
            double d2 = dx * dx + dz * dz;
            if (d2 > 1000 * 1000) continue;
            Anomaly knot = RiftAnomalies.anomaly("knot");
            // A missing knot anomaly ends the whole tick, so players later in the list get no nest
            // check this tick.
            if (knot == null) return;

            // first visit grants the page and pays
            if (ProgressManager.grant(p, knot.visitedKey())) {
                ProgressManager.grant(p, knot.key());
                p.getInventory().placeItemBackInInventory(
                        new ItemStack(ModItems.VOID_SHARD.get(), VISIT_REWARD),
                        net.minecraft.util.Prediction.SERVER_ONLY);
                Notice.send(p, Notice.Kind.HINT,
                        Component.translatable(knot.text("entered")));
            }
            // and the threshold deed: standing on the ground close to the knot
            if (d2 < 45 * 45 && Math.abs(p.getY() - RealmSpaces.KNOT.y) < 60 && p.onGround()
                    && ProgressManager.grant(p, knot.deedKey("threshold"))) {
                Notice.send(p, Notice.Kind.HINT, Component.translatable(knot.text("threshold")));
                level.playSound(null, p.blockPosition(),
                        ModSounds.of("act.rift.threshold"), SoundSource.PLAYERS, 0.9f, 0.5f);
            }
        }
    }

    // the first nest ---------------------------------------------------------

    private static void nest(ServerLevel level, ServerPlayer p) {
        // 110 squared, the same radius as NEST_NEAR.
        if (p.distanceToSqr(RiftSites.NEST) > NEST_NEAR * NEST_NEAR) return;
        if (p.onGround() && !p.isPassenger())
            ProgressManager.grant(p, "planetoid/nest");
        Anomaly call = RiftAnomalies.anomaly("call_of_first");
        if (call == null) return;

        // first visit grants the page and pays
        if (ProgressManager.grant(p, call.visitedKey())) {
            ProgressManager.grant(p, call.key());
            p.getInventory().placeItemBackInInventory(
                    new ItemStack(ModItems.VOID_SHARD.get(), VISIT_REWARD),
                    net.minecraft.util.Prediction.SERVER_ONLY);
            Notice.send(p, Notice.Kind.HINT, Component.translatable(call.text("entered")));
            level.playSound(null, p.blockPosition(),
                    ModSounds.of("act.rift.nest"), SoundSource.PLAYERS, 0.5f, 0.5f);
        }
        // and the nest deed: standing on the ground in it
        if (p.onGround() && !p.isPassenger()
                && ProgressManager.grant(p, call.deedKey("nest"))) {
            ProgressManager.grant(p, call.dataKey(1));
            ProgressManager.grant(p, call.studiedKey());
        }
    }

    // the enderhome: Ender Messengers ----------------------------------------

    /** Spawns one enderman at a random named messenger spot while a
     *  player is near and the home is under its cap. */
    private static void messengers(ServerLevel level,
                                   List<ServerPlayer> players) {
        boolean near = false;
        // Stops at the first player inside HOME_NEAR; spectators count here too.
        for (int i = 0; i < players.size() && !near; i++)
            near = players.get(i).distanceToSqr(RiftSites.HOME) < HOME_NEAR * HOME_NEAR;
        StationLayout geom = HOME.layout();
        if (!near || geom == null) return;

        // cap against all endermen in the home's box
        AABB box = AABB.ofSize(RiftSites.HOME, 190, 110, 170);
        if (level.getEntities(EntityTypes.ENDERMAN, box, e -> true).size()
                >= MESSENGERS) return;

        // Picks messenger_0 to messenger_7. If the layout lacks the chosen spot, nothing spawns
        // this round and there is no retry.
        String spot = "messenger_" + level.getRandom().nextInt(MESSENGERS);
        if (!geom.spots().containsKey(spot)) return;
        Vec3 pos = HOME.toWorld(geom.spot(spot));
        BlockPos base = BlockPos.containing(pos);
        // Skipped in an unloaded chunk or unless the feet block and the block two above are air.
        if (!level.isLoaded(base) || !level.getBlockState(base).isAir()
                || !level.getBlockState(base.above(2)).isAir()) return;

        Enderman e = EntityTypes.ENDERMAN.create(
                level, EntitySpawnReason.EVENT);
        if (e != null) {
            e.snapTo(pos.x, pos.y, pos.z,
                    level.getRandom().nextFloat() * 360f, 0f);
            level.addFreshEntity(e);
        }
    }

    // the nest: wyrmling hatchings -------------------------------------------

    /** Hatches two or three wyrmlings at the clutch when a player is near,
     *  fewer than {@link #WYRMLINGS_LOW} live there and the rest is over. */
    private static void wyrmlings(ServerLevel level, List<ServerPlayer> players) {
        boolean near = false;
        for (int i = 0; i < players.size() && !near; i++) {
            ServerPlayer p = players.get(i);
            near = !p.isSpectator() && p.distanceToSqr(RiftSites.NEST) < NEST_NEAR * NEST_NEAR;
        }
        EntityType<?> type = ModEntities.creature("void_wyrmling");
        long now = level.getGameTime();
        // A level with no entry defaults to 0, so its first hatching is never held back.
        if (!near || type == null || RiftEnd.NEST.layout() == null
                || now < HATCH.getOrDefault(level, 0L))
            return;
        // Only living wyrmlings inside this 260 by 160 by 260 box around the nest count.
        AABB box = AABB.ofSize(RiftSites.NEST, 260, 160, 260);
        int here = level.getEntities(type, box, Entity::isAlive).size();
        if (here >= WYRMLINGS_LOW) return;
        // The rest starts before any spawn, so a round where every spawn is skipped still waits
        // the full 900 ticks.
        HATCH.put(level, now + HATCH_REST);
        // With 0 or 1 already living, this is 2 or 3. For example, here = 1 gives min(3, 2..3).
        int n = Math.min(WYRMLINGS - here, 2 + level.getRandom().nextInt(2));
        for (int i = 0; i < n; i++) {
            // Clutch spots are drawn with repetition, so two wyrmlings may share one.
            Vec3 at = RiftEnd.NEST.toWorld(CLUTCH[level.getRandom().nextInt(CLUTCH.length)]);
            // Unloaded spots are skipped without a retry, so a hatching can yield fewer than
            // planned.
            if (!level.isLoaded(BlockPos.containing(at))) continue;

            // The cast requires the void_wyrmling type to create a Creature.
            Creature cr = (Creature) type.create(
                    level, EntitySpawnReason.EVENT);
            if (cr == null) continue;
            cr.arrive(Creature.Arrival.EVENT);
            // spawn above the clutch so they drop into the nest
            cr.snapTo(at.x + level.getRandom().nextDouble() * 2 - 1, at.y + 4 + i,
                    at.z + level.getRandom().nextDouble() * 2 - 1,
                    level.getRandom().nextFloat() * 360f, 0f);
            level.addFreshEntity(cr);
            level.sendParticles(new me.welbevik.unbound.creature.boss
                            .BossParticle(me.welbevik.unbound.creature.boss.BossParticle.Kind.EGGSHELL, 0xE6D8FF, 1.3f),
                    true, false, at.x, at.y + 1, at.z, 18, 0.8, 0.6, 0.8, 0.12);
            level.sendParticles(new me.welbevik.unbound.creature.boss
                            .BossParticle(me.welbevik.unbound.creature.boss.BossParticle.Kind.RING, 0xC070FF, 2.4f),
                    true, false, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(new me.welbevik.unbound.creature.boss
                            .BossParticle(me.welbevik.unbound.creature.boss.BossParticle.Kind.WISP, 0xB070F0, 1.0f),
                    true, false, at.x, at.y + 1.5, at.z, 6, 0.9, 0.7, 0.9, 0.02);
            level.playSound(null, at.x, at.y, at.z,
                    ModSounds.of("act.rift.hatch"), SoundSource.HOSTILE, 1.4f, 0.7f);
            level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.ENDER_DRAGON_GROWL),
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.5f, 1.9f);
        }
    }

    // the records ------------------------------------------------------------

    /** The progress key of record {@code i}. */
    public static String recordKey(int i) { return "record/sundered/" + i; }

    /** The records read, as a bitmask (bit 0 is record 1). */
    public static int read(ServerPlayer player) {
        // Record i sets bit i - 1. For example, records 1 and 3 give 0b101 = 5.
        int mask = 0;
        for (int i = 1; i <= RECORDS; i++)
            if (ProgressManager.of(player).has(recordKey(i))) mask |= 1 << (i - 1);
        return mask;
    }

    /** A record was read: grant it, pay, sync. */
    public static void read(ServerPlayer player, BlockPos pos, int index) {
        // Out-of-range indices are dropped with no reply.
        if (index < 1 || index > RECORDS) return;
        // 64 is 8 squared: the player must be within 8 blocks of the block centre.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;

        // A repeat read grants nothing new, and fresh stays false.
        boolean fresh = ProgressManager.grant(player, recordKey(index));
        // The mask is taken after the grant, so it already includes this record.
        int mask = read(player);
        if (fresh) {
            player.getInventory().placeItemBackInInventory(
                    new ItemStack(ModItems.VOID_SHARD.get(), RECORD_REWARD),
                    net.minecraft.util.Prediction.SERVER_ONLY);
            player.level().playSound(null, pos, ModSounds.of("act.rift.record"), SoundSource.BLOCKS, 1f, 0.6f);
            // 63 holds only while RECORDS is 6.
            if (mask == 63) ProgressManager.grant(player, RECORDS_KEY);
        }
        // Sent on every valid read, repeats included, so the client always gets the current mask.
        Services.NETWORK.sendToPlayer(player, new SunderedRecordPayload(index, mask, fresh));
    }
}
