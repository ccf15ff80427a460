/*
 * Sends a dock console screen's state: the station header, the ship flag, name, letter, fuel,
 * tank, hull and wrecked flag, the price and dust values, and the next letter with a list of Cost
 * entries. The hand-written codec writes the eighteen fields one by one and the decoder reads them
 * back in the same order, with costs sent as a length-prefixed list. affordable() answers from
 * free and costs alone.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// The contents of a dock console screen: the station, the ship's state and the
// costs of the next upgrade.
public record StationDockPayload(
        BlockPos console,
        Component station,
        int accent,
        boolean ship,
        Component shipName,
        String letter,
        float fuel, float tank, float hull, float hullMax,
        boolean wrecked,
        int price,
        int dust,
        String nextLetter,
        List<Cost> costs,
        boolean free,
        Component note,
        Component supply) implements CustomPacketPayload {

    /**
     * One upgrade cost: a display name, the count needed and the count on hand, written in that
     * order by composite.
     */
    public record Cost(Component name, int count, int have) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Cost> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, Cost::name,
                ByteBufCodecs.VAR_INT, Cost::count,
                ByteBufCodecs.VAR_INT, Cost::have,
                Cost::new);
    }

    public static final CustomPacketPayload.Type<StationDockPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("station_dock"));

    /**
     * Each write is paired with the read at the same position in the decoder; adding a field in
     * only one of them misaligns every later read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationDockPayload> CODEC =
            StreamCodec.of((buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.console);
                        ComponentSerialization.STREAM_CODEC.encode(buf, p.station);
                        buf.writeInt(p.accent);
                        buf.writeBoolean(p.ship);
                        ComponentSerialization.STREAM_CODEC.encode(buf, p.shipName);
                        buf.writeUtf(p.letter);
                        // The four ship floats go as fixed four-byte values in the order fuel,
                        // tank, hull, hullMax and are read back in that order.
                        buf.writeFloat(p.fuel);
                        buf.writeFloat(p.tank);
                        buf.writeFloat(p.hull);
                        buf.writeFloat(p.hullMax);
                        buf.writeBoolean(p.wrecked);
                        buf.writeVarInt(p.price);
                        buf.writeVarInt(p.dust);
                        buf.writeUtf(p.nextLetter);
                        // The cost list goes as a VAR_INT count followed by each Cost, so an empty
                        // list sends only 0.
                        Cost.CODEC.apply(ByteBufCodecs.list()).encode(buf, p.costs);
                        buf.writeBoolean(p.free);
                        ComponentSerialization.STREAM_CODEC.encode(buf, p.note);
                        ComponentSerialization.STREAM_CODEC.encode(buf, p.supply);
                    },
                    buf -> new StationDockPayload(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            buf.readInt(), buf.readBoolean(),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            buf.readUtf(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                            buf.readVarInt(), buf.readVarInt(), buf.readUtf(),
                            Cost.CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            buf.readBoolean(),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf)));

    /** True when it is free or every cost is covered by what is on hand. */
    public boolean affordable() {
        // free short-circuits the check, and allMatch on an empty costs list gives true, so no
        // costs means affordable. Example: one Cost with count 4 and have 3 fails, giving false
        // unless free.
        return free || costs.stream().allMatch(c -> c.have() >= c.count());
    }

    @Override
    public CustomPacketPayload.Type<StationDockPayload> type() {
        return TYPE;
    }
}
