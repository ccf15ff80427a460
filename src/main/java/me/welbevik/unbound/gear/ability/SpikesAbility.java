/*
 * Schedules spike eruptions either in fanned lanes ahead of the player or in a ring around a
 * chosen foe. Each spike point is found on the ground at cast time, then gets warning glyphs every
 * two ticks until its own delay, after which erupt raises the shards and hits foes. Spikes later
 * in a lane or ring erupt later by a fixed step, so the line travels outward. All spikes of one
 * cast share a set of struck UUIDs, so each foe is damaged at most once per cast. cast returns
 * false when no point could be placed.
 */
package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Raises lines of crystal spikes along the facing direction, each after a short warning glyph; {@code under=true}
 * places them at and around the target instead.
 */
public final class SpikesAbility implements Ability {

    @Override
    public boolean cast(Cast c) {
        Params p = c.params();
        // Count, lines and warn are kept at one or more and delay at zero or more, so every spike
        // has a positive lead time.
        int count = Math.max(1, p.whole("count", 4));
        int lines = Math.max(1, p.whole("lines", 1));
        double gap = p.number("spacing", 1.7);
        double reach = p.number("start", 1.6);
        double fan = Math.toRadians(p.number("fan", 24.0));
        int warn = Math.max(1, p.whole("warn", 4));
        int wave = Math.max(0, p.whole("delay", 2));

        if (p.flag("under")) return under(c, count, warn, wave);

        Vec3 view = c.facing();
        Vec3 origin = c.player().position();
        Set<UUID> struck = new HashSet<>();
        boolean raised = false;
        for (int lane = 0; lane < lines; lane++) {
            // Lanes spread symmetrically around the view direction: three lanes with a fan of 24°
            // sit at −24°, 0° and +24°.
            double a = (lane - (lines - 1) / 2.0) * fan;
            // Rotates the view direction about the vertical axis by the lane angle, dropping any
            // vertical part.
            Vec3 dir = new Vec3(view.x * Math.cos(a) - view.z * Math.sin(a), 0,
                    view.x * Math.sin(a) + view.z * Math.cos(a));
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            // Each spike searches for ground from the previous spike's height, so a lane follows
            // slopes; the first failed search ends that lane.
            double terrain = origin.y;
            for (int i = 0; i < count; i++) {
                // Sideways jitter within ±0.25 blocks keeps a lane from looking ruler-straight.
                double wander = (c.level().getRandom().nextDouble() - 0.5) * 0.5;
                Vec3 want = origin.add(dir.scale(reach + i * gap)).add(side.scale(wander));
                Vec3 point = c.ground(want.x, terrain, want.z, 2, 4);
                if (point == null) break;
                terrain = point.y;
                raised = true;
                // With warn 4 and delay 2, spike 0 erupts at tick 4 and spike 3 at tick 10.
                int lead = warn + i * wave;
                // A glyph appears every 2 ticks until eruption: a lead of 6 gives glyphs at ticks
                // 0, 2 and 4.
                for (int w = 0; w < lead; w += 2) {
                    int remaining = lead - w;
                    GearTasks.later(c.level(), w, () -> warn(c, point, remaining));
                }
                // Only the last spike of each lane is marked so its sound is pitched lower.
                boolean crown = i == count - 1;
                GearTasks.later(c.level(), lead, () -> erupt(c, point, struck, crown));
            }
        }
        if (!raised) return false;
        GearFx.sound(c.level(), origin, ModSounds.of("act.gear.spikes"), 1.4f, 0.6f);
        GearFx.crumbs(c.level(), origin.add(view.scale(1.0)), 16, 0.5);
        return true;
    }

    private static boolean under(Cast c, int count, int warn, int wave) {
        Params p = c.params();
        // The current target is preferred, and otherwise the foe aimed at within reach (default
        // 12); with neither, nothing is cast.
        LivingEntity foe = c.target() != null ? c.target() : c.aimed(p.number("reach", 12.0));
        if (foe == null) return false;
        Vec3 gate = foe.position();
        double radius = p.number("ring", 1.4);
        double roll = c.level().getRandom().nextDouble() * Math.PI * 2;
        Set<UUID> struck = new HashSet<>();
        boolean raised = false;
        for (int i = 0; i < count; i++) {
            // Spike 0 sits on the foe; the rest are evenly spaced around the ring from a random
            // start, so count 4 puts spikes 1 to 3 at 0°, 120° and 240° past the roll.
            double a = roll + Math.PI * 2 * (i - 1) / Math.max(1, count - 1);
            Vec3 want = i == 0 ? gate : gate.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            Vec3 point = c.ground(want.x, gate.y, want.z, 2, 4);
            // Unlike the lanes, a failed ground search skips only that spike and the rest of the
            // ring is still tried.
            if (point == null) continue;
            raised = true;
            int lead = warn + i * wave;
            for (int w = 0; w < lead; w += 2) {
                int remaining = lead - w;
                GearTasks.later(c.level(), w, () -> warn(c, point, remaining));
            }
            boolean crown = i == count - 1;
            GearTasks.later(c.level(), lead, () -> erupt(c, point, struck, crown));
        }
        if (!raised) return false;
        GearFx.sound(c.level(), gate, ModSounds.of("act.gear.spikes"), 1.4f, 0.8f);
        GearFx.crumbs(c.level(), gate, 16, 0.6);
        return true;
    }

