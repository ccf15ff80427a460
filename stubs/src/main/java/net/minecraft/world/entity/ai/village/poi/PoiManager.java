// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: the points of interest a level keeps.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    /**
     * Nothing in this stub ever adds to this map, so every query finds no points of interest,
     * unlike Minecraft, where the manager tracks those in loaded chunks.
     */
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) {
        double max = (double) radius * radius;
        return records.values().stream()
                .filter(r -> r.getPos().distSqr(center) <= max)
                .filter(r -> filter.test(r.getPoiType()))
                .filter(occupancy.test);
    }

    public long getCountInRange(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(filter, center, radius, occupancy).count();
    }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied),
        ANY(record -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }
    }
}
