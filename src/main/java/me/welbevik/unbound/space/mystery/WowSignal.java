package me.welbevik.unbound.space.mystery;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.radio.RadioSchedule;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The Wow! signal, recreated: a 72 s broadcast on 1420.4056 MHz whose source is the Pluto world.
 * <p>
 * It can only be heard while a broadcast is on.
 */
public final class WowSignal {
    /** The signal's length in ticks. */
    public static final int LENGTH = 1440;

    /** The recorded frequency, MHz. */
    public static final double FREQUENCY = 1420.4056;

    /** The six characters recorded on the printout. */
    public static final String CODE = "6EQUJ5";

    /** Right ascension, in hours. */
    public static final float RA_HOURS = 19.42F;

    /** Declination, degrees. */
    public static final float DEC = -26.95F;

    /** Set once the signal has been heard. */
    public static final String HEARD = "wow/heard";

    /** Prefix of the per-bearing progress keys. */
    public static final String BEARING = "wow/bearing/";

    /** Progress key for the fix on the source. */
    public static final String FIX = "wow/fix";

    /** Stardust given the first time the signal is heard. */
    public static final int REWARD = 4;

    /** Codex entry granted on hearing the signal. */
    public static final String CODEX = "anomaly/wow_signal";

    private WowSignal() {
    }

    /** The tick (window offset) the signal is on, or {@code -1} between broadcasts. */
    public static int window(final long gameTime) {
        final long start = RadioSchedule.wowStart(gameTime);
        // The offset runs from 0 to 1439, so the cast cannot overflow; outside the window the
        // result is -1.
        return gameTime >= start && gameTime < start + LENGTH ? (int) (gameTime - start) : -1;
    }

    /** How strong the signal is at {@code gameTime}. */
    public static float strength(final long gameTime) {
        return RadioSchedule.wowStrength(gameTime);
    }

    /** The letters that have come through by {@code gameTime}: the tape fills in as it records. */
    public static int letters(final long gameTime) {
        final int tick = window(gameTime);
        // A new letter arrives every 240 ticks, with one showing at tick 0: tick 719 gives 1 +
        // 4314/1440 = 3 letters, and tick 1200 or later gives all 6.
        return tick < 0 ? 0 : Math.min(CODE.length(), 1 + tick * CODE.length() / LENGTH);
    }

    /** The game tick the broadcast starts on. */
    public static long next(final long gameTime) {
        return RadioSchedule.wowStart(gameTime);
    }

    /** Whether the Pluto world exists. */
    public static boolean roadOpen() {
        return SpaceMap.PLUTO.world() != null;
    }

    /** Where the signal comes from: the Pluto world's centre. */
    public static Vec3 source() {
        return SpaceMap.PLUTO.center();
    }

    /** Direction toward the signal from {@code from}. */
    public static Vec3 direction(final Vec3 from) {
        return source().subtract(from).normalize();
    }

    /** Angle, degrees, between heading and the signal. */
    public static double miss(final Vec3 from, final Vec3 heading) {
        // The clamp keeps acos in range when rounding pushes the dot product just past ±1, which
        // would otherwise give NaN.
        return Math.toDegrees(Math.acos(Mth.clamp(
                direction(from).dot(heading.normalize()), -1.0, 1.0)));
    }

    /**
     * Hears the signal on {@code band}, if a broadcast is on and it has not been heard before.
     *
     * @return {@code true} when it was heard now
     */
    public static boolean hear(final ServerPlayer player, final String band) {
        final ServerLevel level = player.level();
        // This is read before CODEX is granted below, so the reward goes only to players who did
        // not already hold the codex entry.
        final boolean known = ProgressManager.of(player).has(CODEX);
        // The window is checked first so HEARD is never granted outside a broadcast; a false grant
        // result ends the call here.
        if (window(level.getGameTime()) < 0 || !ProgressManager.grant(player, HEARD)) {
            return false;
        }
        // The per-band key is recorded only on this first hearing.
        ProgressManager.grant(player, "wow/heard/" + band);
        ProgressManager.grant(player, CODEX);
        if (!known) {
            // Whatever does not fit in the inventory is dropped rather than lost.
            player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.STARDUST.get(), REWARD),
                    Prediction.SERVER_ONLY);
        }
        Notice.send(player, Notice.Kind.DONE, Component.translatable("wow.unbound.recorded"));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.of("act.wow.recorded"), SoundSource.PLAYERS, 1.0F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /** Forces a broadcast to start at {@code gameTime}. */
    public static void force(final long gameTime) {
        RadioSchedule.forceWow(gameTime);
    }
}
