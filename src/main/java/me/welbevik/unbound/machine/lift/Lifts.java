package me.welbevik.unbound.machine.lift;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Per-level registry of lift drives and posts. */
public final class Lifts {

    /**
     * Keys are weak, so a level that is no longer referenced drops its registry.
     */
    private static final Map<ServerLevel, Lifts> ALL = new WeakHashMap<>();

    /** Horizontal reach, in blocks, from a drive's centre. */
    public static final int REACH = 5;

    private final Set<BlockPos> drives = new HashSet<>();
    private final Set<BlockPos> posts = new HashSet<>();
    private int version;

    private Lifts() {
    }

    public static Lifts of(ServerLevel level) {
        // Creates an empty registry the first time a level asks.
        return ALL.computeIfAbsent(level, l -> new Lifts());
    }

    /** Settles a player standing where some lift reaches. */
    public static void settle(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Uses get, not of, so settling never creates a registry for a level that has no lifts.
        Lifts lifts = ALL.get(level);
        if (lifts == null) {
            return;
        }
        LiftBlockEntity drive = lifts.driveFor(level, player.blockPosition());
        if (drive != null) {
            drive.settle(player);
        }
    }

    /** Bumps on every change to the registered drives, posts or rails. */
    public int version() {
        return version;
    }

    public void touch() {
        version++;
    }

    /** Registers {@code pos} as a drive when {@code collecting} is set, otherwise as a post. */
    public void join(BlockPos pos, boolean collecting) {
        // Stores an immutable copy, so a mutable position changed later cannot corrupt the set.
        if ((collecting ? drives : posts).add(pos.immutable())) {
            version++;
        }
    }

    public void leave(BlockPos pos, boolean collecting) {
        if ((collecting ? drives : posts).remove(pos)) {
            version++;
        }
    }

    public Set<BlockPos> posts() {
        // This is the live set, not a copy. Changing it directly does not bump the version.
        return posts;
    }

    /** The nearest loaded drive whose shaft {@code pos} stands in, or null. */
    public @Nullable LiftBlockEntity driveFor(ServerLevel level, BlockPos pos) {
        LiftBlockEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos drive : drives) {
            // A cheap first pass: drive positions more than REACH + 3 = 8 blocks away on either
            // axis are skipped before any block entity lookup.
            if (Math.abs(drive.getX() - pos.getX()) > REACH + 3 || Math.abs(drive.getZ() - pos.getZ()) > REACH + 3) {
                continue;
            }
            // Only positions at or above the drive, and only drives in loaded chunks.
            if (pos.getY() < drive.getY() || level.getChunkSource()
                    .getChunkNow(drive.getX() >> 4, drive.getZ() >> 4) == null) {
                continue;
            }
            if (!(level.getBlockEntity(drive) instanceof LiftBlockEntity lift)) {
                continue;
            }
            var centre = lift.centre();
            int dx = Math.abs(centre.getX() - pos.getX());
            int dz = Math.abs(centre.getZ() - pos.getZ());
            // The shaft is an 11-by-11 square around the centre (REACH 5 each way), reaching
            // reachHeight above the drive.
            if (Math.max(dx, dz) > REACH || pos.getY() > drive.getY() + lift.reachHeight()) {
                continue;
            }
            // Squared distance only ranks drives. On a tie the first one found wins, and set order
            // is unspecified.
            double d = dx * dx + dz * dz;
            if (d < bestDistance) {
                bestDistance = d;
                best = lift;
            }
        }
        return best;
    }
}
