/*
 * Wraps one sensor scan result as a network payload. The codec writes the range as a double, then
 * the list of marks, each encoded by the mark type's own codec.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.scan.ScanMark;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** What the cockpit sensors found: the scan range and the marks within it. */
public record ScanPayload(double range, List<ScanMark> marks) implements CustomPacketPayload {

    public static final Type<ScanPayload> TYPE = new Type<>(ModCommon.id("ship_scan"));

    /**
     * Fields go on the wire in declaration order, range first and marks second. The list codec
     * puts the entry count before the entries, so an empty scan costs only that count after the
     * range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScanPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, ScanPayload::range,
            ScanMark.CODEC.apply(ByteBufCodecs.list()), ScanPayload::marks,
            ScanPayload::new);

    @Override
    public Type<ScanPayload> type() {
        return TYPE;
    }
}
