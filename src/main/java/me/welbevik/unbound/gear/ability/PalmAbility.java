/*
 * Swirls flame points around the caster. Damage runs on the server, while clients receive a cue to
 * draw the palm. cast queues one task every STEP ticks from 2 to stand, plus an optional nova at
 * stand + 1. Each task checks gone first and does nothing if the caster has left. The strike tasks
 * recompute each point with star from the caster's current position. All tasks of one cast share
 * the recent map, which holds each target's last hit in game ticks. The cue carries the same
 * parameters and the cast's game time so the drawn points can follow the same star formula.
 */
package me.welbevik.unbound.gear.ability;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Palm — points of flame circle the caster, and every two ticks each one
 * strikes the foes it touches, burning them. Shaded targets take extra
 * damage and are knocked back. An optional nova closes the cast.
 *
 * <p>The server only schedules the hits; the visuals are sent to clients
 * as a {@link StarGearCuePayload}.
 */
public final class PalmAbility implements Ability {
    /** {@link StarGearCuePayload} kind for this ability */
    public static final int CUE = 140;
    /** ticks between the palm's strikes */
    private static final int STEP = 2;

    @Override
    public boolean cast(Cast c) {
        Params p = c.params();
        ServerLevel level = c.level();
        ServerPlayer player = c.player();

        // count is kept in 1..4. With the default stand of 200, the loop below queues 100 strike
        // tasks.
        int count = Mth.clamp(p.whole("count", 1), 1, 4);
        float radius = p.decimal("radius", 3.0f);
        float height = p.decimal("height", 1.1f);
        float speed = p.decimal("speed", 9.0f);
        int stand = Math.max(20, p.whole("stand", 200));
        float size = p.decimal("size", 1.1f);
        float damage = p.decimal("damage", 5f);
        int rehit = p.whole("rehit", 12);
        float bane = p.decimal("bane", 2.5f);
        float nova = p.decimal("nova", 0f);
        float novaDamage = p.decimal("nova_damage", 8f);

        int color = c.color(0xFFE6A8);
        String strike = c.particle("ember");
        long epoch = level.getGameTime();
        Map<UUID, Long> recent = new HashMap<>();

        // ---- the strikes ------------------------------------------------
        for (int t = STEP; t <= stand; t += STEP) {
            // The lambda cannot capture the changing t, so each task keeps its own copy of the
            // step.
            final int step = t;
            GearTasks.later(level, t, () -> {
                if (gone(player, level)) return;
                for (int i = 0; i < count; i++) {
                    Vec3 at = star(player.position(), step, i, count, radius, height, speed);
                    for (LivingEntity target : Strike.foes(level, player,
                            new AABB(at, at).inflate(size))) {
                        Long last = recent.get(target.getUUID());
                        // Times are game ticks from epoch. With rehit 12, a target hit at step 4
                        // is skipped until step 16; rehit is not clamped, so a value of 2 or less
                        // allows a hit on every task.
                        if (last != null && epoch + step - last < rehit) continue;
                        // The cooldown is recorded before hurt is tried, so a hit that hurt
                        // refuses still starts the cooldown.
                        recent.put(target.getUUID(), epoch + (long) step);
                        boolean bright = DawnAbility.shade(target);
                        // When shade is true the damage is multiplied by bane (5 × 2.5 = 12.5 with
                        // the defaults). If hurt returns false, the burn, knockback and effects
                        // are skipped.
                        if (!c.hurt(target, bright ? damage * bane : damage)) continue;
                        c.burn(target);
                        if (bright) Strike.knock(target, player.position(), 0.7, 0.2);
                        Vec3 head = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
                        GearFx.burst(level, head, strike, color, 1.1f, bright ? 12 : 7, 0.35, 0.09);
                        GearFx.sound(level, head, ModSounds.layer(
                                SoundEvents.FIRECHARGE_USE), 0.5f, 1.7f);
                    }
                }
            });
        }

        // ---- the closing nova -------------------------------------------
        if (nova > 0f) {
            GearTasks.later(level, stand + 1, () -> {
                if (gone(player, level)) return;
                Vec3 at = player.position().add(0.0, height, 0.0);
                for (LivingEntity target : Strike.foes(level, player,
                        new AABB(at, at).inflate(nova))) {
                    // The box is centred at height above the feet, but this distance check is
                    // measured from the feet and allows 0.5 of slack beyond nova.
                    if (target.position().distanceTo(player.position()) > nova + 0.5) continue;
                    if (c.hurt(target, DawnAbility.shade(target)
                            ? novaDamage * bane : novaDamage)) {
                        c.burn(target);
                        Strike.knock(target, player.position(), 0.6, 0.25);
                    }
                }
                GearFx.ring(level, at, nova * 0.6, strike, color, 1.2f, 18);
                GearFx.sound(level, at, ModSounds.of("act.gear.palm"), 1.0f, 0.8f);
            });
        }

        // ---- the view: clients draw the palm from this cue --------------
        Vec3 at = player.position();
        TimeWells.cue(level, at, new StarGearCuePayload(PalmAbility.CUE, player.getId(), count, color,
                radius, stand, speed, height, nova, epoch, ""));

        GearFx.sound(level, at, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.8f, 1.7f);
        GearFx.sound(level, at, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0f, 1.4f);
        GearFx.sound(level, at, p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    /**
     * True when the caster is removed, dead, on another level or disconnected; every queued task
     * returns early in that case.
     */
    private static boolean gone(ServerPlayer player, ServerLevel level) {
        return player.isRemoved() || !player.isAlive() || player.level() != level
                || player.hasDisconnected();
    }

    /** where strike {@code i} is laid at tick {@code t} */
    public static Vec3 star(Vec3 player, float t, int i, int count, float radius, float height, float speed) {
        // The angle in degrees is t × speed plus an even share of 360 for strike i; Math.max
        // guards against count 0. At t 4, speed 9, i 1 and count 2, that is 36 + 180 = 216°.
        float turn = (t * speed + i * 360f / Math.max(1, count)) * Mth.DEG_TO_RAD;
        // The radius ramps from 15% to full by t = 8, so t 2 gives 0.25 and t 4 gives 0.5. Height
        // bobs ±0.18, with each strike at a different phase.
        float howFar = Mth.clamp(t / 8f, 0.15f, 1f);
        return player.add(Mth.cos(turn) * radius * howFar,
                height + 0.18f * Mth.sin(t * 0.17f + i * 2.1f),
                Mth.sin(turn) * radius * howFar);
    }
}
