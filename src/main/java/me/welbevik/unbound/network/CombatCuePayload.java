package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server-to-client combat cue: a kind, source and target ids, an
 * optional position and a value.
 */
public record CombatCuePayload(Kind kind, int source, int target, float x, float y, float z,
		int value) implements CustomPacketPayload {

	/**
	 * Append-only: the ordinal is the wire code, sent as one unsigned byte
	 * and clamped to the last kind on decode.
	 */
	public enum Kind {
		RAIDER_BURST, RAIDER_DOWN, RAIDER_GONE,
		RAID_WARN, RAID_ON, RAID_OVER, SPOILS,
		SHIELD_HIT, SHIELD_DOWN,
		DRIVER, TORPEDO, BLAST, LAIR, LAIR_SACKED,
		RAIDER_SHOT, ARK_CHARGE, ARK_BEAM, ARK_PHASE, ARK_SURRENDER, ARK_SEEN,
		RAIDER_POD, LANCE, FLAK, FLARES,
		FOE_TORPEDO, FOE_TORPEDO_END, FOE_TORPEDO_DECOY
	}

	public static final Type<CombatCuePayload> TYPE =
			new Type<>(ModCommon.id("combat_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CombatCuePayload> CODEC =
			new StreamCodec<>() {
				@Override
				public CombatCuePayload decode(RegistryFriendlyByteBuf buf) {
					// One unsigned byte allows up to 256 kinds. Any code past the last of the 27
					// decodes as FOE_TORPEDO_DECOY.
					Kind kind = Kind.values()[Math.min(buf.readUnsignedByte(),
							Kind.values().length - 1)];
					return new CombatCuePayload(kind, ByteBufCodecs.VAR_INT.decode(buf),
							ByteBufCodecs.VAR_INT.decode(buf), buf.readFloat(), buf.readFloat(),
							buf.readFloat(), ByteBufCodecs.VAR_INT.decode(buf));
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buf, CombatCuePayload value) {
					// writeByte keeps only the low 8 bits of the ordinal, which matches the
					// unsigned read as long as there are at most 256 kinds.
					buf.writeByte(value.kind().ordinal());
					ByteBufCodecs.VAR_INT.encode(buf, value.source());
					ByteBufCodecs.VAR_INT.encode(buf, value.target());
					buf.writeFloat(value.x());
					buf.writeFloat(value.y());
					buf.writeFloat(value.z());
					ByteBufCodecs.VAR_INT.encode(buf, value.value());
				}
			};

	/** An id-targeted cue with no position. */
	public static CombatCuePayload of(Kind kind, int source, int target, int value) {
		// The position is zeroed, so the client should read this kind by its ids.
		return new CombatCuePayload(kind, source, target, 0, 0, 0, value);
	}

	/** A cue at a position, with no target. */
	public static CombatCuePayload at(Kind kind, int source, Vec3 pos,
			int value) {
		// The target is 0, and the position is narrowed from double to float.
		return new CombatCuePayload(kind, source, 0,
				(float) pos.x, (float) pos.y, (float) pos.z, value);
	}

	@Override
	public Type<CombatCuePayload> type() {
		return TYPE;
	}
}
