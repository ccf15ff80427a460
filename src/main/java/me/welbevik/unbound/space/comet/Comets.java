/*
 * Runs a timed comet event in the solar-system level on the server, keyed by the event's start
 * tick. tick drives it: it keeps one State per active start in STATES, spawns and discards the
 * nucleus entity by player distance, grants first-notice and reach progress, and damages piloted
 * ships caught in vent jets. chip marks cells in the same State's BitSet and hands the set to the
 * nucleus, so a mined vent stops its jet. The static block hooks scan and clearOfNucleus into the
 * scan and autopilot registries. The overworld comet_sky event is mirrored when the comet begins
 * and stopped after it ends.
 */
package me.welbevik.unbound.space.comet;

import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComets;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Course;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.wreck.Wrecks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.jspecify.annotations.Nullable;

/** Server side of the comet event: nucleus spawning, jets, mining, scanning and course clearance. */
public final class Comets {

    private Comets() {}

    /** Event and mark id. */
    public static final String MARK = "comet";

    /** The nucleus spawns once a player is closer than this. */
    private static final double SPAWN = 230.0;
    /** The nucleus is discarded once every player is farther than this. */
    private static final double DESPAWN = 460.0;
    /** Minimum scan reach to the comet. */
    public static final double SCAN_REACH = 480.0;

    /**
     * Stardust count given on a player's first scan of each event.
     */
    private static final int SCAN_REWARD = 2;
    /**
     * Stardust count given the first time a player notices a comet, gated by the SEEN progress
     * key.
     */
    private static final int NOTICE_REWARD = 2;

    /**
     * Progress keys granted through ProgressManager; SEEN, ICE and REACHED also gate one-time
     * network cues.
     */
    public static final String SEEN = "comet/seen";
    public static final String SCANNED = "comet/scanned";
    public static final String ICE = "comet/ice";
    public static final String CORE = "comet/core";
    public static final String REACHED = "comet/reached";

    /** Live-world state per event start, server-side. */
    private static final Map<Long, State> STATES = new HashMap<>();

    /**
     * Distance from the comet centre within which a player riding a ship earns REACHED.
     */
    private static final double REACH = 64.0;

    /**
     * Per-event ledger, keyed in STATES by event start; it lives until the event ends or a state
     * for another start replaces it.
     */
    private static final class State {
        final long start;
        /**
         * Indices of mined cells in CometShape's layout; the same set is handed to the nucleus on
         * spawn and after each chip.
         */
        final BitSet mined = new BitSet();
        /**
         * Players already paid for scanning this event; Set.add returning true marks a first scan.
         */
        final Set<UUID> scanned = new HashSet<>();
        /** Weak: the nucleus entity may be removed elsewhere. */
        @Nullable WeakReference<CometNucleus> held;
        /**
         * Set from the result of EventSchedule.mirror; while it stays false, tick retries the
         * mirror on every tick.
         */
        boolean mirrored;
        /**
         * Last game tick on which each ship's UUID took jet damage, used to throttle the jet cue.
         */
        final Map<UUID, Long> jetAt = new HashMap<>();

        State(long start) {
            this.start = start;
        }

        /**
         * Null both before a nucleus is placed and after the referent has been collected.
         */
        @Nullable CometNucleus nucleus() {
            return held == null ? null : held.get();
        }
    }

    static {
        // Comet and wreck scans and the course check apply to the solar system.
        ScanSources.register(SpaceMap.SOLAR_SYSTEM, Comets::scan);
        ScanSources.register(SpaceMap.SOLAR_SYSTEM, Wrecks::scan);
        Course.add(Comets::clearOfNucleus);
    }

    /* ---------- tick ---------- */

