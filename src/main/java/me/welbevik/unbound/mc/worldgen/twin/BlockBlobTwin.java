/*
 * Places a small lump of one block state. It walks down from the origin until the block below
 * passes the predicate, then stamps three overlapping small balls, each centred at a random nudge
 * from the last. It returns false and places nothing when the walk reaches the floor margin.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.mc.worldgen.WorldFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

/**
 * A small lump of one block: moves down until the block below passes {@code can_place_on}, then
 * places three small balls, shifting the center randomly after each.
 */
public record BlockBlobTwin(BlockState state, BlockPredicate canPlaceOn)
		implements WorldFeature {

	public static final MapCodec<BlockBlobTwin> CODEC = RecordCodecBuilder.mapCodec(instance ->
			instance.group(
					BlockState.CODEC.fieldOf("state").forGetter(BlockBlobTwin::state),
					BlockPredicate.CODEC.fieldOf("can_place_on").forGetter(BlockBlobTwin::canPlaceOn)
			).apply(instance, BlockBlobTwin::new));

	@Override
	public MapCodec<BlockBlobTwin> codec() {
		return CODEC;
	}

	@Override
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		BlockPos pos = origin;
		// With a minimum build height of -64 the walk stops at y = -61, which the check below
		// rejects, so placement needs y of at least -60.
		while (pos.getY() > level.getMinBuildHeight() + 3 && !this.canPlaceOn.test(level, pos.below())) {
			pos = pos.below();
		}
		if (pos.getY() <= level.getMinBuildHeight() + 3) {
			return false;
		}

		for (int i = 0; i < 3; i++) {
			int dx = random.nextInt(2);
			int dy = random.nextInt(2);
			int dz = random.nextInt(2);
			// Half-extents of 0 or 1 give radii from 0.5 to 1.499; with all three at 1 the squared
			// radius is about 2.247, which keeps face and edge neighbours (2) but drops the eight
			// corners (3).
			float radius = (dx + dy + dz) * 0.333F + 0.5F;

			for (BlockPos step : BlockPos.betweenClosed(pos.offset(-dx, -dy, -dz), pos.offset(dx, dy, dz))) {
				if (step.distSqr(pos) <= radius * radius) {
					level.setBlock(step, this.state, 3);
				}
			}

			// Shifts x and z by -1 or 0 and y by 0 or -1, so successive balls drift toward
			// negative x and z and downward.
			pos = pos.offset(-1 + random.nextInt(2), -random.nextInt(2), -1 + random.nextInt(2));
		}
		return true;
	}
}