    private static void warn(Cast c, Vec3 point, int remaining) {
        ServerLevel level = c.level();
        int color = c.color(0xA9DCFA);
        GearFx.burst(level, point.add(0, 0.08, 0), "rune", color, 0.8f, 1, 0.25, 0);
        GearFx.crumbs(level, point, 2, 0.25);
    }

    /** The spike: raises crystal shards, hits each foe in the column once; the last of a line sounds lower. */
    private static void erupt(Cast c, Vec3 point, Set<UUID> struck, boolean crowning) {
        ServerLevel level = c.level();
        Params p = c.params();
        BlockState stone = GearFx.block(p.text("block", "minecraft:amethyst_block"));
        // Rise time is kept at 10 or more; the two side shards use 4 less.
        int rise = Math.max(10, p.whole("stand", 26));
        float thick = p.decimal("width", 0.8f);
        // Each spike's height varies randomly between 85% and 115% of the height parameter.
        float tall = p.decimal("height", 2.4f) * (0.85f + level.getRandom().nextFloat() * 0.3f);
        float spin = level.getRandom().nextFloat() * 360.0f;
        BossFx.shard(level, point, stone, thick, tall, spin,
                level.getRandom().nextFloat() * 10.0f, 45.0f, rise);
        // Two smaller shards lean out at 120° and 240° past the main spike's spin, set off by 0.55
        // of its width.
        for (int i = 0; i < 2; i++) {
            double a = Math.toRadians(spin + 120.0f + i * 120.0f);
            BossFx.shard(level, point.add(Math.cos(a) * thick * 0.55, 0, Math.sin(a) * thick * 0.55),
                    stone, thick * 0.55f, tall * (0.4f + level.getRandom().nextFloat() * 0.2f),
                    (float) Math.toDegrees(a) + 90.0f, 22.0f + level.getRandom().nextFloat() * 14.0f, 20.0f + i * 40.0f, rise - 4);
        }
        double radius = p.number("radius", 1.1);
        float harm = p.decimal("damage", 6.0f);
        int bog = p.whole("slow", 0);
        for (LivingEntity mob : Strike.foes(level, c.player(),
                new AABB(point, point).inflate(radius, 2.5, radius))) {
            // A foe counts if its horizontal distance is within the radius plus half its width;
            // the box already limits height to 2.5 blocks either way.
            if (Math.hypot(mob.getX() - point.x, mob.getZ() - point.z) > radius + mob.getBbWidth() * 0.5
                    || !struck.add(mob.getUUID())) continue;
            c.hurt(mob, harm);
            Strike.knock(mob, point, p.number("push", 0.35), p.number("lift", 0.8));
            // Slowness is applied only for a positive slow duration, crediting the player as its
            // source.
            if (bog > 0) mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, bog, p.whole("slow_level", 0)), c.player());
            String effect = p.text("effect", "");
            if (!effect.isEmpty()) {
                // An extra effect is looked up by its identifier; when the registry has no entry
                // the effect is skipped.
                var held = BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(effect)).orElse(null);
                if (held != null) mob.addEffect(new MobEffectInstance(held, p.whole("effect_ticks", 60), p.whole("effect_level", 0)), c.player());
            }
        }
        int color = c.color(0xA9DCFA);
        String burst = c.particle("shard");
        GearFx.burst(level, point.add(0, 0.8, 0), burst, color, 1.0f, 10, 0.3, 0.12);
        GearFx.burst(level, point.add(0, 0.2, 0), "ring", color, 0.8f, 1, 0, 0);
        GearFx.crumbs(level, point, 14, 0.35);
        // Pitch varies between 0.6 and 0.85, and the last spike of a lane or ring is pitched
        // another 0.15 lower.
        float pitch = 0.6f + level.getRandom().nextFloat() * 0.25f;
        GearFx.sound(level, point, ModSounds.of("act.gear.spikes.erupt"), 1.3f, pitch + (crowning ? -0.15f : 0));
        GearFx.sound(level, point, ModSounds.layer(SoundEvents.POINTED_DRIPSTONE_LAND), 0.9f, 0.7f);
        GearFx.sound(level, point, p.text("sound", ""), 1.0f, 1.0f);
    }
}
