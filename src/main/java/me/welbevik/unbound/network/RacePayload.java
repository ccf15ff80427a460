/*
 * Carries one runner's ring-race state to the client as a single packet. CODEC writes the eleven
 * fields one by one in declaration order, and the reader builds the record from reads in that same
 * order, so the writer and reader lambdas must change together or every later field shifts. phase
 * takes one of the five constants below, and none() fills the blank state.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One runner's view of a ring race, or a blank state when they are not in one. */
public record RacePayload(String station, long day, int phase, int next, int ticks, int penalty,
                          boolean missed, int record, String holder, boolean fresh, int gap)
    implements CustomPacketPayload {

    /**
     * Sentinel for gap meaning no value; none() sends it.
     */
    public static final int NO_GAP = Integer.MIN_VALUE;

    /**
     * Values for phase; none() uses NONE.
     */
    public static final int NONE = 0;
    public static final int ARMED = 1;
    public static final int RUNNING = 2;
    public static final int FINISHED = 3;
    public static final int FAILED = 4;

    public static final Type<RacePayload> TYPE = new Type<>(ModCommon.id("ring_race"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RacePayload> CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeUtf(p.station);
            buf.writeVarLong(p.day);
            buf.writeVarInt(p.phase);
            buf.writeVarInt(p.next);
            buf.writeVarInt(p.ticks);
            buf.writeVarInt(p.penalty);
            buf.writeBoolean(p.missed);
            buf.writeVarInt(p.record);
            buf.writeUtf(p.holder);
            buf.writeBoolean(p.fresh);
            // gap goes as a fixed four-byte int, not a VarInt, so the negative NO_GAP sentinel
            // costs four bytes instead of the five a negative VarInt takes.
            buf.writeInt(p.gap);
        },
        buf -> new RacePayload(
            buf.readUtf(), buf.readVarLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
            buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readUtf(),
            buf.readBoolean(), buf.readInt()));

    /**
     * Blank state: both strings empty, every number zero, flags false and gap NO_GAP.
     */
    public static RacePayload none() {
        return new RacePayload("", 0, NONE, 0, 0, 0, false, 0, "", false, NO_GAP);
    }

    @Override
    public Type<RacePayload> type() {
        return TYPE;
    }
}
