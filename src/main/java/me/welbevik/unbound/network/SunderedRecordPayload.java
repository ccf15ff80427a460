/*
 * Sends a record number, how far it has been read and a freshness flag. The hand-written codec
 * writes two VarInts and a boolean, and reads them back in the same order through the
 * constructor's left-to-right argument evaluation.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A record's status: the record, how far it is read, and whether it is fresh.
 */
public record SunderedRecordPayload(int record, int read, boolean fresh) implements CustomPacketPayload {
    public static final Type<SunderedRecordPayload> TYPE = new Type<>(ModCommon.id("sundered_record"));

    @Override
    public Type<SunderedRecordPayload> type() {
        return TYPE;
    }

    /**
     * Field order on the wire is record, read, fresh. Both lambdas must change together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SunderedRecordPayload> CODEC =
            StreamCodec.of((buf, payload) -> {
                        buf.writeVarInt(payload.record);
                        buf.writeVarInt(payload.read);
                        buf.writeBoolean(payload.fresh);
                    },
                    buf -> new SunderedRecordPayload(buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
}
