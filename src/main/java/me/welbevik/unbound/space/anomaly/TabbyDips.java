package me.welbevik.unbound.space.anomaly;

import me.welbevik.unbound.network.TabbyPayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModTabby;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.stellar.StarRecords;
import me.welbevik.unbound.space.stellar.Swarm;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class TabbyDips {

    /* ───── Calendar ───── */

    /** Ticks per day. */
    private static final long DAY = 24000;
    /** A dip bottoms out at night, between EARLIEST and EARLIEST + SPREAD ticks into its day. */
    private static final long EARLIEST = 15000, SPREAD = 5500;
    /** Width of a dip's Gaussian notch, in ticks. */
    public static final double SIGMA = 1700.0;
    public static final float BOTTOM = 0.8f;
    public static final int NEEDED = 3;

    /* Reply codes sent back to the client. */
    public static final int REPLY_FLAT = 0;
    public static final int REPLY_EARLY = 1;
    public static final int REPLY_AGAIN = 2;
    public static final int REPLY_DIP = 3;
    public static final int REPLY_CURVE = 4;
    public static final int REPLY_MASK = 5;

    /** Roughly one night in three carries a dip. */
    public static boolean dipNight(long day) {
        // All three per-day draws share this key. The second argument keeps them independent. A
        // dip night has odds of 0.32.
        return PlanetNine.hash(day * 7919 + 311, 401) < 0.32;
    }

    public static long bottom(long day) {
        // The bottom falls between 15000 and 20500 ticks into the day.
        return day * DAY + EARLIEST + Math.round(PlanetNine.hash(day * 7919 + 311, 402) * SPREAD);
    }

    /** Fraction of light blocked at the bottom of that day's dip (12-22%). */
    public static float depth(long day) {
        return (float) (0.12 + 0.10 * PlanetNine.hash(day * 7919 + 311, 403));
    }

    /** Star brightness at the given clock: each nearby dip cuts a Gaussian notch of width SIGMA. */
    public static float brightness(double clock) {
        // Floor keeps negative clocks in the correct day. The neighbouring days are checked
        // because a notch can cross midnight.
        long day = (long) Math.floor(clock / DAY);
        float notch = 1;
        for (long neighbor = day - 1; neighbor <= day + 1; neighbor++) {
            if (!dipNight(neighbor)) continue;
            double off = clock - bottom(neighbor);
            // With depth 0.2 and the clock one SIGMA from the bottom, this subtracts 0.2 * e^-0.5
            // ≈ 0.121, giving brightness ≈ 0.879.
            notch -= (float) (depth(neighbor) * Math.exp(-off * off / (2 * SIGMA * SIGMA)));
        }
        return notch;
    }

    /** How close the clock is to the nearest dip bottom: 1 at the bottom, 0 when no dip night is near. */
    public static float dip(double clock) {
        long day = (long) Math.floor(clock / DAY);
        double nearest = Double.MAX_VALUE;
        for (long neighbor = day - 1; neighbor <= day + 1; neighbor++) {
            if (!dipNight(neighbor)) continue;
            nearest = Math.min(nearest, Math.abs(clock - bottom(neighbor)));
        }
        // With no dip night among the three days, the result is 0.
        return nearest == Double.MAX_VALUE ? 0 : (float) Math.exp(-nearest * nearest / (2 * SIGMA * SIGMA));
    }

    /** Day of the nearest dip bottom within 6800 ticks, or Long.MIN_VALUE when there is none. */
    public static long nearestDay(double clock) {
        long day = (long) Math.floor(clock / DAY);
        long best = Long.MIN_VALUE;
        // 6800 ticks is 4 SIGMA. Farther bottoms are ignored.
        double bestOff = 6800.0;
        for (long neighbor = day - 1; neighbor <= day + 1; neighbor++) {
            double off = Math.abs(clock - bottom(neighbor));
            if (dipNight(neighbor) && off < bestOff) {
                bestOff = off;
                best = neighbor;
            }
        }
        return best;
    }

    /** The next dip day at or after now; today counts until 5100 ticks past its bottom.
     *  Capped at 40 days ahead. */
    public static long nextDipDay(double clock) {
        long today = (long) Math.floor(clock / DAY);
        // 5100 ticks is 3 SIGMA past today's bottom.
        if (dipNight(today) && clock < bottom(today) + 5100.0) return today;
        for (long day = today + 1; day < today + 40; day++) {
            if (dipNight(day)) return day;
        }
        // When no dip night falls within the next 39 days, day 40 is returned anyway.
        return today + 40;
    }

    /* ───── Observing ───── */

    /** Overworld clock time, which the dips follow. */
    public static double clock(Level level) {
        return level.getOverworldClockTime();
    }

    /** Carrying a coronagraph, or being in creative, lets a player measure dips. */
    public static boolean equipped(@Nullable Player player) {
        return player != null && (player.isCreative()
                || player.getInventory().contains(stack -> stack.is(ModTabby.CORONAGRAPH.get())));
    }

    /** Sky sign for the star, dimmed by the current dip. */
    static SkySigns.Sign sign(Level level) {
        return new SkySigns.Sign(Anomaly.TABBY, null, Swarm.skyDirection(), 0.6f,
                brightness(clock(level)));
    }

    /* ───── Records ───── */

    public static int dips(Progress progress) {
        return Anomaly.TABBY.collected(progress);
    }

    /** Handles one observation through a telescope of at least graviscope tier. */
    static void observe(ServerPlayer player) {
        var observing = ProgressManager.session(player);
        // Needs an observing session at graviscope tier or higher.
        if (observing == null || !observing.tier().reaches(TelescopeTier.GRAVISCOPE)) return;
        // The anomaly is noticed even without a coronagraph.
        Anomalies.notice(player, Anomaly.TABBY);
        if (!equipped(player)) {
            reply(player, REPLY_MASK, 0);
            return;
        }
        double clock = clock(player.level());
        long day = nearestDay(clock);
        if (day == Long.MIN_VALUE) { // no dip nearby
            reply(player, REPLY_FLAT, 0);
            return;
        }
        // dip ≥ 0.68 holds within about 0.88 SIGMA of the bottom, roughly ±1490 ticks.
        if (dip(clock) < 0.68f) { // in the window but above the cut: still waiting
            // Blocked light in percent, for example brightness 0.879 gives 12.
            int percent = Math.round((1 - brightness(clock)) * 100);
            reply(player, REPLY_EARLY, percent);
            return;
        }
        // each dip day is recorded only once
        if (!Anomalies.record(player, Anomaly.TABBY, Math.floorMod(day, 100_000))) {
            reply(player, REPLY_AGAIN, dips(ProgressManager.of(player)));
            return;
        }
        int count = dips(ProgressManager.of(player));
        player.level().playSound(null, player.blockPosition(),
                ModSounds.of("act.tabby.dip"), SoundSource.PLAYERS, 1, 0.6f);
        // 3 matches NEEDED.
        if (count >= 3) { // enough dips recorded: the light curve is complete
            ProgressManager.grant(player, "anomaly/tabby/curve");
            StarRecords.learn(player, StarPlaces.TABBY);
            reply(player, REPLY_CURVE, count);
        } else {
            reply(player, REPLY_DIP, count);
        }
    }

    private static void reply(ServerPlayer player, int code, int value) {
        Anomalies.send(player, new TabbyPayload(0, code, value, 0, ""));
    }

    private TabbyDips() {}
}
