package me.welbevik.unbound.radio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.network.RadioActionPayload;
import me.welbevik.unbound.network.RadioStatePayload;
import me.welbevik.unbound.network.RadioVerdictPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModRadio;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.stellar.Magnetar;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.stellar.StarRecords;
import me.welbevik.unbound.spectral.Analyst;
import me.welbevik.unbound.util.Since;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the radio telescope: sessions at receivers, interference around them, and the
 * judging of every measurement a player sends.
 *
 * <p>Each act is computed again here from what the receiver holds now, so nothing the client
 * claims is trusted.
 */
public final class RadioWork {
    public static final String BUILT = "radio/built";
    public static final String BLUEPRINT = "radio/blueprint";
    public static final String BEARING = "radio/wow/bearing";
    public static final String FIX = "radio/wow/fix";
    public static final String NAVIGATOR = "radio/navigator";
    public static final String REDSHIFT = "radio/quasar/redshift";
    public static final String REFERENCE = "radio/quasar/reference";
    public static final String QUASAR_LIGHT = "quasar_3c273";

    /** Anomaly entries needed before the blueprint is granted. */
    public static final int BLUEPRINT_ENTRIES = 3;

    /** What one hint costs in stardust. */
    public static final int HINT_COST = 3;

    /** How far the player may stand from the receiver and keep the session. */
    private static final double REACH = 9.5;

    /** Radius around a dish in which working machines add interference. */
    public static final int NOISE_RADIUS = 24;

    /** How close a held tune has to be to the Wow frequency. */
    public static final float HOLD_TOLERANCE = 0.06F;

    /** Offset within which a live, unnotched sweeper spoils a sample. */
    public static final float SPLATTER = 0.12F;

    /** How many live sweepers may be notched at once. */
    public static final int NOTCHES = 2;

    /** Good samples a time bin needs to count as clean. */
    public static final int CLEAN_SAMPLES = 18;

    /** Clean bins needed for a Wow detection. */
    public static final int CLEAN_BINS = 4;

    public static final int TUNE_PERIOD = 10;

    /** How close the answered dispersion measure must be to the burst's. */
    public static final float DM_TOLERANCE = 14;

    /** Relative tolerance on a folded pulsar period. */
    public static final float PERIOD_TOLERANCE = 0.0012F;

    /** Tolerance on a quasar's redshift. */
    public static final float Z_TOLERANCE = 0.0025F;

    /** Base dwell in ticks before a pulsar fold can be judged. */
    public static final int FOLD_TICKS = 60;

    /** Base dwell in ticks before a quasar shift can be judged. */
    public static final int SHIFT_TICKS = 100;

    /** Ticks after onset during which a burst can be answered live. */
    public static final int BURST_LIVE = 320;

    /** How long a caught burst stays buffered on the receiver. */
    public static final int BUFFER_TICKS = 2400;

    /** Player to the receiver session they hold; weak keys. */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    /** Onset of the last burst each player was credited for. */
    private static final Map<ServerPlayer, Long> CREDITED = new WeakHashMap<>();

    /** Game time of each player's last rate-limited answer. */
    private static final Map<ServerPlayer, long[]> ANSWERED = new WeakHashMap<>();

    /** Ticks between rate-limited answers. */
    private static final long ANSWER_REST = 5;

    /** Ticks between session sounds. */
    private static final long SOUND_REST = 4;

    private RadioWork() {}

    /** One player's sitting at a receiver. */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /** Interference at the dish, 0 to 1. */
        float interference;
        boolean storm;
        /** Working machines counted around the dish. */
        int machines;
        /** When the interference was last surveyed. */
        long surveyed;
        /** Start of the Wow night the samples belong to. */
        long wowStart = Long.MIN_VALUE;
        /** Good samples per time bin. */
        final int[] good = new int[RadioSchedule.WOW_BINS];
        /** Game time of the last counted tune. */
        long lastTune = -1000;
        /** Per sweeper: already notched this night. */
        final boolean[] notched = new boolean[16];
        /** The verdict for this night has been sent. */
        boolean judged;
        /** Game time of the last session sound. */
        long soundAt = Long.MIN_VALUE;

        Session(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    /** Where in the sky a dimension listens from, or null if it has no radio sky. */
    public static RadioSky.@Nullable Site site(Level level) {
        if (level.dimension() == Level.OVERWORLD) {
            return RadioSky.Site.EARTH;
        }
        if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            return RadioSky.Site.ORBIT;
        }
        // Realm spaces listen as from orbit.
        if (RealmSpaces.isRealm(level)) {
            return RadioSky.Site.ORBIT;
        }
        return level.dimension().identifier().equals(ModCommon.id("moon")) ? RadioSky.Site.MOON : null;
    }

    /** The world-seeded salt behind every transient event in the sky. */
    public static int salt(MinecraftServer server) {
        long seed = server.overworld().getSeed();
        // Folds the 64-bit seed into 32 bits by xoring its halves, then scales; int overflow
        // wraps. Example: seed 5 gives 5 * 31 + 7 = 162.
        return (int) (seed ^ (seed >>> 32)) * 31 + 7;
    }

