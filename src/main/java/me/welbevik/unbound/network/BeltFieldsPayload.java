/*
 * Sends a list of field patches. Each patch is encoded as eight raw floats followed by a var-int
 * kind. The weight method lets the receiver sample how strongly a patch applies at a point.
 */
package me.welbevik.unbound.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The belt's field patches: ellipsoids with a center, a horizontal
 * radius, a vertical thickness, a drift vector and a kind.
 */
public record BeltFieldsPayload(List<Patch> fields) implements CustomPacketPayload {

	public record Patch(float x, float y, float z, float radius, float thick,
			float driftX, float driftY, float driftZ, int kind) {

		/**
		 * Decode passes the eight floats to the constructor in component order, x through driftZ,
		 * then the kind. Encode writes in that same order, so the two methods must change
		 * together.
		 */
		public static final StreamCodec<ByteBuf, Patch> CODEC =
				new StreamCodec<>() {
					@Override
					public Patch decode(ByteBuf buf) {
						return new Patch(buf.readFloat(), buf.readFloat(), buf.readFloat(),
								buf.readFloat(), buf.readFloat(), buf.readFloat(),
								buf.readFloat(), buf.readFloat(), ByteBufCodecs.VAR_INT.decode(buf));
					}

					@Override
					public void encode(ByteBuf buf, Patch patch) {
						buf.writeFloat(patch.x());
						buf.writeFloat(patch.y());
						buf.writeFloat(patch.z());
						buf.writeFloat(patch.radius());
						buf.writeFloat(patch.thick());
						buf.writeFloat(patch.driftX());
						buf.writeFloat(patch.driftY());
						buf.writeFloat(patch.driftZ());
						ByteBufCodecs.VAR_INT.encode(buf, patch.kind());
					}
				};

		/** The patch's weight at a point: 1 at the center, falling off
		 * smoothly to 0 at the ellipsoid's edge and beyond. */
		public double weight(double px, double py, double pz) {
			// Horizontal offsets are divided by radius and the vertical offset by thick. This maps
			// the ellipsoid onto a unit sphere in normalized coordinates.
			double dx = (px - x) / radius;
			double dz = (pz - z) / radius;
			double dy = (py - y) / thick;
			// This is the squared normalized distance: below 1 means inside the ellipsoid.
			double dist = dx * dx + dy * dy + dz * dz;
			// Squaring 1 - dist gives the smooth falloff. For example, a point half a radius out
			// horizontally has dist = 0.25, so its weight is 0.75 × 0.75 = 0.5625.
			return dist >= 1 ? 0 : (1 - dist) * (1 - dist);
		}
	}

	public static final Type<BeltFieldsPayload> TYPE =
			new Type<>(ModCommon.id("belt_fields"));

	/**
	 * The list codec writes the element count ahead of the patches, so an empty list still encodes
	 * cleanly.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BeltFieldsPayload> CODEC =
			StreamCodec.composite(Patch.CODEC.apply(ByteBufCodecs.list()),
					BeltFieldsPayload::fields, BeltFieldsPayload::new);

	@Override
	public Type<BeltFieldsPayload> type() {
		return TYPE;
	}
}
