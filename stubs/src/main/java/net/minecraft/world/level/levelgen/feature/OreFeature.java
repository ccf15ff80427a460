// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.OreFeature: an ore vein of a size; world generation places nothing.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class OreFeature implements Feature {
    public static final MapCodec<OreFeature> CODEC = makeCodec(OreFeature::new);

    protected final List<BlockReplacement> targets;
    protected final int size;
    protected final float discard;

    public OreFeature(List<BlockReplacement> targets, int size, float discard) {
        this.targets = List.copyOf(targets);
        this.size = size;
        this.discard = discard;
    }

    public static <F extends OreFeature> MapCodec<OreFeature> makeCodec(Function3<List<BlockReplacement>, Integer, Float, F> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                BlockReplacement.CODEC.listOf().fieldOf("targets").forGetter((OreFeature ore) -> ore.targets),
                Codec.intRange(0, 64).fieldOf("size").forGetter((OreFeature ore) -> ore.size),
                Codec.floatRange(0.0F, 1.0F).fieldOf("discard_chance_on_air_exposure").forGetter((OreFeature ore) -> ore.discard)
        ).apply(instance, (targets, size, discard) -> factory.apply(targets, size, discard)));
    }

    @Override
    public MapCodec<OreFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Always reports that nothing was placed, where Minecraft's ore feature places a vein
        // around the origin and reports whether it set any block.
        return false;
    }

    /** World generation does not run in the stand-in: nothing is placed. */
    protected boolean doPlace(WorldGenLevel level, RandomSource random, double x1, double x2, double z1, double z2,
            double y1, double y2, int minX, int minY, int minZ, int width, int height) {
        return false;
    }
}
