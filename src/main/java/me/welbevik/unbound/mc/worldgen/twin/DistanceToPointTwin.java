/*
 * Defines a density whose value at each block is its distance from a fixed point, under a metric
 * named in the data. compile captures the point and metric once and returns a field that only
 * subtracts and calls the metric. bounds reports 0 to positive infinity, which covers all four
 * metrics.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.mc.worldgen.CustomDensity;
import me.welbevik.unbound.mc.worldgen.DensityBounds;
import me.welbevik.unbound.mc.worldgen.DensityField;
import me.welbevik.unbound.mc.worldgen.DensitySeeds;

import net.minecraft.core.Vec3i;
import net.minecraft.util.StringRepresentable;

/**
 * A density: the distance from a point in block space to the current block position, measured with one of four metrics.
 */
public record DistanceToPointTwin(Vec3i point, Metric metric) implements CustomDensity {

	public static final MapCodec<DistanceToPointTwin> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Vec3i.CODEC.fieldOf("point").forGetter(DistanceToPointTwin::point),
			Metric.CODEC.fieldOf("metric").forGetter(DistanceToPointTwin::metric)
	).apply(instance, DistanceToPointTwin::new));

	public enum Metric implements StringRepresentable {
		EUCLIDEAN("euclidean") {
			@Override
			public float compute(float dx, float dy, float dz) {
				// Offset (3, 4, 0) gives 5 here; the squared metric gives 25, Manhattan 7 and
				// Chebyshev 4.
				return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			}
		},
		EUCLIDEAN_SQUARED("euclidean_squared") {
			@Override
			public float compute(float dx, float dy, float dz) {
				return dx * dx + dy * dy + dz * dz;
			}
		},
		MANHATTAN("manhattan") {
			@Override
			public float compute(float dx, float dy, float dz) {
				return Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
			}
		},
		CHEBYSHEV("chebyshev") {
			@Override
			public float compute(float dx, float dy, float dz) {
				return Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
			}
		};

		/**
		 * Decodes and encodes each constant by its serialized name, such as "manhattan".
		 */
		public static final Codec<Metric> CODEC = StringRepresentable.fromEnum(Metric::values);

		private final String name;

		Metric(String name) {
			this.name = name;
		}

		public abstract float compute(float dx, float dy, float dz);

		@Override
		public String getSerializedName() {
			return this.name;
		}
	}

	@Override
	public DensityField compile(DensitySeeds seeds) {
		int cx = this.point.getX();
		int cy = this.point.getY();
		int cz = this.point.getZ();
		Metric metric = this.metric;
		// Differences run point minus position; the sign has no effect because every metric
		// squares or takes absolute values.
		return (x, y, z) -> metric.compute(cx - x, cy - y, cz - z);
	}

	@Override
	public DensityBounds bounds() {
		return DensityBounds.of(0, Float.POSITIVE_INFINITY);
	}

	@Override
	public MapCodec<DistanceToPointTwin> type() {
		return CODEC;
	}
}
