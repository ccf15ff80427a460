/*
 * Casting finds ground near the caster and rolls one ring of stones out to the radius and back, or
 * two when echo is set, with the second delayed and placed between the first ring's spokes. It
 * roots the caster for the whole run and sends a cue for the visuals. roll schedules one task per
 * tick. Each task works out the ring's current reach, follows each spoke's ground height, and
 * hurts, slows and shoves foes within a block of the ring. Each ring keeps its own hit sets, so a
 * foe is hit at most once outward and once inward per ring.
 */
package me.welbevik.unbound.gear.ability;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A ring of stones rolls out from the caster's feet and back again, hitting foes it passes.
public final class MillstoneAbility implements Ability {

    /**
     * One id for every cast, so a newer cast's root replaces an older one.
     */
    private static final Identifier ROOT = ModCommon.id("gear/millstone_root");

    // delay in ticks of the echo ring behind the first
    private static final int ECHO = 10;

    @Override
    public boolean cast(Cast cast) {
        Params p = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();

        Vec3 at = cast.ground(player.getX(), player.getY(), player.getZ(), 1, 3);
        // With no ground near the caster the cast fails before anything is scheduled or rooted.
        if (at == null) return false;

        // At least 3 spokes.
        int spokes = Math.max(3, p.whole("count", 8));
        double radius = p.number("radius", 7.0);
        // The 0.1 floor limits a ring to at most 10 ticks per block of radius each way.
        double speed = Math.max(0.1, p.number("speed", 0.45));
        boolean echo = p.whole("echo", 0) > 0;
        int color = cast.color(0xC8FF5A);

        // The ticks needed to reach the radius. For example, radius 7 at speed 0.45 gives
        // ceil(15.56) = 16, a lifetime of 32, or 42 with echo, which matches the echo ring's last
        // tick at 10 + 32.
        int run = (int) Math.ceil(radius / speed);
        int lifetime = run * 2 + (echo ? ECHO : 0);

        roll(cast, at, spokes, radius, speed, 0, 0, color);
        if (echo) {
            double half = Math.PI / spokes; // echo stones run between the first ring's spokes
            roll(cast, at, spokes, radius, speed, half, ECHO, color);
        }

        // the caster is rooted while the stones roll
        AttributeInstance legs = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (legs != null) {
            // Capped at 1.0 so the multiplier never drives speed below zero; the default 0.9
            // leaves 10% speed.
            AttributeModifier root = new AttributeModifier(ROOT, -Math.min(1.0, p.number("root", 0.9)), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            legs.addOrUpdateTransientModifier(root);
            // only this cast's root is removed; a newer cast's root stays until its own lifetime ends
            GearTasks.later(level, lifetime, () -> { if (legs.getModifier(ROOT) == root) legs.removeModifier(ROOT); });
        }

        TimeWells.cue(level, at, StarGearCuePayload.millstone(at, spokes, echo, (float) radius, (float) speed, level.getGameTime(), color));
        GearFx.burst(level, at.add(0, 0.1, 0), "ring", color, 2.2f, 1, 0, 0);
        GearFx.burst(level, at.add(0, 0.3, 0), "grit", 0x8F7557, 1.2f, 18, 0.8, 0.12);
        GearFx.sound(level, at, ModSounds.of("act.gear.millstone"), 0.9f, 0.5f);
        GearFx.sound(level, at, ModSounds.layer(SoundEvents.GRINDSTONE_USE), 1.0f, 0.6f);
        GearFx.sound(level, at, p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    // one ring: the stones roll out to the radius and back, each foe can be hit once on the way out and once on the way back
    private static void roll(Cast cast, Vec3 at, int spokes, double radius, double speed, double offset, int delay, int color) {
        ServerLevel level = cast.level();
        Params p = cast.params();
        // Damage, slow and lift are read once per ring, not per tick.
        float damage = p.decimal("damage", 6.0f);
        int slow = p.whole("slow", 40);
        double lift = p.number("lift", 0.30);

        int run = (int) Math.ceil(radius / speed);
        // Each spoke remembers its last ground height, starting at the centre's. The next search
        // starts from there, so a spoke follows slopes step by step and keeps its old height when
        // no ground is found.
        double[] along = new double[spokes];
        Arrays.fill(along, at.y);
        // Separate sets for the outward and return passes let the same foe be hit once in each
        // direction.
        Set<Integer> outward = new HashSet<>();
        Set<Integer> again = new HashSet<>();

        // Ticks 0 through 2 * run, with tick run counted as outward.
        for (int t = 0; t <= run * 2; t++) {
            final int tick = t;
            GearTasks.later(level, delay + t, () -> {
                // Outward the reach is tick * speed; on the way back it is radius minus (tick -
                // run) * speed, floored at 0. With speed 0.45 and run 16, tick 16 reaches 7.2,
                // tick 17 gives 6.55, and tick 32 gives 0.
                double reach = tick <= run ? tick * speed : Math.max(0, radius - (tick - run) * speed);
                Set<Integer> struck = tick <= run ? outward : again;
                // The lowest spoke sets the bottom of the search box, so foes on lower ground are
                // still found; the top stays 2.5 above the centre.
                double deepest = at.y;
                for (int s = 0; s < spokes; s++) {
                    double angle = offset + s * Math.PI * 2 / spokes;
                    Vec3 floor = cast.ground(at.x + Math.cos(angle) * reach, along[s], at.z + Math.sin(angle) * reach, 2, 3);
                    if (floor != null) along[s] = floor.y;
                    deepest = Math.min(deepest, along[s]);
                }
                AABB band = new AABB(at.x - reach - 1, deepest - 0.5, at.z - reach - 1, at.x + reach + 1, at.y + 2.5, at.z + reach + 1);
                for (LivingEntity foe : Strike.foes(level, cast.player(), band)) {
                    // A foe counts when its horizontal distance from the centre is within 1 block
                    // of the reach. The set is only updated for foes on the ring, and a false add
                    // means it was already hit in this direction.
                    double off = Math.abs(foe.position().subtract(at).horizontalDistance() - reach);
                    if (off > 1.0 || !struck.add(foe.getId())) continue;
                    Vec3 away = foe.position().subtract(at);
                    Vec3 sideways = new Vec3(away.x, 0, away.z);
                    // The shove is 0.35 outward on the way out and inward on the way back, and
                    // zero for a foe at the centre.
                    Vec3 shove = sideways.lengthSqr() < 1.0e-4 ? Vec3.ZERO : sideways.normalize().scale(tick <= run ? 0.35 : -0.35);
                    cast.hurt(foe, damage);
                    // Slowness II for slow ticks, 40 by default; none when slow is 0.
                    if (slow > 0) foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slow, 1, false, false, true), cast.player());
                    // One minus the knockback resistance, capped at 1, scales both shove and lift.
                    // For example, resistance 0.5 halves the default lift to 0.15, and full
                    // resistance stops all movement.
                    double resist = 1.0 - Math.min(1.0, foe.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                    foe.setDeltaMovement(foe.getDeltaMovement().add(shove.x * resist, lift * resist, shove.z * resist));
                    foe.syncVelocity = true;
                    foe.needsSync = true;
                    GearFx.burst(level, foe.position().add(0, foe.getBbHeight() * 0.5, 0), "grit", 0x8F7557, 1.2f, 10, 0.35, 0.14);
                    GearFx.burst(level, foe.position().add(0, foe.getBbHeight() * 0.5, 0), "spark", color, 0.9f, 4, 0.3, 0.08);
                    GearFx.sound(level, foe.position(), ModSounds.layer(SoundEvents.STONE_BREAK), 0.8f, 0.6f);
                }
                // Sounds mark the turn at tick run and the stones' return at tick 2 * run.
                if (tick == run) GearFx.sound(level, at, ModSounds.layer(SoundEvents.GRINDSTONE_USE), 0.8f, 0.8f);
                if (tick == run * 2) {
                    GearFx.burst(level, at.add(0, 0.4, 0), "grit", 0x8F7557, 1.1f, 14, 0.5, 0.1);
                    GearFx.sound(level, at, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.7f, 0.7f);
                }
            });
        }
    }
}
