/*
 * Represents a client's scan request as a payload with no fields, recognised only by its
 * registered type id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client asking for a sensor scan; carries no data. */
public record ScanRequestPayload() implements CustomPacketPayload {

    public static final Type<ScanRequestPayload> TYPE = new Type<>(ModCommon.id("ship_scan_request"));

    /**
     * unit writes no bytes and decodes to this one instance. Because a record with no components
     * equals any other instance of itself, every request passes unit's equality check when
     * encoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScanRequestPayload> CODEC =
            StreamCodec.unit(new ScanRequestPayload());

    @Override
    public Type<ScanRequestPayload> type() {
        return TYPE;
    }
}
