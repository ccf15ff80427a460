package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A frame of corners, sent as the first position followed by one hop per corner: the hop's
    length shifted left by three, with the ordinal of its nearest direction in the low bits. */
public record MailCapsulePayload(List<BlockPos> corners, int ticks, int grade) implements CustomPacketPayload {

	/** Most corners sent; the reader caps the count to this as well. */
	public static final int MOST_CORNERS = 96;

	public static final Type<MailCapsulePayload> TYPE = new Type<>(ModCommon.id("mail_capsule"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MailCapsulePayload> CODEC = StreamCodec.of(
			(buffer, payload) -> write(buffer, payload), buffer -> read(buffer));

	@Override public Type<MailCapsulePayload> type() { return TYPE; }

	private static void write(RegistryFriendlyByteBuf buffer, MailCapsulePayload payload) {
		List<BlockPos> corners = payload.corners();
		int most = Math.min(corners.size(), MOST_CORNERS);
		buffer.writeVarInt(payload.ticks());
		buffer.writeByte(payload.grade());
		// Capped at 96, the count fits one byte. With no corners, nothing more follows.
		buffer.writeByte(most);
		if (most == 0) return;

		buffer.writeBlockPos(corners.getFirst());
		for (int i = 1; i < most; i++) {
			Vec3i hop = corners.get(i).subtract(corners.get(i - 1));
			// The hop is exact only along one axis: a diagonal hop is sent along its nearest
			// direction with its full summed length. For example, (0, 0, -5) is NORTH, ordinal 2,
			// sent as 5 << 3 | 2 = 42.
			Direction axis = Direction.getApproximateNearest(hop.getX(), hop.getY(), hop.getZ());
			int length = Math.abs(hop.getX()) + Math.abs(hop.getY()) + Math.abs(hop.getZ());
			buffer.writeVarInt(length << 3 | axis.ordinal());
		}
	}

	private static MailCapsulePayload read(RegistryFriendlyByteBuf buffer) {
		int ticks = buffer.readVarInt();
		// Signed read: a grade written as 200 comes back as -56.
		int grade = buffer.readByte();
		int most = Math.min(buffer.readUnsignedByte(), MOST_CORNERS); // a hostile stream buys no more

		List<BlockPos> corners = new ArrayList<>(most);
		if (most > 0) {
			BlockPos corner = buffer.readBlockPos();
			corners.add(corner);
			for (int i = 1; i < most; i++) {
				int hop = buffer.readVarInt();
				// Low bits 6 and 7 wrap round to DOWN and UP, and the unsigned shift keeps the
				// length from going negative.
				corner = corner.relative(SIDES[(hop & 7) % SIDES.length], hop >>> 3);
				corners.add(corner);
			}
		}
		return new MailCapsulePayload(corners, ticks, grade);
	}

	/**
	 * Indexed in ordinal order, so the writer's axis ordinal picks the same direction here.
	 */
	private static final Direction[] SIDES = Direction.values();
}
