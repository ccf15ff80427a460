package me.welbevik.unbound.space.anomaly;

import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.item.OrphanRecordItem;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWanderer;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.small.Wanderer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the Wanderer anomaly: finding it, landing on it, the warnings before a pass ends, throwing
 * players and ships out afterwards, the caches and sweeping old region files of the Wanderer dimension.
 */
public final class WandererWork {
    private static final Anomaly SELF = Anomaly.WANDERER;

    /** Prefix of the message translation keys. */
    private static final String KEY = "message.unbound.wanderer.";

    /** Ticks before the pass ends when the first warning is sent. */
    public static final long WARN_EARLY = 6_000;
    /** Ticks before the pass ends when the departure warning and the countdown start. */
    public static final long WARN_LATE = 1_200;

    /** Distance from the body's surface within which a player finds the Wanderer. */
    private static final double FIND = 1_200;

    /** Progress key prefix for opened caches, per region. */
    private static final String CACHE = SELF.key() + "/cache/";

    /** Progress key prefix for the orphan records. */
    public static final String RECORD = "orphans/record/";

    /** Tint of the stir and departure moments. */
    private static final int BLUE = 0x7C9CE8;

    /** Tint of the cache moment. */
    private static final int WARM = 0xFFB45A;

    private static final class State {
        /**
         * MIN_VALUE matches no region, so the first round always resets the state.
         */
        long pass = Long.MIN_VALUE;
        /** Warnings sent for this pass: bit 0 — stir, bit 1 — departure. */
        int warned;
        /** Game time when the exit tickets were first placed (-1 — not yet). */
        long ticketAt = -1;
        /** How many times the respawn area was warmed; the radius grows with it. */
        int homeSteps;
        /** How many times the eject waited for the respawn chunk to load. */
        int homeWaits;
    }

    /** Per-player state. Weak keys — the state does not outlive the player. */
    private static final Map<ServerPlayer, State> STATES = new MapMaker().weakKeys().makeMap();

    /** Pass index last swept per level. Weak keys — the entry dies with its level. */
    private static final Map<ServerLevel, Long> SWEPT = new MapMaker().weakKeys().makeMap();

    private WandererWork() {
    }

