package me.welbevik.unbound.space.combat;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.space.comet.VoxelBody;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Big voxel bodies (asteroids/comets/structures) as vessel colliders.
/// Bodies register through [#note] and leave through [#forget]; [#add]
/// adds the ones near a box to a list of entities.
public final class BigBodies {
    /// Minimum size for a voxel body to count as big.
    public static final double BIG = 14;

    // Weak keys, so bodies that are no longer referenced fall out
    private static final Set<Entity> ALL = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    private BigBodies() {}

    public static void note(Entity body) {
        // Every access holds this lock, because `add` iterates the set.
        synchronized (ALL) {
            ALL.add(body);
        }
    }

    public static void forget(Entity body) {
        synchronized (ALL) {
            ALL.remove(body);
        }
    }

    /// `other` plus every registered big body whose bounding cube touches
    /// `box`. A new list only when something is added; callers treat it as
    /// read-only.
    public static List<Entity> add(Level level, List<Entity> other, AABB box) {
        synchronized (ALL) {
            if (ALL.isEmpty()) {
                // With no bodies, the caller's own list comes back and nothing is allocated.
                return other;
            }
            List<Entity> out = other;
            double time = level.getGameTime();
            for (Entity body : ALL) {
                // Skips bodies in other levels, removed ones, and ones the caller already has.
                if (body.level() != level || body.isRemoved() || other.contains(body)) {
                    continue;
                }
                // Every registered body must be a `VoxelBody`, or this cast throws.
                VoxelBody voxel = (VoxelBody) body;
                Vec3 middle = voxel.middle(time);
                double reach = voxel.reach();
                // A cube of side `2 × reach` around the body's middle.
                if (box.intersects(middle.x - reach, middle.y - reach, middle.z - reach, middle.x + reach, middle.y + reach, middle.z + reach)) {
                    if (out == other) {
                        // Copies on the first addition, so the caller's list is never changed.
                        out = new ArrayList<>(other);
                    }
                    out.add(body);
                }
            }
            return out;
        }
    }
}
