package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * A placement modifier reduced to a function from one origin to any number of positions, which it
 * hands to the given consumer.
 */
public interface WorldPlacement {

	void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> positions);

	MapCodec<? extends WorldPlacement> codec();

	/** Vanilla-shaped registration type for a placement with a typed codec. */
	final class Type<P extends WorldPlacement> implements PlacementModifierType<Placed> {
		private final MapCodec<Placed> codec;

		public Type(MapCodec<P> codec) {
			// The mapping captures this Type, so every decoded Placed reports the Type that
			// decoded it. The reverse cast is unchecked.
			this.codec = codec.xmap(placement -> new Placed(placement, this),
					placed -> (P) placed.placement());
		}

		@Override
		public MapCodec<Placed> codec() {
			return this.codec;
		}
	}

	/** The vanilla placement modifier that runs a wrapped placement. */
	final class Placed extends PlacementModifier {
		private final WorldPlacement placement;
		private final Type<?> type;

		Placed(WorldPlacement placement, Type<?> type) {
			this.placement = placement;
			this.type = type;
		}

		public WorldPlacement placement() {
			return this.placement;
		}

		@Override
		public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
			Stream.Builder<BlockPos> builder = Stream.builder();
			// A Stream.Builder is itself a consumer, so positions come out in the order they were
			// accepted; if none are accepted, the stream is empty.
			this.placement.modify(context, random, origin, builder);
			return builder.build();
		}

		@Override
		public PlacementModifierType<?> type() {
			return this.type;
		}
	}
}
