/*
 * Sends one controller request about an entity: an action code, an entity id, a numeric value and
 * a short text. CODEC bounds the text at 64 characters, and of() builds the common case with value
 * 0 and an empty text.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One request from a controller: a capture, a release, an answer, a transfer. */
public record RescueActionPayload(int action, int entity, int value, String text) implements CustomPacketPayload {

    /**
     * Values for action; they start at 1.
     */
    public static final int CAPTURE = 1;
    public static final int STOP = 2;
    public static final int RELEASE = 3;
    public static final int ANSWER = 4;
    public static final int TRANSFER = 5;
    public static final int FRIEND = 6;

    public static final Type<RescueActionPayload> TYPE =
        new Type<>(ModCommon.id("rescue_action"));

    /**
     * stringUtf8(64) bounds the text, so a longer string fails to encode or decode instead of
     * being cut.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RescueActionPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, RescueActionPayload::action,
        ByteBufCodecs.VAR_INT, RescueActionPayload::entity,
        ByteBufCodecs.VAR_INT, RescueActionPayload::value,
        ByteBufCodecs.stringUtf8(64), RescueActionPayload::text,
        RescueActionPayload::new);

    /**
     * For actions that need only an entity; the empty text stays within the 64-character bound.
     */
    public static RescueActionPayload of(int action, int entity) {
        return new RescueActionPayload(action, entity, 0, "");
    }

    @Override
    public Type<RescueActionPayload> type() {
        return TYPE;
    }
}
