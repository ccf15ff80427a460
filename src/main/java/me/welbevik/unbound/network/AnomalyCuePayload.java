/*
 * Describes an anomaly cue with a fixed field order: the kind ordinal as a var-int, the anomaly
 * string, three doubles for position, three floats for velocity, a float value, and an optional
 * item stack. The hand-written codec's decode and encode must match field for field. The of
 * factory builds the common case with zero velocity and an empty stack.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * One-shot cue for client feedback on an anomaly event: a position,
 * an optional velocity, a value and an optional item stack.
 */
public record AnomalyCuePayload(Kind kind, String anomaly, double x, double y, double z, float vx,
		float vy, float vz, float value, ItemStack stack) implements CustomPacketPayload {

	/**
	 * Never reorder or insert: the wire id is the ordinal. Ordinals past
	 * the end are clamped to the last kind on decode.
	 */
	public enum Kind {
		NOTICE, VISIT, DATA, STUDY, SLINGSHOT, PENROSE, SPARK, PLASMA, SPAGHETTI,
		KICK, BURN, STRUCK, SHELTERED, CREST, ENERGY, SWALLOWED, FEED, JET_RIDE,
		STEP, LENS, GATE, SURF, DIVE_IN, DIVE_CATCH, DIVE_OUT, WELL, OBSERVED,
		CHIRP, BALLAST, WORM_IN, WORM_BUBBLE, WORM_OUT, CLOUD_HIT, CLOUD_GRAIN,
		CLOUD_BLIND, CLOUD_CACHE, DEED
	}

	public static final Type<AnomalyCuePayload> TYPE =
			new Type<>(ModCommon.id("anomaly_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, AnomalyCuePayload> CODEC =
			new StreamCodec<>() {
				@Override
				public AnomalyCuePayload decode(RegistryFriendlyByteBuf buf) {
					// Only the upper end is clamped, using Math.min against the last index. With
					// 37 kinds the last index is 36, so a read of 40 decodes as DEED.
					Kind kind = Kind.values()[Math.min(ByteBufCodecs.VAR_INT.decode(buf), Kind.values().length - 1)];
					String anomaly = ByteBufCodecs.STRING_UTF8.decode(buf);
					double x = buf.readDouble();
					double y = buf.readDouble();
					double z = buf.readDouble();
					float vx = buf.readFloat();
					float vy = buf.readFloat();
					float vz = buf.readFloat();
					float value = buf.readFloat();
					// The optional stack codec accepts an empty stack, which is why of can pass
					// ItemStack.EMPTY.
					ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
					return new AnomalyCuePayload(kind, anomaly, x, y, z, vx, vy, vz, value,
							stack);
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buf, AnomalyCuePayload value) {
					// Encode writes fields in the same order decode reads them. Any new field must
					// go into both methods at the same position, or every later field will be
					// misread.
					ByteBufCodecs.VAR_INT.encode(buf, value.kind().ordinal());
					ByteBufCodecs.STRING_UTF8.encode(buf, value.anomaly());
					buf.writeDouble(value.x());
					buf.writeDouble(value.y());
					buf.writeDouble(value.z());
					buf.writeFloat(value.vx());
					buf.writeFloat(value.vy());
					buf.writeFloat(value.vz());
					buf.writeFloat(value.value());
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.stack());
				}
			};

	/**
	 * Velocity is zeroed and no stack is attached, for cues that need only a position and a value.
	 */
	public static AnomalyCuePayload of(Kind kind, String anomaly, double x, double y, double z,
			float value) {
		return new AnomalyCuePayload(kind, anomaly, x, y, z, 0, 0, 0, value,
				ItemStack.EMPTY);
	}

	@Override
	public Type<AnomalyCuePayload> type() {
		return TYPE;
	}
}
