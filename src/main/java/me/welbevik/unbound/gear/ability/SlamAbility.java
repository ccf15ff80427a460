/*
 * Resolves a ground slam while the player is falling, scaling one damage figure by fall distance
 * past a threshold and by the Gravity factor at the impact point. cast decides the impact point
 * and damage, then hands them to shock, which schedules a three-step ring of ground particles and
 * hits nearby foes at once. An optional echo runs shock again later, wider and weaker, with its
 * own hit set.
 */
package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Airborne impact: worth more the longer you fell, and the stronger the Gravity at the impact point. */
public final class SlamAbility implements Ability {

    @Override
    public boolean cast(Cast c) {
        ServerPlayer player = c.player();
        Params p = c.params();
        // The fall distance must be at least the min parameter (default 0.6), and the player must
        // not be grounded, in water, on a climbable or flying, or nothing happens.
        double fell = player.fallDistance;
        if (player.onGround() || player.isInWater() || player.onClimbable()
                || player.getAbilities().flying || fell < p.number("min", 0.6)) return false;

        ServerLevel level = c.level();
        LivingEntity mob = c.target();
        Vec3 origin = mob != null ? mob.position() : player.position();
        // The ground search may come back null, in which case the raw origin (target or player
        // position) is used as the impact point.
        Vec3 ground = c.ground(origin.x, origin.y, origin.z, 1, 3);
        Vec3 impact = ground != null ? ground : origin;
        // The factor is clamped to at least 1, so lighter gravity never shrinks the push (with a
        // non-negative weight). Example with defaults, a fall of 4.6 and factor 2: 4 + 4.0 × 1.5 =
        // 10, under the cap of 14, then × (1 + 1 × 1) = 20; the cap applies before the gravity
        // multiplier.
        float basis = Math.max(1.0f, Gravity.factor(level, impact));
        // Gravity is weight, and weight is force: crush it harder where the world is heavy.
        double push = Math.min(p.number("max", 14.0),
                p.number("damage", 4.0) + Math.max(0, fell - p.number("min", 0.6)) * p.number("per_block", 1.5))
                * (1.0 + p.number("weight", 1.0) * (basis - 1.0));
        double extent = Math.max(1.0, p.number("radius", 3.0));
        shock(c, impact, extent, (float) push, new HashSet<>(), 1.0);

        // A zero or negative echo skips the second shock; otherwise it is also the delay in ticks.
        int repeat = p.whole("echo", 0);
        if (repeat > 0) GearTasks.later(level, repeat, () -> {
            // A fresh hit set lets foes struck by the first shock be struck again, at 1.5× radius,
            // half damage and 0.7× knockback.
            if (player.isAlive()) shock(c, impact, extent * 1.5, (float) push * 0.5f, new HashSet<>(), 0.7);
        });

        GearFx.sound(level, impact, ModSounds.of("act.gear.slam"), 1.3f, 0.6f);
        GearFx.sound(level, impact, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5f, 0.45f);
        GearFx.sound(level, impact, p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    /** A ground ring rolling outward from the impact, striking each foe in reach once. */
    private static void shock(Cast c, Vec3 blast, double extent, float push, Set<UUID> done, double kb) {
        Params p = c.params();
        ServerLevel level = c.level();
        int color = c.color(0x9AA4B8);
        String grit = c.particle("grit");
        // Rings at one, two and three thirds of the radius go off on ticks 0, 1 and 2, so the wave
        // rolls outward.
        for (int r = 1; r <= 3; r++) {
            double radius = extent * r / 3.0;
            GearTasks.later(level, r - 1, () -> {
                // Point count grows with radius, at least 10: radius 3 gives 27 points.
                int points = Math.max(10, (int) (radius * 9));
                for (int i = 0; i < points; i++) {
                    double a = Math.PI * 2 * i / points;
                    Vec3 spot = c.ground(blast.x + Math.cos(a) * radius, blast.y, blast.z + Math.sin(a) * radius, 1, 2);
                    if (spot == null) continue;
                    GearFx.burst(level, spot.add(0, 0.1, 0), grit, color, 1.1f, 1, 0.08, 0.06);
                    if (i % 2 == 0) GearFx.crumbs(level, spot, 2, 0.15);
                }
            });
        }
        GearFx.burst(level, blast.add(0, 0.15, 0), "ring", color, (float) (extent * 0.5 * kb + 0.4), 1, 0, 0);
        GearFx.crumbs(level, blast, 40, extent * 0.35);
        for (LivingEntity mob : Strike.foes(level, c.player(),
                new AABB(blast, blast).inflate(extent + 0.5, 2, extent + 0.5))) {
            double dist = Math.hypot(mob.getX() - blast.x, mob.getZ() - blast.z);
            // Foes are tested horizontally against the radius plus half their width and vertically
            // within 2.5 blocks; done.add fails for a foe already hit, skipping it.
            if (dist > extent + mob.getBbWidth() * 0.5 || Math.abs(mob.getY() - blast.y) > 2.5 || !done.add(mob.getUUID())) continue;
            // Damage falls off linearly from full at the centre to 60% at the edge, and stays at
            // 60% just beyond it.
            c.hurt(mob, push * (float) (1.0 - 0.4 * Math.min(1.0, dist / extent)));
            Strike.knock(mob, blast, p.number("push", 0.6) * kb, p.number("lift", 0.45) * kb);
            c.afflict(mob);
            GearFx.burst(level, mob.position().add(0, mob.getBbHeight() * 0.4, 0), grit, color, 1.0f, 5, 0.25, 0.08);
        }
    }
}
