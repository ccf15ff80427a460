// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension's height range, sky and timelines.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, HolderSet<Timeline> timelines,
        EnvironmentAttributeMap attributes) {
    /** An overworld-like dimension: open sky, y from -64 to 319, no timelines bound, no attribute set. */
    public static final DimensionType DEFAULT = new DimensionType(true, false, -64, 384, HolderSet.direct(List.of()),
            EnvironmentAttributeMap.EMPTY);

    /** A dimension type as a data pack writes it; the fields the stand-in has no use for (light, infiniburn) stay unread. */
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height),
            EnvironmentAttributeMap.CODEC.optionalFieldOf("attributes", EnvironmentAttributeMap.EMPTY).forGetter(DimensionType::attributes)
    ).apply(instance, (sky, ceiling, minY, height, attributes) ->
            new DimensionType(sky, ceiling, minY, height, HolderSet.direct(List.of()), attributes)));

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.OVERWORLD)) {
            return root;
        }
        if (dimension.equals(Level.END)) {
            return root.resolve("DIM1");
        }
        if (dimension.equals(Level.NETHER)) {
            return root.resolve("DIM-1");
        }
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }

    /** How far through its day (0 to 1) the dimension is at the day time: a day is 24000 ticks. */
    public float timeOfDay(long dayTime) {
        return Math.floorMod(dayTime, 24000L) / 24000.0F;
    }
}
