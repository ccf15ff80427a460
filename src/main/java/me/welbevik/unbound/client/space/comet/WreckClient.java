/*
 * Keeps a client-side registry of wreck sites announced by cue payloads and turns the decorative
 * blocks found around them into particles and sounds. `site` creates or refreshes an entry, and
 * `forget` clears them all. Each `tick` drops entries not refreshed within 300 ticks, advances an
 * incremental block scan of every remaining site, and emits effects for fixtures within 110 blocks
 * of the eye. All state is static and shared: `SITES` and one `RANDOM` used by every effect roll
 * and quality check. A site gives off nothing until its first full scan completes.
 */
package me.welbevik.unbound.client.space.comet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.block.SalvageCoreBlock;
import me.welbevik.unbound.block.WreckFxBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The wreck's ambience on the client: particles and sounds given off by the fixtures found
 * around each announced wreck site.
 */
final class WreckClient {
    /** Blocks scanned to either side of the centre. */
    private static final int REACH = 26;

    /** Blocks scanned below the centre. */
    private static final int DOWN = 2;

    /** Blocks scanned above the centre. */
    private static final int UP = 18;

    /** Fixtures further away than this give off nothing. */
    private static final double SHOWN = 110.0;
    /**
     * One source for every effect roll, the spread offsets and the `Quality.particle` checks.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** One fixture and its effect. */
    private record Emitter(BlockPos pos, WreckFxBlock.Effect effect) {}

    /** One announced site. */
    private static final class Site {
        /**
         * Block the scan box is built around; also the source of the map key.
         */
        final BlockPos center;
        /**
         * Fixtures from the last completed sweep; the only list `tick` and `emitters` read.
         */
        final List<Emitter> emitters = new ArrayList<>();
        /**
         * Fixtures collected by the sweep in progress; moved into `emitters` when the sweep wraps.
         */
        final List<Emitter> found = new ArrayList<>();
        /**
         * Offset of the next x column to scan, from 0 to the box width minus one.
         */
        int column;
        /**
         * Game time of the latest announcement, compared against the 300-tick timeout in `tick`.
         */
        long seen;

        Site(final BlockPos center) {this.center = center;}
    }

    /** Keyed by origin. */
    private static final Map<Long, Site> SITES = new HashMap<>();

    private WreckClient() {}

    // ── Announcements ─────────────────────────────────────────────────────────────

