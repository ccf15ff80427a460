/*
 * A world feature that drops from the origin to the first non-empty block, checks it with
 * canPlaceOn, and then builds a tapered spike of the given state. The spike is drawn layer by
 * layer as shrinking discs going upward, mirrored downward for the wider layers. After that it
 * sends one or a 3x3 group of root columns down toward y 50. Blocks are written only into air or
 * into blocks that canReplace accepts, and the roots also pass through earlier spike blocks.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.mc.worldgen.WorldFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

public record SpikeTwin(
        BlockState state,
        BlockPredicate canPlaceOn,
        BlockPredicate canReplace
) implements WorldFeature {
    public static final MapCodec<SpikeTwin> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockState.CODEC.fieldOf("state").forGetter(SpikeTwin::state),
            BlockPredicate.CODEC.fieldOf("can_place_on").forGetter(SpikeTwin::canPlaceOn),
            BlockPredicate.CODEC.fieldOf("can_replace").forGetter(SpikeTwin::canReplace)
    ).apply(i, SpikeTwin::new));

    @Override
    public MapCodec<SpikeTwin> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        var pos = origin;

        // The descent stops two blocks above the minimum build height, so a column of pure air
        // ends there and canPlaceOn decides.
        while (level.isEmptyBlock(pos) && pos.getY() > level.getMinBuildHeight() + 2) {
            pos = pos.below();
        }

        if (!canPlaceOn.test(level, pos)) {
            return false;
        }

        pos = pos.above(random.nextInt(4));

        // height is 7 to 10; height / 4 is 1 or 2, so radius is 1 to 3, e.g. height 9 gives 2 plus
        // 0 or 1.
        int height = random.nextInt(4) + 7;
        int radius = height / 4 + random.nextInt(2);

        // Only wider spikes qualify, and with a 1 in 60 chance they are lifted 10 to 39 blocks
        // higher.
        if (radius > 1 && random.nextInt(60) == 0) {
            pos = pos.above(10 + random.nextInt(30));
        }

        for (int dy = 0; dy < height; ++dy) {
            // taper shrinks linearly from radius at the base toward the top; with radius 2 and
            // height 8, dy 4 gives (1 - 0.5) * 2 = 1.0 and span 1.
            float taper = (1.0f - (float) dy / height) * radius;
            int span = Mth.ceil(taper);

            for (int dx = -span; dx <= span; ++dx) {
                float edgeX = Mth.abs(dx) - 0.25f;

                for (int dz = -span; dz <= span; ++dz) {
                    float edgeZ = Mth.abs(dz) - 0.25f;

                    // A circular cutoff that uses offsets shortened by 0.25; the centre column is
                    // always kept.
                    if ((dx != 0 || dz != 0) && edgeX * edgeX + edgeZ * edgeZ > taper * taper) {
                        continue;
                    }

                    // Blocks on the outer square ring are dropped with a 25% chance, which
                    // roughens the edge.
                    if ((dx == -span || dx == span || dz == -span || dz == span) && random.nextFloat() > 0.75f) {
                        continue;
                    }

                    var above = pos.offset(dx, dy, dz);

                    if (level.getBlockState(above).isAir() || canReplace.test(level, above)) {
                        setBlock(level, above, state);
                    }

                    // The mirror is skipped at dy 0 so the base layer is not drawn twice, and
                    // skipped for narrow layers so the lower half stays shorter.
                    if (dy != 0 && span > 1) {
                        var below = pos.offset(dx, -dy, dz);

                        if (level.getBlockState(below).isAir() || canReplace.test(level, below)) {
                            setBlock(level, below, state);
                        }
                    }
                }
            }
        }

        // The roots are a single column when radius is 1 and a 3x3 group otherwise.
        int baseRadius = Mth.clamp(radius - 1, 0, 1);

        for (int dx = -baseRadius; dx <= baseRadius; ++dx) {
            label97:

            for (int dz = -baseRadius; dz <= baseRadius; ++dz) {
                var downPos = pos.offset(dx, -1, dz);
                int airRun = 50;

                // Corner columns get a short run of 0 to 4 blocks before their first gap, and the
                // other columns get 50.
                if (Math.abs(dx) == 1 && Math.abs(dz) == 1) {
                    airRun = random.nextInt(5);
                }

                while (downPos.getY() > 50) {
                    var blockState = level.getBlockState(downPos);

                    // Hitting a block that is not air, not replaceable and not the spike state
                    // ends this column and moves on to the next dz.
                    if (!blockState.isAir() && !canReplace.test(level, downPos) && blockState != state) {
                        continue label97;
                    }

                    setBlock(level, downPos, state);
                    downPos = downPos.below();
                    --airRun;

                    // When a run is used up, 1 to 5 blocks are skipped, leaving gaps, and a new
                    // run of 0 to 4 begins.
                    if (airRun <= 0) {
                        downPos = downPos.below(random.nextInt(5) + 1);
                        airRun = random.nextInt(5);
                    }
                }
            }
        }

        // Once canPlaceOn has passed this reports success, even if every write was refused.
        return true;
    }
}
