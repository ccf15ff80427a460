/*
 * Defines a placement that emits one position per origin, moved by a separate integer sample on
 * each axis. Each axis amount decodes either as a trapezoid object with type minecraft:trapezoid
 * or as any integer provider bounded to [-16, 16]. Amount.CODEC tries the trapezoid form first,
 * wraps the other in Provided, and encodes by checking which one it holds.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import me.welbevik.unbound.mc.data.Codecs;
import me.welbevik.unbound.mc.worldgen.WorldPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

/**
 * Moves each attempt by an independent sample per axis.
 */
public record OffsetTwin(Amount x, Amount y, Amount z) implements WorldPlacement {

	/**
	 * An offset amount: a trapezoid draw (a plateau between min and max), or any integer provider
	 * within [-16, 16].
	 */
	public interface Amount {
		int sample(RandomSource random);

		Codec<Amount> CODEC = Codec.either(Trapezoid.CODEC, IntProvider.codec(-16, 16))
				.xmap(
						either -> either.map(trapezoid -> (Amount) trapezoid, Provided::new),
						amount -> amount instanceof Trapezoid trapezoid
								? Either.left(trapezoid)
								: Either.right(((Provided) amount).provider())
				);
	}

	record Provided(IntProvider provider) implements Amount {
		@Override
		public int sample(RandomSource random) {
			return this.provider.sample(random);
		}
	}

	record Trapezoid(int min, int max, int plateau) implements Amount {

		static final Codec<Trapezoid> CODEC = Codecs.validate(
				RecordCodecBuilder.create(instance -> instance.group(
						Codec.STRING.fieldOf("type").forGetter(value -> "minecraft:trapezoid"),
						Codec.INT.fieldOf("min").forGetter(Trapezoid::min),
						Codec.INT.fieldOf("max").forGetter(Trapezoid::max),
						Codec.INT.fieldOf("plateau").forGetter(Trapezoid::plateau)
				).apply(instance, (type, min, max, plateau) -> new Trapezoid(
						type.equals("minecraft:trapezoid") ? min : Integer.MIN_VALUE, max, plateau))),
				value -> {
					// A type string other than minecraft:trapezoid arrives as min set to
					// Integer.MIN_VALUE, and this error lets the either codec move on to the
					// integer provider form.
					if (value.min == Integer.MIN_VALUE) {
						return DataResult.error(() -> "Not a trapezoid");
					} else if (value.max < value.min) {
						return DataResult.error(() -> "Max must be larger than min: [" + value.min + ", " + value.max + "]");
					} else if (value.plateau > value.max - value.min) {
						return DataResult.error(() -> "Plateau can at most be the full span: [" + value.min + ", " + value.max + "]");
					}
					return Math.max(Math.abs(value.min), Math.abs(value.max)) > 16
							? DataResult.error(() -> "Offset out of [-16, 16]")
							: DataResult.success(value);
				}
		);

		@Override
		public int sample(RandomSource random) {
			// A symmetric range with no plateau is the difference of two uniform draws from [0,
			// max]; with max 2, results -2 to 2 come with weights 1, 2, 3, 2, 1.
			if (this.plateau == 0 && this.max == -this.min) {
				return random.nextInt(this.max + 1) - random.nextInt(this.max + 1);
			}
			int span = this.max - this.min;
			if (this.plateau == span) {
				return Mth.randomBetweenInclusive(random, this.min, this.max);
			}
			// Otherwise two uniform draws are summed: min 0, max 6, plateau 2 gives slope 2 and
			// draws from 0..4 plus 0..2, so 2 to 4 are equally most likely and 0 and 6 least.
			int slope = (span - this.plateau) / 2;
			return this.min + Mth.randomBetweenInclusive(random, 0, span - slope) + Mth.randomBetweenInclusive(random, 0, slope);
		}
	}

	public static final MapCodec<OffsetTwin> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Amount.CODEC.fieldOf("x").forGetter(OffsetTwin::x),
			Amount.CODEC.fieldOf("y").forGetter(OffsetTwin::y),
			Amount.CODEC.fieldOf("z").forGetter(OffsetTwin::z)
	).apply(instance, OffsetTwin::new));

	@Override
	public void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> positions) {
		// Samples x, then y, then z from the same random source, so reordering them changes the
		// positions a given seed produces.
		positions.accept(origin.offset(this.x.sample(random), this.y.sample(random), this.z.sample(random)));
	}

	@Override
	public MapCodec<OffsetTwin> codec() {
		return CODEC;
	}
}
