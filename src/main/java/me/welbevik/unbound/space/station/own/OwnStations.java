/*
 * Tracks a world's player-built stations as saved data on the overworld, alongside static live
 * state that every instance shares: the installed built stations and their count, the server that
 * state was loaded for, a sync version with the version each player last received, and the drift
 * layouts cleared for harbours. The first of() call for a server installs every saved built
 * station and requeues pending builds. After that, put and remove keep the saved map, the live
 * registry and the version in step. On each overworld tick the builders run, and players whose
 * synced version is behind get the full list. clear and forget undo the live state and restore the
 * cleared layouts.
 */
package me.welbevik.unbound.space.station.own;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.OwnStationsPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.research.Research;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.wreck.Wrecks;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The player-built stations of a world: the saved records, their per-station work data, and the
 * live station registry the built ones are installed into.
 */
public final class OwnStations extends SavedData {

    /**
     * The stations are saved as a list in insertion order and rebuilt into the id map on load;
     * works is optional and defaults to empty.
     */
    private static final Codec<OwnStations> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            OwnStation.CODEC.listOf().fieldOf("stations").forGetter(s -> new ArrayList<>(s.byId.values())),
            Codec.unboundedMap(Codec.STRING, CompoundTag.CODEC).optionalFieldOf("works", Map.of())
                    .forGetter(s -> s.works)
    ).apply(inst, OwnStations::new));

    /**
     * The no-argument constructor supplies empty data when nothing is saved yet.
     */
    private static final SavedDataType<OwnStations> TYPE =
            new SavedDataType<>(
                    ModCommon.id("own_stations"),
                    OwnStations::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** Bearings in degrees from the sunward direction, one per slot. */
    private static final double[] ANGLES = {40, -40, 80, -80, 120, -120, 160, -160};

    /**
     * Static, so it is shared by every instance and survives a change of server until clear runs.
     */
    private static final Map<String, OwnStation> KNOWN = new ConcurrentHashMap<>();
    /**
     * Mirrors KNOWN.size() so none, at and gravity can return early without touching the map.
     */
    private static volatile int count;
    /**
     * Held weakly so a stopped server can be collected; ensure compares it by identity.
     */
    private static WeakReference<MinecraftServer> loadedFor = new WeakReference<>(null);
    /** Bumped on every change; players whose synced version differs get the full list again. */
    private static volatile int version;
    /**
     * Entries drop out once a player object is collected; the map itself is not synchronized.
     */
    private static final Map<ServerPlayer, Integer> SYNCED = new WeakHashMap<>();

    /** Radius cleared around a built station in the drift layout of its space. */
    public static final double HARBOUR = 112.0;
    /** Layouts cleared for harbours, with what they held before, so they can be restored. */
    private static final Map<DriftLayout, LongOpenHashSet> HARBOURS = new HashMap<>();

    /**
     * Insertion order decides save order, scan order in find and the order of the synced list.
     */
    private final Map<String, OwnStation> byId = new LinkedHashMap<>();
    /**
     * Work tags keyed by station id, saved beside the stations and dropped when a station is
     * removed.
     */
    private final Map<String, CompoundTag> works = new LinkedHashMap<>();

    /**
     * Used when no saved data exists.
     */
    private OwnStations() {
    }

    /**
     * Each decoded tag is copied, so this object owns its tags outright.
     */
    private OwnStations(List<OwnStation> stations, Map<String, CompoundTag> works) {
        this(stations);
        works.forEach((id, tag) -> this.works.put(id, tag.copy()));
    }

    /**
     * If two saved stations share an id, the later one wins.
     */
    private OwnStations(List<OwnStation> stations) {
        for (OwnStation station : stations) byId.put(station.id(), station);
    }

    public CompoundTag works(String id) {
        // The first lookup creates and stores an empty tag without marking the data dirty; callers
        // report changes through touched.
        return works.computeIfAbsent(id, key -> new CompoundTag());
    }

    public void touched() {
        setDirty();
    }

    private static synchronized void install(OwnStation station) {
        // A station is installed only when it is built and its body is known to the space map;
        // otherwise nothing changes.
        SpaceMap.Body body = SpaceMap.byId(station.body());
        if (body == null || !station.built()) return;
        String id = station.id();
        StationLayout.put(id, OwnLayouts.compose(station));
        // Each own station is registered with the fixed sizes 44 and 30 and empty name strings.
        Stations.add(Stations.at(id, SpaceMap.spaceOf(body), "", "", body, station.center(), 44.0, 30.0,
                EmitterRules.colour(body)));
        KNOWN.put(id, station);
        count = KNOWN.size();
        // Installing the same station again clears its harbour again.
        harbour(SpaceMap.spaceOf(body), station.center(), station.kept());
    }

    private static void harbour(ResourceKey<Level> space, Vec3 at, List<Long> kept) {
        DriftLayout layout = RealmLayouts.of(space);
        if (layout == null) return;
        // Only the first clear of a layout records what it held, so restore returns the layout to
        // its state before any harbour was cut.
        HARBOURS.computeIfAbsent(layout, DriftLayout::cleared);
        layout.clear(at.x, at.z, HARBOUR);
        // The station's kept list is handed to the layout right after the clear.
        layout.keep(kept);
    }

    private static synchronized void uninstall(String id) {
        // Ids not in KNOWN are ignored; the cleared harbour area stays cleared until clear runs.
        if (KNOWN.remove(id) != null) {
            Stations.remove(id);
            StationLayout.put(id, null);
            count = KNOWN.size();
        }
    }

    public static synchronized void clear() {
        // The keys are copied because uninstall removes entries from KNOWN during the loop.
        for (String id : new ArrayList<>(KNOWN.keySet())) uninstall(id);
        HARBOURS.forEach(DriftLayout::restore);
        HARBOURS.clear();
        // Resetting the server reference makes the next of() reinstall everything.
        loadedFor = new WeakReference<>(null);
    }

    /**
     * Replaces the known stations with the built ones received and returns the ids that were
     * removed, added or changed in modules or position.
     */
    public static synchronized List<String> receive(List<OwnStation> stations) {
        // For example, with A and B known, receiving an unchanged built A and a new built C
        // uninstalls B and returns [B, C]; A is reinstalled but not reported.
        List<String> changed = new ArrayList<>();
        Map<String, OwnStation> built = new LinkedHashMap<>();
        for (OwnStation station : stations) {
            // Unbuilt stations in the list are treated as absent.
            if (station.built()) built.put(station.id(), station);
        }
        for (String id : new ArrayList<>(KNOWN.keySet())) {
            if (!built.containsKey(id)) {
                uninstall(id);
                changed.add(id);
            }
        }
        for (OwnStation station : built.values()) {
            OwnStation before = KNOWN.get(station.id());
            // Changes to level, owner, hangar or kept alone do not count as changes here.
            if (before == null || !before.modules().equals(station.modules())
                    || !before.center().equals(station.center())) {
                changed.add(station.id());
            }
            install(station);
        }
        return changed;
    }

    public static boolean none() {
        return count == 0;
    }

    public static @Nullable OwnStation known(String id) {
        return KNOWN.get(id);
    }

    public static Collection<OwnStation> known() {
        // A read-only live view that follows later installs and removals.
        return Collections.unmodifiableCollection(KNOWN.values());
    }

    public static @Nullable OwnStation at(ResourceKey<Level> space, Vec3 at, double margin) {
        if (count == 0) return null;
        Station station = Stations.near(space, at.x, at.y, at.z, margin);
        // A registry station flagged as own but missing from KNOWN yields null.
        return station != null && station.own() ? KNOWN.get(station.id()) : null;
    }

    /** Whether the position lies inside an air volume of an own station. */
    public static boolean gravity(Level level, Vec3 at) {
        if (count == 0) return false;
        // A margin of zero means only a station whose bounds hold the point counts.
        Station station = Stations.near(level.dimension(), at.x, at.y, at.z, 0.0);
        if (station == null || !station.own()) return false;
        StationLayout layout = station.layout();
        if (layout == null) return false;
        // The air boxes are in station-local coordinates, so the position is converted first.
        Vec3 local = station.toLocal(at);
        List<AABB> air = layout.air();
        for (int i = 0; i < air.size(); i++) {
            if (air.get(i).contains(local)) return true;
        }
        return false;
    }

    /** The center of the given slot around a body. */
    public static Vec3 slotCenter(SpaceMap.Body body, int slot) {
        if (RealmSpaces.portal(body) != null) {
            // Realm slots alternate between two ring positions.
            Vec3 ring = RealmSpaces.ringSite(body, java.lang.Math.floorMod(slot, 2) == 0 ? 60 : 300);
            return new Vec3(java.lang.Math.round(ring.x), 0, java.lang.Math.round(ring.z));
        }
        // The slot bearing is measured from the body's sunward direction.
        Vec3 sun = SpaceMap.sunward(body.center());
        double base = Math.atan2(sun.z, sun.x);
        // For example, slot 9 wraps to index 1 and sits 40 degrees clockwise of sunward, and slot
        // -1 wraps to index 7, which is -160 degrees.
        double angle = base + Math.toRadians(ANGLES[Math.floorMod(slot, ANGLES.length)]);
        // Every slot lies 800 blocks beyond the body's radius, at y 0, with x and z rounded to
        // whole blocks.
        double radius = body.radius() + 800.0;
        return new Vec3(
                Math.round(body.center().x + Math.cos(angle) * radius), 0,
                Math.round(body.center().z + Math.sin(angle) * radius));
    }

    /**
     * A site is clear when no station is within 300 blocks, its space is loaded and, in the solar
     * system, no wreck or asteroid field is near it.
     */
    private static boolean clear(MinecraftServer server, SpaceMap.Body body, Vec3 at) {
        ResourceKey<Level> space = SpaceMap.spaceOf(body);
        // Any registered station within 300 blocks, including own ones, blocks the site.
        if (Stations.near(space, at, 300) != null) return false;
        ServerLevel level = server.getLevel(space);
        // A space with no loaded level is never clear.
        if (level == null) return false;
        if (space.equals(SpaceMap.SOLAR_SYSTEM)) {
            if (!Wrecks.near(AsteroidField.seedOf(level.getSeed()), at, 320).isEmpty())
                return false;
            for (AsteroidField.Field field : AsteroidField.of(level).fieldsNear(at.x, at.z, 1200)) {
                double dx = field.x() - at.x, dz = field.z() - at.z;
                // For example, a field of radius 100 whose center is 250 blocks away blocks the
                // site, since 250 is less than 300.
                if (java.lang.Math.sqrt(dx * dx + dz * dz) < field.radius() + 200) return false;
            }
        }
        return true;
    }

    public static OwnStations of(MinecraftServer server) {
        // The data always lives in the overworld's storage, whatever level asks for it.
        OwnStations stations = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        // Every fetch runs ensure, which does real work only on the first fetch for a server.
        stations.ensure(server);
        return stations;
    }

    /**
     * Installs the saved stations into the live registry once per server, then requeues their
     * pending builds.
     */
    private void ensure(MinecraftServer server) {
        synchronized (OwnStations.class) {
            // The identity check makes later calls for the same server return right away.
            if (loadedFor.get() == server) return;
            // Stations from an earlier server are uninstalled and their layouts restored before
            // reinstalling.
            clear();
            loadedFor = new java.lang.ref.WeakReference<>(server);
            for (OwnStation station : byId.values()) {
                install(station);
            }
            // Every player gets the list again.
            version++;
        }
        // Pending builds are requeued outside the lock.
        for (OwnStation station : new java.util.ArrayList<>(byId.values()))
            for (String waiting : station.pending())
                OwnBuilder.enqueue(station.id(), waiting);
    }

    public Collection<OwnStation> all() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public @Nullable OwnStation get(String id) {
        return byId.get(id);
    }

    public @Nullable OwnStation find(UUID owner, String body) {
        // Returns the first match in insertion order.
        for (OwnStation station : byId.values()) {
            if (station.owner().equals(owner) && station.body().equals(body)) return station;
        }
        return null;
    }

    private boolean taken(String body, int slot) {
        // A slot counts as taken by id alone, whether or not its station is built.
        return byId.containsKey(OwnStation.id(body, slot));
    }

    /** Number of slots around the body that are untaken, clear and not occupied by the survey. */
    public int free(MinecraftServer server, SpaceMap.Body body) {
        int free = 0;
        for (int slot = 0; slot < EmitterRules.slots(body); slot++) {
            // Thanks to short-circuiting, the survey is asked about only for slots that are
            // untaken and clear.
            if (!taken(body.id(), slot) && clear(server, body, slotCenter(body, slot))
                    && HarbourSurvey.request(server, body, slot).state() != HarbourSurvey.State.OCCUPIED) {
                free++;
            }
        }
        return free;
    }

    /** Whether some untaken, clear slot around the body was found occupied by the survey. */
    public boolean builtOver(MinecraftServer server, SpaceMap.Body body) {
        // Uses the same slot test as free but looks for an occupied survey result.
        for (int slot = 0; slot < EmitterRules.slots(body); slot++) {
            if (!taken(body.id(), slot) && clear(server, body, slotCenter(body, slot))
                    && HarbourSurvey.request(server, body, slot).state() == HarbourSurvey.State.OCCUPIED) {
                return true;
            }
        }
        return false;
    }

    public enum Refusal {
        FULL,
        BUILT,
        SURVEYING
    }

    /**
     * Instance state, overwritten by each reserve and shared by every caller.
     */
    private Refusal refusal = Refusal.FULL;

    /** Why the last {@link #reserve} returned null. */
    public Refusal refusal() {
        return refusal;
    }

    /** Reserves the first usable slot around the body for the owner, or returns null. */
    public @Nullable OwnStation reserve(MinecraftServer server, UUID owner, String ownerName, SpaceMap.Body body,
            GlobalPos emitter, long born) {
        // Stays FULL when no slot is both untaken and clear.
        refusal = Refusal.FULL;
        for (int slot = 0; slot < EmitterRules.slots(body); slot++) {
            Vec3 center = slotCenter(body, slot);
            if (!taken(body.id(), slot) && clear(server, body, center)) {
                HarbourSurvey.Result result = HarbourSurvey.request(server, body, slot, 400L);
                // The first pending survey ends the scan, so later slots are not tried on this
                // call.
                if (result.state() == HarbourSurvey.State.PENDING) {
                    refusal = Refusal.SURVEYING;
                    return null;
                }
                // Any result that is neither pending nor occupied accepts the slot.
                if (result.state() != HarbourSurvey.State.OCCUPIED) {
                    // The new station starts at level 0, unbuilt, with no modules, and takes its
                    // kept list from the survey result.
                    OwnStation station = new OwnStation(body.id(), slot, owner, ownerName, 0, Map.of(),
                            Optional.of(emitter), center, false, List.of(), born, List.of(), result.kept());
                    put(station);
                    return station;
                }
                // The scan goes on after this, so a later usable slot still wins, and a later
                // pending survey turns the refusal into SURVEYING.
                refusal = Refusal.BUILT;
            }
        }
        return null;
    }

    public void put(OwnStation station) {
        // Replaces any record with the same id.
        byId.put(station.id(), station);
        setDirty();
        // This keeps the live registry in line with the built flag, so storing an unbuilt record
        // takes a station out of it.
        if (station.built()) install(station);
        else uninstall(station.id());
        // The bump makes the next sync pass resend the list to every player.
        version++;
    }

    public void remove(String id) {
        if (byId.remove(id) != null) {
            // The station's work data is dropped along with it.
            works.remove(id);
            OwnWorks.forget(id);
            setDirty();
            uninstall(id);
            version++;
        }
    }

    public static void tick(ServerLevel level) {
        // Only the overworld tick drives this, so it runs once per server tick.
        if (!level.dimension().equals(Level.OVERWORLD)) return;
        MinecraftServer server = level.getServer();
        OwnBuilder.tick(server);
        OwnLift.tick(server);
        OwnHangar.tick(server);
        // Runs once every 200 ticks, at phase 57.
        if (level.getGameTime() % 200L == 57L) {
            OwnWorks.feed(server);
            OwnWorks.forecast(server);
            Research.pass(server);
        }
        // The sync pass runs once every 20 ticks, at phase 11.
        if (level.getGameTime() % 20L != 11L) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        OwnStations stations = null;
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            Integer synced = SYNCED.get(player);
            if (synced == null || synced != version) {
                // The saved data is fetched only when some player needs an update.
                if (stations == null) stations = of(server);
                // A player who never got a list needs none while there are no stations.
                if (synced != null || !stations.byId.isEmpty())
                    Services.NETWORK.sendToPlayer(player, new OwnStationsPayload(List.copyOf(stations.byId.values())));
                // The version is recorded even when nothing is sent, so that player gets a list
                // only after the next change.
                SYNCED.put(player, version);
            }
        }
    }

    public static void forget(ServerLevel level) {
        // Only the overworld unloading resets state, and clear runs after the helpers have
        // forgotten theirs.
        if (level.dimension().equals(Level.OVERWORLD)) {
            OwnBuilder.forget();
            OwnWorks.forget();
            OwnHangar.forget();
            HarbourSurvey.forget();
            clear();
        }
    }
}
