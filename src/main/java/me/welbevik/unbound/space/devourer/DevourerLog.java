package me.welbevik.unbound.space.devourer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.belt.AsteroidField;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * The Giant's record in one world: how many times he has been slain, when he comes again, and
 * the health he carries between fights.
 */
public final class DevourerLog extends SavedData {
    /**
     * How long the Giant stays away after he is slain — eight Minecraft days.
     */
    public static final long AWAY = 192000L;

    /**
     * The last waypoint index of a trail; a trail has this many waypoints plus one.
     */
    public static final int TRAIL = 3;

    /** Angle between neighbouring waypoints on the arc, in radians. */
    private static final double ARC = 0.075;

    /**
     * Field names are the save keys: renaming one leaves older saves unreadable.
     */
    private static final Codec<DevourerLog> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("number").forGetter(l -> l.number),
            Codec.LONG.fieldOf("returns_at").forGetter(l -> l.returnsAt),
            // The remembered health, or -1: use the default.
            Codec.FLOAT.fieldOf("health").forGetter(l -> l.health))
            .apply(i, (n, r, h) -> new DevourerLog(n, r, h)));

    private static final SavedDataType<DevourerLog> TYPE = new SavedDataType<>(
            ModCommon.id("belt_devourer"), DevourerLog::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private int number;
    private long returnsAt;
    /** The health he carries into the next fight, or -1 for the default. */
    private float health;

    /**
     * A fresh record has count 0, returnsAt 0 so he is present from the first tick, and health -1
     * for the default.
     */
    private DevourerLog() {
        this(0, 0, -1);
    }

    private DevourerLog(int number, long returnsAt, float health) {
        this.number = number;
        this.returnsAt = returnsAt;
        this.health = health;
    }

    /** The record kept in this world's data storage. */
    public static DevourerLog of(ServerLevel level) {
        // Creates a fresh record through the no-argument constructor when the world has none
        // stored yet.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** How many times he has been slain in this world. */
    public int number() {
        return number;
    }

    /** Whether he is here now — his time away is over. */
    public boolean present(ServerLevel level) {
        return level.getGameTime() >= returnsAt;
    }

    /** Ticks until he comes again, 0 if he is here now. */
    public long wait(ServerLevel level) {
        // Clamped so the wait reads 0 rather than negative once he has returned.
        return Math.max(0, returnsAt - level.getGameTime());
    }

    /** The health he fights with — the remembered one (at least 1), or the default. */
    float health(ServerLevel level) {
        // Any negative value means the default. A remembered 0 or less is raised to 1, so a
        // resumed fight never starts him dead.
        return health < 0f ? Devourer.health() : Math.max(1f, health);
    }

    /** Keeps the health he has left, so a fight that stops does not heal him. */
    void remember(float health) {
        this.health = health;
        setDirty();
    }

    /** He is slain: the count goes on, he stays away, and comes back with full health. */
    void slain(ServerLevel level) {
        number++;
        // Counted from the current game time, e.g. slain at tick 1000 means he returns at tick
        // 193000.
        returnsAt = level.getGameTime() + AWAY;
        health = -1;
        setDirty();
    }

    /** Brings him back at once with the default health; the count stays. */
    public void reset() {
        returnsAt = 0;
        health = -1;
        setDirty();
    }

    /**
     * Where a trail starts. Deterministic per world seed and trail, so nothing is stored.
     */
    public static Vec3 lair(ServerLevel level, int trail) {
        return trail(level, trail, 0);
    }

    /**
     * A trail waypoint, index 0 = the lair; indices past {@link #TRAIL} give the last one.
     */
    public static Vec3 trail(ServerLevel level, int trail, int waypoint) {
        // Only the upper end is clamped: the waypoint must be 0 or more, or the array index
        // throws.
        return places(level, trail)[Math.min(waypoint, TRAIL)];
    }

    /**
     * Trails are cached per belt seed and trail, shared by every level with the same belt seed,
     * and computed only once per key.
     */
    private static final Map<Long, Vec3[]> PLACES = new ConcurrentHashMap<>();

    private static Vec3[] places(ServerLevel level, int trail) {
        long belt = AsteroidField.seedOf(level.getSeed());
        // The order of the random draws below fixes every trail: reordering or adding one moves
        // all lairs in existing worlds.
        return PLACES.computeIfAbsent(belt * 31 + trail, key -> {
            // +1 on the trail so trail 0 still mixes the constant into the seed.
            SplittableRandom rng = new SplittableRandom(belt ^ 1835625580L * (trail + 1));
            double bearing = rng.nextDouble() * Math.PI * 2;
            double sweep = rng.nextBoolean() ? 1 : -1;
            // Distance from the origin lies between 22550 (20840 + 0.25 × 6840) and 25970 (20840 +
            // 0.75 × 6840).
            double far = 20840.0 + (0.25 + rng.nextDouble() * 0.5) * 6840.0;
            Vec3[] waypoints = new Vec3[TRAIL + 1];
            // Keeps two waypoints of one trail from snapping to the same field.
            Set<Long> taken = new HashSet<>();
            for (int i = 0; i <= TRAIL; i++) {
                // each waypoint steps further along the arc, snapped to the nearest free main field
                double a = bearing - ARC * i * sweep;
                double x = Math.cos(a) * far;
                double z = Math.sin(a) * far;
                AsteroidField.Field rock = null;
                double best = Double.MAX_VALUE;
                for (AsteroidField.Field f : AsteroidField.of(level).fieldsNear(x, z, 2200.0)) {
                    double d = (f.x() - x) * (f.x() - x) + (f.z() - z) * (f.z() - z);
                    if (f.zone() == AsteroidField.Zone.MAIN && d < best && !taken.contains(f.key())) {
                        best = d;
                        rock = f;
                    }
                }
                if (rock != null) {
                    taken.add(rock.key());
                }
                // With no free main field within 2200 blocks, the raw arc point at y 40 is used.
                // Otherwise the waypoint sits 44 blocks plus 0.6 of the field's thickness above
                // its centre.
                waypoints[i] = rock == null
                        ? new Vec3(x, 40.0, z)
                        : new Vec3(rock.x(), rock.y() + rock.thick() * 0.6 + 44.0, rock.z());
            }
            return waypoints;
        });
    }
}
