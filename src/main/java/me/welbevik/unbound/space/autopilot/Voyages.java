package me.welbevik.unbound.space.autopilot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The <i>orbital propagator</i> of persistent worlds: a ship under a {@link Voyage}
 * must fly even when nobody is looking.
 *
 * <p>Every adopted {@link ShipEntity} is a record, not just a body: <b>space
 * position is a function of time</b> ({@link Voyage#position}). A ship without an
 * observer leaves the world and stays a record (its voyage line and a snapshot);
 * when someone comes near, it is read off its already-known curve and put back
 * exactly where it ought to be.
 *
 * <h2>The hysteresis</h2>
 * A stowed ship materialises within {@link #MATERIALIZE} blocks beyond an observer's
 * reach, but a live one is stowed only beyond {@link #STOW}: between the two the ship
 * stays live (the record only checkpoints), so a player at the edge does not make it
 * load and discard over and over.
 *
 * <p><b>Exclusivity:</b> we are only in charge of ships no one is riding. A crewed
 * ship is released from the records and is a body again.
 */
public final class Voyages extends SavedData {

    /** Within this distance beyond an observer's reach, a stowed ship materialises. */
    public static final double MATERIALIZE = 160.0;

    /** Beyond this distance from every observer's reach, a live ship is stowed as a record. */
    public static final double STOW = 224.0;

    /** Ticks between observer checks of the records. */
    private static final int EVERY = 5;

    /** Ticks between snapshots of the live, watched ships. */
    private static final int SNAPSHOT = 100;

    /**
     * One record from the registrar. The SNAPSHOT is what lets the ship reappear when
     * nobody observes it.
     */
    public record Entry(UUID ship, ResourceKey<Level> space, String voyage, CompoundTag snapshot) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("ship").forGetter(Entry::ship),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("space").forGetter(Entry::space),
                Codec.STRING.fieldOf("voyage").forGetter(Entry::voyage),
                CompoundTag.CODEC.fieldOf("snapshot").forGetter(Entry::snapshot)
        ).apply(i, Entry::new));
    }

    /**
     * Only the entries are persisted, in insertion order. The live bodies, the parse cache and the
     * counters start empty after a load.
     */
    private static final Codec<Voyages> CODEC = Entry.CODEC.listOf().fieldOf("voyages")
            .codec().xmap(list -> new Voyages(list),
                    v -> new ArrayList<>(v.entries.values()));

    private static final SavedDataType<Voyages> TYPE = new SavedDataType<>(
            ModCommon.id("ship_voyages"), Voyages::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** Ships being taken out of the world by us (stowed or parked), not destroyed. */
    private static final Set<UUID> STOWING = new HashSet<>();

    /** uuid → record. */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    /** Live bodies of the recorded ships. */
    private final Map<UUID, ShipEntity> live = new HashMap<>();

    /** Cache of parsed voyages (encode() string -> voyage). */
    private final Map<String, Voyage> parsed = new HashMap<>();

    /** Lifetime counters for the census. */
    private int materialized;
    /**
     * Neither counter is in CODEC, so they count from when this instance was created.
     */
    private int stowed;

    /**
     * Used by computeIfAbsent when the world has no saved record yet.
     */
    private Voyages() {}

    private Voyages(List<Entry> entries) {
        for (Entry e : entries) this.entries.put(e.ship(), e);
    }

    /** The propagator lives with the overworld's saved data. */
    public static Voyages of(MinecraftServer server) {
        // A single book for the whole server: every space level shares it, and each filters
        // entries by its own dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Is this ship adopted by the propagator? */
    public boolean adopted(UUID uuid) {
        return entries.containsKey(uuid);
    }

    /** Is this ship adopted by the propagator of its server? */
    public static boolean adopted(ShipEntity ship) {
        return ship.level() instanceof ServerLevel level && of(level.getServer()).adopted(ship.getUUID());
    }

    /** Is this ship being taken out of the world by stowing or parking, rather than destroyed? */
    public static boolean stowing(ShipEntity ship) {
        return STOWING.contains(ship.getUUID());
    }

    /**
     * Takes a ship out of the world without it counting as destroyed, returning its
     * snapshot.
     */
    public static CompoundTag park(ShipEntity ship) {
        // The snapshot is taken before discard, because a discarded entity no longer saves its
        // state.
        CompoundTag tag = snapshot(ship);
        STOWING.add(ship.getUUID());
        // The finally removes the mark even if discard throws, so the uuid is not left looking as
        // if it were stowing.
        try {
            ship.discard();
        } finally {
            STOWING.remove(ship.getUUID());
        }
        return tag;
    }

    // ------------------------------------------------------------------
    // The registrar: records, persistence, adoption.
    // ------------------------------------------------------------------

    public @Nullable Entry entry(UUID uuid) {
        return entries.get(uuid);
    }

    public List<Entry> all() {
        return List.copyOf(entries.values());
    }

    /** The live body of a recorded ship, if it is in the world. */
    public @Nullable ShipEntity live(UUID uuid) {
        ShipEntity ship = live.get(uuid);
        // Removed bodies are dropped lazily on lookup, so live.size() in census can include dead
        // ones.
        if (ship != null && ship.isRemoved()) { live.remove(uuid); return null; }
        return ship;
    }

    /**
     * A ship enters the registry, or renews its record, and its body is tracked.
     */
    public void adopt(ShipEntity ship) {
        Entry prior = entries.get(ship.getUUID());
        // The record is only rewritten when the voyage or the space changed.
        if (prior == null || !prior.voyage().equals(ship.voyageLine()) ||
                !prior.space().equals(ship.level().dimension())) {
            entries.put(ship.getUUID(), new Entry(ship.getUUID(), ship.level().dimension(), ship.voyageLine(), snapshot(ship)));
            setDirty();
            if (prior == null) {
                ModCommon.LOGGER.debug("Voyage: ship {} ({}) flies on by the record from {}", ship.base().id(), ship.getUUID(), ship.position());
            }
        }
        // The body is always re-tracked, because a materialised ship is a new instance under the
        // same uuid.
        live.put(ship.getUUID(), ship);
    }

    /** The ship is crewed again: its record is dropped. */
    public void release(ShipEntity ship) {
        if (entries.remove(ship.getUUID()) != null) {
            setDirty();
            ModCommon.LOGGER.debug("Voyage: ship {} ({}) is crewed again at {}", ship.base().id(), ship.getUUID(), ship.position());
        }
        // The body is untracked even when there was no record.
        live.remove(ship.getUUID());
    }

    /** Drops a ship's record. */
    public void forget(UUID uuid) {
        if (entries.remove(uuid) != null) setDirty();
        live.remove(uuid);
    }

    // ------------------------------------------------------------------
    // Voyage access by ship identity.
    // ------------------------------------------------------------------

    /**
     * A ship's current voyage by its UUID: from its live body, its record, or the
     * ship entity in a space level.
     */
    public static @Nullable Voyage voyageOf(MinecraftServer server, UUID uuid) {
        Voyages book = of(server);
        ShipEntity live = book.live(uuid);
        // The live body is asked first; its voyage line can be newer than the record, which is
        // only refreshed at checkpoints.
        if (live != null) return Autopilot.voyage(live);
        Entry entry = book.entries.get(uuid);
        if (entry != null) return book.parse(entry.voyage());
        // Not recorded: look for the entity in the space levels.
        for (ServerLevel level : server.getAllLevels()) {
            if (SpaceMap.isSpace(level)
                    && level.getEntity(uuid) instanceof ShipEntity ship) return Autopilot.voyage(ship);
        }
        return null;
    }

    /**
     * Sets a ship's voyage on its record, if any, and on its body, if there is one.
     */
    public static void setVoyage(MinecraftServer server, UUID uuid, Voyage voyage) {
        Voyages book = of(server);
        String line = voyage.encode();
        // The record first: it is what a stowed ship is rebuilt from.
        Entry e = book.entries.get(uuid);
        if (e != null) {
            book.entries.put(uuid, new Entry(uuid, e.space(), line, e.snapshot()));
            book.setDirty();
        }
        // And the body, if there is one now.
        ShipEntity live = book.live(uuid);
        if (live == null) {
            // This scan covers every level, not only space ones.
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(uuid) instanceof ShipEntity s) { live = s; break; }
            }
        }
        if (live != null) live.setVoyageLine(line);
    }

    // ------------------------------------------------------------------
    // The tide. Each tick: place the uncrewed live ships; every EVERY ticks,
    // materialise or stow by the observers.
    // ------------------------------------------------------------------

    private Voyage parse(String voyageLine) {
        Voyage v = parsed.get(voyageLine);
        if (v == null) {
            v = Voyage.decode(voyageLine);
            // Bounded cache: in long sessions every leg is a different line.
            if (parsed.size() > 256) parsed.clear();
            // Failed decodes are not cached, so a malformed line is decoded again on every lookup.
            if (v != null) parsed.put(voyageLine, v);
        }
        return v;
    }

    /** Called from a level's tick: only does anything in space levels. */
    public static void tick(ServerLevel level) {
        if (!SpaceMap.isSpace(level)) return;
        Voyages book = of(level.getServer());
        // Live bodies are only tracked for adopted ships, so an empty book leaves nothing to
        // place.
        if (book.entries.isEmpty()) return;
        long now = level.getGameTime();

        // --- Live ships in this space that nobody is riding are kept on their voyage.
        for (ShipEntity ship : new ArrayList<>(book.live.values())) {
            // The book is shared, so bodies in other levels are left to those levels' ticks.
            if (ship.isRemoved() || ship.level() != level) continue;
            if (!ship.getPassengers().isEmpty()) continue;              // crewed: not ours to fly
            Voyage v = Autopilot.voyage(ship);
            if (v == null || !v.space.equals(level.dimension())) continue;
            Autopilot.place(ship, v, now);
        }

        // --- Observers: materialise, stow or checkpoint. ---------------------------------------------
        if (now % EVERY != 0) return;
        // SNAPSHOT is a multiple of EVERY, so the checkpoint test below can be true inside this
        // pass. A copy is iterated because the loop rewrites entries.
        for (Entry entry : new ArrayList<>(book.entries.values())) {
            if (!entry.space().equals(level.dimension())) continue;
            Voyage v = book.parse(entry.voyage());
            if (v == null) continue;

            ShipEntity live = book.live(entry.ship());
            // A body outside this level is not materialised or stowed here.
            if (live != null && live.level() != level) continue; // its body is in another level

            // A stowed ship has no body; its place is read off its curve at this tick.
            Vec3 here = live != null ? live.position() : v.position(now);
            if (live == null) {
                // Hysteresis example: with a reach of 128, a record materialises inside 288
                // blocks, but its body is stowed only past 352.
                ServerPlayer near = observer(level, here, MATERIALIZE);
                if (near != null) book.materialize(level, entry, v, "observer " + near.getPlainTextName());
                continue;
            }
            // Live body: if NOBODY is near, it leaves the world and flies on as a record.
            if (observer(level, here, STOW) == null) {
                book.stow(level, live, entry);
                continue;
            }
            // Refresh the record of the watched live ships every SNAPSHOT ticks.
            if (now % SNAPSHOT == 0) {
                // The record takes the body's current voyage line, so a course changed on the live
                // ship survives a later stow.
                book.entries.put(entry.ship(), new Entry(entry.ship(), entry.space(), live.voyageLine(), snapshot(live)));
                book.setDirty();
            }
        }
    }

    /** Effective distance at which a player sees a ship (min of both horizons). */
    public static double reach(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // The tracking range is in chunks, hence the ×16. For example, a view distance of 8 chunks
        // with a larger tracking range gives a reach of 128 blocks.
        double trackById = server.getScaledTrackingDistance(ModEntities.SHIP.get().clientTrackingRange() * 16);
        double chunks = Mth.clamp(p.requestedViewDistance(), 2, server.getPlayerList().getViewDistance());
        return Math.min(trackById, chunks * 16);
    }

    private static @Nullable ServerPlayer observer(ServerLevel level, Vec3 at, double within) {
        for (ServerPlayer p : level.players()) {
            double r = reach(p) + within;
            // Only horizontal distance counts; height difference is ignored.
            double dx = p.getX() - at.x, dz = p.getZ() - at.z;
            if (dx * dx + dz * dz < r * r) return p;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Reclaim and materialisation / shelving.
    // ------------------------------------------------------------------

    /**
     * Brings a recorded ship into the world, placed on its voyage, even with nobody
     * watching. Returns it live; {@code null} if it has no record, its level is not
     * loaded or it cannot be restored.
     */
    public @Nullable ShipEntity pull(MinecraftServer server, UUID uuid) {
        ShipEntity live = live(uuid);
        if (live != null) return live;
        Entry entry = entries.get(uuid);
        if (entry == null) return null;
        ServerLevel level = server.getLevel(entry.space());
        Voyage v = parse(entry.voyage());
        // An unloaded level or an undecodable line leaves the ship as a record.
        return level != null && v != null ? materialize(level, entry, v, "helm") : null;
    }

    private @Nullable ShipEntity materialize(ServerLevel level, Entry entry, Voyage v, String cause) {
        long now = level.getGameTime();
        // The body is placed on its voyage before it is added to the world.
        Entity resurrected = EntityType.loadEntityRecursive(entry.snapshot(), level,
                new EntitySpawnRequest(EntitySpawnReason.LOAD, true),
                ship -> {
                    // The body is placed on its curve before it is added, so it enters the world
                    // at the position and angles for this tick.
                    ship.snapTo(v.position(now), v.yaw(now), v.pitch(now));
                    return ship;
                });
        if (!(resurrected instanceof ShipEntity ship)) {
            ModCommon.LOGGER.warn("Voyage: ship {} cannot be restored from its record", entry.ship());
            return null;
        }
        ship.setVoyageLine(entry.voyage()); // let's keep tracking the record
        ship.setDeltaMovement(v.velocity(now)); // the velocity consistent with the position
        // On failure, the new body is not tracked and the record is kept.
        if (!level.addFreshEntity(ship)) {
            ModCommon.LOGGER.warn("Voyage: ship {} is already in the world", entry.ship());
            return null;
        }
        live.put(entry.ship(), ship);
        materialized++;
        ModCommon.LOGGER.debug("Voyage: ship {} ({}) appears at {} for {}", ship.base().id(), entry.ship(), ship.position(), cause);
        return ship;
    }

    private void stow(ServerLevel level, ShipEntity ship, Entry entry) {
        // We force one last snapshot (better to leave with the most current state) and discard.
        entries.put(entry.ship(), new Entry(entry.ship(), entry.space(), ship.voyageLine(), snapshot(ship)));
        setDirty();
        // Untracked before discard, so live() can never hand out the discarded body.
        live.remove(entry.ship());
        STOWING.add(entry.ship()); // the discard is a stow, not a destruction
        try {
            ship.discard();
        } finally {
            STOWING.remove(entry.ship());
        }
        stowed++;
        ModCommon.LOGGER.debug("Voyage: ship {} ({}) leaves the world at {}: nobody near, it flies on as a record", ship.base().id(), entry.ship(), ship.position());
    }

    private static CompoundTag snapshot(ShipEntity ship) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, ship.level().registryAccess());
        // This writes the type id with the state, which loadEntityRecursive needs to rebuild the
        // ship. It must run before discard, since a discarded entity saves nothing.
        ship.saveAsPassenger(output);
        return output.buildResult();
    }

    // ------------------------------------------------------------------
    // Introspection.
    // ------------------------------------------------------------------

    /** "records=… live=… materialized=… stowed=…" */
    public String census() {
        return String.format(Locale.ROOT, "records=%d live=%d materialized=%d stowed=%d",
                entries.size(), live.size(), materialized, stowed);
    }
}
