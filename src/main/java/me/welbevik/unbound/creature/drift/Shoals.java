/*
 * Keeps, for each server level, the live shoals in a list plus an id index, and hands out ids from
 * a counter. Drifter looks its shoal up by id and calls adopt when it has none. Each game tick,
 * tick advances every shoal once and drops those that report gone, after letting them vanish.
 * Hazards are kept in a static map keyed by dimension and shared by all levels; flee asks them in
 * the order they were registered.
 */
package me.welbevik.unbound.creature.drift;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * All the shoals of a level.
 */
public final class Shoals {

    /**
     * Something a drifter will not swim into.
     *
     * @return where to send the creature instead, or {@code null} to leave it
     *     where it is
     */
    @FunctionalInterface
    public interface Hazard {
        @Nullable Vec3 away(Vec3 position);
    }

    /** Hazards registered per dimension. */
    private static final Map<ResourceKey<Level>, List<Hazard>> HAZARDS = new ConcurrentHashMap<>();

    public static void avoid(ResourceKey<Level> dimension, Hazard hazard) {
        // The list is made on the first registration for a dimension; being copy-on-write, it lets
        // flee iterate while another hazard is being added.
        HAZARDS.computeIfAbsent(dimension, d -> new CopyOnWriteArrayList<>()).add(hazard);
    }

    /** Where a drifter in {@code level} at {@code position} should go instead, or none. */
    static @Nullable Vec3 flee(ServerLevel level, Vec3 position) {
        List<Hazard> hazards = HAZARDS.get(level.dimension());
        if (hazards != null) {
            // The first hazard that returns a place wins, and later hazards are not asked.
            for (Hazard hazard : hazards) {
                Vec3 place = hazard.away(position);
                if (place != null) {
                    return place;
                }
            }
        }
        return null;
    }

    /**
     * A weak-keyed map, so this entry alone does not keep an unloaded level reachable.
     */
    private static final Map<ServerLevel, Shoals> ALL = new WeakHashMap<>();

    private final List<Shoal> shoals = new ArrayList<>();
    private final Int2ObjectOpenHashMap<Shoal> byId = new Int2ObjectOpenHashMap<>();

    /**
     * Starting at Long.MIN_VALUE lets the first tick run; after that, a second call in the same
     * game time returns at once, so shoals never advance twice per tick.
     */
    private long ticked = Long.MIN_VALUE;
    /**
     * Ids start at 1, apart from Drifter's markers -1 (no shoal yet) and -2 (driven).
     */
    private int next = 1;

    private Shoals() {
    }

    public static Shoals of(ServerLevel level) {
        return ALL.computeIfAbsent(level, unused -> new Shoals());
    }

    public static @Nullable Shoals peek(ServerLevel level) {
        return ALL.get(level);
    }

    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (now == ticked) {
            return;
        }
        ticked = now;

        // Walking backwards means remove(i) does not shift entries that are still to be visited.
        for (int i = shoals.size() - 1; i >= 0; i--) {
            Shoal shoal = shoals.get(i);
            shoal.tick(level);
            if (shoal.gone()) {
                shoal.vanish(level);
                shoals.remove(i);
                byId.remove(shoal.id);
            }
        }
    }

    public Shoal add(
            ServerLevel level,
            CreatureKind kind,
            Vec3 centre,
            int count,
            Vec3 facing,
            double reach,
            double stray
    ) {
        // next++ hands out the current value and then raises it: the first shoal gets 1, the
        // second 2.
        Shoal shoal = new Shoal(
                next++, kind, centre, count, facing, reach, stray, light(level), level.getRandom().nextLong()
        );
        shoals.add(shoal);
        byId.put(shoal.id, shoal);
        return shoal;
    }

    /**
     * Fold in a creature that is not part of a spawn, as a shoal of its own.
     */
    public Shoal adopt(ServerLevel level, Creature creature) {
        // A solo shoal of one, facing its own position, with reach 40 and stray 20.
        Shoal shoal = add(level, creature.kind(), creature.position(), 1, creature.position(), 40.0, 20);
        shoal.adopt(creature);
        // Without a drifter the shoal is still made, but its id is not recorded on the creature.
        if (creature.drifter() != null) {
            creature.drifter().shoal = shoal.id;
        }
        return shoal;
    }

    public @Nullable Shoal byId(int id) {
        return byId.get(id);
    }

    public List<Shoal> all() {
        return Collections.unmodifiableList(shoals);
    }

    /**
     * The id counter is not reset, so ids go on rising after a clear.
     */
    public void clear(ServerLevel level) {
        for (Shoal shoal : shoals) {
            shoal.vanish(level);
        }
        shoals.clear();
        byId.clear();
    }

    /**
     * The light point given to each new shoal: the sun's centre in the solar system, END_CENTER in
     * the interrift, and null in any other dimension.
     */
    private static @Nullable Vec3 light(ServerLevel level) {
        if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            return SpaceMap.SUN.center();
        }
        if (RealmSpaces.INTERRIFT.equals(level.dimension())) {
            return RealmSpaces.END_CENTER;
        }
        return null;
    }
}