    /** One of the survey probes reads the wreck. */
    static void surveyed(final SpaceCuePayload payload) {
        // The payload's value is rounded to a whole number before it is passed to the translated
        // text, so 12.6 shows as 13.
        CometClient.say(
                "wreck",
                Ui.GOLD,
                7000L,
                Component.translatable(payload.text()),
                Math.round(payload.value())
        );
        CometFx.play(ModSounds.of("act.wreck.survey"), 1.2f, 0.6f);
        CometFx.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.9f, 0.7f);
    }

    /** A site appears. Announcing the same origin again refreshes it. */
    static void site(final ClientLevel level, final SpaceCuePayload payload) {
        final BlockPos center = BlockPos.containing(payload.x(), payload.y(), payload.z());
        // The key is the packed block position, so announcements that round to the same block
        // share one `Site`. A repeat announcement only moves `seen` forward and keeps the scan
        // progress and the fixtures already found.
        SITES.computeIfAbsent(center.asLong(), key -> new Site(center)).seen = level.getGameTime();
    }

    /** The level leaves; the sites with it. */
    static void forget() {
        SITES.clear();
    }

    /** Fixtures found across every site. */
    static int emitters() {
        // Counts only completed sweeps; fixtures in a sweep still in progress are not included.
        int total = 0;
        for (final Site site : SITES.values()) {
            total += site.emitters.size();
        }
        return total;
    }

    // ── Per frame ─────────────────────────────────────────────────────────────────

    /**
     * Scan what is loaded and emit what is near. Sites not announced again within 300 ticks
     * are dropped.
     */
    static void tick(final ClientLevel level, final Vec3 eye) {
        // Skips the game-time read and the iterator when nothing is announced.
        if (SITES.isEmpty()) {
            return;
        }
        final long time = level.getGameTime();
        final Iterator<Site> iterator = SITES.values().iterator();
        while (iterator.hasNext()) {
            final Site site = iterator.next();
            // With `seen` at 1000, the site survives the tick at 1300 and is removed at 1301.
            // Removal goes through the iterator so the map can shrink while it is walked.
            if (time - site.seen > 300L) {
                iterator.remove();
                continue;
            }
            scan(level, site);
            for (final Emitter emitter : site.emitters) {
                // The squared distance from the eye to the block's centre is rooted because both
                // `SHOWN` and the thresholds in `emit` are linear distances.
                final double distance = Math.sqrt(emitter.pos().distToCenterSqr(eye));
                if (distance < SHOWN) {
                    emit(level, emitter, time, distance);
                }
            }
        }
    }

    // ── Finding them ──────────────────────────────────────────────────────────────

    /**
     * Walk the site for {@link WreckFxBlock}s, spread over calls. Two columns of the box per
     * call, only where the chunk is loaded; once the whole box is covered, what was found
     * replaces the previous set. Spent cores are skipped.
     */
    private static void scan(final ClientLevel level, final Site site) {
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // 26 blocks each side plus the centre gives 53 columns. At two per call, column 52 is
        // reached on the 27th call, which then starts the next sweep at column 0 in its second
        // step.
        final int width = REACH * 2 + 1;
        // Two columns per call, so the cost is spread over many frames.
        for (int step = 0; step < 2; step++) {
            final int x = site.center.getX() - REACH + site.column;
            // Loading is tested only for the chunk at this column's x and the centre's z. When it
            // fails, the column is skipped for this sweep, but `column` still advances.
            if (level.getChunkSource().hasChunk(x >> 4, site.center.getZ() >> 4)) {
                for (int z = site.center.getZ() - REACH; z <= site.center.getZ() + REACH; z++) {
                    // Heights run from 2 below to 18 above the centre, so each column reads 53 ×
                    // 21 = 1113 block states.
                    for (int y = site.center.getY() - DOWN; y <= site.center.getY() + UP; y++) {
                        final BlockState state = level.getBlockState(at.set(x, y, z));
                        // Blocks without the `SPENT` property always count; blocks that have it
                        // count only while it is false.
                        if (state.getBlock() instanceof WreckFxBlock block
                                && (!state.hasProperty(SalvageCoreBlock.SPENT)
                                || !state.getValue(SalvageCoreBlock.SPENT))) {
                            // `at` is reused for every position, so the record needs its own
                            // immutable copy.
                            site.found.add(new Emitter(at.immutable(), block.effect()));
                        }
                    }
                }
            }
            site.column++;
            // The visible set is replaced only after a whole sweep, so effects do not thin out
            // while scanning. A removed fixture keeps emitting until the sweep after its removal
            // completes.
            if (site.column >= width) {
                site.column = 0;
                site.emitters.clear();
                site.emitters.addAll(site.found);
                site.found.clear();
            }
        }
    }

    // ── Emission ──────────────────────────────────────────────────────────────────

    /** What one fixture gives off, by effect. */
    private static void emit(
            final ClientLevel level, final Emitter emitter, final long time, final double distance
    ) {
        // Effects are centred in the block, not at its corner.
        final double x = emitter.pos().getX() + 0.5;
        final double y = emitter.pos().getY() + 0.5;
        final double z = emitter.pos().getZ() + 0.5;
        // Further off, larger particles.
        final float boost = distance > 24.0 ? 1.8f : 1.0f;
        switch (emitter.effect()) {
            case LIGHT -> {
                // `%` binds before `+`, so only the packed position is reduced before the time is
                // added. The remainder can be negative, and `floorMod` brings the sum back into
                // 0–39: at time 100 with remainder −7 it gives 93 mod 40 = 13. Neighbouring lights
                // therefore flash at different ticks.
                final long phase = Math.floorMod(time + emitter.pos().asLong() % 40L, 40L);
                if (phase == 0L) {
                    // A beacon every 40 ticks, phased by position.
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.MOTE, 0xFF3A2A, 5.0f * boost),
                            x, y + 0.6, z, 0.0, 0.0, 0.0
                    );
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.RING, 0xFF5040, 0.9f * boost),
                            x, y + 0.6, z, 0.0, 0.0, 0.0
                    );
                } else if (phase == 3L && Quality.particle(RANDOM)) {
                    // Three ticks after each beacon, and only if the quality roll passes.
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.GLEAM, 0xFF7060, 1.2f * boost),
                            x + spread(0.8), y + 0.6 + spread(0.5), z + spread(0.8),
                            0.0, 0.0, 0.0
                    );
                }
            }
            case CONDUIT -> {
                // Rolled independently every frame for each conduit in range, at a 16% chance
                // before the quality gate.
                if (RANDOM.nextFloat() < 0.16f && Quality.particle(RANDOM)) {
                    // An arc with a shower of sparks, sometimes heard up close.
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.MOTE, 0xBFEFFF, 1.7f * boost),
                            x + spread(0.3), y + spread(0.3), z + spread(0.3), 0.0, 0.0, 0.0
                    );
                    // Between 3 and 7 sparks, since `nextInt(5)` yields 0–4.
                    final int sparks = 3 + RANDOM.nextInt(5);
                    for (int i = 0; i < sparks; i++) {
                        level.addAlwaysVisibleParticle(
                                new BossParticle(
                                        BossParticle.Kind.SPARK,
                                        RANDOM.nextBoolean() ? 0x9FE8FF : 0xFFE08A,
                                        1.3f * boost
                                ),
                                x + spread(0.5), y + spread(0.5), z + spread(0.5),
                                spread(0.16), spread(0.16), spread(0.16)
                        );
                    }
                    // Heard only within 28 blocks, on 30% of the arcs, with pitch between 1.5 and
                    // 2.2.
                    if (distance < 28.0 && RANDOM.nextFloat() < 0.3f) {
                        level.playLocalSound(
                                x, y, z, ModSounds.of("act.wreck.spark"), SoundSource.BLOCKS,
                                0.3f, 1.5f + RANDOM.nextFloat() * 0.7f, false
                        );
                    }
                }
            }
            case FUEL -> {
                // Gas and frost are rolled separately, so a frame can show both, either or
                // neither.
                if (RANDOM.nextFloat() < 0.18f && Quality.particle(RANDOM)) {
                    // Gas, drifting slowly upward.
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.FUME, 0xBFEFFF, 1.5f * boost),
                            x + spread(0.7), y + spread(0.7), z + spread(0.7),
                            spread(0.012), 0.01 + spread(0.01), spread(0.012)
                    );
                }
                if (RANDOM.nextFloat() < 0.12f && Quality.particle(RANDOM)) {
                    // Frost where it escaped.
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.FROST, 0xE8FBFF, 1.1f * boost),
                            x + spread(1.2), y + spread(1.2), z + spread(1.2),
                            spread(0.01), spread(0.01), spread(0.01)
                    );
                }
            }
            case CONSOLE -> {
                // A 3% chance per frame keeps this effect much rarer than the others.
                if (RANDOM.nextFloat() < 0.03f && Quality.particle(RANDOM)) {
                    // The hum: rare, dim, and it lifts.
                    for (int i = 0; i < 3; i++) {
                        level.addAlwaysVisibleParticle(
                                new BossParticle(BossParticle.Kind.SPARK, 0x7CE8FF, 0.7f * boost),
                                x + spread(0.5), y + 0.3 + spread(0.3), z + spread(0.5),
                                spread(0.08), 0.04 + spread(0.05), spread(0.08)
                        );
                    }
                }
            }
            case CORE -> {
                // Keyed only to game time, so every core in range pulses on the same tick, unlike
                // the position-phased lights.
                if (Math.floorMod(time, 30L) == 0L) {
                    // A steady, slow pulse.
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.MOTE, 0x7CE8FF, 3.6f * boost),
                            x, y, z, 0.0, 0.0, 0.0
                    );
                }
                if (RANDOM.nextFloat() < 0.1f && Quality.particle(RANDOM)) {
                    level.addAlwaysVisibleParticle(
                            new BossParticle(BossParticle.Kind.GLEAM, 0xBFF4FF, 1.1f * boost),
                            x + spread(0.9), y + spread(0.9), z + spread(0.9),
                            spread(0.01), 0.015, spread(0.01)
                    );
                }
            }
            // Any other effect gives off nothing.
            default -> {}
        }
    }

    // ── Maths ─────────────────────────────────────────────────────────────────────

    private static double spread(final double range) {
        // Uniform in the half-open range [−range, range), centred on zero.
        return (RANDOM.nextDouble() * 2.0 - 1.0) * range;
    }
}