    public static void tick(ServerLevel level) {
        // All work, wreck checks included, happens only in the solar-system level; other
        // dimensions return at once.
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return;
        long now = level.getGameTime();

        // Wreck proximity check, staggered per player, every five seconds.
        for (var player : level.players()) {
            // The id times 7 offset spreads players over the 100-tick cycle; e.g. id 3 fires when
            // now mod 100 is 79.
            if ((now + player.getId() * 7L) % 100L == 0 && !player.isSpectator())
                Wrecks.near(level, player);
        }
        
        Events.Active active = Events.find(level, MARK);
        // An event past its end tick is treated as absent even while Events still finds it.
        if (active == null || now >= active.end()) {
            if (!STATES.isEmpty()) {
                // The event has ended: release the nucleus and clear the ledger.
                for (State s : STATES.values()) {
                    if (s.nucleus() != null) s.nucleus().discard();
                }
                // Clearing the map means the next event starts with a fresh State, with no mined
                // cells, scans or jet times.
                STATES.clear();
            }
            // Stop the overworld sky event; check every five seconds, not every tick.
            if (now % 100 == 0) unmirror(level, null);
            return;
        }
        Comet comet = Comet.of(active.start());
        // Keyed by start, so a new event gets its own entry while an old one is still present, and
        // the next line discards the old one.
        State state = STATES.computeIfAbsent(active.start(), State::new);
        // Drop the states of other events, discarding their nuclei.
        if (STATES.size() > 1) STATES.values().removeIf(s -> s != state && dropped(s));

        if (!state.mirrored) {
            state.mirrored = EventSchedule.mirror(
                    level.getServer().overworld(), "comet_sky", active.start());
            // Runs only on ticks where mirrored was false on entry, so it logs again on each
            // retried mirror.
            ModCommon.LOGGER.debug("Comet C/{} begins: perihelion {} blocks at tick {}",
                    comet.number(), Math.round(comet.perihelion()), comet.perihelionTick());
        }

        Vec3 pos = comet.position(now);
        // Stays at MAX_VALUE with no non-spectator players, which exceeds DESPAWN and makes
        // nucleus discard any live nucleus.
        double minDist = Double.MAX_VALUE;

        for (var player : level.players()) {
            if (player.isSpectator()) continue;
            // Distance is taken for every non-spectator before the 40-tick filter, so spawn and
            // despawn see all players each tick.
            double d = player.position().distanceTo(pos);
            minDist = Math.min(minDist, d);
            // Each player is handled once per 40 ticks, phase-shifted by entity id to spread the
            // work.
            if ((now + player.getId()) % 40L != 0) continue;
            notice(player, comet, pos);
            // The cue is sent only when ProgressManager.grant returns true for REACHED.
            if (d < REACH && player.getVehicle() instanceof ShipEntity
                    && ProgressManager.grant(player, REACHED)) {
                Services.NETWORK.sendIfAccepted(player, SpaceCuePayload.of(
                        SpaceCuePayload.Kind.COMET_REACHED, pos.x, pos.y, pos.z, comet.number(), ""));
            }
        }

        // Runs after the loop because it needs the minimum distance over all players.
        nucleus(level, state, comet, minDist);
        jets(level, state, comet, now);
    }

    /**
     * Always returns true so removeIf deletes the state; discarding its nucleus is the side
     * effect.
     */
    private static boolean dropped(State s) {
        if (s.nucleus() != null) s.nucleus().discard();
        return true;
    }

    /**
     * Stops the overworld comet_sky event unless keep names its start; tick passes null, which
     * stops it whatever its start.
     */
    private static void unmirror(ServerLevel level, @Nullable Long keep) {
        ServerLevel overworld = level.getServer().overworld();
        Events.Active other = Events.find(overworld, "comet_sky");
        if (other != null && (keep == null || other.start() != keep)) {
            EventSchedule.stop(overworld, "comet_sky");
        }
    }

    /* ---------- nucleus ---------- */

