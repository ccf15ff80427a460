/*
 * Defines a density that changes linearly along one axis from from_value at from_coordinate to
 * to_value at to_coordinate, and extends past them by clamping, repeating or mirroring. Decoding
 * rejects equal coordinates because compile divides by their span. compile precomputes the
 * per-block step, bounds gives the two end values, and columns lets X or Z gradients be filled per
 * column.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.mc.data.Codecs;
import me.welbevik.unbound.mc.worldgen.CustomDensity;
import me.welbevik.unbound.mc.worldgen.DensityBounds;
import me.welbevik.unbound.mc.worldgen.DensityField;
import me.welbevik.unbound.mc.worldgen.DensitySeeds;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

/**
 * A density: a linear gradient along one axis between two coordinates, continued beyond them by the chosen tiling.
 */
public record GradientTwin(
		Direction.Axis axis,
		Tiling tiling,
		int fromCoordinate,
		int toCoordinate,
		float fromValue,
		float toValue
) implements CustomDensity {

	private static final Codec<Float> VALUE = Codec.floatRange(-1E6F, 1E6F);

	public static final MapCodec<GradientTwin> CODEC = Codecs.validate(
			RecordCodecBuilder.mapCodec(instance -> instance.group(
					Direction.Axis.CODEC.fieldOf("axis").forGetter(GradientTwin::axis),
					Tiling.CODEC.optionalFieldOf("tiling", Tiling.CLAMP_TO_EDGE).forGetter(GradientTwin::tiling),
					Codec.INT.fieldOf("from_coordinate").forGetter(GradientTwin::fromCoordinate),
					Codec.INT.fieldOf("to_coordinate").forGetter(GradientTwin::toCoordinate),
					VALUE.fieldOf("from_value").forGetter(GradientTwin::fromValue),
					VALUE.fieldOf("to_value").forGetter(GradientTwin::toValue)
			).apply(instance, GradientTwin::new)),
			twin -> twin.fromCoordinate == twin.toCoordinate
					? DataResult.error(() -> "from_coordinate cannot be equal to to_coordinate")
					: DataResult.success(twin)
	);

	public enum Tiling implements StringRepresentable {
		CLAMP_TO_EDGE("clamp_to_edge"),
		REPEAT("repeat"),
		MIRRORED_REPEAT("mirrored_repeat");

		public static final Codec<Tiling> CODEC = StringRepresentable.fromEnum(Tiling::values);

		private final String name;

		Tiling(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return this.name;
		}
	}

	@Override
	public DensityField compile(DensitySeeds seeds) {
		int span = this.toCoordinate - this.fromCoordinate;
		// Span is negative when to_coordinate is below from_coordinate and the step flips sign
		// with it: from 10 to 0 with values 0 to 1 gives step -0.1, so coordinate 0 yields (0 -
		// 10) * -0.1 = 1.
		float step = (this.toValue - this.fromValue) / span;
		Direction.Axis axis = this.axis;
		Tiling tiling = this.tiling;
		int from = this.fromCoordinate;
		int to = this.toCoordinate;
		int lo = Math.min(from, to);
		int hi = Math.max(from, to);
		float fromValue = this.fromValue;

		return (x, y, z) -> {
			int coordinate = axis.choose(x, y, z);
			return switch (tiling) {
				case CLAMP_TO_EDGE -> fromValue + (Mth.clamp(coordinate, lo, hi) - from) * step;
				// With from 0, to 4 and values 0 to 1, coordinate 5 wraps to 1 and gives 0.25, and
				// coordinate -1 wraps to 3 and gives 0.75.
				case REPEAT -> fromValue + Math.floorMod(coordinate - from, span) * step;
				case MIRRORED_REPEAT -> {
					int distance = coordinate - from;
					int mirror = Math.floorDiv(distance, span);
					// Distance now lies within one span and odd periods count back from the far
					// end; with span 4, coordinate 5 is period 1, distance 1, giving (4 - 1) *
					// 0.25 = 0.75.
					distance -= mirror * span;
					yield (mirror & 1) == 0
							? fromValue + distance * step
							: fromValue + (span - distance) * step;
				}
			};
		};
	}

	@Override
	public DensityBounds bounds() {
		return DensityBounds.of(Math.min(this.fromValue, this.toValue), Math.max(this.fromValue, this.toValue));
	}

	@Override
	public boolean columns() {
		// X and Z gradients are constant along Y, so they can be filled per column.
		return this.axis != Direction.Axis.Y;
	}

	@Override
	public MapCodec<GradientTwin> type() {
		return CODEC;
	}
}
