/*
 * Packs one player's blind spot view into a few ints and a long. Node states take 2 bits per slot
 * and node glows take 6 bits per slot. Flag bits sit above the states, and a cue packs its kind
 * and node together. The accessor methods unpack these fields on the receiving side.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Blind spot state for one player: packed 2-bit node states, packed
 * 6-bit node glows, the maw's reading, and one packed cue.
 */
public record BlindSpotPayload(int realm, long index, int states, int glows, int maw, int cue)
		implements CustomPacketPayload {

	/** Flag bits above the packed node states. */
	public static final int EXPOSED = 1024;
	/**
	 * The flags continue as powers of two from bit 10 through bit 15. Since EXPOSED is 1 << 10,
	 * node states must stay within bits 0–9.
	 */
	public static final int CLEARED = 2048;
	public static final int EATEN = 4096;
	public static final int SHINING = 8192;
	public static final int SHIELDED = 16384;
	public static final int DAZED = 32768;

	/** One-shot cue kinds, packed with a node by {@link #cue(int, int)}. */
	public static final int CUE_NONE = 0;
	public static final int CUE_LIT = 1;
	public static final int CUE_EXHALE = 2;
	public static final int CUE_EXPOSED = 3;
	public static final int CUE_CLEARED = 4;
	public static final int CUE_SPIT = 5;
	public static final int CUE_INHALE = 6;

	/**
	 * Precedence gives (kind << 4) | (node & 0xF), so node is limited to 0–15. For example,
	 * cue(CUE_SPIT, 3) = 5 << 4 | 3 = 83.
	 */
	public static int cue(int kind, int node) {
		return kind << 4 | node & 0xF;
	}

	/**
	 * Reverses the packing: 83 >> 4 = 5, which is CUE_SPIT.
	 */
	public int cueKind() {
		return cue >> 4;
	}

	/**
	 * 83 & 0xF = 3, the node.
	 */
	public int cueNode() {
		return cue & 0xF;
	}

	/**
	 * Slot n occupies bits 2n and 2n+1; slot 2 reads bits 4–5.
	 */
	public int state(int slot) {
		return states >> (slot * 2) & 0b11;
	}

	/**
	 * Slot n occupies bits 6n to 6n+5. The raw value 0–63 is scaled to 0–1, so 63 becomes 1.0.
	 */
	public float glow(int slot) {
		return ((glows >> (slot * 6)) & 63) / 63f;
	}

	public static final Type<BlindSpotPayload> TYPE =
			new Type<>(ModCommon.id("blind_spot"));

	/**
	 * The index is a var-long and every other field is a var-int, written in record order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BlindSpotPayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, BlindSpotPayload::realm,
					ByteBufCodecs.VAR_LONG, BlindSpotPayload::index,
					ByteBufCodecs.VAR_INT, BlindSpotPayload::states,
					ByteBufCodecs.VAR_INT, BlindSpotPayload::glows,
					ByteBufCodecs.VAR_INT, BlindSpotPayload::maw,
					ByteBufCodecs.VAR_INT, BlindSpotPayload::cue,
					BlindSpotPayload::new);

	@Override
	public Type<BlindSpotPayload> type() {
		return TYPE;
	}
}