    private static void nucleus(ServerLevel level, State state, Comet comet, double minDist) {
        // A nucleus removed elsewhere or moved to another level is forgotten, so a fresh one can
        // spawn.
        CometNucleus n = state.nucleus();
        if (n != null && (n.isRemoved() || n.level() != level)) {
            n = null;
            state.held = null;
        }
        // The gap between SPAWN 230 and DESPAWN 460 is hysteresis: a nearest player at 300 blocks
        // neither spawns nor discards a nucleus, so it does not flicker at one threshold.
        if (n == null && minDist < SPAWN) {
            CometNucleus fresh = ModEntities.COMET_NUCLEUS.get().create(level, EntitySpawnReason.EVENT);
            // create may return null; then no reference is kept and spawning is tried again next
            // tick.
            if (fresh != null) {
                // Hands the new entity the cells already mined in this event.
                fresh.setup(comet.start(), state.mined);
                level.addFreshEntity(fresh);
                state.held = new WeakReference<>(fresh);
                ModCommon.LOGGER.debug("Comet nucleus C/{} placed at {}", comet.number(), fresh.position());
            }
        } else if (n != null && minDist > DESPAWN) {
            n.discard();
            state.held = null;
        }
    }

    /* ---------- first notice ---------- */

    private static void notice(ServerPlayer player, Comet comet, Vec3 pos) {
        // Returns early unless grant returns true, so reward and cue depend on SEEN being newly
        // granted.
        if (!ProgressManager.grant(player, SEEN)) return;
        give(player, new ItemStack(ModItems.STARDUST.get(), NOTICE_REWARD));
        Services.NETWORK.sendIfAccepted(player, SpaceCuePayload.of(
                SpaceCuePayload.Kind.COMET_NOTICE, pos.x, pos.y, pos.z, comet.number(), ""));
    }

    /* ---------- jets ---------- */

