/*
 * Keeps a list of registered gates in saved data held by the overworld, so it persists across
 * restarts and is shared by every dimension. Callers get the one instance through of, then
 * register or unregister entries. Each change marks the data dirty only when the list actually
 * changes. A gate is identified by dimension and position, so facing never separates two entries.
 */
package me.welbevik.unbound.block.gate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Every registered gate, remembered in saved data so they can be listed without walking up to each one.
 */
public final class GateNetwork extends SavedData {
    /** One gate, and where it stands in the world. */
    public record Entry(ResourceKey<Level> dimension, BlockPos pos, Direction facing) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(it -> it.group(ResourceKey.codec(Registries.DIMENSION)
                .fieldOf("dimension").forGetter(Entry::dimension), BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Direction.CODEC.fieldOf("facing").forGetter(Entry::facing)).apply(it, Entry::new));

        /**
         * Facing is ignored, so a gate turned in place still matches its old entry.
         */
        boolean same(final ResourceKey<Level> where, final BlockPos at) {
            return dimension.equals(where) && pos.equals(at);
        }
    }

    /**
     * Saved as an object holding one "gates" list; loading copies the decoded list into this
     * class's own mutable list.
     */
    private static final Codec<GateNetwork> CODEC = Entry.CODEC.listOf().fieldOf("gates").codec().xmap(GateNetwork::new,
            network -> network.gates);

    private static final SavedDataType<GateNetwork> TYPE = new SavedDataType<>(ModCommon.id("gates"), GateNetwork::new, CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final List<Entry> gates = new ArrayList<>();

    private GateNetwork() {
    }

    private GateNetwork(final List<Entry> gates) {
        this.gates.addAll(gates);
    }

    /** The network, kept in the overworld's data storage. */
    public static GateNetwork of(final MinecraftServer server) {
        // When nothing is stored yet, the no-argument constructor supplies an empty network.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public List<Entry> all() {
        // A read-only view, so later registrations show through it.
        return Collections.unmodifiableList(gates);
    }

    public boolean has(final ResourceKey<Level> where, final BlockPos at) {
        return gates.stream().anyMatch(it -> it.same(where, at));
    }

    public void register(final Entry gate) {
        // A gate at an already listed place keeps the old entry, even when its facing differs.
        if (!has(gate.dimension(), gate.pos())) {
            gates.add(gate);
            setDirty();
        }
    }

    public void unregister(final ResourceKey<Level> where, final BlockPos at) {
        // removeIf reports whether anything went, so unregistering an unknown place leaves the
        // data clean.
        if (gates.removeIf(it -> it.same(where, at))) {
            setDirty();
        }
    }
}
