package me.welbevik.unbound.space.scan;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.network.ScanPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.stellar.Magnetar;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The ship's own eyes.
 *
 * A sweep from the ship the player is driving, on a cooldown. What comes
 * back is the business of {@link ScanSources}; this class keeps what was
 * found, which is what knowing a place means here.
 */
public final class ShipScanner {

    /** Game ticks between two sweeps. */
    public static final int COOLDOWN = 160;

    /** The most a single sweep reports. */
    private static final int LIMIT = 64;

    /**
     * All three maps are keyed by player and keep their entries until forget is called.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, List<ScanMark>> FOUND = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> FOUND_AT = new ConcurrentHashMap<>();

    /** How long, in game ticks, the marks of the last sweep count as known. */
    private static final long JUMPABLE = 1400;

    private ShipScanner() {}

    /** One sweep, from the ship {@code player} is driving. */
    public static void pulse(ServerPlayer player) {
        if (!(player.getVehicle() instanceof ShipEntity ship) || !(ship.level() instanceof ServerLevel level)
                || !SpaceMap.isSpace(level)) return;
        long now = level.getGameTime();
        Long last = LAST.get(player.getUUID());
        // If the game time is now below the last sweep, the cooldown does not block. With last at
        // 1000, a sweep at 1100 is refused but one at 500 goes ahead.
        if (last != null && now - last < COOLDOWN && now >= last) return;
        // Recorded before the jam check, so a jammed sweep still starts the cooldown.
        LAST.put(player.getUUID(), now);

        if (Magnetar.jams(player, ship, "scanner")) return;

        // The range is never below 200, whatever the ship's form reports.
        double range = Math.max(200, ship.form().scanner());
        Vec3 from = ship.position();
        List<ScanMark> marks = ScanSources.gather(level, player, from, range);
        // Nearest first, so cutting at LIMIT keeps the 64 closest marks.
        marks.sort(Comparator.comparingDouble(mark -> mark.distanceSqr(from.x, from.y, from.z)));
        if (marks.size() > LIMIT) marks = List.copyOf(marks.subList(0, LIMIT));
        Services.NETWORK.sendToPlayer(player, new ScanPayload(range, marks));
        FOUND.put(player.getUUID(), marks);
        FOUND_AT.put(player.getUUID(), now);
    }

    /** Whether a recent sweep of {@code player} found a mark at {@code body}. */
    public static boolean knows(ServerPlayer player, SpaceMap.Body body) {
        if (!SpaceMap.isMark(body)) return false;
        Long last = FOUND_AT.get(player.getUUID());
        List<ScanMark> found = FOUND.get(player.getUUID());
        if (last == null || found == null) return false;
        // Age is counted from the last sweep that stored findings; a jammed sweep does not update it.
        if (player.level().getGameTime() - last > JUMPABLE) return false;

        Vec3 at = body.center();
        for (ScanMark mark : found)
            if (mark.kind() != ScanMark.Kind.ORE && mark.distanceSqr(at.x, at.y, at.z) < 4.0) return true;
        return false;
    }

    /** Drops the player's cooldown and findings. */
    public static void forget(ServerPlayer player) {
        LAST.remove(player.getUUID());
        FOUND.remove(player.getUUID());
        FOUND_AT.remove(player.getUUID());
    }
}