    /** Every ten ticks while the comet is active, damages piloted ships inside the jet of an unmined vent. */
    private static void jets(ServerLevel level, State state, Comet comet, long now) {
        // Besides the ten-tick gate, activity under 0.3 turns jets off entirely.
        if (now % 10 != 0) return;
        double activity = comet.activity(now);
        if (activity < 0.3) return;
        Vec3 pos = comet.position(now);
        double length = comet.jetLength(now);
        CometShape shape = CometShape.of(comet.shapeSeed());

        for (var player : level.players()) {
            // Only the pilot's own pass handles a ship, so a ship with several riders is tested
            // once per pass.
            if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) continue;
            // Skip ships out of jet reach.
            if (ship.position().distanceToSqr(pos) > (length + 40) * (length + 40)) continue;
            // Tested at the ship's mid-height instead of its feet.
            Vec3 shipPos = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
            double best = 0;
            for (int v = 0; v < shape.vents().length; v++) {
                // vents() holds cell indices, so a mined vent cell shuts its jet off.
                if (state.mined.get(shape.vents()[v])) continue;
                double jet = comet.jet(shape.ventNormal(v), v, now);
                if (jet <= 0) continue;
                // The strongest vent wins and jets do not add; half the ship form's width widens
                // the cone so a large ship is caught by its edge.
                best = Math.max(best, jet * inJet(comet, shape, v, shipPos, now, length,
                        ship.form().width() * 0.5));
            }
            // Grazes at or below 0.05 deal nothing and leave jetAt unchanged.
            if (best <= 0.05) continue;
            // E.g. a best of 0.5 deals 0.45 damage every ten ticks.
            float amount = (float) (best * 0.9);
            ShipUpkeep.damage(level, ship, amount);
            Long last = state.jetAt.get(ship.getUUID());
            // Cue only when the ship has not been hit for two seconds.
            if (last == null || now - last > 40) {
                Services.NETWORK.sendIfAccepted(player, SpaceCuePayload.of(
                        SpaceCuePayload.Kind.COMET_JET, shipPos.x, shipPos.y, shipPos.z, amount, ""));
            }
            state.jetAt.put(ship.getUUID(), now);
        }
    }

    /** Jet strength at a point: falls off linearly from the cone axis and along its length; zero outside. */
    public static double inJet(Comet comet, CometShape shape, int ventIndex, Vec3 point,
                               double time, double length, double halfWidth) {
        // The vent position and its normal are turned by the comet's spin at the same time, so the
        // cone follows the rotating nucleus.
        var rot = comet.spin(time, new Quaterniond());
        var lv = rot.transform(CometShape.local(shape.vents()[ventIndex]));
        var axis = rot.transform(shape.ventNormal(ventIndex));
        Vec3 v = comet.position(time);
        double dx = point.x - (v.x + lv.x), dy = point.y - (v.y + lv.y), dz = point.z - (v.z + lv.z);
        // Projects the offset from the vent onto the axis; points behind the vent or past the jet
        // length score zero.
        double along = dx * axis.x + dy * axis.y + dz * axis.z;
        if (along < 0 || along > length) return 0;
        // Offset from the axis line, perpendicular to it.
        double cx = dx - axis.x * along, cy = dy - axis.y * along, cz = dz - axis.z * along;
        // The cone radius grows 0.2 per block; e.g. with length 100, along 50 and halfWidth 2.5
        // the radius is 14, and a point 7 off the axis scores 0.5 times 0.75, which is 0.375.
        double end = 1.5 + along * 0.2 + halfWidth;
        double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (dist > end) return 0;
        return (1.0 - dist / end) * (1.0 - 0.5 * along / length);
    }

    /* ---------- chip ---------- */

    /** Chips the cell the player looks at, within six blocks. */
    static void strike(ServerLevel level, CometNucleus nucleus, ServerPlayer player) {
        // Traces from the eye along the look direction for six blocks at the current game time.
        var hit = nucleus.trace(player.getEyePosition(), player.getLookAngle(), 6.0, level.getGameTime());
        if (hit == null) return;
        VoxelBody.Hit h = hit;
        // Passing no ship sends the yield to the player's inventory.
        chip(level, nucleus, CometShape.index(h.x(), h.y(), h.z()), null, player);
    }

    /** First live nucleus near a point. */
    public static @Nullable CometNucleus near(Level level, Vec3 point, double inflate) {
        // The box reaches 18 blocks beyond inflate around the point; removed entities are skipped.
        for (CometNucleus n : level.getEntitiesOfClass(CometNucleus.class,
                new AABB(point, point).inflate(inflate + 18))) {
            if (!n.isRemoved()) return n;
        }
        return null;
    }

    /** Mines one cell. The yield goes into the ship's records, or the player's inventory without a ship;
     *  whatever is left floats off with the comet as an item. */
    public static void chip(ServerLevel level, CometNucleus nucleus, int idx, @Nullable ShipEntity ship, ServerPlayer player) {
        // Looked up by the nucleus's start, so a nucleus whose event is not in STATES cannot be
        // mined.
        State state = STATES.get(nucleus.start());
        byte kind = nucleus.shape().cell(idx);
        // Empty cells (kind 0) and cells already mined are ignored, so a repeated chip yields
        // nothing.
        if (state == null || kind == 0 || state.mined.get(idx)) return;
        state.mined.set(idx);
        // Hands the updated set to the entity.
        nucleus.setMined(state.mined);
        long now = level.getGameTime();
        var local = CometShape.local(idx);
        // World point of the cell: comet centre plus its local offset turned into world space at
        // this tick.
        Vec3 p = nucleus.comet().position(now).add(nucleus.comet().toWorld(local.x, local.y, local.z, now));
        // Block break particles and sound for the cell's material.
        level.levelEvent(2001, BlockPos.containing(p), Block.getId(CometShape.state(kind)));
        ItemStack yield = switch (kind) {
            case 1 -> new ItemStack(ModComets.COMET_CRUST.get());
            case 2 -> new ItemStack(ModBlocks.COMET_ICE.get());
            case 3 -> new ItemStack(ModBlocks.THOLIN_CRUST.get());
            case 4 -> new ItemStack(ModBlocks.NITROGEN_ICE.get());
            // Kind 5 yields two comet ice, and the ice cue reports that count.
            case 5 -> new ItemStack(ModBlocks.COMET_ICE.get(), 2);
            case 6 -> new ItemStack(ModComets.COMET_CORE.get());
            default -> ItemStack.EMPTY;
        };
        // Both ice kinds count towards the ICE grant.
        boolean isIce = kind == 2 || kind == 5;
        if (isIce && ProgressManager.grant(player, ICE)) {
            Services.NETWORK.sendIfAccepted(player, SpaceCuePayload.of(
                    SpaceCuePayload.Kind.COMET_ICE, p.x, p.y, p.z, yield.getCount(), ""));
        }
        if (kind == 6) {
            // CORE is granted without checking the result, so the sounds and cue below play on
            // every core chip.
            ProgressManager.grant(player, CORE);
            // The core: sounds, and a cue for everyone within 300 blocks.
            level.playSound(null, p.x, p.y, p.z,
                    ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                    SoundSource.NEUTRAL, 2.0f, 0.6f);
            level.playSound(null, p.x, p.y, p.z,
                    ModSounds.of("act.comet.core"), SoundSource.NEUTRAL, 1.6f, 1.6f);
            for (var anyone : level.players()) {
                // Compares against 300 squared, so players within 300 blocks of the cell get a cue
                // naming the miner.
                if (anyone.distanceToSqr(p) < 300 * 300) {
                    Services.NETWORK.sendIfAccepted(anyone, SpaceCuePayload.of(
                            SpaceCuePayload.Kind.COMET_CORE, p.x, p.y, p.z, 1f, player.getScoreboardName()));
                }
            }
            ModCommon.LOGGER.debug("{} took the core of comet C/{}", player.getScoreboardName(),
                    nucleus.comet().number());
        }
        // Unknown kinds give EMPTY and stop here, after the cell is already marked mined.
        if (yield.isEmpty()) return;
        // With a ship, store returns whatever the records could not take.
        ItemStack left = ship != null ? ShipRecords.store(ship, yield) : yield;
        // Without a ship the yield goes into the player's inventory whole.
        if (ship == null && !left.isEmpty()) {
            player.getInventory().placeItemBackInInventory(left, Prediction.SERVER_ONLY);
            left = ItemStack.EMPTY;
        }
        if (!left.isEmpty()) {
            // Only ship overflow reaches here; it floats without gravity at the comet's velocity
            // so it drifts with the nucleus.
            ItemEntity drop = new ItemEntity(level, p.x, p.y, p.z, left);
            drop.setNoGravity(true);
            drop.setDeltaMovement(nucleus.comet().velocity(now));
            level.addFreshEntity(drop);
        }
    }

    /* ---------- scan ---------- */

    private static void scan(ServerLevel level, ServerPlayer player, Vec3 origin, double range,
                             Consumer<ScanMark> out) {
        Events.Active active = Events.find(level, MARK);
        if (active == null) return;
        // Reach is the larger of SCAN_REACH and a quarter of range: range 4000 allows 1000 blocks,
        // range 1000 keeps 480.
        Vec3 pos = Comet.of(active.start()).position(level.getGameTime());
        // In reach within SCAN_REACH or a quarter of the scan range, whichever is larger.
        if (origin.distanceTo(pos) > Math.max(SCAN_REACH, range * 0.25)) return;
        // Creates the State if tick has not yet, so a scan before the first event tick still
        // records the player.
        boolean first = STATES.computeIfAbsent(active.start(), State::new)
                .scanned.add(player.getUUID());
        int grant = 0;
        if (first) {
            grant = SCAN_REWARD;
            give(player, new ItemStack(ModItems.STARDUST.get(), grant));
            ProgressManager.grant(player, SCANNED);
        }
        // Repeat scans still send the cue, with grant 0.
        Services.NETWORK.sendIfAccepted(player, SpaceCuePayload.of(
                SpaceCuePayload.Kind.COMET_SCAN, pos.x, pos.y, pos.z, grant, ""));
    }

    /* ---------- marks ---------- */

    /** A map mark at the comet's position at the given tick. */
    public static SpaceMap.Body target(Comet comet, double tick, String name) {
        // The 60.0 and the name go straight to SpaceMap.mark under the comet mark id.
        Vec3 pos = comet.position(tick);
        return SpaceMap.mark(
                MARK, pos.x, pos.y, pos.z, 60.0, name);
    }

    public static boolean isComet(SpaceMap.Body body) {
        // Matches ids beginning with "mark:comet:".
        return body.id().startsWith("mark:" + MARK + ":");
    }

    /** Whether a comet mark lies within 500 blocks of the current comet's path from two seconds ago
     *  to twenty seconds ahead. */
    public static boolean knows(ServerPlayer player, SpaceMap.Body body) {
        if (!isComet(body)) return false;
        Comet comet = Comet.current(player.level());
        if (comet == null) return false;
        long now = player.level().getGameTime();
        Vec3 at = body.center();
        // Samples 23 positions, every 20 ticks from 40 ticks back to 400 ahead; being within 500
        // blocks of any one counts.
        for (int t = -40; t <= 400; t += 20) {
            if (comet.position(now + t).distanceToSqr(at) < 500 * 500) return true;
        }
        return false;
    }

    /** Distance along a course before it comes within 60 blocks of the moving nucleus, less a 100 block
     *  margin; MAX_VALUE when the course stays clear. */
    private static double clearOfNucleus(ServerLevel level,
                                         Vec3 origin,
                                         Vec3 dir,
                                         double dist) {
        // Outside the solar system or with no comet event the course counts as clear.
        Events.Active active = SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                ? Events.find(level, MARK) : null;
        if (active == null) return Double.MAX_VALUE;
        Comet comet = Comet.of(active.start());
        long now = level.getGameTime();
        Vec3 nucleus0 = comet.position(now);
        // At most 6000 blocks of the course are checked.
        double reach = Math.min(dist, 6000);
        // Skips the walk when the nucleus is farther than 1.6 times the checked length plus 200;
        // e.g. a 1000 block course ignores a comet beyond 1800 blocks.
        if (nucleus0.distanceTo(origin) > reach * 1.6 + 200) return Double.MAX_VALUE;
        for (double a = 0; a <= reach; a += 24) {
            Vec3 here = origin.add(dir.scale(a));
            // The point a blocks along is matched with the comet a/4 ticks ahead, as for a ship
            // covering 4 blocks per tick; e.g. a hit at 480 checks the comet 120 ticks on and
            // returns 380, and hits within the first 100 blocks return 0.
            if (comet.position(now + a / 4).distanceToSqr(here) < 60 * 60) return Math.max(0, a - 100);
        }
        return Double.MAX_VALUE;
    }

    /* ---------- readout ---------- */

    private static void give(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    public static String describe(ServerLevel level) {
        Events.Active active = Events.find(level, MARK);
        if (active == null) return "no comet";
        Comet comet = Comet.of(active.start());
        // State can be absent before the first tick of an event; the readout then shows 0 mined
        // and nucleus "-".
        State state = STATES.get(active.start());
        long now = level.getGameTime();
        // Speed multiplies per-tick velocity by 20 to give blocks per second; the mined count is
        // shown against the shape's solid cell count.
        return String.format(Locale.ROOT,
                "comet C/%d at %s, sun %.0f, activity %.2f, speed %.1f bl/s, mined %d/%d, nucleus %s",
                comet.number(), comet.position(now), comet.sunDistance(now),
                comet.activity(now), comet.velocity(now).length() * 20.0,
                state == null ? 0 : state.mined.cardinality(),
                CometShape.of(comet.shapeSeed()).solid(),
                state == null || state.nucleus() == null ? "-" : state.nucleus().position());
    }
}
