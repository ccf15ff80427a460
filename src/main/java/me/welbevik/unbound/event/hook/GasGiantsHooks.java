/*
 * Carries out the server-side effects of the gas giant events and builds their terrain. run hands
 * each named event to a handler. The handler looks up the running event and lists its sites
 * (impacts, sprites, towers, blooms, bergs, columns, scooters) near each given player. It then
 * damages, knocks back, slows or rewards entities, or places blocks. A per-call set of site ids
 * makes a site near two players act once. Built terrain goes through GasGiantsFormations, whose
 * keyed base values hold each site's ground height and built layer count, so growth picks up where
 * it stopped. The static maps carry state between calls: tick expires scooter drops and clears the
 * per-site maps when they grow large, and forget drops a leaving player's charge. next only reads,
 * and predicts where a hook's next occurrence will be.
 */
package me.welbevik.unbound.event.hook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side effects of the gas giant events: what each running event does
 * to the players near it, the terrain it builds through
 * {@link GasGiantsFormations}, and where its next occurrence will be.
 */
public final class GasGiantsHooks {
    /**
     * Event names matched by run and next. They also prefix the keys in TOUCHED, HELD and the
     * formation store, as in "ring_spokes/<grain id>".
     */
    public static final String COMET = "comet_impact";
    public static final String SPRITES = "jovian_sprites";
    public static final String WHITE_SPOT = "great_white_spot";
    public static final String SPOKES = "ring_spokes";
    public static final String FROST = "methane_frost";
    public static final String AURORA = "uranian_aurora";
    public static final String BERGS = "diamond_bergs";
    public static final String SCOOTER = "scooter";

    /** How far around each player sites are searched, in blocks. */
    private static final double REACH = 64.0;

    /**
     * Maps "<event>/<site id>" to the UUIDs that site has already affected, so a sprite ring or a
     * spoke grain acts on each entity once. tick clears it once it holds more than 4096 keys.
     */
    private static final Map<String, Set<UUID>> TOUCHED = new HashMap<>();
    /**
     * Counts the calls a player has spent under an aurora column, keyed "uranian_aurora/<column
     * id>/<uuid>". It is cleared together with TOUCHED.
     */
    private static final Map<String, Integer> HELD = new HashMap<>();
    /**
     * Spoke static charge per player. Weak keys let a dropped player object fall out of the map.
     * spokes only keeps entries whose charge is above zero, and forget removes them explicitly.
     */
    private static final Map<ServerPlayer, Integer> STATIC = new WeakHashMap<>();

    /** Items dropped by the scooter, discarded again once they expire. */
    private static final Map<ServerLevel, List<Fleeting>> FLEETING = new WeakHashMap<>();
    /**
     * The weak reference keeps an item that has despawned or been picked up from being held alive
     * by this list. until is the game time at which tick discards the item.
     */
    private record Fleeting(WeakReference<ItemEntity> item, long until) {}
    /**
     * 600 ticks, 30 seconds at the standard 20 ticks per second.
     */
    private static final int FLEETING_LIFE = 600;
    /**
     * Each scooter drops once every 160 game ticks, its phase shifted by its id.
     */
    private static final int SCOOTER_DROP = 160;

    private GasGiantsHooks() {}

    /** Drop a player's per-hook state (static charge) when they leave. */
    public static void forget(ServerPlayer player) {
        // A no-op for players that have no charge entry.
        STATIC.remove(player);
    }

