/*
 * Schedules one task per frame of a cast. Each task re-traces the wielder's line of sight, moves a
 * single beam entity along it and, every period frames, damages the nearest foes on the ray. The
 * Ray instance is shared by all those tasks and carries the beam, the pulse counter and the
 * per-target streaks between them. Once over is set, the remaining tasks do nothing. Streaks raise
 * pulse damage and also the heat that blends the beam toward the hot colour.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holds a {@link BossBeam} along the wielder's line of sight, re-aimed every tick for the cast's
 * duration. Foes on the ray are struck in periodic pulses; a target held across consecutive pulses
 * takes increasing damage up to a cap, and the beam's colour heats up with the longest streak.
 */
public final class BeamAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel level = cast.level();
        // Frames run from 0 to duration - 1, one task each; the floor of 10 keeps short or
        // negative settings from giving an empty cast.
        int duration = Math.max(10, params.whole("duration", 50));

        Ray ray = new Ray(cast);
        for (int tick = 0; tick < duration; tick++) {
            final int frame = tick;
            // The task at delay tick runs frame tick; the copy into a final local lets the lambda
            // capture it.
            GearTasks.later(level, tick, () -> ray.tick(frame, duration));
        }
        GearFx.sound(level, cast.player().position(), ModSounds.of("act.gear.beam"), 0.8F, 1.6F);
        GearFx.sound(level, cast.player().position(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0F, 1.4F);
        GearFx.sound(level, cast.player().position(), params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /** One held beam: its visual entity plus the per-target hold streaks for this cast. */
    private static final class Ray {
        private final Cast cast;
        /** uuid → {consecutive pulses on this target, the pulse index it was last struck on}. */
        private final Map<UUID, int[]> streak = new HashMap<>();
        /**
         * Created on the first drawn frame, and recreated if the entity is removed while frames
         * are still running.
         */
        private @Nullable BossBeam beam;
        /**
         * Pulses fired so far; the first pulse makes it 1, and streak entries compare against it.
         */
        private int pulses;
        /**
         * Set when the player drops out or the last frame ends, so later scheduled tasks return at
         * once.
         */
        private boolean over;

        private Ray(Cast cast) {
            this.cast = cast;
        }

        private void tick(int frame, int duration) {
            ServerPlayer player = cast.player();
            ServerLevel level = cast.level();
            if (over) return;
            // Switching the main hand away from the cast's weapon ends the ray.
            boolean wielded = cast.weapon().isEmpty() || player.getMainHandItem().getItem() == cast.weapon().getItem();
            // Dying, changing level or switching weapon fades the beam and skips all later frames,
            // including their pulses and the end effects.
            if (!player.isAlive() || player.level() != level || !wielded) {
                over = true;
                if (beam != null) beam.fade();
                return;
            }

            Params params = cast.params();
            double range = params.number("range", 24.0);
            double half = params.number("width", 0.4);
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();

            // The ray ends at the first block in the line of sight, else at full reach.
            BlockHitResult block = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            boolean blocked = block.getType() != HitResult.Type.MISS;
            Vec3 tip = blocked ? block.getLocation() : eye.add(look.scale(range));

            List<Hit> struck = new ArrayList<>();
            // The search box covers the whole segment padded by the half-width plus a block. Each
            // foe's own box, grown by the half-width, is then clipped against the segment, so only
            // foes the ray passes through count, recorded at the entry point.
            for (LivingEntity foe : Strike.foes(level, player, new AABB(eye, tip).inflate(half + 1.0))) {
                AABB box = foe.getBoundingBox().inflate(half);
                box.clip(eye, tip).ifPresent(at -> struck.add(new Hit(foe, at)));
            }
            // Nearest first, so the pierce limit keeps the foes closest to the eye.
            struck.sort(Comparator.comparingDouble(h -> h.at().distanceToSqr(eye)));
            // A pierce of 0 hits one foe and 2 hits three; the floor keeps at least one.
            int pierce = Math.max(1, params.whole("pierce", 0) + 1);
            List<Hit> hit = struck.subList(0, Math.min(pierce, struck.size()));
            // Once the pierce limit is reached, the beam stops at the last target hit.
            boolean capped = hit.size() == pierce;
            if (capped) tip = hit.getLast().at();

            // The hold code is 2 when the end is set by a foe, 1 by a block and 0 at full range.
            draw(eye, look, tip, frame, capped ? 2 : blocked ? 1 : 0);
            int period = Math.max(2, params.whole("period", 5));
            // With the default period of 5, pulses fire on frames 4, 9, 14 and so on, so a
            // 50-frame cast pulses ten times.
            if (frame % period == period - 1) pulse(hit);
            if (frame == duration - 1) {
                GearFx.burst(level, tip, "ring", cast.color(0xF4FBFF), 0.8F, 1, 0.0, 0.0);
                GearFx.sound(level, tip, ModSounds.of("act.gear.beam.end"), 0.7F, 1.5F);
                if (beam != null) beam.fade();
                over = true;
            }
        }

        /** Holding a target drives the charge up toward its cap; it empties on the first missed pulse. */
        private double heat() {
            Params params = cast.params();
            double focus = Math.max(0.001, params.number("focus", 0.3));
            double cap = Math.max(1.0, params.number("cap", 3.0));
            // Consecutive pulses needed to reach the damage cap.
            double peak = Math.max(1.0, (cap - 1.0) / focus);
            // Only the longest current streak counts, and an empty map gives 0. With the defaults
            // peak is (3 - 1) / 0.3 ≈ 6.67, so a streak of 3 gives heat 0.45 and a streak of 7 or
            // more gives 1.
            int best = streak.values().stream().mapToInt(state -> state[0]).max().orElse(0);
            return Math.min(1.0, best / peak);
        }

        private void draw(Vec3 eye, Vec3 look, Vec3 tip, int frame, int hold) {
            ServerLevel level = cast.level();
            Params params = cast.params();
            Vec3 side = look.cross(UP);
            // When looking almost straight up or down the cross product nearly vanishes, so a
            // fixed x axis is used instead of normalising it.
            side = side.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            // Start slightly ahead of the eye, off to the side and below.
            Vec3 origin = eye.add(look.scale(0.8)).add(side.scale(0.4)).add(0.0, -0.2, 0.0);

            double heat = heat();
            // Heat 0 keeps the cast colour and heat 1 gives the hot colour; hot text that fails to
            // parse uses 0xFFD27A.
            int color = blend(cast.color(0xF4FBFF), color(params.text("hot", "#ffd27a"), 0xFFD27A), heat);
            if (beam == null || beam.isRemoved()) {
                beam = BossBeam.spawn(level, origin, params.text("look", "prism"), color,
                        params.decimal("look_width", 0.45F));
            }
            beam.tint(color);
            beam.aim(origin, null, tip, hold | 0x10);

            // A heated ray gets a spiral of sparks around it.
            Vec3 span = tip.subtract(eye);
            double reach = span.length();
            // Only on even frames and for rays longer than 3 blocks, since the sparks start 2.5
            // blocks out.
            if (heat > 0.0 && frame % 2 == 0 && reach > 3.0) {
                Vec3 dir = span.scale(1.0 / reach);
                Vec3 sx = dir.cross(UP);
                sx = sx.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : sx.normalize();
                // sx and sy are a unit basis perpendicular to the ray, so each spark sits on a
                // circle of radius spin around it.
                Vec3 sy = sx.cross(dir).normalize();
                double spin = 0.12 + 0.22 * heat;
                for (double dist = 2.5; dist < reach; dist += 0.7) {
                    // The angle grows with distance and with frame, so the spiral turns over time;
                    // the hue cycles the same way.
                    double turn = dist * 2.2 + frame * 0.5;
                    Vec3 ring = eye.add(dir.scale(dist))
                            .add(sx.scale(Math.cos(turn) * spin))
                            .add(sy.scale(Math.sin(turn) * spin));
                    level.sendParticles(GearFx.particle("spark",
                            Mth.hsvToRgb((float) ((dist * 0.11 + frame * 0.02) % 1.0), 0.55F, 1.0F) & 0xFFFFFF, 0.6F),
                            ring.x, ring.y, ring.z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            if (frame % 3 == 0) {
                // One to four particles, rising with heat: heat 0.5 gives 1 + round(1.5) = 3.
                GearFx.burst(level, tip, cast.particle("prism"), color, 0.9F, 1 + (int) Math.round(heat * 3.0), 0.12, 0.08);
            }
        }

        private void pulse(List<Hit> hit) {
            ServerLevel level = cast.level();
            Params params = cast.params();
            // Raised before the loop so targets struck now record the new value.
            pulses++;
            float base = params.decimal("damage", 1.5F);
            double step = params.number("focus", 0.3);
            double cap = Math.max(1.0, params.number("cap", 3.0));
            for (Hit strike : hit) {
                LivingEntity target = strike.target();
                // A new entry's last pulse of -10 never equals pulses - 1, because pulses is at
                // least 1 here, so a first hit has streak 0.
                int[] state = streak.computeIfAbsent(target.getUUID(), id -> new int[]{0, -10});
                // Trace with the defaults: pulse 1 gives streak 0 and damage 1.5; pulse 2 gives
                // streak 1, scale 1.3 and damage 1.95; from streak 7 the scale is held at 3,
                // damage 4.5.
                state[0] = state[1] == pulses - 1 ? state[0] + 1 : 0;
                state[1] = pulses;
                double scale = Math.min(cap, 1.0 + step * state[0]);
                // Velocity is saved before hurt and restored after it, which cancels the damage
                // knockback.
                Vec3 coast = target.getDeltaMovement();
                cast.hurt(target, (float) (base * scale));
                target.setDeltaMovement(coast); // the beam does not knock back
                cast.afflict(target);
                int color = cast.color(0xF4FBFF);
                GearFx.burst(level, strike.at(), "spark", color, 1.0F, 3 + state[0], 0.15, 0.1);
                GearFx.sound(level, strike.at(), ModSounds.of("act.gear.beam.burn"), 0.7F,
                        (float) Math.min(2.0, 0.9 + 0.12 * state[0]));
            }
            // Drops every target not struck on this pulse, so one missed pulse resets its streak
            // and it stops adding heat.
            streak.values().removeIf(state -> state[1] < pulses);
        }
    }

    /**
     * A struck foe and the point where the ray enters its widened box, used for sorting, the
     * capped tip and the effects.
     */
    private record Hit(LivingEntity target, Vec3 at) {}

    /**
     * Accepts hex digits with or without a leading '#' and keeps the low 24 bits; text that fails
     * to parse gives the fallback.
     */
    private static int color(String text, int fallback) {
        try {
            return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16) & 0xFFFFFF;
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    /**
     * Rounded per-channel linear mix. At 0.5 between 0xF4FBFF and 0xFFD27A, red 249.5 becomes 250,
     * green 230.5 becomes 231 and blue 188.5 becomes 189, giving 0xFAE7BD.
     */
    private static int blend(int cold, int hot, double progress) {
        return ((int) Math.round(Mth.lerp(progress, (cold >> 16) & 0xFF, (hot >> 16) & 0xFF)) << 16)
                | ((int) Math.round(Mth.lerp(progress, (cold >> 8) & 0xFF, (hot >> 8) & 0xFF)) << 8)
                | (int) Math.round(Mth.lerp(progress, cold & 0xFF, hot & 0xFF));
    }

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
}
