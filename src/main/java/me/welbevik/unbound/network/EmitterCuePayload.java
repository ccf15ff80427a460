/*
 * Carries one emitter event to the other side. It holds a kind code, the emitter position, a body
 * string, a slot, a start value and a centre point. The codec writes these as a varint, a block
 * position, a string, a varint, a long and three doubles, and reads them back in the same order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * An event at the emitter; {@code kind} is one of the constants below.
 */
public record EmitterCuePayload(int kind, BlockPos pos, String body, int slot, long start, Vec3 center)
        implements CustomPacketPayload {

    /**
     * Kind codes for the kind field, sent as a varint. The codec does not check the value against
     * this set.
     */
    public static final int LAUNCH = 0;
    public static final int ABORT = 1;
    public static final int LIFT_UP = 2;
    public static final int LIFT_DOWN = 3;
    public static final int ARRIVE = 4;
    public static final int MODULE = 5;
    public static final int BURN = 6;
    public static final int HEAT = 7;
    public static final int HARBOUR = 8;
    public static final int DRONE = 9;
    public static final int DRONE_LIFT = 10;

    public static final CustomPacketPayload.Type<EmitterCuePayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("emitter_cue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EmitterCuePayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeVarInt(value.kind);
                        buf.writeBlockPos(value.pos);
                        buf.writeUtf(value.body);
                        buf.writeVarInt(value.slot);
                        buf.writeLong(value.start);
                        // The centre is written as three raw doubles in x, y, z order rather than
                        // through a vector codec.
                        buf.writeDouble(value.center.x);
                        buf.writeDouble(value.center.y);
                        buf.writeDouble(value.center.z);
                    },
                    buf -> new EmitterCuePayload(buf.readVarInt(), buf.readBlockPos(), buf.readUtf(),
                            buf.readVarInt(), buf.readLong(),
                            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    @Override
    public CustomPacketPayload.Type<EmitterCuePayload> type() {
        return TYPE;
    }
}
