package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Links the nearest visible foes to the player for a while. Each pulse damages and freezes the linked foes and heals
 * the player by {@code heal} per link. A link snaps when its foe dies, leaves the level, moves out of snap range or
 * out of sight.
 */
public final class SiphonAbility implements Ability {

    @Override
    public boolean cast(Cast c) {
        Params p = c.params();
        ServerLevel level = c.level();
        ServerPlayer player = c.player();
        double range = p.number("range", 10.0);
        // Stream.toList() is unmodifiable, so it is copied because Draw adds and removes links. A
        // count of 0 or less still links the nearest foe.
        List<LivingEntity> links = new ArrayList<>(candidates(c, range, List.of()).stream()
                .limit(Math.max(1, p.whole("count", 3))).toList());
        // The cast fails when no foe is in range and in sight.
        if (links.isEmpty()) return false;
        // Floors keep the bind at least 20 ticks long and pulses at least 5 ticks apart.
        int duration = Math.max(20, p.whole("duration", 80));
        int every = Math.max(5, p.whole("period", 20));
        Draw draw = new Draw(c, links);
        // Schedules one upkeep per tick, 0 through duration inclusive. Defaults give 81 calls,
        // with pulses at 20, 40, 60 and 80. Once the bind is over, the remaining calls return at
        // once.
        for (int t = 0; t <= duration; t++) {
            // The lambda needs an effectively final copy of the loop counter.
            int tick = t;
            GearTasks.later(level, t, () -> draw.tick(tick, every, duration));
        }
        Vec3 mouth = player.position().add(0, 1, 0);
        int soulColor = c.color(0x5FD8E8);
        GearFx.burst(level, mouth, c.particle("soul"), soulColor, 1.0f, 10, 0.4, 0.04);
        GearFx.burst(level, player.position().add(0, 0.15, 0), "ring", soulColor, 1.2f, 1, 0, 0);
        GearFx.sound(level, player.position(), ModSounds.of("act.gear.siphon"), 1.4f, 0.6f);
        GearFx.sound(level, player.position(), "minecraft:block.respawn_anchor.deplete", 0.8f, 1.4f);
        GearFx.sound(level, player.position(), p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    /**
     * Foes within range that the player can see, nearest first. Anything already linked is excluded so a relink picks
     * a fresh one.
     */
    private static List<LivingEntity> candidates(Cast c, double range, List<LivingEntity> leashed) {
        ServerPlayer player = c.player();
        // The box reaches only 0.6 of the range vertically: 10 blocks sideways but 6 up or down.
        // The distance check then trims its corners.
        AABB box = player.getBoundingBox().inflate(range, range * 0.6, range);
        // Ordering by squared distance gives the same order as true distance.
        return Strike.foes(c.level(), player, box).stream()
                .filter(e -> !leashed.contains(e)
                        && e.distanceTo(player) <= range
                        && player.hasLineOfSight(e))
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .toList();
    }

    /**
     * The tether and bursts anchor at 55% of the bounding-box height.
     */
    private static Vec3 chest(LivingEntity mob) {
        return mob.position().add(0, mob.getBbHeight() * 0.55, 0);
    }

    /** One live bind: the upkeep ticker for a set of linked targets. */
    private static final class Draw {
        private final Cast c;
        private final List<LivingEntity> links;

        /**
         * Set once and never cleared; after that every scheduled tick does nothing.
         */
        private boolean over;

        private Draw(Cast c, List<LivingEntity> links) {
            this.c = c;
            this.links = links;
        }

        private void tick(int tick, int every, int duration) {
            if (over) return;
            ServerPlayer player = c.player();
            ServerLevel level = c.level();
            // If the player dies or changes level, the bind ends silently with no closing effects.
            if (!player.isAlive() || player.level() != level) {
                over = true;
                return;
            }
            Params p = c.params();
            double range = p.number("range", 10.0);
            // Snap distance is never below range. With range 10 and snap 1.3, a foe linked at 10
            // blocks can drift to 13 before snapping.
            double snap = range * Math.max(1.0, p.number("snap", 1.3));
            int soulColor = c.color(0x5FD8E8);

            // Drop broken links; a snapped link frosts its target and, with relink, picks the nearest fresh foe.
            for (LivingEntity mob : new ArrayList<>(links)) {
                // Dead, removed or departed foes drop without effects; only foes that drift off or
                // break sight get the frost and snap sound.
                boolean gone = !mob.isAlive() || mob.isRemoved() || mob.level() != level;
                if (!gone && mob.distanceTo(player) <= snap && player.hasLineOfSight(mob)) continue;
                links.remove(mob);
                if (!gone) {
                    GearFx.burst(level, chest(mob), "frost", soulColor, 1.0f, 8, 0.3, 0.06);
                    GearFx.sound(level, mob.position(), ModSounds.of("act.gear.siphon.snap"), 0.6f, 1.6f);
                }
                // Relinking searches the normal range, not snap range, and skips current links.
                // Each removal adds at most one foe, so the link count never grows. A foe added
                // here is first checked next tick.
                if (p.flag("relink")) {
                    candidates(c, range, links).stream().findFirst().ifPresent((next) -> {
                        links.add(next);
                        GearFx.sound(level, next.position(), ModSounds.layer(SoundEvents.SOUL_ESCAPE), 1.0f, 0.8f);
                    });
                }
            }
            // Losing every link ends the bind early with a burst at the player.
            if (links.isEmpty()) {
                over = true;
                GearFx.burst(level, player.position().add(0, 1, 0), "frost", soulColor, 1.0f, 8, 0.4, 0.05);
                return;
            }
            // Tether particles from each link to the player (every 2 ticks).
            if (tick % 2 == 0) {
                for (LivingEntity mob : links) stream(mob, tick);
            }

            // Sustained drain.
            if (tick > 0 && tick % every == 0) pulse();

            // No tick is scheduled past duration, so this closing burst marks the natural end.
            if (tick == duration) {
                for (LivingEntity mob : links) GearFx.burst(level, chest(mob), "frost", soulColor, 1.0f, 6, 0.25, 0.05);
                GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.SOUL_ESCAPE), 0.8f, 1.4f);
            }
        }

        /**
         * A wavy tether of particles from a target to the player. The wave moves with the tick and fades out at both
         * ends; every 6 ticks a soul particle is launched toward the player.
         */
        private void stream(LivingEntity mob, int tick) {
            ServerLevel level = c.level();
            ServerPlayer player = c.player();
            Vec3 from = chest(mob);
            Vec3 to = chest(player);
            Vec3 span = to.subtract(from);
            double length = span.length();
            // Skipping near-zero spans keeps the division below safe. It also guarantees at least
            // one section, since 0.5 / 0.45 truncates to 1.
            if (length < 0.5) return;
            Vec3 dir = span.scale(1.0 / length);
            // This is the horizontal perpendicular. For a straight-up or straight-down span it is
            // nearly zero, so world X is used instead.
            Vec3 across = new Vec3(-dir.z, 0, dir.x);
            Vec3 side = across.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : across.normalize();
            int soulColor = c.color(0x5FD8E8);
            // One node per 0.45 blocks: a 9-block span gives 20 sections.
            int sections = (int) (length / 0.45);
            // Spans shorter than 1.6 draw only the node at the target.
            double reach = Math.max(0.0, length - 1.6); // the tether stops short of the player
            for (int section = 0; section <= sections; section++) {
                double along = length * section / sections;
                if (along > reach) break;
                // Subtracting tick * 0.6 makes the wave crest travel along the tether over time.
                double phase = (along * 1.7) - tick * 0.6;
                // The second sine is zero at both ends, so the 0.18 sway tapers to nothing at
                // target and player.
                double bend = 0.18 * Math.sin(phase) * Math.sin(Math.PI * along / length);
                Vec3 node = from.add(dir.scale(along))
                        .add(side.scale(bend))
                        .add(0, bend * 0.6, 0); // a gentle vertical swell
                level.sendParticles(GearFx.particle("mote", soulColor, 0.9f),
                        node.x, node.y, node.z, 1, 0, 0, 0, 0);
            }
            // A single soul particle drifts target→player.
            if (tick % 6 == 0) {
                // Starts 0.6 from the target, or nearer when the tether is shorter.
                Vec3 head = from.add(dir.scale(Math.min(reach, 0.6)));
                // With a count of 0, vanilla treats the offsets as a direction and 0.35 as speed,
                // so the particle flies toward the player.
                level.sendParticles(GearFx.particle(c.particle("soul"), soulColor, 1.0f),
                        head.x, head.y, head.z, 0, dir.x, dir.y, dir.z, 0.35);
            }
        }

        private void pulse() {
            ServerLevel level = c.level();
            ServerPlayer player = c.player();
            Params p = c.params();
            int soulColor = c.color(0x5FD8E8);
            float heal = p.decimal("heal", 1.0f);
            int frost = p.whole("freeze", 60);
            float give = 0;
            for (LivingEntity mob : new ArrayList<>(links)) {
                Vec3 hang = mob.getDeltaMovement(); // restored after the hit so it causes no knockback
                c.hurt(mob, p.decimal("damage", 2.0f));
                mob.setDeltaMovement(hang);
                if (frost > 0 && mob.canFreeze()) {
                    mob.clearFire();
                    // Each pulse adds frost ticks, capped at the freeze threshold plus frost. With
                    // a threshold of 140 and frost 60, it climbs 60, 120, 180, then holds at 200.
                    mob.setTicksFrozen(Math.min(mob.getTicksRequiredToFreeze() + frost, mob.getTicksFrozen() + frost));
                }
                c.afflict(mob);
                GearFx.burst(level, chest(mob), "frost", soulColor, 1.1f, 6, 0.25, 0.05);
                GearFx.burst(level, chest(mob), c.particle("soul"), soulColor, 1.0f, 2, 0.2, 0.02);
                // Healing is counted per link whether or not the hit landed: 3 links at heal 1.0
                // restore 3.
                give += heal;
            }
            // Nothing is healed when heal is zero or negative, or when no links remain.
            if (give > 0) {
                player.heal(give);
                GearFx.burst(level, player.position().add(0, 0.2, 0), "ring", soulColor, 0.9f, 1, 0, 0);
                GearFx.burst(level, player.position().add(0, 0.6, 0), "heal", soulColor, 0.9f,
                        Math.max(1, (int) give), 0.35, 0.02);
            }
            GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE), 0.5f, 1.5f);
        }
    }
}
