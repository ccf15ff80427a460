package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Selects a recipe in the assembler menu with the given container id;
 * the recipe string is limited to 256 characters.
 */
public record AssemblerCardPayload(int containerId, String recipe) implements CustomPacketPayload {

	public static final Type<AssemblerCardPayload> TYPE =
			new Type<>(ModCommon.id("assembler_card"));

	/**
	 * The codec caps the recipe at 256 characters; a longer string fails to encode or decode
	 * rather than being truncated.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, AssemblerCardPayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, AssemblerCardPayload::containerId,
					ByteBufCodecs.stringUtf8(256), AssemblerCardPayload::recipe,
					AssemblerCardPayload::new);

	@Override
	public Type<AssemblerCardPayload> type() {
		return TYPE;
	}
}
