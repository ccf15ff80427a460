package me.welbevik.unbound.client.space.far;

import java.util.Arrays;
import java.util.List;

import me.welbevik.unbound.block.script.RoadMarkBlock;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.script.marks.RoadMarks;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Course hints for the road's hallmarks and knots: each site not yet carved
 * (and not locked behind a gate) gets a HUD line with its distance, bearing and
 * height relative to the ship.
 *
 * <p>For sites on the ground, the height is taken from the mark block itself,
 * found by scanning straight down from the site once its chunk is loaded; until
 * then the hint reports no height.
 */
public final class RoadMarkHints {
    /** First hint lane used by these hints. */
    private static final int BASE = 44;

    /** Sentinel: no floor found for a site (not scanned yet, or its chunk isn't loaded). */
    private static final int UNKNOWN = Integer.MIN_VALUE;
    /** Block Y of each site's mark, parallel to {@link RoadMarks#sites()}. */
    private static final int[] FLOOR = new int[16];
    /** The dimension the floors were measured in; cleared when it changes. */
    private static @Nullable ResourceKey<Level> world;
    /**
     * Game time at which the next floor scan is allowed.
     */
    private static long nextScan;

    private RoadMarkHints() {
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("message.unbound.mark." + key, args);
    }

    /** Adds a hint for every uncarved, unlocked hallmark or knot of this place. */
    public static void draw(ShipEntity ship, FarPlace place) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The floor scan reads blocks, so it reruns only on a dimension change or
        // a slow tick — client rendering must not do blockstate work every frame.
        if (!level.dimension().equals(world)) {
            world = level.dimension();
            Arrays.fill(FLOOR, UNKNOWN);
            // Zero lets the new dimension scan on this very call.
            nextScan = 0;
        }
        boolean scan = level.getGameTime() >= nextScan;
        if (scan) {
            // 20 ticks is one second at the normal tick rate.
            nextScan = level.getGameTime() + 20;
        }
        Progress progress = ClientProgress.get();
        List<RoadMarks.Site> sites = RoadMarks.sites();
        // Only the first 16 sites can get a hint, since FLOOR has 16 slots.
        for (int i = 0; i < sites.size() && i < FLOOR.length; i++) {
            RoadMarks.Site site = sites.get(i);
            // Skip sites of other places, already carved sites, and gated sites whose gate isn't
            // reached.
            if (site.place().get() != place
                    || progress.has(site.key())
                    || site.gate() != null && !progress.has(site.gate())) {
                continue;
            }
            Vec3 at = site.at().get();
            double dx = at.x - ship.getX();
            double dz = at.z - ship.getZ();
            double distance = Math.hypot(dx, dz);

            double floorY = at.y;
            // Sites not on the ground use their own y as height.
            boolean hasFloor = !site.ground();
            if (site.ground()) {
                // A found floor is kept until the dimension changes. Only UNKNOWN slots within 96
                // blocks horizontally are scanned again.
                if (scan && distance < 96 && FLOOR[i] == UNKNOWN) {
                    FLOOR[i] = floor(level, at);
                }
                if (FLOOR[i] != UNKNOWN) {
                    floorY = FLOOR[i];
                    hasFloor = true;
                }
            }

            Component where;
            if (hasFloor) {
                // Heights from −5 to 5 read as level.
                int height = (int) Math.round(floorY - ship.getY());
                where = Math.abs(height) < 6 ? text("hint.level")
                        : text(height > 0 ? "hint.above" : "hint.below", Math.abs(height));
            } else {
                where = text("hint.floor");
            }

            boolean knot = site.kind() == RoadMarks.Kind.KNOT;
            Component line = text(knot ? "hint.knot" : "hint.hallmark",
                    (int) Math.round(distance), distance < 8 ? "•" : DeepLandsClient.bearing(ship, at), where);
            // Each site gets its own lane, 44 to 59.
            ShipHints.add(BASE + i, line, Ui.alpha(knot ? 0xFFB27CFF : 0xFFFFC870, 0.85f));
        }
    }

    /**
     * The Y of the mark block at or below a site, found by scanning straight
     * down from the site's position; {@link #UNKNOWN} if its chunk isn't loaded
     * or no mark block lies beneath.
     */
    private static int floor(ClientLevel level, Vec3 at) {
        BlockPos mark = BlockPos.containing(at);
        // Block to chunk coordinates; the scan never forces a chunk load.
        if (!level.hasChunk(mark.getX() >> 4, mark.getZ() >> 4)) {
            return UNKNOWN; // not streamed in yet, try again later
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // At most 320 blocks down, and never below the world's minimum y. dy 0 checks the site's
        // own block.
        for (int dy = 0; dy < 320 && mark.getY() - dy > level.getMinY(); dy++) {
            if (level.getBlockState(probe.set(mark.getX(), mark.getY() - dy, mark.getZ())).getBlock() instanceof RoadMarkBlock) {
                return mark.getY() - dy;
            }
        }
        return UNKNOWN;
    }
}
