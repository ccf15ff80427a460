/*
 * Carries a loom's wake state: its core position, an asleep flag, the cost lines and the creative
 * flag, which CODEC encodes in that order.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The loom's state and what it costs. Reuses the gate's cost lines. */
public record LoomPayload(BlockPos core, boolean asleep, List<GateWakePayload.Line> lines, boolean creative)
		implements CustomPacketPayload {

	public static final Type<LoomPayload> TYPE = new Type<>(ModCommon.id("loom_wake"));
	/**
	 * Lines use GateWakePayload.Line.CODEC, so any change to that line format also changes this
	 * packet's wire format, and this packet and the gate payload stay in step.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, LoomPayload> CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, LoomPayload::core,
			ByteBufCodecs.BOOL, LoomPayload::asleep,
			GateWakePayload.Line.CODEC.apply(ByteBufCodecs.list()), LoomPayload::lines,
			ByteBufCodecs.BOOL, LoomPayload::creative,
			LoomPayload::new);

	@Override public Type<LoomPayload> type() { return TYPE; }
}
