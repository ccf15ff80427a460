/*
 * Sends the cargo views of one container and its list of mates in one packet. The hand-written
 * CODEC writes a count and then the entries for cargo, then the all flag, then a count and the
 * entries for mates, and decode reads that layout back in the same order. Both sides cap the lists
 * at 8 views and 64 mates, so a longer list is cut when encoded rather than rejected.
 */
package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * What one container's slots hold, and who may open it. At most 8 cargo views and 64 mates are
 * sent.
 */
public record RescueHoldPayload(int container, List<View> cargo, boolean all, List<Mate> mates)
    implements CustomPacketPayload {

    /**
     * One cargo entry; name and detail go through the trusted component codec, colour as a fixed
     * int and icon as a string.
     */
    public record View(Component name, Component detail, int slots, int colour, String icon, boolean wrecked) {
    }

    /**
     * One name with a friend flag.
     */
    public record Mate(String name, boolean friend) {
    }

    public static final Type<RescueHoldPayload> TYPE =
        new Type<>(ModCommon.id("rescue_hold"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RescueHoldPayload> CODEC = new StreamCodec<>() {
        @Override
        public RescueHoldPayload decode(RegistryFriendlyByteBuf buf) {
            int container = ByteBufCodecs.VAR_INT.decode(buf);
            // The cap matches encode, which never writes a count above 8.
            int n = Math.min(8, ByteBufCodecs.VAR_INT.decode(buf));
            List<View> cargo = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                cargo.add(new View(
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), buf.readInt(),
                    ByteBufCodecs.STRING_UTF8.decode(buf), buf.readBoolean()));
            }
            // all sits between the two lists, so it is read only after every view.
            boolean all = buf.readBoolean();
            // Same cap as encode for mates: at most 64.
            int m = Math.min(64, ByteBufCodecs.VAR_INT.decode(buf));
            List<Mate> mates = new ArrayList<>(m);
            for (int i = 0; i < m; i++) {
                mates.add(new Mate(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readBoolean()));
            }
            return new RescueHoldPayload(container, cargo, all, mates);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, RescueHoldPayload p) {
            ByteBufCodecs.VAR_INT.encode(buf, p.container());
            // Count and loop use the same min, so the written count always equals the entries that
            // follow; a list of 10 views sends a count of 8 and the first 8 views.
            ByteBufCodecs.VAR_INT.encode(buf, Math.min(8, p.cargo().size()));
            for (View v : p.cargo().subList(0, Math.min(8, p.cargo().size()))) {
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, v.name());
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, v.detail());
                ByteBufCodecs.VAR_INT.encode(buf, v.slots());
                buf.writeInt(v.colour());
                ByteBufCodecs.STRING_UTF8.encode(buf, v.icon());
                buf.writeBoolean(v.wrecked());
            }
            buf.writeBoolean(p.all());
            ByteBufCodecs.VAR_INT.encode(buf, Math.min(64, p.mates().size()));
            // Only the first 64 mates are written; with 70, those at indexes 64 to 69 are dropped.
            for (Mate m : p.mates().subList(0, Math.min(64, p.mates().size()))) {
                ByteBufCodecs.STRING_UTF8.encode(buf, m.name());
                buf.writeBoolean(m.friend());
            }
        }
    };

    @Override
    public Type<RescueHoldPayload> type() {
        return TYPE;
    }
}
