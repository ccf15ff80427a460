/*
 * Emits, for the chunk that contains the incoming position, one position under each matching
 * expedition cache. It rebuilds the asteroid region from the world seed, scans the fields near the
 * chunk centre, and keeps those whose cache has this variant and lies in the chunk. The random
 * source and the position's y are not used.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import me.welbevik.unbound.space.belt.AsteroidField;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Places at the cache of every nearby asteroid field whose {@link AsteroidField.Cache} variant is
 * this placement's and whose cache lies in the current chunk.
 */
public record ExpeditionCachePlacement(int variant) implements PlacementModifier {
    public static final MapCodec<ExpeditionCachePlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("variant").forGetter(ExpeditionCachePlacement::variant)
    ).apply(instance, ExpeditionCachePlacement::new));

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> acceptor) {
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        AsteroidField region = AsteroidField.forSeed(AsteroidField.seedOf(context.getLevel().getSeed()));
        // Search from the chunk centre within 1536 blocks; for example, chunk 3 gives block 56.0.
        for (AsteroidField.Field field : region.fieldsNear((chunkX << 4) + 8.0, (chunkZ << 4) + 8.0, 1536.0)) {
            AsteroidField.Cache cache = field.cache();
            // The >> 4 shift floors the same way blockToSectionCoord does, so negative coordinates
            // match too: x -1 falls in chunk -1.
            if (cache == null || cache.variant() != variant
                    || cache.x() >> 4 != chunkX || cache.z() >> 4 != chunkZ) {
                continue;
            }
            // One block below the cache floor.
            acceptor.accept(new BlockPos(cache.x(), cache.floor() - 1, cache.z()));
        }
    }

    @Override
    public MapCodec<ExpeditionCachePlacement> codec() {
        return CODEC;
    }
}
