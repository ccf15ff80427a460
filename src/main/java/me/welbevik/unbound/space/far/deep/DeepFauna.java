package me.welbevik.unbound.space.far.deep;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.fauna.SpaceFauna;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Where the deeps meet the fauna code: burrow mouths in the ringwoodite sea as fauna sites, and the nearest vein lead
 * as a guide target.
 */
public final class DeepFauna {

    /** Burrows this far out or farther are not reported as sites. */
    private static final double NEAR = 420.0;

    /** Burrows this close or closer are not reported as sites. */
    private static final double FAR = 165.0;

    /** Search radius for the nearest vein lead. */
    private static final double GUIDE = 600.0;

    private DeepFauna() {}

    /** Reports the nearest few burrow mouths in range as fauna sites. */
    public static void sites(ServerLevel level, Vec3 ship, Consumer<SpaceFauna.Site> out) {
        // Without a place, or off the sea, no sites are reported.
        FarPlace place = FarPlaces.at(level, ship);
        if (place == null) return;
        DeepField field = DeepField.of(place);
        if (!field.sea()) return;

        // only the nearest three burrows in range become sites
        List<DeepField.Burrow> near = new ArrayList<>();
        for (DeepField.Burrow burrow : field.burrows()) {
            double distance = burrow.lead.distanceTo(ship);
            // Both bounds are strict, so a burrow at exactly 165 or 420 is left out.
            if (distance > FAR && distance < NEAR) near.add(burrow);
        }
        // Squared distance gives the same order without a square root.
        near.sort(Comparator.comparingDouble(b -> b.lead.distanceToSqr(ship)));
        // Reports at most three sites, and fewer when fewer burrows are in range.
        for (int i = 0; i < Math.min(3, near.size()); i++) {
            DeepField.Burrow burrow = near.get(i);
            // The site sits 10 blocks below the lead.
            out.accept(new SpaceFauna.Site("ringwoodite_burrows", burrow.lead.subtract(0, 10, 0), 30, 20, true));
        }
    }

    /**
     * The nearest burrow lead within {@link #GUIDE} whose position is not in {@code skip}; its packed position is
     * written to {@code place[0]}.
     */
    public static @Nullable Vec3 vein(ServerLevel level, Vec3 ship, LongList skip, long[] place) {
        FarPlace at = FarPlaces.at(level, ship);
        if (at == null) return null;
        DeepField field = DeepField.of(at);
        if (!field.sea()) return null;

        DeepField.Burrow best = null;
        // Starting at GUIDE² means only leads strictly within 600 count. The comparisons stay
        // squared.
        double bestDistance = GUIDE * GUIDE;
        for (DeepField.Burrow burrow : field.burrows()) {
            // The key is packed the same way as place[0], so a lead written there can be passed
            // back in skip.
            long key = BlockPos.containing(burrow.lead).asLong();
            double distance = burrow.lead.distanceToSqr(ship);
            // A strict comparison means that on a tie the burrow earlier in the list wins.
            if (distance < bestDistance && !skip.contains(key)) {
                bestDistance = distance;
                best = burrow;
            }
        }
        if (best == null) return null;
        // place[0] is written only on success; the caller's array needs at least one slot.
        place[0] = BlockPos.containing(best.lead).asLong();
        return best.lead;
    }
}
