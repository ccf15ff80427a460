package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelWriter;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A feature configuration that places itself; {@link Type} is the vanilla {@link Feature} that
 * hands placement over to it.
 */
public interface WorldFeature extends FeatureConfiguration {

	MapCodec<? extends WorldFeature> codec();

	boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);

	/** Sets a block with neighbour and client updates. */
	default void setBlock(LevelWriter level, BlockPos pos, BlockState state) {
		// Flag 3 combines neighbour updates (1) with sending the change to clients (2).
		level.setBlock(pos, state, 3);
	}

	/** Sets a block with client updates only where the current state passes the condition. */
	default void safeSetBlock(WorldGenLevel level, BlockPos pos, BlockState state, Predicate<BlockState> condition) {
		if (condition.test(level.getBlockState(pos))) {
			// Flag 2 sends the change to clients without neighbour updates. The condition sees the
			// state that was there before the write.
			level.setBlock(pos, state, 2);
		}
	}

	/** Marks up to two blocks above {@code origin} for post-processing, stopping at the first air. */
	default void markAboveForPostProcessing(WorldGenLevel level, BlockPos origin) {
		// Works on a mutable copy, so the caller's origin is left unchanged.
		BlockPos.MutableBlockPos cursor = origin.mutable();
		// Only origin+1 and origin+2 are checked; origin itself is never marked.
		for (int i = 0; i < 2; i++) {
			cursor.move(Direction.UP);
			if (level.getBlockState(cursor).isAir()) {
				break;
			}
			// Marks in the chunk that holds the cursor, which may not be the chunk that holds the
			// origin.
			level.getChunk(cursor).markPosForPostprocessing(cursor);
		}
	}

	/** Vanilla-shaped registration type for a world feature. */
	final class Type<F extends WorldFeature> extends Feature<F> {

		public Type(MapCodec<F> codec) {
			super(codec.codec());
		}

		@Override
		public boolean place(FeaturePlaceContext<F> context) {
			// All placement logic lives in the configuration; this type holds no state and only
			// unpacks the context.
			return context.config().place(context.level(), context.chunkGenerator(), context.random(), context.origin());
		}
	}
}