    /**
     * Returns false only for a name with no handler. Any known name returns true, even when its
     * handler finds no running event and does nothing. Only the stench uses strength, and it is
     * the only handler that does not look up an Events.Active.
     */
    public static boolean run(ServerLevel level, String name, float strength, List<ServerPlayer> players) {
        switch (name) {
            case COMET -> comet(level, players);
            case SPRITES -> sprites(level, players);
            case WHITE_SPOT -> towers(level, players);
            case SPOKES -> spokes(level, players);
            case FROST -> frost(level, players);
            case AURORA -> aurora(level, players);
            case BERGS -> bergs(level, players);
            case SCOOTER -> scooter(level, players);
            case "sulfide_stench" -> stench(level, players, strength);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Per-tick upkeep: formations, expiring scooter drops, and keeping the
     * per-site memory bounded.
     */
    public static void tick(ServerLevel level) {
        // Formation upkeep runs before scooter expiry, and on every tick, not only while an event
        // runs.
        GasGiantsFormations.tick(level);

        // Expire the scooter's drops.
        var fleeting = FLEETING.get(level);
        if (fleeting != null && !fleeting.isEmpty()) {
            long now = level.getGameTime();
            // An explicit iterator allows entries to be removed while the list is being walked.
            for (Iterator<Fleeting> it = fleeting.iterator(); it.hasNext(); ) {
                Fleeting f = it.next();
                ItemEntity item = f.item().get();
                // Items already gone, or collected by the GC, are only unlisted. Live items past
                // their time are discarded first.
                if (item == null || item.isRemoved()) {
                    it.remove();
                } else if (now >= f.until()) {
                    item.discard();
                    it.remove();
                }
            }
        }

        // Once a minute, forget everything if the memory has grown too large.
        if (level.getGameTime() % 1200 == 0 && (TOUCHED.size() > 4096 || HELD.size() > 4096)) {
            TOUCHED.clear();
            HELD.clear();
        }
    }

    // -- weather -------------------------------------------------------------

    private static void comet(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, COMET);
        if (active == null) return;
        long t = level.getGameTime();
        // Keyed by impact id. Without it, two players near one impact would blast it twice in the
        // same tick.
        Set<Long> drawn = new HashSet<>();   // players overlap: handle each site once
        for (ServerPlayer p : players) {
            // Passing t as both time bounds limits the query to impacts due at this game time;
            // next uses the same two bounds as a future window. Each impact therefore blasts on a
            // single tick.
            for (GasGiantsSites.Impact s : GasGiantsSites.impacts(
                    active, p.getX(), p.getZ(), REACH, t, t)) {
                if (drawn.add(s.id())) blast(level, s);
            }
        }
    }

    /**
     * The impact: burns and throws back whatever stands near it, then scatters
     * pieces of the comet.
     */
    private static void blast(ServerLevel level, GasGiantsSites.Impact site) {
        // An unloaded chunk would give a meaningless surface height, so the impact is skipped
        // there.
        if (!Loaded.chunkAt(level, site.x(), site.z())) return;
        double cx = site.x() + 0.5, cz = site.z() + 0.5;
        double y = surface(level, site.x(), site.z()) + 1;
        float r = 7;
        // A 14-wide box from 4 below to 5 above the spot. The distance test below trims it to a
        // circle of radius 7.
        AABB box = new AABB(cx - r, y - 4, cz - r, cx + r, y + 5, cz + r);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double dx = e.getX() - cx, dz = e.getZ() - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > r || e.isSpectator()) continue;
            // near is 1 at the centre and 0 at the rim. At d = 3.5, near is 0.5: damage is max(1,
            // 3) = 3, outward push 0.95 and lift 0.525. Near the rim the damage bottoms out at 1.
            float near = (float) (1 - d / r);
            e.hurtServer(level, level.damageSources().explosion(null, null), Math.max(1, 6 * near));
            e.igniteForSeconds(3);
            // Within 0.01 of the centre the outward direction is undefined, so the entity only
            // gets the lift.
            shove(e, (d < 0.01 ? new Vec3(0, 0, 0)
                    : new Vec3(dx / d, 0, dz / d)).scale(0.5 + 0.9 * near)
                    .add(0, 0.35 + 0.35 * near, 0));
        }
        // Drops one or two stardust. Sixty percent of the time it also drops one ammonia crystal,
        // or two with a further 30% chance.
        var r2 = level.getRandom();
        drop(level, cx, y + 1.5, cz, "stardust", 1 + r2.nextInt(2), r2, 0.32);
        if (r2.nextFloat() < 0.6f)
            drop(level, cx, y + 1.5, cz, "ammonia_crystal",
                    1 + (r2.nextFloat() < 0.3f ? 1 : 0), r2, 0.32);
    }

    /**
     * Expanding rings that zap grounded entities and reward players who jump
     * over them.
     */
    private static void sprites(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, SPRITES);
        if (active == null) return;
        long t = level.getGameTime();
        // Include sprites that flashed recently enough to still be ringing.
        long gate = t - 30 - (long) Math.ceil(40.0) - 2;
        Set<Long> drawn = new HashSet<>();
        for (ServerPlayer p : players)
            for (GasGiantsSites.Sprite sp : GasGiantsSites.sprites(
                    active, p.getX(), p.getZ(), REACH, gate, t))
                if (drawn.add(sp.id())) ring(level, sp, t);
    }

    private static void ring(ServerLevel level, GasGiantsSites.Sprite sp, long now) {
        // A negative radius means the ring is not visible at this time.
        float r = sp.radius(now);
        if (r < 0) return;   // not ringing now
        if (!Loaded.chunkAt(level, sp.x(), sp.z())) return;
        // The live band is half a block thick: only inner < d <= r counts. At r = 5 that is 4.5 <
        // d <= 5. As the ring widens it sweeps over each entity in its path.
        float inner = r - 0.5f;
        double cx = sp.x() + 0.5, cz = sp.z() + 0.5;
        int floor = surface(level, sp.x(), sp.z());
        // Reaches 24 blocks above and below the ground at the centre. The per-entity height test
        // below is what decides whether an entity is hit.
        AABB box = new AABB(cx - (r + 1), floor - 24, cz - (r + 1), cx + (r + 1), floor + 24, cz + (r + 1));
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double d = Math.hypot(e.getX() - cx, e.getZ() - cz);
            if (d > r || d <= inner || e.isSpectator()) continue;
            // Only near the ground under the entity.
            double h = e.getY() - surface(level, e.getBlockX(), e.getBlockZ());
            if (h < -0.25 || h > 2.5) continue;
            String key = SPRITES + "/" + sp.id();
            // The first touch is final. A grounded entity is zapped, an airborne player is
            // rewarded, and an airborne non-player gets nothing but is still marked, so a later
            // landing under the same ring does not zap it.
            if (!TOUCHED.computeIfAbsent(key, k -> new HashSet<>()).add(e.getUUID())) continue;
            if (e.onGround()) {
                e.hurtServer(level, level.damageSources().lightningBolt(), 3);
                // Slowness level II for 2 seconds, not ambient, with no particles and with an
                // icon.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, false, true));
                shove(e, new Vec3(0, 0.32, 0));
                level.playSound(null, e.getX(), e.getY() + 0.5, e.getZ(), ModSounds.of("act.giants.ring.zap"),
                        SoundSource.WEATHER, 0.6f, 1.8f);
            } else if (e instanceof ServerPlayer p) {
                give(p, "red_phosphorus", 1);
                level.playSound(null, p.getX(), p.getY() + 0.5, p.getZ(), ModSounds.of("act.giants.ring.jump"),
                        SoundSource.PLAYERS, 1.2f, 1.4f);
            }
        }
    }

    /** Builds the storm towers course by course and strikes from their tops. */
    private static void towers(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, WHITE_SPOT);
        if (active == null) return;
        long t = level.getGameTime();
        GasGiantsFormations store = GasGiantsFormations.of(level);
        Set<Long> drawn = new HashSet<>();
        for (ServerPlayer p : players)
            for (GasGiantsSites.Tower tw : GasGiantsSites.towers(active, p.getX(), p.getZ(), REACH)) {
                // Towers not yet started, and towers already handled this call, are skipped.
                if (t < tw.start() || !drawn.add(tw.id())) continue;
                grow(level, store, active, tw, t);
            }
    }

    private static void grow(ServerLevel level, GasGiantsFormations store, Events.Active active,
                             GasGiantsSites.Tower tw, long t) {
        // The store holds two values per tower: key is the ground height, or MIN_VALUE for
        // unbuildable, and key + "/h" is the number of layers placed.
        String key = WHITE_SPOT + "/" + tw.id();
        Integer base = store.base(key);
        // Buildability is decided once, on the first visit. A MIN_VALUE result is stored so the
        // expensive wild check is never repeated for that tower.
        if (base == null) {
            // Only build where the ground around and the space above are clear.
            int span = Mth.ceil(tw.radius() + 4.5f);
            base = wild(level, tw.x(), tw.z(), span, tw.height() + 3)
                    ? surface(level, tw.x(), tw.z()) : Integer.MIN_VALUE;
            store.setBase(key, base);
        }
        if (base == Integer.MIN_VALUE) return;
        Integer grown = store.base(key + "/h");
        int built = grown == null ? 0 : grown;
        int mature = tw.grown(t);
        // Growth stops in the event's last 300 ticks, and the placed blocks are given end - 200 as
        // their expiry time.
        if (built < mature && t < active.end() - 300) {
            Block cream = block("saturn_cloud_cream");
            Block helium = block("helium_pearl_ore");
            Block tholin = block("tholin_amber_ore");
            // All missing layers are placed at once. A tower first reached late, or out of reach
            // for a while, catches up in a single tick.
            for (int k = built; k < mature; k++)
                towerLayer(level, store, tw, base, k, cream, helium, tholin, active.end() - 200);
            store.setBase(key + "/h", mature);
            built = mature;
        }
        // A site with no layers yet has no top to strike from.
        if (built <= 0) return;
        // The strike lands on the current top, base + built, only on the tick strikeAfter reports
        // for t.
        if (tw.strikeAfter(t) == t && t < active.end() - 300)
            strike(level, tw.x() + 0.5, base + built, tw.z() + 0.5);
    }

    /**
     * One course of a tower: a ragged disc of cloud cream with scattered ore,
     * denser inside and higher up.
     */
    private static void towerLayer(ServerLevel level, GasGiantsFormations store, GasGiantsSites.Tower tw,
                                   int base, int h, Block cream, Block helium, Block tholin, long until) {
        int height = tw.height();
        float lower = tw.radius();
        // f is used below to make ore denser toward the top.
        float f = (float) h / height;   // 0 at the base, rising toward the top
        // A phase drawn from the tower id, so each tower wobbles differently but the same way on
        // every rebuild.
        float ph = GasGiantsSites.unit(tw.id(), 9) * Mth.TWO_PI;
        // Wobbling radius, flared at the foot and under the crown.
        float rMax = lower + 0.6f * Mth.sin(h * 0.8f + ph) + 0.4f * Mth.sin(h * 0.37f + ph * 2) + (h < 2 ? 1f : 0);
        // For a height of 20, layers 16 to 18 flare by 2.6 to form the crown and layer 19 by 1.4.
        if (h >= height - 4 && h < height - 1) rMax += 2.6f;
        else if (h == height - 1) rMax += 1.4f;
        // The +2 margin covers the rim's largest overshoot: lobes add up to 1.4 and noise adds up
        // to 0.4.
        int R = Mth.ceil(rMax + 2);
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                // The hash depends only on tower id, column and layer, so a layer's shape and ore
                // are fixed for each tower.
                long hh = Hashing.fmix(tw.id() ^ dx * 73856093L ^ dz * 19349663L ^ h * 83492791L);
                // Ragged edge: lobes around the centre, turned a little every course.
                float a = (float) Math.atan2(dz, dx);
                float rim = rMax + (0.9f * Mth.sin(a * 3 + h * 0.45f + ph)
                        + 0.5f * Mth.sin(a * 5 - h * 0.3f))
                        + (GasGiantsSites.unit(hh, 0) - 0.5f) * 0.8f;
                float d = Mth.sqrt(dx * dx + dz * dz);
                if (d > rim) continue;
                Block blk = cream;
                // Ore chance rises with height. More than 1.2 blocks inside rMax it goes from 2.5%
                // to 10%; nearer the edge, from 1.2% to 4.2%. Of the ore, 65% is helium and the
                // rest tholin.
                float grain = d < rMax - 1.2f ? 0.025f + 0.075f * f : 0.012f + 0.03f * f;
                if (GasGiantsSites.unit(hh, 1) < grain)
                    blk = GasGiantsSites.unit(hh, 2) < 0.65f ? helium : tholin;
                // block returns null for an unregistered id. Such a cell is left empty, whether it
                // was meant for cloud cream or for ore.
                if (blk != null)
                    store.place(level, new BlockPos(tw.x() + dx, base + h, tw.z() + dz),
                            blk.defaultBlockState(), until, WHITE_SPOT);
            }
    }

    private static void strike(ServerLevel level, double x, int y, double z) {
        // The damage loop below still runs when no bolt entity could be created.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        if (bolt != null) {
            bolt.snapTo(x, y, z);
            bolt.setVisualOnly(true);   // the damage below is applied by hand
            level.addFreshEntity(bolt);
        }
        // A 6-wide box, 3 below to 4 above the strike point.
        AABB box = new AABB(x - 3, y - 3, z - 3, x + 3, y + 4, z + 3);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e.isSpectator()) continue;
            e.hurtServer(level, level.damageSources().lightningBolt(), 5);
            double dx = e.getX() - x, dz = e.getZ() - z;
            // Distance is floored at 0.3. An entity at the axis still moves, just with less than
            // the full 0.7 sideways push.
            double d = Math.max(0.3, Math.sqrt(dx * dx + dz * dz));
            shove(e, new Vec3(dx / d * 0.7, 0.4, dz / d * 0.7));
        }
    }

    /**
     * Inside a spoke band airborne mobs and items are held up, players build up
     * static until it discharges, and grains can be collected.
     */
    private static void spokes(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, SPOKES);
        if (active == null) return;
        long t = level.getGameTime();
        // The event's strength at t. It scales both the lift and the player's band exposure.
        float gain = active.strength(t);
        // Holds entities, not ids, for this call only. A mob in the boxes of two players is lifted
        // once.
        Set<Entity> lofted = new HashSet<>();   // near two players: lift once
        for (ServerPlayer p : players) {
            float here = GasGiantsSites.inBand(active, p.getX(), p.getZ(), t) * gain;
            // Searches 32 blocks out and 16 up and down around each player.
            AABB box = p.getBoundingBox().inflate(32, 16, 32);
            for (Entity e : level.getEntitiesOfClass(Entity.class, box,
                    e -> e instanceof Mob || e instanceof ItemEntity)) {
                if (!lofted.add(e) || e.onGround() || e.isNoGravity()) continue;
                float f = GasGiantsSites.inBand(active, e.getX(), e.getZ(), t) * gain;
                if (f <= 0) continue;
                // Each call adds back 70% of the entity's own gravity, scaled by how deep in the
                // band it is. At full depth and full strength it falls at about 30% of normal.
                e.addDeltaMovement(new Vec3(0, e.getGravity() * 0.7 * f, 0));
            }
            // Charge rises by one per call while the player is deep in the band (above 0.5). At
            // 120 it discharges: 2 damage, brief slowness, and a reset to zero. Outside the band
            // it bleeds off by 3 per call.
            int charge = STATIC.getOrDefault(p, 0);
            if (here > 0.5f) {
                if (++charge >= 120) {
                    p.hurtServer(level, level.damageSources().lightningBolt(), 2);
                    p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false, true));
                    level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), ModSounds.of("act.giants.spoke"),
                            SoundSource.WEATHER, 0.5f, 2.0f);
                    charge = 0;
                }
            } else charge = Math.max(0, charge - 3);
            // Only positive charges are stored, which keeps the map to players who carry some.
            if (charge > 0) STATIC.put(p, charge);
            else STATIC.remove(p);
            // Grains near the player while in the band.
            if (here <= 0) continue;
            Vec3 mid = p.getBoundingBox().getCenter();
            // Only grains within 4 blocks are listed. Each sits lift above the ground under it and
            // is collected within 1.6 blocks of the player's body centre.
            for (GasGiantsSites.Grain g : GasGiantsSites.grains(active, p.getX(), p.getZ(), 4, t)) {
                double gy = surface(level, Mth.floor(g.x()), Mth.floor(g.z())) + g.lift();
                if (mid.distanceToSqr(g.x(), gy, g.z()) > 1.6 * 1.6) continue;
                // Keyed per grain, so a player collects one stardust from each grain, while other
                // players can still collect the same grain.
                if (TOUCHED.computeIfAbsent(SPOKES + "/" + g.id(), k -> new HashSet<>())
                        .add(p.getUUID())) {
                    give(p, "stardust", 1);
                    level.playSound(null, g.x(), gy, g.z(),
                            ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_HIT), SoundSource.PLAYERS, 1.0f, 1.6f);
                }
            }
        }
    }

    // -- ground --------------------------------------------------------------

    /** Spreads methane frost out from blooms and chills players next to it. */
    private static void frost(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, FROST);
        if (active == null) return;
        long t = level.getGameTime();
        GasGiantsFormations store = GasGiantsFormations.of(level);
        Set<Long> drawn = new HashSet<>();
        Block methane = block("methane_ice");
        Block clath = block("methane_clathrate_ore");
        Block hail = block("diamond_hail_ore");
        // Frost needs only methane ice. The two ores are optional, and a missing one just falls
        // back to plain ice.
        if (methane == null) return;
        for (ServerPlayer p : players)
            for (GasGiantsSites.Bloom bl : GasGiantsSites.blooms(active, p.getX(), p.getZ(), REACH)) {
                // Blooms are skipped before they start, during the event's last 300 ticks, and
                // when already handled in this call.
                if (t < bl.start() || t >= active.end() - 300 || !drawn.add(bl.id())) continue;
                String key = FROST + "/" + bl.id();
                Integer base = store.base(key);
                // The stored value is the spread radius in quarter blocks. -1 means nothing is
                // done yet, which makes from -0.25 so the centre column (distance 0) is included.
                int done = base == null ? -1 : base;
                int want = Mth.floor(bl.radius(t) * 4);
                // Example: a radius of 2.3 wants 9 quarters and fills 0 to 2.25. Next tick 2.6
                // wants 10 and fills only the ring from 2.25 to 2.5. Growth below a quarter block
                // waits.
                if (want <= done) continue;
                spreadFrost(level, store, bl, done / 4f, want / 4f, methane, clath, hail,
                        active.end() - 200);
                store.setBase(key, want);
            }
        // Exposure is checked every 20 game ticks, for every player in the list, not just players
        // near a bloom.
        if (t % 20 == 0) for (ServerPlayer p : players) {
            if (!nearFrost(level, p, methane, clath)) continue;
            bite(p);
        }
    }

    private static void spreadFrost(ServerLevel level, GasGiantsFormations store, GasGiantsSites.Bloom bl,
                                    float from, float to, Block methane, @Nullable Block clath,
                                    @Nullable Block hail, long until) {
        int R = Mth.ceil(to);
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                float dd = Mth.sqrt(dx * dx + dz * dz);
                // Distance must be above from and at most to. Successive rings never overlap, so
                // each column is considered once.
                if (dd <= from || dd > to) continue;
                // Only some of the ring freezes, leaving a patchy spread.
                long h = Hashing.fmix(bl.id() ^ dx * 73856093L ^ dz * 19349663L);
                // The hash depends only on bloom and offset, so the same 45% of columns freeze
                // whenever a ring is redone.
                if (GasGiantsSites.unit(h, 0) >= 0.45f) continue;
                int bx = bl.x() + dx, bz = bl.z() + dz;
                if (!Loaded.chunkAt(level, bx, bz)) continue;
                int y = surface(level, bx, bz);
                // surface is one above the top block, so y - 1 is the top block. Frost only
                // settles on cloud, starting in the first free block.
                if (!(level.getBlockState(new BlockPos(bx, y - 1, bz)).getBlock() instanceof CloudBlock)) continue;
                // One to three blocks deep, ore only in the bottom one.
                float r = GasGiantsSites.unit(h, 1);
                // Depth is 1 for 55% of columns, 2 for 32% and 3 for 13%.
                int depth = r < 0.55f ? 1 : r < 0.87f ? 2 : 3;
                for (int k = 0; k < depth; k++) {
                    Block blk = methane;
                    float s = GasGiantsSites.unit(h, 2 + k);
                    // k == 0 is the lowest block. Hail takes 1%; clathrate takes the rest below
                    // 6%, or all of 6% when hail is not registered.
                    if (k == 0 && hail != null && s < 0.01f) blk = hail;
                    else if (k == 0 && clath != null && s < 0.06f) blk = clath;
                    // A block that can't be placed ends this column.
                    if (!store.place(level, new BlockPos(bx, y + k, bz), blk.defaultBlockState(),
                            until, FROST)) break;
                }
            }
    }

    private static boolean nearFrost(ServerLevel level, ServerPlayer p, Block methane, @Nullable Block clath) {
        BlockPos at = p.blockPosition();
        // Checks the 3 by 3 by 3 blocks around the player's own block.
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
            BlockState s = level.getBlockState(q);
            if (s.is(methane) || (clath != null && s.is(clath))) return true;
        }
        return false;
    }

    private static void bite(ServerPlayer p) {
        // Creative-style invulnerable players and spectators feel no cold.
        if (p.getAbilities().invulnerable || p.isSpectator()) return;
        // A charged heater in the suit takes the cold instead.
        ItemStack torso = Suit.torso(p);
        // A worn suit with a heater and more than 40 charge pays 40 charge per bite. Since frost
        // bites every 20 ticks, that is 40 charge a second while near frost.
        if (Suit.worn(p) && Suit.count(torso, SuitModule.HEATER) > 0 && Suit.charge(torso) > 40) {
            Suit.setCharge(torso, Suit.charge(torso) - 40);
            return;
        }
        // Each unshielded bite lowers climate exposure by 0.08.
        Climate.set(p, Climate.exposure(p) - 0.08f);
    }

    // -- sky -----------------------------------------------------------------

    /**
     * Strikes players under a column when it flips, and rewards players who
     * stay under a shown column.
     */
    private static void aurora(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, AURORA);
        if (active == null) return;
        long t = level.getGameTime();
        // The current cycle, used to list columns near each player (within 8 blocks).
        long cycle = GasGiantsSites.cycle(active, t);
        for (ServerPlayer p : players)
            for (GasGiantsSites.Column c : GasGiantsSites.columns(active, cycle, p.getX(), p.getZ(), 8)) {
                int y = surface(level, c.x(), c.z());
                double dx = p.getX() - (c.x() + 0.5), dz = p.getZ() - (c.z() + 0.5);
                // A player is under a column when within 1.7 blocks of its axis and from 1.5 below
                // to 26 above its ground.
                boolean under = dx * dx + dz * dz <= 1.7f * 1.7f
                        && p.getY() >= y - 1.5 && p.getY() <= y + 26;
                String key = AURORA + "/" + c.id() + "/" + p.getUUID();
                // Only on the exact flip tick. Players under the column take 4 damage and nausea,
                // and are thrown out and up.
                if (t == c.flip()) {
                    if (!under) continue;
                    p.hurtServer(level, level.damageSources().lightningBolt(), 4);
                    p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0, false, false, true));
                    double d = Math.max(0.3, Math.sqrt(dx * dx + dz * dz));
                    shove(p, new Vec3(dx / d * 0.6, 0.9, dz / d * 0.6));
                    level.playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                            ModSounds.of("act.giants.field.strike"), SoundSource.WEATHER, 0.8f, 1.3f);
                } else if (c.shown(t) >= 0.6f) {
                    if (!under) continue;
                    // Stardust every 60 ticks held, at most twice per column per player.
                    int held = HELD.getOrDefault(key, 0) + 1;
                    HELD.put(key, held);
                    if (held % 60 == 0 && held / 60 <= 2) {
                        give(p, "stardust", 1);
                        level.playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                                ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1, 1.5f);
                    }
                }
            }
    }

    // -- bergs ---------------------------------------------------------------

    /** Raises ice bergs where they emerge on open cloud. */
    private static void bergs(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, BERGS);
        if (active == null) return;
        long t = level.getGameTime();
        GasGiantsFormations store = GasGiantsFormations.of(level);
        Set<Long> drawn = new HashSet<>();
        for (ServerPlayer p : players)
            for (GasGiantsSites.Berg bg : GasGiantsSites.bergs(active, p.getX(), p.getZ(), 80)) {
                // Skipped before they emerge, during the event's last 400 ticks, and when already
                // handled.
                if (t < bg.emerge() || t >= active.end() - 400 || !drawn.add(bg.id())) continue;
                rise(level, store, active, bg, t);
            }
    }

    private static void rise(ServerLevel level, GasGiantsFormations store, Events.Active active,
                             GasGiantsSites.Berg bg, long t) {
        String key = BERGS + "/" + bg.id();
        Integer base = store.base(key);
        if (base == null) {
            // A berg is placed only on open cloud, clear for its radius + 3 and height + 4.
            boolean open = level.getBlockState(new BlockPos(
                    bg.x(), surface(level, bg.x(), bg.z()) - 1, bg.z())).getBlock() instanceof CloudBlock
                    && wild(level, bg.x(), bg.z(), bg.radius() + 3, bg.height() + 4);
            base = open ? surface(level, bg.x(), bg.z()) : Integer.MIN_VALUE;
            store.setBase(key, base);
            // Thrown off only when the berg first emerges.
            if (base != Integer.MIN_VALUE && t - bg.emerge() < 10) burst(level, bg, base);
        }
        if (base == Integer.MIN_VALUE) return;
        // Three extra layers, because bergLayer starts 3 blocks below the surface.
        int total = bg.height() + 3;
        Integer grown = store.base(key + "/h");
        int built = grown == null ? 0 : grown;
        // Rises linearly. For total 15, 9 ticks after emerging gives (10 * 15) / 40 = 3 layers; at
        // 39 ticks all 15.
        int frac = (int) ((t - bg.emerge() + 1) * total / 40);   // full height after 40 ticks
        int want = Mth.clamp(frac, 0, total);
        if (want <= built) return;
        Block mantle = block("methane_ice");
        Block heart = block("black_diamond_ore");
        Block hail = block("superionic_ice_ore");
        if (mantle == null) return;
        for (int s = built; s < want; s++)
            bergLayer(level, store, bg, base, s, total, mantle, heart, hail, active.end() - 300);
        store.setBase(key + "/h", want);
    }

    /**
     * One layer of a berg: a ragged disc that widens toward the top, with ore
     * inside and one ore block at the centre two thirds of the way up.
     */
    private static void bergLayer(ServerLevel level, GasGiantsFormations store, GasGiantsSites.Berg bg,
                                  int base, int lz, int total, Block mantle, @Nullable Block heart,
                                  @Nullable Block hail, long until) {
        // Layers 0 to 2 sit below the surface, so the berg is rooted in the cloud.
        int y = base - 3 + lz;
        float u = (lz + 1f) / total;
        // A smoothstep widening from 30% of the radius at the bottom to full at the top. Radius 6
        // with total 12 gives about 1.88 at layer 0 and 6 - 1 = 5 on the top layer.
        float radius = bg.radius() * (0.3f + 0.7f * u * u * (3 - 2 * u));
        if (lz == total - 1) radius -= 1;
        // The +1 margin covers the rim's noise of up to 0.7.
        int R = Mth.ceil(radius + 1);
        // For total 12 this is layer 8, whose centre cell holds the heart ore.
        int shellLz = total * 2 / 3;
        // Buried layers need no lift. From the surface up, entities are moved above the layer
        // before it is placed.
        if (y >= base) lift(level, bg, y, radius);
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                long h = Hashing.fmix(bg.id() ^ dx * 73856093L ^ dz * 19349663L ^ lz * 83492791L);
                float rim = radius + (GasGiantsSites.unit(h, 0) - 0.5f) * 1.4f;
                float d = Mth.sqrt(dx * dx + dz * dz);
                if (d > rim) continue;
                Block b = mantle;
                // Ore stays more than one block inside the rim. Heart takes 1.5%, hail the rest
                // below 11.5%, and hail alone below 11.5% when heart is not registered.
                if (d < rim - 1) {
                    float s = GasGiantsSites.unit(h, 1);
                    boolean core = lz == shellLz && dx == 0 && dz == 0;
                    if (heart != null && (core || s < 0.015f)) b = heart;
                    else if (hail != null && s < 0.115f) b = hail;
                }
                store.place(level, new BlockPos(bg.x() + dx, y, bg.z() + dz), b.defaultBlockState(), until, BERGS);
            }
    }

    /** Lifts entities standing in a layer about to be placed on top of it. */
    private static void lift(ServerLevel level, GasGiantsSites.Berg bg, int y, float radius) {
        double cx = bg.x() + 0.5, cz = bg.z() + 0.5;
        double r = radius + 1.2;
        // A box one block tall at the layer's height, widened by 1.2 past its radius.
        AABB box = new AABB(cx - r, y, cz - r, cx + r, y + 1, cz + r);
        for (Entity e : level.getEntitiesOfClass(Entity.class, box,
                e -> e.isAlive() && !e.isSpectator() && !e.isPassenger())) {
            // Only entities whose feet are below the layer's top and inside the circle. They are
            // moved straight up to stand on it.
            if (e.getY() < y + 1 && Math.hypot(e.getX() - cx, e.getZ() - cz) <= r)
                e.teleportRelative(0, y + 1 - e.getY(), 0);
        }
    }

    /** Throws everything off the spot where a berg emerges. */
    private static void burst(ServerLevel level, GasGiantsSites.Berg bg, int base) {
        double cx = bg.x() + 0.5, cz = bg.z() + 0.5;
        // A cylinder of radius + 1.5, from 2 below to 4 above the base.
        AABB box = new AABB(cx - bg.radius() - 1.5, base - 2, cz - bg.radius() - 1.5,
                cx + bg.radius() + 1.5, base + 4, cz + bg.radius() + 1.5);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e.isSpectator()
                    || Math.hypot(e.getX() - cx, e.getZ() - cz) > bg.radius() + 1.5) continue;
            e.hurtServer(level, level.damageSources().freeze(), 3);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
            // The horizontal push grows with distance from the centre, 0.1 per block, and the lift
            // is a fixed 0.85.
            shove(e, new Vec3((e.getX() - cx) * 0.1, 0.85, (e.getZ() - cz) * 0.1));
        }
    }

    // -- scooter -------------------------------------------------------------

    /**
     * While the scooter runs at full strength, drops short-lived stardust
     * along its path and runs its squall.
     */
    private static void scooter(ServerLevel level, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, SCOOTER);
        if (active == null) return;
        long t = level.getGameTime();
        // Ticks since the event started, as a float for the scooter path functions.
        float elapsed = t - active.start();
        // Nothing happens during the ramp at either end of the event.
        if (t < active.start() + active.event().ramp()
                || t > active.end() - active.event().ramp()) return;
        Set<Long> drawn = new HashSet<>();   // players overlap: handle each scooter once
        for (ServerPlayer p : players)
            for (GasGiantsSites.Scooter s : GasGiantsSites.scooters(
                    active, p.getX(), p.getZ(), REACH)) {
                if (!drawn.add(s.id())) continue;
                double x = s.x(elapsed), z = s.z(elapsed);
                if (!Loaded.chunkAt(level, Mth.floor(x), Mth.floor(z))) continue;
                // Height is taken from the scooter's whole circle rather than its current point,
                // so it rides level over rough ground.
                double y = scooterHeight(level, s);
                if (Double.isNaN(y)) continue;   // nothing around it loaded
                // floorMod stays non-negative for negative ids. The id offset keeps different
                // scooters from dropping on the same tick.
                if (Math.floorMod(t + s.id(), SCOOTER_DROP) == 0) {
                    fleeting(level, x, y - 0.5, z, "stardust", 1);
                }
                squall(level, s, elapsed, x, y, z, t);
            }
    }

    /**
     * Freezes what stands close to the scooter once a second and pushes
     * nearby mobs along its heading.
     */
    private static void squall(ServerLevel level, GasGiantsSites.Scooter s, float elapsed,
                               double x, double y, double z, long t) {
        float r = 7;
        // A 14 by 8 by 14 box. Distance is measured from each entity's body centre.
        AABB box = new AABB(x - r, y - 4, z - r, x + r, y + 4, z + r);
        double hX = s.headingX(elapsed), hZ = s.headingZ(elapsed);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e.isSpectator()) continue;
            double d = e.getBoundingBox().getCenter().distanceTo(new Vec3(x, y, z));
            // Freezing hits within 2.6 blocks, once per 20 game ticks.
            if (d <= 2.6f && t % 20 == 0) {
                e.hurtServer(level, level.damageSources().freeze(), 2);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, false, true));
            }
            if (e instanceof Mob m && d <= r) {
                // The push fades from 0.09 at the centre to 0 at radius 7; at d = 3.5 it is 0.045.
                float push = (float) (0.09 * (1 - d / r));
                m.addDeltaMovement(new Vec3(hX * push, 0, hZ * push));
            }
        }
    }

    // -- stench --------------------------------------------------------------

    /** Exposed players without head cover may turn nauseous. */
    private static void stench(ServerLevel level, List<ServerPlayer> players, float strength) {
        RandomSource random = level.getRandom();
        for (ServerPlayer p : players) {
            // Anything in the head slot, or a suit layer fitting the head, counts as cover.
            boolean sealed = !p.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                    || SuitLayer.fits(EquipmentSlot.HEAD, SuitLayer.get(p, EquipmentSlot.HEAD));
            if (sealed || p.getAbilities().invulnerable || !Pelting.exposed(level, p)
                    || p.hasEffect(MobEffects.NAUSEA)) continue;
            // At strength 1 the chance is 45% per call. At strength 2.23 or more it is certain.
            if (random.nextFloat() < 0.45f * strength)
                p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 140, 0, false, false, true));
        }
    }

    // -- shared plumbing ------------------------------------------------------

    public record Next(double x, double y, double z, long in) {}

    /**
     * Where this hook's next occurrence near (px, pz) will be, or null if its
     * event isn't running. Only reads; nothing is changed.
     */
    public static @Nullable Next next(ServerLevel level, String kind, double px, double pz) {
        // Strikes belong to the white spot, flips to the aurora.
        Events.Active active = Events.find(level, kind.endsWith("_strike") ? WHITE_SPOT
                : kind.endsWith("_flip") ? AURORA : kind);
        // The "_strike" and "_flip" kinds look up the white spot and aurora events.
        if (active == null) return null;
        long t = level.getGameTime();
        Next best = null;
        switch (kind) {
            case COMET -> {
                // Impacts 140 to 6000 ticks ahead. closer keeps the soonest, and in counts ticks
                // from now.
                for (GasGiantsSites.Impact s : GasGiantsSites.impacts(active, px, pz, REACH, t + 140, t + 6000))
                    best = closer(best, new Next(s.x() + 0.5, surface(level, s.x(), s.z()), s.z() + 0.5, s.hit() - t));
            }
            case SPRITES -> {
                // Sprites flashing 40 to 2000 ticks ahead, soonest kept.
                for (GasGiantsSites.Sprite sp : GasGiantsSites.sprites(active, px, pz, REACH, t + 40, t + 2000))
                    best = closer(best, new Next(sp.x() + 0.5, surface(level, sp.x(), sp.z()), sp.z() + 0.5, sp.flash() - t));
            }
            case WHITE_SPOT -> {
                for (GasGiantsSites.Tower tw : GasGiantsSites.towers(active, px, pz, REACH)) {
                    // Keeps the nearest tower. in is negative for towers that have already
                    // started.
                    long speak = tw.start() - t;
                    best = nearer(best, new Next(tw.x() + 0.5, surface(level, tw.x(), tw.z()),
                            tw.z() + 0.5, speak), px, pz);
                }
            }
            // Grown towers only, asking strikeAfter from 40 ticks ahead, so a strike in the next
            // 40 ticks is passed over. The soonest is kept.
            case WHITE_SPOT + "_strike" -> {
                // Only fully grown towers strike.
                for (GasGiantsSites.Tower tw : GasGiantsSites.towers(active, px, pz, REACH))
                    if (tw.grown(t) >= tw.height())
                        best = closer(best, new Next(tw.x() + 0.5, surface(level, tw.x(), tw.z()),
                                tw.z() + 0.5, tw.strikeAfter(t + 40) - t));
            }
            case FROST -> {
                // The nearest bloom. in can be negative once it has started.
                for (GasGiantsSites.Bloom bl : GasGiantsSites.blooms(active, px, pz, REACH))
                    best = nearer(best, new Next(bl.x() + 0.5, surface(level, bl.x(), bl.z()),
                            bl.z() + 0.5, bl.start() - t), px, pz);
            }
            case BERGS -> {
                for (GasGiantsSites.Berg bg : GasGiantsSites.bergs(active, px, pz, 80))
                    best = nearer(best, new Next(bg.x() + 0.5, surface(level, bg.x(), bg.z()),
                            bg.z() + 0.5, bg.emerge() - t), px, pz);
            }
            // Up to three cycles ahead, within 40 blocks, stopping at the first cycle with a
            // match. Only columns whose flip is more than 60 ticks away count, and in is the time
            // until the column appears.
            case AURORA -> {
                // Look up to three cycles ahead for a column that hasn't flipped yet.
                long cycle = GasGiantsSites.cycle(active, t);
                for (int w = 0; w < 3 && best == null; w++)
                    for (GasGiantsSites.Column c : GasGiantsSites.columns(active, cycle + w * GasGiantsSites.FIELD_CYCLE, px, pz, 40))
                        if (c.flip() > t + 60)
                            best = nearer(best, new Next(c.x() + 0.5, surface(level, c.x(), c.z()),
                                    c.z() + 0.5, c.appear() - t), px, pz);
            }
            case AURORA + "_flip" -> {
                // Up to two cycles within 64 blocks. Only columns flipping more than 40 ticks
                // ahead that appear at least 60 ticks before the flip count, and in is the time
                // until the flip.
                for (int w = 0; w < 2 && best == null; w++)
                    for (GasGiantsSites.Column c : GasGiantsSites.columns(
                            active, GasGiantsSites.cycle(active, t) + w * GasGiantsSites.FIELD_CYCLE, px, pz, 64))
                        if (c.flip() > t + 40 && c.appear() < c.flip() - 60)
                            best = nearer(best, new Next(c.x() + 0.5, surface(level, c.x(), c.z()),
                                    c.z() + 0.5, c.flip() - t), px, pz);
            }
            case SCOOTER -> {
                // Positions are predicted 80 ticks ahead, so in is fixed at 80. y is NaN when none
                // of the scooter's circle is loaded.
                float elapsed = t + 80 - active.start();   // where it will be in 80 ticks
                for (GasGiantsSites.Scooter s : GasGiantsSites.scooters(active, px, pz, REACH)) {
                    double x = s.x(elapsed), z = s.z(elapsed);
                    best = nearer(best, new Next(x, scooterHeight(level, s), z, 80), px, pz);
                }
            }
            case SPOKES -> {
                double off = GasGiantsSites.bandOffset(active, px, pz, t);
                float a = GasGiantsSites.bandAngle(active);
                // A positive offset is used as it stands; otherwise 150 is added. At 0.12 blocks
                // per tick, an offset of -30 gives 120 / 0.12 = 1000 ticks.
                double ahead = off > 0 ? off : off + 150;
                // The position is the query point itself, with y 0, since the band has no single
                // point.
                best = new Next(px, 0, pz, (long) (ahead / 0.12f));
                // 57.295776 converts the band angle from radians to degrees.
                ModCommon.LOGGER.debug("Spoke band heading {} deg, offset {}",
                        Math.round(a * 57.295776f),
                        Math.round(off));
            }
            // Unknown kinds give null even while the event runs.
            default -> { }
        }
        return best;
    }

    /**
     * Keeps the earlier occurrence; a tie keeps the current one.
     */
    private static Next closer(@Nullable Next cur, Next n) {
        return cur == null || n.in() < cur.in() ? n : cur;
    }

    /** Whichever of the two lies nearer to (px, pz). */
    private static Next nearer(@Nullable Next cur, Next n, double px, double pz) {
        // Compares squared horizontal distances; a tie keeps the current one.
        if (cur == null) return n;
        return (n.x() - px) * (n.x() - px) + (n.z() - pz) * (n.z() - pz)
                < (cur.x() - px) * (cur.x() - px) + (cur.z() - pz) * (cur.z() - pz) ? n : cur;
    }

    /** Top of the world-surface heightmap at (x, z). */
    public static int surface(Level level, int x, int z) {
        // The heightmap value is one above the highest non-air block, which is why callers read y
        // - 1 for the ground block.
        return level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /**
     * The median surface height sampled around the scooter's circle, plus 2.5,
     * or NaN if none of the circle is loaded.
     */
    public static double scooterHeight(Level level, GasGiantsSites.Scooter s) {
        // Samples 24 points around the scooter's circle, one every 15 degrees, and skips unloaded
        // ones.
        int[] ys = new int[24];
        int n = 0;
        for (int i = 0; i < ys.length; i++) {
            float a = i * Mth.TWO_PI / ys.length;
            int px = Mth.floor(s.cx() + s.radius() * Mth.cos(a)),
                pz = Mth.floor(s.cz() + s.radius() * Mth.sin(a));
            if (Loaded.chunkAt(level, px, pz)) ys[n++] = surface(level, px, pz);
        }
        if (n == 0) return Double.NaN;
        // Only the n filled entries are sorted. ys[n / 2] is the middle value, or the upper middle
        // for even n. Loaded heights 60, 62, 63, 70 give 63 + 2.5 = 65.5, so one tall outlier does
        // not lift the scooter.
        Arrays.sort(ys, 0, n);
        return ys[n / 2] + 2.5;
    }

    // True if the area is loaded, fits inside the build height, and holds
    // only air or plain wild blocks without block entities or fluids.
    private static boolean wild(ServerLevel level, int x, int z, int r, int rise) {
        // Only the four corners of the square are checked for loading.
        if (!Loaded.chunkAt(level, x - r, z - r) || !Loaded.chunkAt(level, x + r, z + r)
                || !Loaded.chunkAt(level, x - r, z + r) || !Loaded.chunkAt(level, x + r, z - r)) return false;
        int y = surface(level, x, z);
        // Leaves at least 4 blocks above the world bottom and 2 below the top for the structure's
        // rise.
        if (y <= level.getMinY() + 4 || y + rise >= level.getMaxY() - 2) return false;
        var at = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int dy = -3; dy <= rise; dy++) {
                    at.set(x + dx, y + dy, z + dz);
                    BlockState s = level.getBlockState(at);
                    // Example: r 10 and rise 23 read 21 * 21 * 27 = 11907 states. Any non-air
                    // block must carry the ImpactSite.WILD tag and have no block entity and no
                    // fluid.
                    if (!s.isAir() && (!s.is(ImpactSite.WILD) || s.hasBlockEntity() || !s.getFluidState().isEmpty()))
                        return false;
                }
        return true;
    }

    private static void shove(LivingEntity e, Vec3 v) {
        e.push(v.x, v.y, v.z);
        // push only changes server-side velocity. Players move on their own client, so they are
        // sent their new motion, or the shove would not reach them.
        if (e instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
    }

    /** Scatters single items outward from a point. */
    private static void drop(ServerLevel level, double x, double y, double z, String id,
                             int n, RandomSource random, double speed) {
        // An unregistered id drops nothing.
        Item item = item(id);
        if (item == null) return;
        for (int i = 0; i < n; i++) {
            float a = random.nextFloat() * Mth.TWO_PI;
            // At speed 0.32 the horizontal speed is 0.16 to 0.352, in a random direction, with a
            // lift of 0.3 to 0.5.
            double sp = speed * (0.5 + random.nextDouble() * 0.6);
            ItemEntity e = new ItemEntity(level, x, y, z, new ItemStack(item),
                    Mth.cos(a) * sp, 0.3 + random.nextDouble() * 0.2, Mth.sin(a) * sp);
            // One second before anyone can pick the item up, so it scatters visibly first.
            e.setPickUpDelay(20);
            level.addFreshEntity(e);
        }
    }

    /** Drops items that are discarded again after {@link #FLEETING_LIFE} ticks. */
    private static void fleeting(ServerLevel level, double x, double y, double z, String id, int n) {
        Item item = item(id);
        if (item == null) return;
        // One stack of n that drifts down with no sideways motion.
        ItemEntity e = new ItemEntity(level, x, y, z, new ItemStack(item, n), 0, -0.1, 0);
        e.setPickUpDelay(10);
        level.addFreshEntity(e);
        // Registered for tick to discard 600 ticks from now.
        FLEETING.computeIfAbsent(level, l -> new ArrayList<>())
                .add(new Fleeting(new WeakReference<>(e), level.getGameTime() + FLEETING_LIFE));
    }

    private static void give(ServerPlayer p, String id, int n) {
        Item item = item(id);
        if (item == null) return;
        // SERVER_ONLY inserts the stack on the server side.
        p.getInventory().placeItemBackInInventory(new ItemStack(item, n), Prediction.SERVER_ONLY);
    }

    private static @Nullable Item item(String id) {
        // Null when the id is not registered; every caller returns or skips on null.
        return BuiltInRegistries.ITEM.getOptional(ModCommon.id(id)).orElse(null);
    }

    private static @Nullable Block block(String path) {
        // Null when the block is not registered. The handlers treat their ores as optional and
        // their base blocks as required.
        return BuiltInRegistries.BLOCK.getOptional(ModCommon.id(path)).orElse(null);
    }

    public static int formations(ServerLevel level) {
        // The number of formations the level's store currently holds.
        return GasGiantsFormations.of(level).count();
    }
}
