package me.welbevik.unbound.gear;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import me.welbevik.unbound.gear.perk.Perk;

import net.minecraft.server.level.ServerPlayer;

/**
 * A player's gear cooldowns: for each gear element key, the game time its rest ends. Kept on the
 * player (see {@link Holder}) and saved with it while any rest is still running.
 */
public final class GearClock implements Perk.Clock {

    public static final Codec<GearClock> CODEC = Codec.unboundedMap(Codec.STRING, Codec.LONG)
            .xmap(GearClock::new, clock -> clock.until);

    /** Key to the absolute game time at which its rest ends. */
    private final Map<String, Long> until;

    public GearClock() {
        this.until = new HashMap<>();
    }

    private GearClock(Map<String, Long> until) {
        // The decoded map may be immutable, and rests are written into it.
        this.until = new HashMap<>(until);
    }

    /** The clock a server player carries. */
    public static GearClock of(ServerPlayer player) {
        return ((Holder) player).unbound$gearClock();
    }

    @Override
    public boolean ready(String key, long now) {
        Long end = until.get(key);
        return end == null || end <= now;
    }

    @Override
    public void rest(String key, long until) {
        this.until.put(key, until);
    }

    /** A copy holding only the rests that have not ended by {@code now}. */
    public GearClock running(long now) {
        Map<String, Long> left = new HashMap<>();
        until.forEach((key, end) -> {
            if (end > now) left.put(key, end);
        });
        return new GearClock(left);
    }

    public boolean isEmpty() {
        return until.isEmpty();
    }

    /** Ends every rest at once. */
    public void reset() {
        until.clear();
    }

    /** The running rests as "key 3.5 s" in key order, or "idle" when none runs. */
    public String describe(long now) {
        StringBuilder out = new StringBuilder();
        new TreeMap<>(until).forEach((key, end) -> {
            if (end <= now) return;
            if (!out.isEmpty()) out.append(", ");
            out.append(key).append(' ').append(Params.format((end - now) / 20.0)).append(" s");
        });
        return out.isEmpty() ? "idle" : out.toString();
    }

    /** Implemented on the server player, which owns one clock for its life and respawns. */
    public interface Holder {
        GearClock unbound$gearClock();
    }
}
