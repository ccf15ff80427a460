/*
 * Places ore blobs through the parent ore feature's doPlace, but computes its own segment
 * endpoints and bounding box first; the codec is built from this class's constructor, so parsed
 * configs yield this type.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.BlockReplacement;
import net.minecraft.world.level.levelgen.feature.OreFeature;

/**
 * Ore blob feature with its own codec.
 */
public class CloudOreFeature extends OreFeature {
    public static final MapCodec<OreFeature> CODEC = makeCodec(CloudOreFeature::new);

    public CloudOreFeature(List<BlockReplacement> targets, int size, float discard) {
        super(targets, size, discard);
    }

    @Override
    public MapCodec<OreFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource source, BlockPos pos) {
        // With size 16, the segment has radius 2 at a random angle in [0, π) through pos, and
        // round is ceil(1.5) = 2. The box handed to doPlace then starts 4 blocks below pos on each
        // axis and is 8 wide and 8 tall, and both y endpoints land between pos.y - 2 and pos.y.
        float angle = source.nextFloat() * Mth.PI;
        float radius = size / 8f;
        int round = Mth.ceil((size / 16f * 2f + 1f) / 2f);
        return doPlace(level, source,
                pos.getX() + Math.sin(angle) * radius, pos.getX() - Math.sin(angle) * radius,
                pos.getZ() + Math.cos(angle) * radius, pos.getZ() - Math.cos(angle) * radius,
                pos.getY() + source.nextInt(3) - 2, pos.getY() + source.nextInt(3) - 2,
                pos.getX() - Mth.ceil(radius) - round, pos.getY() - 2 - round,
                pos.getZ() - Mth.ceil(radius) - round,
                2 * (Mth.ceil(radius) + round), 2 * (2 + round));
    }
}