    /**
     * What the receiver's surroundings do to it right now: the interference reading capped at one,
     * the number of working machines close enough to count, and whether a thunderstorm adds to it.
     * Only loaded chunks are read.
     */
    public static float[] interference(ServerLevel level, BlockPos pos) {
        float reading = 0;
        int machines = 0;
        int reach = NOISE_RADIUS;
        // The arithmetic shift floors, so negative coordinates map to the right chunks. Example: x
        // = -10 spans chunks (-34 >> 4) = -3 through (14 >> 4) = 0.
        for (int cx = (pos.getX() - reach) >> 4; cx <= (pos.getX() + reach) >> 4; cx++) {
            for (int cz = (pos.getZ() - reach) >> 4; cz <= (pos.getZ() + reach) >> 4; cz++) {
                // getChunkNow returns null for chunks not loaded, so the survey never loads or
                // generates one.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof DeviceBlockEntity device) || !device.working()) {
                        continue;
                    }
                    double d = Math.sqrt(be.getBlockPos().distSqr(pos));
                    if (d < reach) {
                        machines++;
                        // Each machine adds 0.05, plus 0.30 that falls linearly to zero at the
                        // edge. Example: at d = 12 that is 0.20; three machines at the dish give
                        // 1.05, capped to 1.
                        reading += 0.30F * (float) (1 - d / reach) + 0.05F;
                    }
                }
            }
        }
        // Thunder only counts where there is a sky, and never in space.
        boolean storm = level.isThundering() && level.dimensionType().hasSkyLight() && !SpaceMap.isSpace(level);
        if (storm) {
            reading += 0.5F;
        }
        // The layout is reading, machine count and storm flag; survey reads it back by index.
        return new float[] {Math.min(1, reading), machines, storm ? 1 : 0};
    }

    /** Records that the player has built a receiver. */
    public static void built(ServerPlayer player) {
        ProgressManager.grant(player, BUILT);
    }

    /** Grants the blueprint with the voiced message; false if it was already granted. */
    public static boolean blueprint(ServerPlayer player) {
        return blueprint(player, "blueprint.voice");
    }

    private static boolean blueprint(ServerPlayer player, String line) {
        // grant is false when already held, so the item and message come only once.
        if (!ProgressManager.grant(player, BLUEPRINT)) {
            return false;
        }
        give(player, ModRadio.BLUEPRINT.get(), 1);
        player.sendSystemMessage(text(line));
        player.level().playSound(null, player.blockPosition(),
                ModSounds.of("act.radio.blueprint"), SoundSource.PLAYERS, 1, 0.8F);
        return true;
    }

    /**
     * Catches up the player's radio progress: the Crab record, the blueprint once enough anomalies
     * are known, and closing a session that is no longer valid.
     */
    public static void check(ServerPlayer player) {
        Progress progress = ProgressManager.of(player);
        // A folded Crab pulsar also earns the Crab's star record.
        if (progress.has(Anomaly.PULSAR.deedKey(RadioSources.CRAB.id()))
                && !progress.has(StarPlaces.CRAB.record())) {
            StarRecords.learn(player, StarPlaces.CRAB);
        }
        if (!progress.has(BLUEPRINT)) {
            int entries = 0;
            for (Anomaly a : Anomaly.ALL) {
                // Signal-kind anomalies do not count toward the blueprint.
                if (a.kind() != Anomaly.Kind.SIGNAL && progress.has(a.key())) {
                    entries++;
                }
            }
            if (entries >= BLUEPRINT_ENTRIES) {
                blueprint(player, "blueprint");
            }
        }
        Session held = SESSIONS.get(player);
        if (held != null && !valid(player, held)) {
            close(player);
            // The reply tells the client that the session has ended.
            reply(player, RadioVerdictPayload.CLOSED, "", RadioVerdictPayload.OFF, "", 0, 0);
        }
    }

    /** The player is alive, in the session's dimension, within reach, and the receiver still stands. */
    private static boolean valid(ServerPlayer player, Session held) {
        return player.isAlive()
                && player.level().dimension().equals(held.dimension)
                && player.position().closerThan(Vec3.atCenterOf(held.pos), REACH)
                && receiver(player.level(), held.pos) != null;
    }

    /** The receiver at a position, if one is standing there assembled. */
    private static @Nullable RadioReceiverBlockEntity receiver(Level level, BlockPos pos) {
        // This keeps a lookup from loading the chunk.
        if (!level.isLoaded(pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RadioReceiverBlock)
                || !state.getValue(RadioReceiverBlock.ASSEMBLED)) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof RadioReceiverBlockEntity rx ? rx : null;
    }

    /** Opens a session at a receiver if its site has a sky and no one else holds it. */
    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        RadioReceiverBlockEntity rx = receiver(level, pos);
        if (rx == null) {
            return;
        }
        RadioSky.Site site = site(level);
        if (site == null) {
            Notice.send(player, Notice.Kind.DENY, text("no_sky"));
            return;
        }
        // Sites without a whole sky need open sky above the receiver.
        if (!site.wholeSky() && !level.canSeeSky(pos.above())) {
            Notice.send(player, Notice.Kind.DENY, text("covered"));
            return;
        }
        // Only one player may hold a receiver.
        for (Map.Entry<ServerPlayer, Session> other : SESSIONS.entrySet()) {
            // Disconnected or no longer valid holders do not block, so a stale session cannot lock
            // a receiver.
            if (other.getKey() != player && other.getValue().pos.equals(pos)
                    && other.getValue().dimension.equals(level.dimension())
                    && !other.getKey().hasDisconnected() && valid(other.getKey(), other.getValue())) {
                Notice.send(player, Notice.Kind.DENY, text("occupied"));
                return;
            }
        }
        // Any earlier session of this player is closed first, so its receiver is set inactive.
        close(player);
        Session held = new Session(level.dimension(), pos.immutable());
        survey(level, held);
        SESSIONS.put(player, held);
        ProgressManager.grant(player, BUILT);
        long now = level.getGameTime();
        rx.active(true);
        // Scans b = 0 from l = -180 to 170 in steps of 10; ties keep the first. If no altitude
        // rises above -90, the aim stays at l = 0.
        if (rx.aimedAt() == 0 || !RadioSky.reachable(site, rx.aimL(), rx.aimB(), now)) {
            // Without a usable aim, point at the highest part of the galactic equator.
            float edgeL = 0;
            double best = -90;
            for (int l = -180; l < 180; l += 10) {
                double peak = RadioSky.altitude(site, l, 0, now);
                if (peak > best) {
                    best = peak;
                    edgeL = l;
                }
            }
            rx.aim(edgeL, 0, now);
        }
        // A burst still held in the receiver's buffer is passed on to the client.
        long near = rx.buffer() != 0 && now - rx.buffer() <= BUFFER_TICKS ? rx.buffer() : 0;
        send(player, held, site, true, near);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.BLOCKS, 0.6F, 1.6F);
    }

    private static void survey(ServerLevel level, Session held) {
        float[] read = interference(level, held.pos);
        held.interference = read[0];
        // The count comes back as a float, so it is rounded to the int.
        held.machines = Math.round(read[1]);
        held.storm = read[2] > 0;
        held.surveyed = level.getGameTime();
    }

    private static void send(ServerPlayer player, Session held, RadioSky.Site site, boolean open, long burst) {
        Services.NETWORK.sendToPlayer(player, new RadioStatePayload(held.pos, open,
                site.ordinal(), salt(player.level().getServer()), held.interference, held.storm, held.machines, burst));
    }

    public static void close(ServerPlayer player) {
        Session held = SESSIONS.remove(player);
        if (held == null) {
            return;
        }
        // The level may be gone, and the receiver may be broken; only one still standing is set
        // inactive.
        ServerLevel level = player.level().getServer().getLevel(held.dimension);
        RadioReceiverBlockEntity rx = level == null ? null : receiver(level, held.pos);
        if (rx != null) {
            rx.active(false);
        }
    }

    /** Closes the player's session and drops their per-player state. */
    public static void forget(ServerPlayer player) {
        // Weak keys drop entries once a player object is collected; this clears them right away.
        close(player);
        CREDITED.remove(player);
        ANSWERED.remove(player);
    }

    /** Particles where a receiver has been taken apart. */
    public static void dismantled(ServerLevel level, BlockPos pos) {
        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, 0x8A94B0, 1.0F),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 16, 1.5, 0.5, 1.5, 0.01);
    }

    /**
     * Receiver tick: catches a burst that fell since the last listen, clears an expired buffered
     * burst, and refreshes the interference of sessions held at this receiver.
     */
    public static void listen(ServerLevel level, BlockPos pos, BlockState state,
            RadioReceiverBlockEntity rx) {
        long now = level.getGameTime();
        // The look-back is 20 ticks on a first listen, otherwise back to the last listen but never
        // more than 40 ticks. So a receiver that stood unloaded catches no stale burst. Example:
        // now 1000, last listen 900, gives from 960.
        long from = rx.listened() == 0 ? now - 20 : Math.max(rx.listened(), now - 40);
        rx.listened(now);
        RadioSky.Site site = site(level);
        if (site == null) {
            return;
        }
        RadioSchedule.Burst got = RadioSchedule.burstWithin(now, now - from, salt(level.getServer()));
        // A burst exactly at from was already covered by the previous listen, and one equal to the
        // buffer is already held. Flag 2 sends the change to clients without updating neighbours.
        if (got != null && got.tick() > from && got.tick() != rx.buffer()) {
            rx.buffer(got.tick());
            level.setBlock(pos, state.setValue(RadioReceiverBlock.SIGNAL, true), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, ModSounds.of("act.radio.burst"), SoundSource.BLOCKS, 2, 1.9F);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                    SoundSource.BLOCKS, 2, 1.6F);
        } else if (state.getValue(RadioReceiverBlock.SIGNAL) && now - rx.buffer() > BUFFER_TICKS) {
            rx.buffer(0);
            level.setBlock(pos, state.setValue(RadioReceiverBlock.SIGNAL, false), Block.UPDATE_CLIENTS);
        }
        // Sessions are refreshed only while the receiver is marked active.
        if (!rx.active()) {
            return;
        }
        for (Map.Entry<ServerPlayer, Session> e : SESSIONS.entrySet()) {
            Session held = e.getValue();
            if (!held.pos.equals(pos) || !held.dimension.equals(level.dimension())
                    || now - held.surveyed < 100) {
                continue;
            }
            // Only a noticeable change is pushed to the client.
            float before = held.interference;
            boolean stormBefore = held.storm;
            survey(level, held);
            if (Math.abs(before - held.interference) > 0.04F || stormBefore != held.storm) {
                send(e.getKey(), held, site, false, 0);
            }
        }
    }

    /** An action from a player; every act is checked again on the server's clock, or refused. */
    public static void action(ServerPlayer player, RadioActionPayload payload) {
        Session held = SESSIONS.get(player);
        // The close action judges the Wow night before closing, because closing removes the
        // session the samples live in.
        if (payload.action() == RadioActionPayload.CLOSE) {
            RadioSky.Site site = site(player.level());
            if (held != null && site != null && valid(player, held)) {
                judgeWow(player, held, site, player.level().getGameTime(), true);
            }
            close(player);
            return;
        }
        // The payload's position must match the held receiver; acts aimed at any other block are
        // dropped silently.
        if (held == null || !held.pos.equals(payload.pos()) || !valid(player, held)) {
            return;
        }
        ServerLevel level = player.level();
        RadioReceiverBlockEntity rx = receiver(level, held.pos);
        RadioSky.Site site = site(level);
        if (rx == null || site == null) {
            return;
        }
        long now = level.getGameTime();
        // Answers are rate-limited per player.
        if (answer(payload.action()) && !rested(player, now)) {
            return;
        }
        switch (payload.action()) {
            case RadioActionPayload.AIM -> {
                // Non-finite angles are refused before any aim is set.
                if (Float.isFinite(payload.a()) && Float.isFinite(payload.b())
                        && RadioSky.reachable(site, payload.a(), payload.b(), now)) {
                    rx.aim(payload.a(), payload.b(), now);
                    sound(level, held, "act.radio.turn", 0.35F, 0.5F);
                }
            }
            case RadioActionPayload.TUNE -> tune(player, held, rx, site, payload.a(), now);
            case RadioActionPayload.NOTCH -> notch(player, held, (int) payload.c(), now);
            case RadioActionPayload.BURST -> burst(player, held, rx, site, payload.a(), payload.c(), now);
            case RadioActionPayload.FOLD -> fold(player, held, rx, site, payload.a(), now);
            case RadioActionPayload.SHIFT -> shift(player, held, rx, site, payload.a(), now);
            case RadioActionPayload.HINT -> hint(player, held, rx, site, (int) payload.c(), now);
            case RadioActionPayload.WOW_END -> judgeWow(player, held, site, now, false);
            default -> {}
        }
    }

    private static boolean answer(int action) {
        return action == RadioActionPayload.BURST || action == RadioActionPayload.FOLD || action == RadioActionPayload.SHIFT;
    }

    /** Rate-limits answers per player. */
    private static boolean rested(ServerPlayer player, long now) {
        long[] last = ANSWERED.computeIfAbsent(player, p -> new long[] {Long.MIN_VALUE});
        if (!Since.passed(now, last[0], ANSWER_REST)) {
            return false;
        }
        // The time is stored only on a pass, so refused answers do not push the rest further out.
        last[0] = now;
        return true;
    }

    /** Plays a session sound, at most once every SOUND_REST ticks. */
    private static void sound(ServerLevel level, Session held, String id, float volume, float pitch) {
        long now = level.getGameTime();
        if (Since.passed(now, held.soundAt, SOUND_REST)) {
            held.soundAt = now;
            level.playSound(null, held.pos, ModSounds.of(id), SoundSource.BLOCKS, volume, pitch);
        }
    }

    /** The catalogue source the settled aim is on, if it is reachable from this site. */
    private static RadioSources.@Nullable Source pointed(RadioReceiverBlockEntity rx, RadioSky.Site site,
            long now) {
        // No source counts as pointed until the aim has settled.
        if (now < rx.settledAt()) {
            return null;
        }
        RadioSources.Source source =
                RadioSources.inBeam(rx.aimL(), rx.aimB());
        return source != null && RadioSky.reachable(site, source.l(), source.b(), now) ? source : null;
    }

    /** Dwell ticks needed for an integration, lengthened by interference. */
    private static long integration(Session held, int base) {
        // Example: base 100 at full interference needs 100 × 3 = 300 ticks; with no interference,
        // just 100.
        return Math.round(base * (1 + 2 * held.interference));
    }

    private static void tune(ServerPlayer player, Session held, RadioReceiverBlockEntity rx,
            RadioSky.Site site, float tuneMhz, long now) {
        long start = RadioSchedule.wowStart(now);
        // Samples only count inside the Wow window with the aim on the source.
        if (now < start || now >= start + RadioSchedule.WOW_TICKS
                || pointed(rx, site, now) != RadioSources.WOW) {
            return;
        }
        // A new night clears samples, notches, the verdict and the tune spacing.
        if (held.wowStart != start) {
            held.wowStart = start;
            Arrays.fill(held.good, 0);
            Arrays.fill(held.notched, false);
            held.judged = false;
            held.lastTune = -1000;
        }
        // Samples are spaced at least 8 ticks apart.
        if (now - held.lastTune < 8L) {
            return;
        }
        held.lastTune = now;
        int salt = salt(player.level().getServer());
        float center = RadioSchedule.wowFrequency(start, now, salt);
        if (!Float.isFinite(tuneMhz) || Math.abs(tuneMhz - center) > HOLD_TOLERANCE) {
            return;
        }
        // A live, unnotched sweeper near the tuned frequency spoils the sample.
        List<RadioSchedule.Sweeper> cast = RadioSchedule.sweepers(
                start, held.pos.asLong(), salt, held.interference);
        // notched is indexed by position in the sweeper list for this night and dish.
        for (int s = 0; s < cast.size(); s++) {
            RadioSchedule.Sweeper sw = cast.get(s);
            if (!held.notched[s] && sw.alive(now) && Math.abs(sw.offset(now)) < SPLATTER) {
                return;
            }
        }
        // The 1440-tick window splits into six 240-tick bins, matching the six counters. Example:
        // 500 ticks in gives bin 2; the cap keeps the last tick in bin 5.
        int bin = (int) Math.min(5L, (now - start) / RadioSchedule.WOW_BIN_TICKS);
        held.good[bin]++;
    }

    /** Notches a sweeper for the current night; at most NOTCHES live ones at once. */
    private static void notch(ServerPlayer player, Session held, int sweeper, long now) {
        long start = RadioSchedule.wowStart(now);
        List<RadioSchedule.Sweeper> cast = RadioSchedule.sweepers(
                start, held.pos.asLong(), salt(player.level().getServer()), held.interference);
        // A new night resets the samples and notches.
        if (held.wowStart != start) {
            held.wowStart = start;
            Arrays.fill(held.good, 0);
            Arrays.fill(held.notched, false);
            held.judged = false;
        }
        boolean ok = sweeper >= 0 && sweeper < cast.size()
                && cast.get(sweeper).alive(now) && !held.notched[sweeper];
        if (ok) {
            // Notches on sweepers that have died no longer hold a slot, so only live notched ones
            // count toward NOTCHES.
            int used = 0;
            for (int s = 0; s < cast.size(); s++) {
                if (held.notched[s] && cast.get(s).alive(now)) {
                    used++;
                }
            }
            ok = used < NOTCHES;
        }
        if (ok) {
            held.notched[sweeper] = true;
        }
        // The reply goes out either way: 1 if the notch took, 0 if not, with the sweeper index
        // echoed back.
        Services.NETWORK.sendToPlayer(player, new RadioVerdictPayload(RadioVerdictPayload.NOTCH,
                "", ok ? RadioVerdictPayload.FOUND : RadioVerdictPayload.MISS, "", 0, sweeper));
    }

    /** The printout glyph for a time bin, scaled by its good samples: digits, then letters, blank
     * for nothing. */
    static char printChar(int bin, int good) {
        // The print value is scaled by good / 22, capped at one. Values 1 to 9 print as digits, 10
        // and up as letters capped at Z. Example: a value of 20 with 11 good samples gives
        // round(20 * 0.5) = 10, printed as A.
        int glyph = Math.round(RadioSchedule.WOW_PRINT[bin] * Math.min(1,
                good / 22.0F));
        return glyph <= 0 ? ' ' : glyph < 10 ? (char) ('0' + glyph) : (char) ('A' + Math.min(25, glyph - 10));
    }

    /** Judges the Wow night once it has nearly ended, or early when the player closes the session
     * with enough clean bins. */
    private static void judgeWow(ServerPlayer player, Session held, RadioSky.Site site, long now, boolean turned) {
        // Each night is judged at most once. MIN_VALUE means no sample or notch has started a
        // night here.
        if (held.judged || held.wowStart == Long.MIN_VALUE) {
            return;
        }
        // Unless closing, judging waits for the last 40 ticks of the window, that is tick 1400
        // onward.
        if (!turned && now < held.wowStart + RadioSchedule.WOW_TICKS - 40) {
            return;
        }
        int clean = 0;
        StringBuilder printed = new StringBuilder();
        for (int b = 0; b < RadioSchedule.WOW_BINS; b++) {
            clean += held.good[b] >= CLEAN_SAMPLES ? 1 : 0;
            printed.append(printChar(b, held.good[b]));
        }
        // A failed early judgement leaves judged false, so it sends nothing and stays open to a
        // later judgement.
        if (turned && clean < CLEAN_BINS) {
            return;
        }
        // Set before rewards, so a failed verdict is final for the night too.
        held.judged = true;
        ServerLevel level = player.level();
        if (clean < CLEAN_BINS) {
            level.playSound(null, held.pos, ModSounds.of("act.radio.miss"), SoundSource.BLOCKS, 0.3F, 1.5F);
            Services.NETWORK.sendToPlayer(player, new RadioVerdictPayload(RadioVerdictPayload.WOW,
                    RadioSources.WOW.id(), RadioVerdictPayload.MISS, printed.toString(), 0, clean));
            return;
        }
        Anomaly anomaly = Anomaly.WOW;
        int stardust = 0;
        String unlocked = "";
        Anomalies.notice(player, anomaly);
        if (ProgressManager.grant(player, BEARING)) {
            ProgressManager.grant(player, anomaly.deedKey("bearing"));
            stardust += 16;
            give(player, ModRadio.PRINTOUT.get(), 1);
            unlocked = "wow_printout;1;bearing";
        }
        // Each listening site counts once.
        boolean newSite = ProgressManager.grant(player,
                anomaly.key() + "/site/" + site.name().toLowerCase(Locale.ROOT));
        if (newSite) {
            stardust += data(player, anomaly);
            if (anomaly.collected(ProgressManager.of(player)) >= anomaly.data()) {
                ProgressManager.grant(player, FIX);
            }
        }
        // A perfect night means all six bins are clean, and is rewarded once.
        if (clean == RadioSchedule.WOW_BINS && ProgressManager.grant(player, anomaly.deedKey("perfect"))) {
            stardust += 4;
        }
        give(player, ModItems.STARDUST.get(), stardust);
        flash(level, held.pos, 0xFFE25A);
        Services.NETWORK.sendToPlayer(player, new RadioVerdictPayload(RadioVerdictPayload.WOW,
                RadioSources.WOW.id(), stardust <= 0 && !newSite ? RadioVerdictPayload.AGAIN : RadioVerdictPayload.FOUND,
                printed + "|" + unlocked, stardust, clean));
        ModCommon.LOGGER.debug("{} recorded the Wow signal: {} ({} clean bins)",
                player.getScoreboardName(), printed, clean);
    }

    private static void burst(ServerPlayer player, Session held, RadioReceiverBlockEntity rx,
            RadioSky.Site site, float dm, long onset, long now) {
        // The onset comes from the client, so the burst is recomputed from the server's salt; a
        // null means no burst falls at that onset and the answer is refused.
        RadioSchedule.Burst real = RadioSchedule.burstAt(onset, salt(player.level().getServer()));
        // A burst can be answered live shortly after onset, or later from the receiver's buffer.
        boolean caught = real != null && now >= onset && now - onset <= BURST_LIVE;
        boolean kept = real != null && rx.buffer() == onset
                && now - onset <= BUFFER_TICKS + BURST_LIVE;
        if (real == null || !caught && !kept) {
            reply(player, RadioVerdictPayload.BURST, "", RadioVerdictPayload.OFF, "", 0, onset);
            return;
        }
        if (!Float.isFinite(dm) || Math.abs(dm - real.dm()) > DM_TOLERANCE) {
            sound(player.level(), held, "act.radio.miss", 0.3F, 1.7F);
            reply(player, RadioVerdictPayload.BURST, "", RadioVerdictPayload.MISS, "", 0, onset);
            return;
        }
        // Each burst is credited once per player.
        Long prior = CREDITED.get(player);
        // Only the latest credited onset is kept, so any burst at or before it is refused,
        // including an older burst still buffered after a newer one was credited.
        if (prior != null && onset <= prior) {
            reply(player, RadioVerdictPayload.BURST, "", RadioVerdictPayload.AGAIN, "", 0, onset);
            return;
        }
        // The onset is recorded before any reward is handed out.
        CREDITED.put(player, onset);
        // Clear the buffered burst and its signal light on the receiver.
        if (rx.buffer() == onset) {
            rx.buffer(0);
            BlockState state = player.level().getBlockState(held.pos);
            if (state.getBlock() instanceof RadioReceiverBlock
                    && state.getValue(RadioReceiverBlock.SIGNAL)) {
                player.level().setBlock(held.pos, state.setValue(RadioReceiverBlock.SIGNAL, false), Block.UPDATE_CLIENTS);
            }
        }
        Anomaly anomaly = Anomaly.BURST;
        Anomalies.notice(player, anomaly);
        int stardust = data(player, anomaly);
        // The repeater deed pays its bonus once; the Magnetar series below is added on every
        // repeater burst caught while pointed at it.
        if (real.repeater() && pointed(rx, site, now) == RadioSources.REPEATER
                && ProgressManager.grant(player, anomaly.deedKey("repeater"))) {
            stardust += 4;
        }
        if (real.repeater() && pointed(rx, site, now) == RadioSources.REPEATER) {
            stardust += Magnetar.series(player);
        }
        // Takes up to two batteries and gives two charged ones.
        int swap = 2;
        // This removes up to two batteries and returns how many went. The two charged batteries
        // are given either way; removed only sets the reply's tag.
        int removed = ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(ModItems.BATTERY.get()), swap, false);
        give(player, ModItems.CHARGED_BATTERY.get(), swap);
        give(player, ModItems.STARDUST.get(), stardust);
        flash(player.level(), held.pos, 0xFF7A5C);
        reply(player, RadioVerdictPayload.BURST, real.repeater() ? RadioSources.REPEATER.id() : "",
                RadioVerdictPayload.FOUND, "charged_battery;" + swap + ";" + (removed > 0 ? "swapped" : ""), stardust, onset);
    }

    private static void fold(ServerPlayer player, Session held, RadioReceiverBlockEntity rx,
            RadioSky.Site site, float replayMhz, long now) {
        RadioSources.Source src = pointed(rx, site, now);
        if (src == null || src.kind() != RadioSources.Kind.PULSAR) {
            reply(player, RadioVerdictPayload.PULSAR, "", RadioVerdictPayload.OFF, "", 0, 0);
            return;
        }
        // Dwell is counted from when the aim settled. Example: FOLD_TICKS at interference 0.5
        // needs 60 × 2 = 120 ticks.
        if (now - rx.settledAt() < integration(held, FOLD_TICKS)) {
            reply(player, RadioVerdictPayload.PULSAR, src.id(), RadioVerdictPayload.EARLY, "", 0, 0);
            return;
        }
        // The tolerance is relative. Example: a value of 1.0 accepts 0.9988 to 1.0012.
        if (!Float.isFinite(replayMhz) || Math.abs(replayMhz / src.value() - 1) > PERIOD_TOLERANCE) {
            sound(player.level(), held, "act.radio.miss", 0.3F, 1.7F);
            reply(player, RadioVerdictPayload.PULSAR, src.id(), RadioVerdictPayload.MISS, "", 0, 0);
            return;
        }
        Anomaly anomaly = Anomaly.PULSAR;
        Anomalies.notice(player, anomaly);
        // Each pulsar is credited once; a repeat gets verdict 2 and no reward.
        if (!ProgressManager.grant(player, anomaly.deedKey(src.id()))) {
            reply(player, RadioVerdictPayload.PULSAR, src.id(), RadioVerdictPayload.AGAIN, "", 0, 0);
            return;
        }
        // Folding the Crab pulsar also records the Crab.
        if (src == RadioSources.CRAB) {
            StarRecords.learn(player, StarPlaces.CRAB);
        }
        // Two stardust for the fold itself, plus whatever the data point earns.
        int stardust = 2 + data(player, anomaly);
        String unlocked = "";
        if (anomaly.collected(ProgressManager.of(player)) >= anomaly.data()
                && ProgressManager.grant(player, NAVIGATOR)) {
            ProgressManager.grant(player, anomaly.deedKey("navigator"));
            stardust += 8;
            give(player, ModRadio.NAVIGATOR.get(), 1);
            unlocked = "pulsar_navigator;1;navigator";
        }
        give(player, ModItems.STARDUST.get(), stardust);
        flash(player.level(), held.pos, src.color());
        reply(player, RadioVerdictPayload.PULSAR, src.id(), RadioVerdictPayload.FOUND, unlocked, stardust, 0);
    }

    private static void shift(ServerPlayer player, Session held, RadioReceiverBlockEntity rx,
            RadioSky.Site site, float inferred, long now) {
        RadioSources.Source src = pointed(rx, site, now);
        if (src == null || src.kind() != RadioSources.Kind.QUASAR) {
            reply(player, RadioVerdictPayload.QUASAR, "", RadioVerdictPayload.OFF, "", 0, 0);
            return;
        }
        if (now - rx.settledAt() < integration(held, SHIFT_TICKS)) {
            reply(player, RadioVerdictPayload.QUASAR, src.id(), RadioVerdictPayload.EARLY, "", 0, 0);
            return;
        }
        // Unlike the fold, this tolerance is absolute, not relative.
        if (!Float.isFinite(inferred) || Math.abs(inferred - src.value()) > Z_TOLERANCE) {
            sound(player.level(), held, "act.radio.miss", 0.3F, 1.7F);
            reply(player, RadioVerdictPayload.QUASAR, src.id(), RadioVerdictPayload.MISS, "", 0, 0);
            return;
        }
        Anomaly anomaly = Anomaly.QUASAR;
        Anomalies.notice(player, anomaly);
        int stardust = 0;
        String unlocked = "";
        if (ProgressManager.grant(player, REDSHIFT)) {
            ProgressManager.grant(player, anomaly.deedKey("redshift"));
            stardust += 4;
            // The same item;count;tag layout as the other unlock strings, here with no item.
            unlocked = ";0;redshift";
        }
        // At most one data point per game day.
        long day = Math.floorDiv(now, RadioSchedule.DAY);
        // Completeness is checked before the day key is granted, so a finished anomaly does not
        // use up the day's key.
        boolean settle = anomaly.collected(ProgressManager.of(player)) < anomaly.data()
                && ProgressManager.grant(player, anomaly.key() + "/day/" + day);
        if (settle) {
            stardust += data(player, anomaly);
            if (anomaly.collected(ProgressManager.of(player)) >= anomaly.data()
                    && ProgressManager.grant(player, REFERENCE)) {
                ProgressManager.grant(player, anomaly.deedKey("reference"));
                stardust += 8;
                give(player, ModRadio.REFERENCE.get(), 1);
                unlocked = "quasar_reference;1;reference";
            }
        }
        give(player, ModItems.STARDUST.get(), stardust);
        if (stardust > 0) {
            flash(player.level(), held.pos, src.color());
        }
        // Verdict 2 when the measurement was right but earned nothing new.
        reply(player, RadioVerdictPayload.QUASAR, src.id(),
                stardust > 0 ? RadioVerdictPayload.FOUND : RadioVerdictPayload.AGAIN, unlocked, stardust, 0);
    }

    /** Catches the quasar's light for spectral analysis once its redshift is known and the aim is
     * on it. */
    public static void light(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        RadioReceiverBlockEntity rx = receiver(level, pos);
        RadioSky.Site site = site(level);
        if (rx == null || site == null) {
            return;
        }
        if (!ProgressManager.of(player).has(REDSHIFT)) {
            Notice.send(player, Notice.Kind.DENY, text("light.unknown"));
            return;
        }
        RadioSources.Source src = RadioSources.inBeam(rx.aimL(), rx.aimB());
        // This reads the aim directly, without the settling wait that pointed applies.
        if (src != RadioSources.QUASAR || !RadioSky.reachable(site, src.l(), src.b(), level.getGameTime())) {
            Notice.send(player, Notice.Kind.HINT, text("light.aim"));
            return;
        }
        Analyst.catchLight(player, QUASAR_LIGHT, pos);
        ProgressManager.grant(player, Anomaly.QUASAR.deedKey("spectrum"));
    }

    private static void hint(ServerPlayer player, Session held, RadioReceiverBlockEntity rx,
            RadioSky.Site site, int which, long now) {
        Progress record = ProgressManager.of(player);
        String id;
        switch (which) {
            case RadioActionPayload.HINT_WHERE -> {
                RadioSources.Source lead = null;
                // The lead is the unfound, reachable source nearest the current aim.
                double bestSep = Double.MAX_VALUE;
                for (RadioSources.Source s : RadioSources.ALL) {
                    if (found(record, s) || !RadioSky.reachable(site, s.l(), s.b(), now)) {
                        continue;
                    }
                    double sep = RadioSky.separation(rx.aimL(), rx.aimB(), s.l(), s.b());
                    if (sep < bestSep) {
                        bestSep = sep;
                        lead = s;
                    }
                }
                if (lead == null) {
                    reply(player, RadioVerdictPayload.HINT, "", RadioVerdictPayload.OFF, "where", 0, 0);
                    return;
                }
                // The lead is blurred by a salted offset, so it narrows the search without ending it.
                long token = RadioSchedule.hash(salt(player.level().getServer()), lead.id().hashCode(), 3);
                // The low nibble and the next one shift l and b by (n − 7.5) × 0.8, from −6.0 to
                // +6.0 degrees. Salt and id are fixed per world and source, so repeat hints give
                // the same offset.
                double l = lead.l() + ((token & 15) - 7.5) * 0.8;
                double b = lead.b() + (((token >>> 4) & 15) - 7.5) * 0.8;
                id = "where;" + (float) RadioSky.wrap(l) + ";" + (float) Math.max(-88, Math.min(88, b));
            }
            case RadioActionPayload.HINT_WHEN -> {
                RadioSchedule.Burst burst = RadioSchedule.nextBurst(now, salt(player.level().getServer()));
                // Ticks until the next Wow start, or 0 once it has begun; the burst field is -1
                // when none is scheduled.
                long wow = Math.max(0, RadioSchedule.wowStart(now) - now);
                id = "when;" + wow + ";" + (burst == null ? -1 : burst.tick() - now)
                        + ";" + (burst != null && burst.repeater() ? 1 : 0);
            }
            case RadioActionPayload.HINT_TUNE -> id = "tune";
            default -> {
                return;
            }
        }
        // Players with infinite materials pay nothing.
        if (!player.hasInfiniteMaterials()) {
            Inventory inv = player.getInventory();
            // A count of 0 with simulate true only counts the stardust and removes none.
            int pile = ContainerHelper.clearOrCountMatchingItems(inv,
                    stack -> stack.is(ModItems.STARDUST.get()), 0, true);
            if (pile < HINT_COST) {
                reply(player, RadioVerdictPayload.HINT, "", RadioVerdictPayload.POOR, "", HINT_COST, 0);
                return;
            }
            ContainerHelper.clearOrCountMatchingItems(inv,
                    stack -> stack.is(ModItems.STARDUST.get()), HINT_COST, false);
        }
        // The onset slot carries the current tick here.
        reply(player, RadioVerdictPayload.HINT, "", RadioVerdictPayload.FOUND, id,
                player.hasInfiniteMaterials() ? 0 : HINT_COST, now);
    }

    /** Whether the player has already found the source. */
    public static boolean found(Progress record, RadioSources.Source src) {
        return switch (src.kind()) {
            case NARROW -> record.has(BEARING);
            case PULSAR -> record.has(Anomaly.PULSAR.deedKey(src.id()));
            case QUASAR -> record.has(REDSHIFT);
            case REPEATER -> record.has(Anomaly.BURST.deedKey("repeater"));
        };
    }

    /**
     * Grants the next data point of an anomaly and returns the stardust it earns, with a bonus when
     * it completes the anomaly; a complete anomaly earns nothing.
     */
    private static int data(ServerPlayer player, Anomaly anomaly) {
        // Data keys are one-based. Example: data() 3 with 2 collected grants key 3 and completes
        // it, for 1 + 4 = 5 stardust.
        int collected = anomaly.collected(ProgressManager.of(player));
        if (collected >= anomaly.data()) {
            return 0;
        }
        ProgressManager.grant(player, anomaly.dataKey(collected + 1));
        ProgressManager.grant(player, anomaly.visitedKey());
        int stardust = 1;
        if (collected + 1 >= anomaly.data() && ProgressManager.grant(player, anomaly.studiedKey())) {
            stardust += 4;
        }
        return stardust;
    }

    private static void give(ServerPlayer player, Item item, int count) {
        // A zero or negative count gives nothing.
        if (count > 0) {
            player.getInventory().placeItemBackInInventory(new ItemStack(item, count), Prediction.SERVER_ONLY);
        }
    }

    private static void flash(ServerLevel level, BlockPos pos, int color) {
        RadioReceiverBlockEntity rx = receiver(level, pos);
        if (rx != null) {
            rx.pulse(color, level.getGameTime());
        }
        level.playSound(null, pos, ModSounds.of("act.radio.flash"), SoundSource.BLOCKS, 1.6F, 0.7F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.BLOCKS, 0.8F, 1.3F);
        // Only the low 24 colour bits are passed on.
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, color & 0xFFFFFF, 1.3F),
                pos.getX() + 0.5, pos.getY() + 3, pos.getZ() + 0.5, 36, 1.8, 1.2, 1.8, 0.04);
    }

    private static void reply(ServerPlayer player, int kind, String id, int verdict, String value,
            int stardust, long onset) {
        Services.NETWORK.sendToPlayer(player,
                new RadioVerdictPayload(kind, id, verdict, value, stardust, onset));
    }

    private static Component text(String suffix) {
        return Component.translatable("message.unbound.radio." + suffix);
    }

    /** Jump cost factor: 0.75 with the navigator, otherwise lowered by each measured pulsar. */
    public static float jumpFactor(@Nullable ServerPlayer player) {
        if (player == null) {
            return 1;
        }
        Progress record = ProgressManager.of(player);
        if (record.has(NAVIGATOR)) {
            return 0.75F;
        }
        int trusted = 0;
        for (RadioSources.Source pulsar : RadioSources.PULSARS) {
            trusted += record.has(Anomaly.PULSAR.deedKey(pulsar.id())) ? 1 : 0;
        }
        // Example: three measured pulsars give 1 − 0.18 = 0.82; the navigator gives 0.75 outright.
        return 1 - 0.06F * trusted;
    }

    /** The radio items' information lines. */
    public static void infos(Map<Item, List<Component>> book) {
        book.computeIfAbsent(ModRadio.BLUEPRINT.get(), i -> new ArrayList<>())
                .add(Component.translatable("radio.unbound.info.blueprint",
                        BLUEPRINT_ENTRIES));
        book.computeIfAbsent(ModRadio.PRINTOUT.get(), i -> new ArrayList<>())
                .add(Component.translatable("radio.unbound.info.printout"));
        book.computeIfAbsent(ModRadio.NAVIGATOR.get(), i -> new ArrayList<>())
                .add(Component.translatable("radio.unbound.info.navigator"));
        book.computeIfAbsent(ModRadio.REFERENCE.get(), i -> new ArrayList<>())
                .add(Component.translatable("radio.unbound.info.reference"));
    }

    /** Diagnostic dump of the player's session. */
    public static String report(ServerPlayer player) {
        Session held = SESSIONS.get(player);
        if (held == null) {
            return "no session";
        }
        RadioReceiverBlockEntity rx = receiver(player.level(), held.pos);
        long now = player.level().getGameTime();
        return "session at " + held.pos.toShortString() + " interference=" + held.interference
                + " machines=" + held.machines + " storm=" + held.storm
                + (rx == null ? " no receiver" : " aim=" + rx.aimL() + "," + rx.aimB()
                        + " settled=" + (now >= rx.settledAt()) + " buffer=" + rx.buffer())
                + " wow_good=" + Arrays.toString(held.good)
                + " sessions=" + SESSIONS.size();
    }
}
