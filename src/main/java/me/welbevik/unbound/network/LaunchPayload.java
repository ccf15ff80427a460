/*
 * Carries a launch request, a core position and a destination string, encoded as the position and
 * then the string.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A command to launch from the given core towards a destination. */
public record LaunchPayload(BlockPos core, String destination) implements CustomPacketPayload {

	public static final Type<LaunchPayload> TYPE = new Type<>(ModCommon.id("launch"));
	/**
	 * Nothing here checks the destination against any list; the codec carries whatever string it
	 * is given and decodes it as is.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, LaunchPayload> CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, LaunchPayload::core,
			ByteBufCodecs.STRING_UTF8, LaunchPayload::destination,
			LaunchPayload::new);

	@Override public Type<LaunchPayload> type() { return TYPE; }
}
