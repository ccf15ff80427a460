package me.welbevik.unbound.space.combat;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.drift.Shoal;
import me.welbevik.unbound.creature.drift.Shoals;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Ship combat state: how many hunters chase a ship, the boost capacitor
/// that limits sprinting while engaged, and the hardpoint perches around
/// the hull.
///
/// Hunters are counted afresh from the world: raiders chasing within
/// `256` bl, recent engagements, and shoals preying on the ship.
public final class Combat {
    /// A hunter counts only this close.
    public static final double NEAR = 256;
    /// Ticks of continuous boost a full capacitor allows.
    public static final int BURST = 30;
    /// Ticks for an empty capacitor to recharge fully.
    public static final int RECHARGE = 70;
    /// Charge that must have built before the burst opens again: hysteresis,
    /// without which the boost would flicker on and off every tick.
    private static final float READY = 0.6f;

    /**
     * Per ship: [charge 0 ... 1, 1 while a burst runs, else 0]. Weak keys release ships that are
     * gone.
     */
    private static final Map<ShipEntity, float[]> BURSTS = new WeakHashMap<>();
    /// Game time until which each ship counts as engaged.
    private static final Map<ShipEntity, Long> ENGAGED = new WeakHashMap<>();

    private Combat() {
    }

    /// Keeps this ship engaged for at least the given number of ticks.
    public static void engage(ServerLevel level, ShipEntity ship, int ticks) {
        // Takes the later end, so a shorter engagement never cuts a longer one short.
        ENGAGED.merge(ship, level.getGameTime() + ticks, Math::max);
    }

    /// Counts what is hunting this ship: chasing raiders, one for an active
    /// engagement, and the members of shoals preying on it nearby.
    public static int hunters(ServerLevel level, ShipEntity ship) {
        int out = Raiders.chasing(level, ship, NEAR);

        // An engagement counts as one hunter until it expires
        Long engaged = ENGAGED.get(ship);
        if (engaged != null) {
            // An expired engagement is dropped when it is next read.
            if (engaged > level.getGameTime()) out++;
            else ENGAGED.remove(ship);
        }

        Shoals shoals = Shoals.peek(level);
        if (shoals != null) {
            int target = ship.getId();
            Vec3 at = ship.position();
            for (Shoal shoal : shoals.all()) {
                if (shoal.prey() == target && shoal.at().distanceToSqr(at) < NEAR * NEAR) {
                    // Even a shoal reporting no members counts as one hunter.
                    out += Math.max(1, shoal.count());
                }
            }
        }
        return out;
    }

    /// Hunters as read back off the ship's kit (four bits of its combat value).
    public static int hunters(ShipEntity ship) {
        // Bits 2 ... 5, so 0 to 15. A combat value of 54 gives 54 >> 2 = 13.
        return ship.kit().combat() >> 2 & 0b1111;
    }

    /// Under fire, right now.
    public static boolean engaged(ShipEntity ship) {
        return hunters(ship) > 0;
    }

    /// The pilot's input as it becomes while chased: sprinting forward drains
    /// the capacitor, and once it is empty sprint is dropped until it recharges.
    public static Input input(ShipEntity ship, Input manual) {
        if (!engaged(ship)) {
            // Leaving combat discards the capacitor, so the next engagement starts full.
            if (!BURSTS.isEmpty()) BURSTS.remove(ship);
            return manual;
        }
        // A new capacitor starts full and not bursting.
        float[] capacitor = BURSTS.computeIfAbsent(ship, ignored -> new float[]{1, 0});
        boolean bursting = capacitor[1] > 0.5f;

        // A running burst may drain to empty; a new one needs READY charge.
        if (manual.sprint() && manual.forward() && (bursting ? capacitor[0] > 0 : capacitor[0] >= READY)) {
            // Drains 1/30 per tick, so a full charge lasts 30 ticks. After emptying, it takes 0.6
            // × 70 = 42 ticks to reopen.
            capacitor[0] = Math.max(0, capacitor[0] - 1f / BURST);
            capacitor[1] = 1;
            return manual;
        }
        capacitor[1] = 0;
        // Refills 1/70 per tick, so 70 ticks from empty to full.
        capacitor[0] = Math.min(1, capacitor[0] + 1f / RECHARGE);
        // Only sprint is dropped. All other keys pass through.
        return manual.sprint() ? new Input(manual.forward(), manual.backward(), manual.left(), manual.right(), manual.jump(), manual.shift(), false) : manual;
    }

    /// The ship's capacitor charge, `1` when it has none.
    public static float burst(ShipEntity ship) {
        float[] capacitor = BURSTS.get(ship);
        return capacitor == null ? 1f : capacitor[0];
    }

    /// Perch `index` (`0 ... PERCHES - 1`) in world space: a hardpoint around
    /// the hull, turned by the ship's current orientation.
    public static final int PERCHES = 4;

    public static Vec3 perch(ShipEntity ship, int index, float partialTick) {
        float pivot = ship.fxPivot();
        float reach = ship.getBbWidth() * 0.5f;
        // A negative index leaves a negative remainder and falls to the default perch.
        Vector3f local = switch (index % PERCHES) {
            case 1 -> new Vector3f(reach + 0.7f, 0.15f, reach * 0.2f);
            case 2 -> new Vector3f(-reach - 0.7f, 0.15f, reach * 0.2f);
            case 3 -> new Vector3f(0, pivot + 0.9f, -reach * 0.45f);
            default -> new Vector3f(0, -0.42f, Math.max(reach + 1.9f, 3.4f));
        };
        ship.fxOrientation(partialTick, new Quaternionf()).transform(local);
        // Local points are turned first. Then `pivot` is added to the height, so perches sit
        // around a point `pivot` above the ship's position.
        return ship.getPosition(partialTick).add(local.x, local.y + pivot, local.z);
    }
}
