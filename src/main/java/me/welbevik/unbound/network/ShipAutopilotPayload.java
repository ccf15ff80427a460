package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * The pilot engages or drops the autopilot: the body aimed at (empty for none) and the ship's
 * state as the client saw it when the key went down, so the server can plan from the same start.
 */
public record ShipAutopilotPayload(boolean on, String target, Vec3 from, Vec3 velocity,
                                   float yaw, float pitch, long time) implements CustomPacketPayload {

    public static final Type<ShipAutopilotPayload> TYPE = new Type<>(ModCommon.id("ship_autopilot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShipAutopilotPayload> CODEC = new StreamCodec<>() {
        @Override
        public ShipAutopilotPayload decode(RegistryFriendlyByteBuf buf) {
            boolean on = ByteBufCodecs.BOOL.decode(buf);
            String target = ByteBufCodecs.STRING_UTF8.decode(buf);
            // Each vector is three doubles in x, y, z order, as in RescueCuePayload.
            Vec3 from = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Vec3 velocity = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // Left-to-right argument evaluation keeps these reads in wire order: yaw, pitch, time.
            return new ShipAutopilotPayload(on, target, from, velocity, buf.readFloat(), buf.readFloat(),
                ByteBufCodecs.VAR_LONG.decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ShipAutopilotPayload p) {
            ByteBufCodecs.BOOL.encode(buf, p.on());
            ByteBufCodecs.STRING_UTF8.encode(buf, p.target());
            buf.writeDouble(p.from().x);
            buf.writeDouble(p.from().y);
            buf.writeDouble(p.from().z);
            buf.writeDouble(p.velocity().x);
            buf.writeDouble(p.velocity().y);
            buf.writeDouble(p.velocity().z);
            buf.writeFloat(p.yaw());
            buf.writeFloat(p.pitch());
            ByteBufCodecs.VAR_LONG.encode(buf, p.time());
        }
    };

    @Override
    public Type<ShipAutopilotPayload> type() {
        return TYPE;
    }
}
