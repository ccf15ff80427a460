/*
 * Carries one ship's state across the connection as a custom packet, with a write and a read that
 * are hand-paired. The wire order is fixed: the feed flag, ship id, world, position, the three
 * rotation angles, speed, jump and arrival. A full status then adds its descriptive fields and an
 * optional hull box. read takes the fields back in exactly that order, and on a feed it hands off
 * to the feed factory, so a decoded feed and a locally built one match. A field added to one
 * method must be added at the same place in the other.
 */
package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ship's feed and full status in one packet, told apart by the {@code feed} flag. A feed carries
 * only the ship, world, position, rotation, speed, jump and arrival; the remaining fields are
 * written only for a full status, and a feed reads them back as empty defaults.
 */
public record DeckStatusPayload(
        boolean feed,
        UUID ship,
        String form,
        String klass,
        String world,
        boolean landed,
        String voyage,
        Vec3 at,
        float yaw, float pitch, float roll,
        float speed,
        float jump,
        Vec3 arrival,
        List<String> modules,
        int slots,
        float hull,
        float fuel,
        String pilot,
        @Nullable BlockPos hullMin,
        @Nullable BlockPos hullMax
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DeckStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("deck_status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeckStatusPayload> CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            DeckStatusPayload::read);

    /**
     * Builds a feed record with empty strings, no modules, 0 slots, -1 for hull and fuel, and null
     * hull corners. None of these reach the wire, because write stops after arrival when feed is
     * true.
     */
    public static DeckStatusPayload feed(UUID ship, String world, Vec3 at,
                                         float yaw, float pitch, float roll,
                                         float speed, float jump, Vec3 arrival) {
        return new DeckStatusPayload(true, ship, "", "", world, false, "", at, yaw, pitch, roll, speed, jump,
                arrival, List.of(), 0, -1f, -1f, "", null, null);
    }

    private static void write(RegistryFriendlyByteBuf buf, DeckStatusPayload payload) {
        // The flag goes first because read needs it before it can tell whether the full-status
        // tail follows.
        buf.writeBoolean(payload.feed);
        buf.writeUUID(payload.ship);
        buf.writeUtf(payload.world);
        vec(buf, payload.at);
        buf.writeFloat(payload.yaw);
        buf.writeFloat(payload.pitch);
        buf.writeFloat(payload.roll);
        buf.writeFloat(payload.speed);
        buf.writeFloat(payload.jump);
        vec(buf, payload.arrival);
        // A feed packet ends here, after a boolean, a UUID, the world string, two vectors and five
        // floats. The wire order differs from the record order: world is written ahead of form and
        // klass.
        if (payload.feed) return;
        buf.writeUtf(payload.form);
        buf.writeUtf(payload.klass);
        buf.writeBoolean(payload.landed);
        buf.writeUtf(payload.voyage);
        // The list goes as a count and then each string. read uses that count to size its list and
        // to know when to stop.
        buf.writeVarInt(payload.modules.size());
        for (String module : payload.modules) buf.writeUtf(module);
        buf.writeVarInt(payload.slots);
        buf.writeFloat(payload.hull);
        buf.writeFloat(payload.fuel);
        buf.writeUtf(payload.pilot);
        // One presence flag covers both corners. They are written only when both are non-null, so
        // a status with just one corner set arrives with both null.
        buf.writeBoolean(payload.hullMin != null && payload.hullMax != null);
        if (payload.hullMin != null && payload.hullMax != null) {
            buf.writeBlockPos(payload.hullMin);
            buf.writeBlockPos(payload.hullMax);
        }
    }

    private static DeckStatusPayload read(RegistryFriendlyByteBuf buf) {
        boolean feed = buf.readBoolean();
        UUID ship = buf.readUUID();
        String world = buf.readUtf();
        Vec3 at = vec(buf);
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        float roll = buf.readFloat();
        float speed = buf.readFloat();
        float jump = buf.readFloat();
        Vec3 arrival = vec(buf);
        // Returning through feed() gives a decoded feed the same defaults as one built on this
        // side.
        if (feed) return feed(ship, world, at, yaw, pitch, roll, speed, jump, arrival);
        String form = buf.readUtf();
        String klass = buf.readUtf();
        boolean landed = buf.readBoolean();
        String voyage = buf.readUtf();
        int moduleCount = buf.readVarInt();
        List<String> modules = new ArrayList<>(moduleCount);
        for (int i = 0; i < moduleCount; i++) modules.add(buf.readUtf());
        int slots = buf.readVarInt();
        float hull = buf.readFloat();
        float fuel = buf.readFloat();
        String pilot = buf.readUtf();
        BlockPos hullMin = null;
        BlockPos hullMax = null;
        if (buf.readBoolean()) {
            hullMin = buf.readBlockPos();
            hullMax = buf.readBlockPos();
        }
        // Rebuilt in record component order, not wire order. feed is false because only the full
        // path reaches here.
        return new DeckStatusPayload(false, ship, form, klass, world, landed, voyage, at, yaw, pitch, roll,
                speed, jump, arrival, modules, slots, hull, fuel, pilot, hullMin, hullMax);
    }

    /**
     * Each vector costs three doubles (24 bytes) written x, y, z. The reading overload below takes
     * them back in the same order.
     */
    private static void vec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    /**
     * Java evaluates constructor arguments left to right, so the three reads land in x, y and z.
     */
    private static Vec3 vec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public CustomPacketPayload.Type<DeckStatusPayload> type() {
        return TYPE;
    }
}
