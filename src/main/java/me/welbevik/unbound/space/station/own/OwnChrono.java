package me.welbevik.unbound.space.station.own;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Chrono cell: credits time to a player's own stations by shifting every
 * timestamp stored in their works back, so pending work finishes sooner.
 * The credit per visit is capped.
 */
public final class OwnChrono {
    /**
     * Module id looked up on stations; a station without it is skipped by every method here.
     */
    public static final String MODULE = "chrono_cell";

    private OwnChrono() {}

    /** Credits every cell held by [player] with up to [minutes]. Credit given
     * within the same visit ([now]) accumulates up to the cap; a different
     * visit starts over. Returns the most credited to any one station, or -1
     * if the player holds no cell. */
    public static long credit(ServerPlayer player, long minutes, long now) {
        OwnStations saved = OwnStations.of(player.level().getServer());
        long best = -1L;
        for (OwnStation station : saved.all()) {
            if (!station.owner().equals(player.getUUID()) || !station.has(MODULE)) continue;
            CompoundTag tag = saved.works(station.id());
            // A cell never visited reads Long.MIN_VALUE, so any other [now] starts a fresh visit
            // with nothing given yet.
            if (tag.getLongOr("chrono_visit", Long.MIN_VALUE) != now) {
                tag.putLong("chrono_visit", now);
                tag.putLong("chrono_given", 0L);
            }
            long given = tag.getLongOr("chrono_given", 0L);
            // Cap per visit: 576000 ticks.
            long granted = Math.max(0L, Math.min(minutes, 576000L - given));
            if (granted > 0L) {
                shift(tag, granted);
                tag.putLong("chrono_given", given + granted);
                tag.putLong("chrono_total", tag.getLongOr("chrono_total", 0L) + granted);
            }
            saved.touched();
            // A station at its cap still reports 0, so 0 means "holds a cell, nothing more to
            // give" and -1 means "no cell".
            best = Math.max(best, granted);
        }
        return best;
    }

    /**
     * Does any station held by [player] carry a chrono cell?
     */
    public static boolean has(MinecraftServer server, ServerPlayer player) {
        OwnStations saved = OwnStations.of(server);
        for (OwnStation station : saved.all()) {
            if (station.owner().equals(player.getUUID()) && station.has(MODULE)) return true;
        }
        return false;
    }

    /**
     * The latest visit recorded on the player's cells and what was credited
     * during it: `{visit, given}`, or `{-1, 0}` if there is none.
     */
    public static long[] restore(MinecraftServer server, ServerPlayer player) {
        OwnStations saved = OwnStations.of(server);
        long visit = -1L;
        long given = 0L;
        for (OwnStation station : saved.all()) {
            if (!station.owner().equals(player.getUUID()) || !station.has(MODULE)) continue;
            CompoundTag tag = saved.works(station.id());
            long owed = tag.getLongOr("chrono_visit", -1L);
            if (owed > visit) {
                visit = owed;
                given = tag.getLongOr("chrono_given", 0L);
            }
        }
        return new long[]{visit, given};
    }

    /**
     * Credit summed over every visit; the per-visit cap does not limit it.
     */
    public static long total(OwnStations saved, OwnStation station) {
        return saved.works(station.id()).getLongOr("chrono_total", 0L);
    }

    /** Shifts every timestamp back by [minutes], recursively; the chrono_*
     * entries are bookkeeping about the shift and must not move. */
    private static void shift(CompoundTag tag, long minutes) {
        // Loops over a copy of the keys, so writing values back into the tag cannot disturb the
        // iteration.
        for (String key : List.copyOf(tag.keySet())) {
            Tag entry = tag.get(key);
            if (entry instanceof CompoundTag compound) shift(compound, minutes);
            else if (entry instanceof LongTag value
                && !key.startsWith("chrono_")
                && (key.endsWith("_at") || key.equals("at") || key.equals("back")))
                tag.putLong(key, value.longValue() - minutes);
        }
    }
}
