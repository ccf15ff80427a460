/*
 * Casts one or more lines of delayed lava eruptions running out from the player along the facing.
 * cast refuses when the player stands in water or rain. It then walks each line column by column,
 * snapping each column to ground near the previous one. For every foot it finds it records a
 * Pillar cue, and it schedules erupt for each dry foot after a staggered delay. show sends the
 * whole pillar list to nearby players in one payload. erupt and simmer later apply damage on the
 * server. All eruptions of one cast share one struck set, so the burst hits each entity at most
 * once, while pool ticks from simmer are not limited that way.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.network.PlumeCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lava plumes erupting in lines away from the caster along their facing.
 */
public final class PlumeAbility implements Ability {

    /** Players within this distance receive the plume cue. */
    private static final double SEEN = 96.0;

    @Override
    public boolean cast(Cast cast) {
        var params = cast.params();
        var level = cast.level();
        var player = cast.player();
        var origin = player.position();
        var facing = cast.facing();

        // Water or rain cancels the cast. Feet or chest both count.
        if (quenched(level, origin.add(0, 0.4, 0)) || quenched(level, origin.add(0, 1.4, 0))) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("message.unbound.plume.quenched"));
            var hiss = player.getEyePosition().add(facing.scale(1.2)).subtract(0, 0.5, 0);
            GearFx.burst(level, hiss, "steam", 0xE8E8E8, 0.7f, 3, 0.2, 0.02);
            GearFx.sound(level, hiss, ModSounds.layer(SoundEvents.LAVA_EXTINGUISH), 0.7f, 1.3f);
            return false;
        }

        int count = Math.max(1, params.whole("count", 8));
        double length = Math.max(2.0, params.number("length", 10.0));
        double start = params.number("start", 2.2);
        // Spaces the columns evenly from start to length. With count 8, length 10 and start 2.2
        // the gap is 7.8 / 7 ≈ 1.114, so columns sit at 2.2, 3.31 and so on up to 10.0. With count
        // 1 the gap is 0 and the single column sits at start.
        double gap = count > 1 ? (length - start) / (count - 1) : 0;

        // Several lines spread in a fan around the facing.
        int lines = Math.max(1, params.whole("lines", 1));
        double fan = Math.toRadians(params.number("fan", 22.0));
        int warn = Math.max(1, params.whole("warn", 5));
        int stagger = Math.max(0, params.whole("delay", 2));

        var struck = new HashSet<UUID>();
        var pillars = new ArrayList<PlumeCuePayload.Pillar>();

        for (int line = 0; line < lines; line++) {
            // Centres the fan on the facing. With 3 lines and a 22° fan the angles are -22°, 0°
            // and +22°; a single line gets 0.
            double angle = (line - (lines - 1) / 2.0) * fan;
            // Rotates the horizontal part of the facing by angle about the vertical axis and drops
            // any vertical part.
            var bearing = new Vec3(
                    facing.x * Math.cos(angle) - facing.z * Math.sin(angle),
                    0,
                    facing.x * Math.sin(angle) + facing.z * Math.cos(angle));

            // Chain the eruptions: each geyser keys off where the last one broke the ground.
            double groundY = origin.y;
            for (int index = 0; index < count; index++) {
                var column = origin.add(bearing.scale(start + gap * index));
                // Starts each search at the previous foot's height, so a line follows slopes. The
                // first column with no ground ends that line, and later columns are not tried.
                var foot = cast.ground(column.x, groundY, column.z, 2, 4);
                if (foot == null) break;
                groundY = foot.y;

                // With warn 5 and delay 2, pillar 0 erupts after 5 ticks and pillar 3 after 11.
                int when = warn + index * stagger;
                // Grows linearly from 0.75 on the first pillar to 1.25 on the last; with count 1
                // it stays 0.75.
                float height = 0.75f + 0.5f * index / Math.max(1, count - 1);
                boolean wet = quenched(level, foot.add(0, 0.3, 0));

                // Offsets are relative to origin, and the payload also carries origin. Only a
                // pillar at index count - 1 is flagged last, so a line cut short by missing ground
                // has no last pillar.
                pillars.add(new PlumeCuePayload.Pillar(
                        (float) (foot.x - origin.x),
                        (float) (foot.y - origin.y),
                        (float) (foot.z - origin.z),
                        when, height, index == count - 1, wet));

                // A wet pillar is still shown but never erupts.
                if (wet) continue;
                GearTasks.later(level, when, () -> erupt(cast, foot, struck));
            }
        }

        // Happens only when the first column of every line found no ground. In that case nothing
        // is sent, scheduled or played.
        if (pillars.isEmpty()) return false;

        show(cast, origin, pillars);

        var core = origin.add(facing.scale(0.9));
        GearFx.burst(level, core.add(0, 0.1, 0), "ring", cast.color(0xFF8A2A), 1.2f, 1, 0, 0);
        GearFx.burst(level, core.add(0, 0.2, 0), "ember", cast.color(0xFF8A2A), 0.9f, 8, 0.3, 0.08);
        GearFx.crumbs(level, core, 12, 0.4);
        GearFx.sound(level, core, ModSounds.of("act.gear.plume"), 0.9f, 0.7f);
        GearFx.sound(level, core, ModSounds.layer(SoundEvents.BASALT_BREAK), 1.2f, 0.6f);
        GearFx.sound(level, core, ModSounds.layer(SoundEvents.LAVA_AMBIENT), 0.9f, 0.6f);
        return true;
    }

    /** Water or rain at the given point. */
    private static boolean quenched(ServerLevel level, Vec3 point) {
        // Tests the block containing the point for water fluid or rain.
        var pos = BlockPos.containing(point);
        return level.getFluidState(pos).is(FluidTags.WATER) || level.isRainingAt(pos);
    }

    /** Sends the pillar schedule to nearby players that can receive it. */
    private static void show(Cast cast, Vec3 origin, List<PlumeCuePayload.Pillar> pillars) {
        var params = cast.params();
        var payload = new PlumeCuePayload(
                origin, cast.color(0xFF8A2A), params.color("color2", 0xFFE6A8),
                Block.getId(GearFx.block(params.text("block", "unbound:semi_melt"))),
                Block.getId(GearFx.block(params.text("block2", "unbound:plume_basalt"))),
                params.decimal("width", 0.7f), params.decimal("height", 3.2f),
                Math.max(8, params.whole("stand", 16)),
                Math.max(0, params.whole("pool", 0)),
                (float) params.number("radius", 1.2),
                cast.particle("molten_drop"), pillars);

        for (var near : cast.level().players()) {
            // Compares squared distances, with a limit of 96² = 9216. canSend skips clients that
            // cannot receive this payload type.
            if (near.distanceToSqr(origin) < SEEN * SEEN && Services.NETWORK.canSend(near, PlumeCuePayload.TYPE)) {
                Services.NETWORK.sendToPlayer(near, payload);
            }
        }
    }

    /** Burst the crust: damage, knockback and fire to each foe once, then an optional lingering pool. */
    private static void erupt(Cast cast, Vec3 foot, Set<UUID> struck) {
        var level = cast.level();
        var params = cast.params();

        GearFx.sound(level, foot, params.text("sound", ""), 1.0f, 1.0f);

        double radius = params.number("radius", 1.2);
        float damage = params.decimal("damage", 6.0f);
        // Gathers candidates in a box 0.5 wider than radius and 3 blocks up and down. The check
        // below then narrows this to a cylinder.
        var blast = new AABB(foot, foot).inflate(radius + 0.5, 3.0, radius + 0.5);

        for (var living : Strike.foes(level, cast.player(), blast)) {
            // Widens radius by half the entity's width, so an entity touching the edge counts. For
            // example, radius 1.2 and width 0.6 give 1.5.
            if (Math.hypot(living.getX() - foot.x, living.getZ() - foot.z) > radius + living.getBbWidth() * 0.5) continue;
            // add returns false for a UUID already hit by an earlier eruption of this cast, on any
            // line.
            if (!struck.add(living.getUUID())) continue;
            cast.hurt(living, damage);
            Strike.knock(living, foot, params.number("push", 0.2), params.number("lift", 0.85));
            // A fire value of zero or less skips ignition.
            int burn = params.whole("fire", 100);
            if (burn > 0 && !living.fireImmune()) living.igniteForTicks(burn);
            cast.afflict(living);
        }

        // A lingering pool keeps scorching foes every ten ticks.
        int pool = params.whole("pool", 0);
        if (pool > 0) {
            int stand = Math.max(8, params.whole("stand", 16));
            // Ticks are counted from this eruption. With stand 16 and pool 40 the pool ticks at
            // 16, 26, 36 and 46. A pool of 0 or less schedules nothing.
            for (int at = stand; at < stand + pool; at += 10) {
                GearTasks.later(level, at, () -> simmer(cast, foot, radius));
            }
        }
    }

    private static void simmer(Cast cast, Vec3 foot, double radius) {
        var level = cast.level();
        var params = cast.params();
        // Checks again on every tick, so rain starting or water flowing in later stops the damage.
        if (quenched(level, foot.add(0, 0.3, 0))) return;
        float drip = params.decimal("pool_damage", 2.0f);
        // Pool candidates come from a box one block up and down, narrowed below to radius and to
        // 0.8 blocks of height.
        for (var living : Strike.foes(level, cast.player(), new AABB(foot, foot).inflate(radius, 1.0, radius))) {
            if (Math.hypot(living.getX() - foot.x, living.getZ() - foot.z) > radius) continue;
            if (Math.abs(living.getY() - foot.y) > 0.8) continue;
            cast.hurt(living, drip);
            // Half-strength burn, re-applied every drip.
            if (!living.fireImmune()) living.igniteForTicks(Math.max(40, params.whole("fire", 100) / 2));
        }
    }
}