    public static void tick(ServerLevel level) {
        // The work runs once every 20 ticks, once a second.
        if (level.getGameTime() % 20 != 0) {
            return;
        }

        if (Level.OVERWORLD.equals(level.dimension())) {
            Wanderer.refresh(Passes.time(level));
        } else if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            near(level);
        } else if (Worlds.WANDERER.dimension().equals(level.dimension())) {
            home(level);
        }
    }

    /** Marks the Wanderer found for players in the solar system close to it. */
    private static void near(ServerLevel level) {
        SpaceMap.Body body = Wanderer.body();
        Passes.Pass pass = Wanderer.pass(level);
        if (body == null || pass == null) {
            return;
        }

        for (ServerPlayer player : level.players()) {
            // Distance from the surface is the distance to the center minus the radius. It is
            // negative inside the body, which still counts.
            if (player.position().distanceTo(body.center()) - body.radius() < FIND) {
                find(player, pass);
            }
        }
    }

    /** Records the sighting of this pass once and tells the player. */
    private static void find(ServerPlayer player, Passes.Pass pass) {
        // Already tracked for this pass: no second record and no second notice.
        if (SkySigns.tracked(ProgressManager.of(player), SELF, pass)) {
            return;
        }

        SkySigns.found(player, SELF, pass);

        Notice.send(player, Notice.Kind.DONE, Component.translatable(KEY + "found"));
    }

    /** Called by the scanner: adds a mark for the Wanderer if it is within reach and marks it found. */
    static void scan(ServerLevel level, ServerPlayer player, Vec3 point, double reach, Consumer<ScanMark> found) {
        SpaceMap.Body body = Wanderer.body();
        Passes.Pass pass = Wanderer.pass(level);
        if (body == null || pass == null || point.distanceTo(body.center()) - body.radius() > reach) {
            return;
        }

        found.accept(new ScanMark(ScanMark.Kind.OTHER, body.center().x, body.center().y, body.center().z,
                SELF.text("name"), SELF.text("scan"), (float) body.radius()));
        find(player, pass);
    }

    /**
     * Runs in the Wanderer dimension: sweeps old regions, warns players before the pass ends and throws them
     * out into space after it.
     */
    private static void home(ServerLevel level) {
        Passes.Pass pass = Wanderer.pass(level);

        sweep(level, pass);

        // The sweep runs even when nobody is here.
        if (level.players().isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        long elapsed = Passes.time(level);
        // Without the solar system level, nobody is ticketed or ejected.
        ServerLevel home = level.getServer().getLevel(SpaceMap.SOLAR_SYSTEM);
        List<Vec3> stirsAt = new ArrayList<>();
        List<Vec3> departAt = new ArrayList<>();
        boolean ticketing = false;

        // A copy — ejected players leave the list.
        for (ServerPlayer player : List.copyOf(level.players())) {
            long span = Wanderer.region(player.getX());
            State state = STATES.computeIfAbsent(player, unused -> new State());
            // Entering a different region starts over: warnings and tickets count again for it.
            if (state.pass != span) {
                state.pass = span;
                state.warned = 0;
                state.ticketAt = -1;
            }

            // Time left only counts for players in the region of the current pass.
            boolean ours = pass != null && pass.index() == span;
            // Players outside the current pass's region get left = 0. They go straight to the
            // ticketing branch and are ejected on the next round.
            long left = ours ? pass.end() - elapsed : 0;

            if (left > 0) {
                landed(player, pass);
            }

            // The bits keep each warning to once per pass. A player who arrives inside WARN_LATE
            // gets both warnings in the same round.
            if (left > 0 && left <= WARN_EARLY && (state.warned & 0b01) == 0) {
                state.warned |= 0b01;
                Notice.send(player, Notice.Kind.WARN, Component.translatable(KEY + "stir"));
                play(level, stirsAt, "wanderer/stir", player);
            }
            if (left > 0 && left <= WARN_LATE && (state.warned & 0b10) == 0) {
                state.warned |= 0b10;
                Notice.send(player, Notice.Kind.WARN, Component.translatable(KEY + "depart"));
                play(level, departAt, "wanderer/depart", player);
            }
            if (left > 0 && left <= WARN_LATE) {
                // (left + 19) / 20 rounds seconds up, so 21 ticks shows 2. The bar falls from 1 at
                // WARN_LATE to 0 at the end.
                Notice.progress(player,
                        Component.translatable(KEY + "leaving", (left + 19) / 20),
                        left / (float) WARN_LATE);
            }

            // Tickets start 100 ticks before the end, so the exit area has loaded by the time left
            // reaches 0.
            if (left <= 100 && home != null) {
                ticketing = true;

                Vec3 target = exit(span, player.getX(), player.getZ());
                ShipTravel.ticket(home, target.x, target.z);

                // Players without a ship go home by their respawn point, so keep it loaded.
                boolean uncrewed = !(player.getRootVehicle() instanceof ShipEntity);
                // Only the root vehicle counts as being aboard; a seat nested under something else
                // leaves the player uncrewed.
                if (uncrewed) {
                    homeTicket(level, player, state);
                }

                // Eject only once the tickets have had a second to load.
                if (state.ticketAt < 0) {
                    state.ticketAt = now;
                } else if (left <= 0 && now - state.ticketAt >= 20) {
                    eject(level, home, player, span);
                }
            }
        }

        // Ships left without a crew are thrown out too once the pass is over.
        if (ticketing && home != null && (pass == null || pass.end() - elapsed <= 0)) {
            liftEmpty(level, home);
        }
    }

    /** Keeps the player's respawn areas loaded, with a radius that grows on each call. */
    private static void homeTicket(ServerLevel level, ServerPlayer player, State state) {
        int view = Math.min(level.getServer().getPlayerList().getViewDistance(), 6);
        // Radius 2, 4, 6 on successive calls, capped by min(view distance, 6) and never below 2.
        // With a view distance of 3 it goes 2, 3, 3.
        int radius = Math.max(2, Math.min(view, 2 + 2 * state.homeSteps++));

        ServerPlayer.@Nullable RespawnConfig spawn = player.getRespawnConfig();
        ServerLevel near = spawn != null ? level.getServer().getLevel(spawn.respawnData().dimension()) : null;
        if (near != null) {
            warm(near, spawn.respawnData().pos().getX(), spawn.respawnData().pos().getZ(), radius);
        }

        // The world spawn is warmed as well as the player's own respawn point, so either place the
        // respawn search picks has its chunks ready.
        ServerLevel overworld = level.getServer().findRespawnDimension();
        warm(overworld, overworld.getRespawnData().pos().getX(), overworld.getRespawnData().pos().getZ(), radius);
    }

    private static void warm(ServerLevel level, int x, int z, int radius) {
        level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, new ChunkPos(x >> 4, z >> 4), radius);
    }

    /** Marks the loaded chunks around the entity as saved, so they are not written again. */
    private static void forget(ServerLevel level, Entity entity) {
        // Covers the view distance plus two chunks, so the edge chunks the player kept loaded are
        // dropped too. Changes made since their last save are not written.
        int radius = level.getServer().getPlayerList().getViewDistance() + 2;

        ChunkPos at = entity.chunkPosition();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(at.x() + dx, at.z() + dz);
                if (chunk != null) {
                    chunk.tryMarkSaved();
                }
            }
        }
    }

    /** Plays the moment once per 200 blocks, so players close together share one. */
    private static void play(ServerLevel level, List<Vec3> where, String sound, ServerPlayer place) {
        for (Vec3 heard : where) {
            // Squared distances, so 200 * 200 means 200 blocks. where lives for one round only, so
            // sharing happens only within that round.
            if (heard.distanceToSqr(place.position()) < 200 * 200) {
                return;
            }
        }
        where.add(place.position());

        Moments.play(level, sound, place.position(), BLUE, place.getYRot(), null, null, 0);
    }

    /** Standing on the Wanderer counts as a visit and as the landing deed. */
    private static void landed(ServerPlayer player, Passes.Pass pass) {
        // Only standing on the ground and not riding counts, so arriving inside a ship does not
        // count as landing.
        if (!player.onGround() || player.isPassenger()) {
            return;
        }

        Progress progress = ProgressManager.of(player);
        // Skips only when both the landing deed and this pass's sighting are already held.
        if (progress.has(SELF.deedKey("landing")) && SkySigns.tracked(progress, SELF, pass)) {
            return;
        }

        find(player, pass);
        Anomalies.visit(player, SELF);
        Anomalies.deedCue(player, SELF, "landing", 0);
    }

    /** Exit point in space: 500 blocks above the pass's place along the local up. */
    private static Vec3 exit(long index, double x, double z) {
        Vec3 center = Wanderer.place(Passes.byIndex(Passes.Kind.WANDERER, index));
        Orbit.Frame frame = Orbit.frame(x - Wanderer.origin(index), z, 3000.0);
        return center.add(frame.up().scale(500));
    }

    /**
     * The departure after the pass. The player leaves with his ship, or with a free ship of his own nearby;
     * without one the suit beacon takes him to his respawn point, at a cost.
     */
    private static void eject(ServerLevel level, ServerLevel home, ServerPlayer player, long span) {
        // Removed up front. Only a waiting eject puts it back (the STATES.put below), which keeps homeWaits
        // across rounds.
        State self = STATES.remove(player);

        // Must run while the player is still here, because it uses his current chunk. It also runs
        // on each waiting round.
        forget(level, player);

        ShipEntity ship = player.getRootVehicle() instanceof ShipEntity alone ? alone : null;
        if (ship == null) {
            ShipEntity kept = null;
            double nearest = Double.MAX_VALUE;
            for (ShipEntity candidate : level.getEntitiesOfClass(ShipEntity.class,
                    player.getBoundingBox().inflate(192),
                    it -> player.getUUID().equals(it.kit().owner()) && it.getPassengers().size() < it.form().seats())) {
                double distance = candidate.distanceToSqr(player);
                if (distance < nearest) {
                    nearest = distance;
                    kept = candidate;
                }
            }
            // If boarding fails, the player falls through to the suit beacon.
            if (kept != null && player.startRiding(kept)) {
                ship = kept;
            }
        }

        if (ship != null) {
            lift(home, ship, span);

            Notice.send(player, Notice.Kind.WARN, Component.translatable(KEY + "thrown"));
            return;
        }

        long asked = System.nanoTime();
        TeleportTransition spawn = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        Vec3 at = spawn.position();
        // getChunkNow does not load anything; this only checks whether the respawn chunk is
        // already in memory.
        boolean ready = spawn.newLevel().getChunkSource().getChunkNow(Mth.floor(at.x) >> 4, Mth.floor(at.z) >> 4) != null;

        // Wait up to three rounds for the respawn chunk to load, then go anyway.
        if (!ready && self != null && self.homeWaits < 3) {
            self.homeWaits++;
            warm(spawn.newLevel(), Mth.floor(at.x), Mth.floor(at.z), 4);
            STATES.put(player, self);
            return;
        }

        ModCommon.LOGGER.debug("Wanderer: {} stayed without a ship, the suit beacon takes them home: {} at {} (place found in {} ms, chunk {}, waited {} s)",
                player.getPlainTextName(), spawn.newLevel().dimension().identifier(),
                BlockPos.containing(at).toShortString(), (System.nanoTime() - asked) / 1_000_000,
                ready ? "loaded" : "not loaded", self == null ? 0 : self.homeWaits);

        player.teleport(spawn);

        // The trip by the suit beacon costs: cold, at most half health and a minute of weakness.
        player.setTicksFrozen(Math.max(player.getTicksFrozen(), 300));
        // Caps health without ever raising it. With max 20 the cap is 10, so 15 becomes 10 and 6
        // stays 6. Never below 2.
        player.setHealth(Math.min(player.getHealth(), Math.max(2, player.getMaxHealth() * 0.5f)));
        // Amplifier 1 is Slowness II. 1 200 ticks is one minute.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 1_200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1_200, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 1_200, 0, false, false, true));

        Notice.send(player, Notice.Kind.WARN, Component.translatable(KEY + "stranded"));
    }

    /** Throws the ship into space at its exit point, damaged and with its travel paused. */
    private static void lift(ServerLevel level, ShipEntity ship, long span) {
        Vec3 at = exit(span, ship.getX(), ship.getZ());
        // The frame is taken at the ship's position before it moves. The push is 1.2 blocks per
        // tick along that local up.
        Orbit.Frame frame = Orbit.frame(ship.getX() - Wanderer.origin(span), ship.getZ(), 3000.0);
        Vec3 veer = frame.up().scale(1.2);
        float[] lift = Orbit.rotation(frame.toSpace(Vec3.directionFromRotation(ship.getXRot(), ship.getYRot())));

        // Takes a quarter of the hull but never goes below 1, so the throw does not destroy the
        // ship. 100 becomes 75, and 1 stays 1.
        ship.setHull(Math.max(1, ship.hull() * 0.75f));

        ModCommon.LOGGER.debug("Wanderer: ship {} is thrown off at {} {} into space at {}",
                ship.form().id(), Math.round(ship.getX()), Math.round(ship.getZ()), at);

        // A teleport to another dimension can return a different entity, so the pause and the
        // velocity are applied to the returned one.
        Entity moved = ship.teleport(new TeleportTransition(level, at, veer, lift[0], lift[1], TeleportTransition.DO_NOTHING));
        if (moved instanceof ShipEntity thrown) {
            thrown.pauseTravel();
            thrown.setDeltaMovement(veer);
        }
    }

    /** Throws out the empty ships that are not in the region of the current pass. */
    private static void liftEmpty(ServerLevel level, ServerLevel home) {
        List<ShipEntity> drifting = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            // Collected first, because lifting moves ships out of the level while it is being
            // iterated.
            if (entity instanceof ShipEntity ship && ship.getPassengers().isEmpty()) {
                drifting.add(ship);
            }
        }
        for (ShipEntity ship : drifting) {
            long span = Wanderer.region(ship.getX());
            Passes.Pass pass = Wanderer.pass(level);
            if (pass == null || pass.index() != span) {
                lift(home, ship, span);
            }
        }
    }

    /**
     * Opens a cache, once per region and player: relict ice, stardust and the next record the player
     * does not have yet.
     */
    public static void openCache(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level) || !Worlds.WANDERER.dimension().equals(level.dimension())) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable(KEY + "cache.dead"));
            return;
        }

        long span = Wanderer.region(pos.getX());
        // grant fails when the key is already held, so each region's cache opens once per player.
        // It is granted before anything is handed out.
        if (!ProgressManager.grant(player, cacheKey(span))) {
            Notice.send(player, Notice.Kind.HINT, Component.translatable(KEY + "cache.taken"));
            return;
        }

        Progress progress = ProgressManager.of(player);
        int page = 0;
        // Records run from 1 to 5. page stays 0 when all five are held.
        for (int it = 1; it <= 5; it++) {
            if (!progress.has(RECORD + it)) {
                page = it;
                break;
            }
        }

        // nextInt(3) gives 0 to 2, so 3 to 5 relict ice.
        Anomalies.give(player, ModAnomalies.RELICT_ICE.get(), 3 + level.getRandom().nextInt(3));
        Anomalies.give(player, ModItems.STARDUST.get(), 3);

        if (page > 0) {
            // The record is granted before the disc is made, so the next cache picks the next
            // page.
            ProgressManager.grant(player, RECORD + page);
            ItemStack disc = OrphanRecordItem.of(ModWanderer.RECORD.get(), page);

            // The name before the stack is handed to the inventory, which may empty it.
            Component name = disc.getHoverName();
            player.getInventory().placeItemBackInInventory(disc, Prediction.SERVER_ONLY);

            Notice.send(player, Notice.Kind.DONE, Component.translatable(KEY + "cache.record", name));
        } else {
            Notice.send(player, Notice.Kind.DONE, Component.translatable(KEY + "cache.all"));
        }

        Anomalies.deedCue(player, SELF, "orphans", 8);

        Moments.play(level, "wanderer/cache", Vec3.atCenterOf(pos), WARM, player.getYRot(), null, null, 0);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.VAULT_OPEN_SHUTTER), SoundSource.BLOCKS, 1, 0.7f);
    }

    public static String cacheKey(long span) {
        return CACHE + span;
    }

    /** Mining in the Wanderer dimension counts toward the ice deed. */
    public static void mined(ServerPlayer player) {
        if (!Worlds.WANDERER.dimension().equals(player.level().dimension())) {
            return;
        }

        Anomalies.deedCue(player, SELF, "ice", 4);
    }

    /** Whether the player is deep enough to be warm. */
    public static boolean warm(ServerPlayer player) {
        // Below y 90 counts as warm.
        return player.getY() < 90;
    }

    /**
     * Deletes the region files of old passes from the Wanderer dimension's save, once per pass. The current and
     * the next pass, the regions with players and the region files holding recorded ships are kept.
     * The files are deleted on the IO pool.
     */
    private static void sweep(ServerLevel level, Passes.@Nullable Pass pass) {
        if (!Worlds.WANDERER.dimension().equals(level.dimension())) {
            return;
        }

        Long last = SWEPT.get(level);
        long anchor = pass != null ? pass.index() : -1;
        // Sweeps once per pass index. With no pass active it sweeps only if this level has no
        // entry yet, and records -1.
        if (last != null && (pass == null || last == anchor)) {
            return;
        }

        // Recorded before the work, so a pass is not swept again even if some deletes fail.
        SWEPT.put(level, anchor);

        // The next pass is kept too.
        Set<Long> alive = new HashSet<>();
        // With no pass active, the next one is the anchor, so it and the one after it are kept.
        long zone = pass != null ? pass.index() : Passes.next(Passes.Kind.WANDERER, Passes.time(level)).index();
        alive.add(zone);
        alive.add(zone + 1);
        for (ServerPlayer player : level.players()) {
            alive.add(Wanderer.region(player.getX()));
        }

        // Region files (512 blocks each) holding recorded ships.
        Set<Long> cradles = new HashSet<>();
        for (ShipRecords.Entry entry : ShipRecords.of(level.getServer()).in(level.dimension())) {
            // floorDiv rounds toward negative infinity, so x = -1 falls in region -1, not 0. A
            // region file covers 32 chunks, which is 512 blocks.
            int rx = Math.floorDiv((int) Math.floor(entry.pos().x), 512);
            int rz = Math.floorDiv((int) Math.floor(entry.pos().z), 512);
            cradles.add(file(rx, rz));
        }

        Path root = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT));
        // alive and cradles are built on the server thread before this point and only read here.
        // The deleting runs off the main thread.
        Util.ioPool().execute(() -> {
            int wiped = 0;
            long freed = 0;
            for (String folder : List.of("region", "entities", "poi")) {
                Path dir = root.resolve(folder);
                if (!Files.isDirectory(dir)) {
                    continue;
                }

                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "r.*.mca")) {
                    for (Path file : files) {
                        // Names look like "r.<x>.<z>.mca", so parts[1] and parts[2] are the region
                        // coordinates. A name that does not parse throws, and the outer catch logs
                        // it and ends this folder.
                        String[] parts = file.getFileName().toString().split("\\.");
                        int rx = Integer.parseInt(parts[1]);
                        int rz = Integer.parseInt(parts[2]);

                        // A file is kept when the pass region of its middle column (rx * 512 +
                        // 256) is alive, or when a recorded ship lies in it.
                        if (alive.contains(Wanderer.region(rx * 512.0 + 256)) || cradles.contains(file(rx, rz))) {
                            continue;
                        }

                        try {
                            long size = Files.size(file);
                            Files.delete(file);
                            wiped++;
                            freed += size;
                        } catch (IOException ignored) {
                            // The file is busy or already gone; a later sweep may take it.
                        }
                    }
                } catch (IOException | RuntimeException error) {
                    ModCommon.LOGGER.warn("Wanderer: cannot sweep old regions in {}: {}", dir, error.toString());
                }
            }

            if (wiped > 0) {
                ModCommon.LOGGER.info("Wanderer: removed {} files of old regions ({} KB), kept passes {}", wiped, freed / 1024, alive);
            } else {
                ModCommon.LOGGER.debug("Wanderer: removed {} files of old regions ({} KB), kept passes {}", wiped, freed / 1024, alive);
            }
        });
    }

    private static long file(int x, int z) {
        // Packs the region coordinates into one key, x in the high 32 bits and z in the low 32.
        // The mask keeps a negative z from sign-extending over x, so file(-1, 2) is
        // 0xFFFFFFFF00000002 and file(0, -1) is 0x00000000FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }
}
