/*
 * Holds one player station as an immutable record, with a save codec in which only body, slot,
 * owner and center are required and a network codec that leaves out pending orders, birth time and
 * berth snapshots. Every change goes through a with-method that builds a new record. The canonical
 * constructor copies each collection, so no instance shares a mutable map or list with its caller.
 * The id joins body and slot, so each body and slot pair names one station.
 */
package me.welbevik.unbound.space.station.own;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * A station a player builds in orbit of a body, identified by the body and the slot it occupies.
 *
 * <p>{@code built} marks a finished station; only built stations are installed into the live
 * station registry.</p>
 */
public record OwnStation(
        String body, int slot, UUID owner, String ownerName, int level,
        Map<String, String> modules, Optional<GlobalPos> emitter,
        Vec3 center, boolean built, List<String> pending, long born,
        List<Berth> hangar, List<Long> kept) {

    /**
     * A ship kept in the station's hangar, with its class and its saved state.
     */
    public record Berth(UUID ship, String form, int shipClass, CompoundTag snapshot) {

        /**
         * A save without "class" reads as class 0, while ship, form and snapshot are required, so
         * a berth missing any of them fails to decode.
         */
        static final Codec<Berth> CODEC =
                RecordCodecBuilder.create(inst -> inst.group(
                        UUIDUtil.CODEC.fieldOf("ship").forGetter(Berth::ship),
                        Codec.STRING.fieldOf("form").forGetter(Berth::form),
                        Codec.INT.optionalFieldOf("class", 0).forGetter(Berth::shipClass),
                        CompoundTag.CODEC.fieldOf("snapshot").forGetter(Berth::snapshot)
                ).apply(inst, Berth::new));
    }

    /**
     * Absent optional fields fall back to an empty owner name, level 0, no modules, no emitter,
     * unbuilt, no pending orders, birth 0, and an empty hangar and kept list.
     */
    static final Codec<OwnStation> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("body").forGetter(OwnStation::body),
            Codec.INT.fieldOf("slot").forGetter(OwnStation::slot),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(OwnStation::owner),
            Codec.STRING.optionalFieldOf("owner_name", "").forGetter(OwnStation::ownerName),
            Codec.INT.optionalFieldOf("level", 0).forGetter(OwnStation::level),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("modules", Map.of())
                    .forGetter(OwnStation::modules),
            GlobalPos.CODEC.optionalFieldOf("emitter").forGetter(OwnStation::emitter),
            Vec3.CODEC.fieldOf("center").forGetter(OwnStation::center),
            Codec.BOOL.optionalFieldOf("built", false).forGetter(OwnStation::built),
            Codec.STRING.listOf().optionalFieldOf("pending", List.of()).forGetter(OwnStation::pending),
            Codec.LONG.optionalFieldOf("born", 0L).forGetter(OwnStation::born),
            Berth.CODEC.listOf().optionalFieldOf("hangar", List.of()).forGetter(OwnStation::hangar),
            Codec.LONG.listOf().optionalFieldOf("kept", List.of()).forGetter(OwnStation::kept)
    ).apply(inst, OwnStation::new));

    // Canonical constructor: immutable copies keep the record from sharing caller collections.
    public OwnStation {
        // Map.copyOf throws on null keys or values and does not promise any iteration order, so
        // the insertion order built by withModule or the stream reader is not kept here.
        modules = Map.copyOf(modules);
        // List.copyOf throws on a null element, so none of these lists can hold null.
        pending = List.copyOf(pending);
        hangar = List.copyOf(hangar);
        kept = List.copyOf(kept);
    }

    /**
     * Network form of the station; pending orders, the birth time and hangar snapshots are not sent.
     */
    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, OwnStation> STREAM_CODEC =
            StreamCodec.of(
                    (buf, o) -> {
                        // The reader below reads the same fields in exactly this order, so a field
                        // added or moved here must be matched there.
                        buf.writeUtf(o.body);
                        buf.writeVarInt(o.slot);
                        buf.writeUUID(o.owner);
                        buf.writeUtf(o.ownerName);
                        buf.writeVarInt(o.level);
                        // The entry count goes first so the reader knows how many key and value
                        // pairs follow.
                        buf.writeVarInt(o.modules.size());
                        o.modules.forEach((id, m) -> {
                            buf.writeUtf(id);
                            buf.writeUtf(m);
                        });
                        // The presence flag tells the reader whether a dimension key and block
                        // position follow.
                        buf.writeBoolean(o.emitter.isPresent());
                        if (o.emitter.isPresent()) {
                            buf.writeResourceKey(o.emitter.get().dimension());
                            buf.writeBlockPos(o.emitter.get().pos());
                        }
                        buf.writeDouble(o.center.x);
                        buf.writeDouble(o.center.y);
                        buf.writeDouble(o.center.z);
                        buf.writeBoolean(o.built);
                        // Berths go without their snapshots.
                        buf.writeVarInt(o.hangar.size());
                        // Each berth is sent as ship id, form and class, in that order.
                        for (Berth b : o.hangar) {
                            buf.writeUUID(b.ship());
                            buf.writeUtf(b.form());
                            buf.writeVarInt(b.shipClass());
                        }
                        buf.writeVarInt(o.kept.size());
                        // Kept entries are written as full eight-byte longs, not var-ints.
                        for (long ref : o.kept) buf.writeLong(ref);
                    },
                    buf -> {
                        String body = buf.readUtf();
                        int slot = buf.readVarInt();
                        UUID owner = buf.readUUID();
                        String ownerName = buf.readUtf();
                        int level = buf.readVarInt();
                        // A linked map keeps the received order only until the constructor copies
                        // it.
                        Map<String, String> modules = new java.util.LinkedHashMap<>();
                        int n = buf.readVarInt();
                        for (int i = 0; i < n; i++) modules.put(buf.readUtf(), buf.readUtf());
                        // When the flag is false nothing more is read for the emitter, which
                        // matches the writer skipping both values.
                        Optional<GlobalPos> emitter = buf.readBoolean()
                                ? Optional.of(GlobalPos.of(buf.readResourceKey(net.minecraft.core.registries.Registries.DIMENSION),
                                        buf.readBlockPos()))
                                : Optional.empty();
                        // Java evaluates constructor arguments left to right, so the three reads
                        // take x, y and z in the order written.
                        Vec3 center = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                        boolean built = buf.readBoolean();
                        // Snapshots are not sent, so each berth gets an empty tag.
                        java.util.List<Berth> hangar = new java.util.ArrayList<>();
                        int hn = buf.readVarInt();
                        for (int i = 0; i < hn; i++) {
                            UUID ship = buf.readUUID();
                            String form = buf.readUtf();
                            // Ship and form are read into locals first, and the class is read
                            // third, inline, which keeps the writer's order.
                            hangar.add(new Berth(ship, form, buf.readVarInt(), new CompoundTag()));
                        }
                        java.util.List<Long> kept = new java.util.ArrayList<>();
                        int kn = buf.readVarInt();
                        for (int i = 0; i < kn; i++) kept.add(buf.readLong());
                        // A decoded station has no pending orders and a birth time of 0, so it is
                        // not equal to its source record when either of those was set.
                        return new OwnStation(body, slot, owner, ownerName, level, modules, emitter,
                                center, built, List.of(), 0L, hangar, kept);
                    });

    /** {@code own_<body>_<slot>}. */
    public String id() {
        return id(body, slot);
    }

    public static String id(String body, int slot) {
        // For body "moon" and slot 2 this gives "own_moon_2".
        return "own_" + body + "_" + slot;
    }

    /** Whether any slot of this station holds the given module. */
    public boolean has(String module) {
        // Only the map's values are searched; the keys are slot ids and never match here.
        return modules.containsValue(module);
    }

    public OwnStation withBuilt() {
        // Each with-method rebuilds the record with all thirteen components and changes just one
        // of them; this one can set built to true but cannot clear it.
        return new OwnStation(body, slot, owner, ownerName, level, modules, emitter, center, true, pending, born, hangar, kept);
    }

    public OwnStation withModule(String id, String module) {
        // The copy leaves this record unchanged, and put replaces any module already under the
        // same id.
        Map<String, String> next = new java.util.LinkedHashMap<>(modules);
        next.put(id, module);
        return new OwnStation(body, slot, owner, ownerName, level, next, emitter, center, built, pending, born, hangar, kept);
    }

    public OwnStation withLevel(int l) {
        return new OwnStation(body, slot, owner, ownerName, l, modules, emitter, center, built, pending, born, hangar, kept);
    }

    public OwnStation withPending(List<String> p) {
        return new OwnStation(body, slot, owner, ownerName, level, modules, emitter, center, built, p, born, hangar, kept);
    }

    public OwnStation withEmitter(Optional<GlobalPos> pos) {
        return new OwnStation(body, slot, owner, ownerName, level, modules, pos, center, built, pending, born, hangar, kept);
    }

    public OwnStation withHangar(List<Berth> h) {
        return new OwnStation(body, slot, owner, ownerName, level, modules, emitter, center, built, pending, born, h, kept);
    }

    public OwnStation withKept(List<Long> k) {
        return new OwnStation(body, slot, owner, ownerName, level, modules, emitter, center, built, pending, born, hangar, k);
    }
}
