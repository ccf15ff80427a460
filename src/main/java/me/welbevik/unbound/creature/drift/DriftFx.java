package me.welbevik.unbound.creature.drift;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Particle and sound effects for drifting creatures.
 */
final class DriftFx {
    /** Creatures farther than this from any player get no steady aura. */
    private static final double NEAR = 72.0;

    private DriftFx() {}

    /** The steady aura: a trail while moving, a glint burst on a full flash, frost flecks in mood 2, rear marks in mood 6. */
    static void tick(Creature ghost, Drifter drifter) {
        CreatureKind.Drift d = ghost.kind().drift();
        Level level = ghost.level();
        // No aura for kinds without drift settings, for dead creatures, or when no player is
        // within 72 blocks.
        if (d == null || !ghost.isAlive() || level.getNearestPlayer(ghost, NEAR) == null) return;
        RandomSource random = ghost.getRandom();
        CreatureKind.Trail trail = d.trail();
        byte mood = ghost.mood();

        // Motion this tick is the entity's own step plus the change in the drifter's shift, so a
        // creature moved only by its shift still trails. The sum stays squared, so the check below
        // compares it with 0.02 squared (0.0004) without a square root.
        double dx = ghost.getX() - ghost.xo + drifter.shiftX - drifter.shiftOldX;
        double dy = ghost.getY() - ghost.yo + drifter.shiftY - drifter.shiftOldY;
        double dz = ghost.getZ() - ghost.zo + drifter.shiftZ - drifter.shiftOldZ;
        double displaced = dx * dx + dy * dy + dz * dz;

        // The trail: streamed while the creature moves at all (or in mood 2), never in mood 6.
        if (trail != null && mood != 6 && (displaced > 0.02 * 0.02 || mood == 2)
                && (ghost.tickCount + ghost.getId()) % trail.every() == 0) {
            // Reached on one tick in every() per creature. Adding getId() puts creatures of one
            // kind on different ticks. An every() of zero would throw in the modulo.
            Vec3 stream = point(ghost, trail.x(), trail.y(), trail.z());
            // The stream is thrown backward at a fifth of this tick's motion, with up to ±0.01
            // jitter on each axis.
            level.addParticle(new BossParticle(BossParticle.Kind.byId(trail.particle()), trail.color(), trail.scale()),
                    stream.x, stream.y, stream.z, -dx * 0.2 + (random.nextDouble() - 0.5) * 0.02,
                    -dy * 0.2 + (random.nextDouble() - 0.5) * 0.02, -dz * 0.2 + (random.nextDouble() - 0.5) * 0.02);
        }

        // White when the kind has no trail.
        int color = trail != null ? trail.color() : 0xFFFFFF;
        // A full flash: glints scattered over the body, in the trail colour.
        if (drifter.flash(0) >= 0.999F) {
            // Half the width, so glints land anywhere across the body's footprint and up its full
            // height.
            double spread = ghost.getBbWidth() * 0.5;
            for (int i = 0; i < 6; i++) {
                level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, color, 1.2F),
                        ghost.getX() + (random.nextDouble() - 0.5) * 2 * spread,
                        ghost.getY() + random.nextDouble() * ghost.getBbHeight(),
                        ghost.getZ() + (random.nextDouble() - 0.5) * 2 * spread,
                        (random.nextDouble() - 0.5) * 0.08, (random.nextDouble() - 0.5) * 0.08, (random.nextDouble() - 0.5) * 0.08);
            }
        }
        // Pulsing creatures in mood 2: frost flecks on a sphere of radius 3 drifting inward.
        if (mood == 2 && ghost.kind().has(Ability.PULSE) && ghost.tickCount % 3 == 0) {
            // A uniform lift in [-1, 1] with a uniform angle spreads points evenly over the
            // sphere. Edge is the horizontal radius at that height, scaled to 3. Velocity is −0.09
            // times the offset on every axis (0.27 = 3 × 0.09), so each fleck heads for the
            // centre: one at lift 1 starts 3 above it and falls at 0.27.
            double angle = random.nextDouble() * Math.PI * 2;
            double lift = random.nextDouble() * 2 - 1;
            double edge = Math.sqrt(1 - lift * lift) * 3.0;
            double ox = Math.cos(angle) * edge, oz = Math.sin(angle) * edge;
            level.addParticle(new BossParticle(BossParticle.Kind.FROST, color, 0.9F), ghost.getX() + ox,
                    ghost.getY() + ghost.getBbHeight() * 0.5 + lift * 3.0, ghost.getZ() + oz, -ox * 0.09, -lift * 0.27, -oz * 0.09);
        }

        // Mood 6: marks behind the creature — rising glints for thieves, falling glints for drainers, scales otherwise.
        if (mood == 6 && ghost.tickCount % 2 == 0) {
            Vec3 rear = point(ghost, 0, ghost.getBbHeight() * 0.5F, ghost.getBbWidth() * 0.6F);
            if (ghost.kind().has(Ability.THIEF)) {
                level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0xFFD060, 1.1F),
                        rear.x, rear.y, rear.z, (random.nextDouble() - 0.5) * 0.08, 0.05 + random.nextDouble() * 0.09,
                        (random.nextDouble() - 0.5) * 0.08);
                // Only even ticks get here, so sparks come on every third gleam tick.
                if (ghost.tickCount % 6 == 0) {
                    level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFFF0B0, 0.9F), rear.x, rear.y + 0.3, rear.z, 0, 0, 0);
                }
            } else if (ghost.kind().has(Ability.DRAIN)) {
                // Every other even tick.
                if (ghost.tickCount % 4 == 0) {
                    level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0x40FFD0, 0.8F),
                            rear.x, rear.y, rear.z, (random.nextDouble() - 0.5) * 0.12,
                            -0.05 - random.nextDouble() * 0.10, (random.nextDouble() - 0.5) * 0.12);
                }
            } else {
                level.addParticle(new BossParticle(BossParticle.Kind.SCALE, 0xFF9A3A, 0.8F),
                        rear.x, rear.y, rear.z, (random.nextDouble() - 0.5) * 0.25,
                        (random.nextDouble() - 0.5) * 0.25, (random.nextDouble() - 0.5) * 0.25);
            }
        }
    }

    /** A full sphere of motes and embers (or frost for freezers) bursting outward from the creature's middle. */
    static void burst(Creature ghost) {
        Level level = ghost.level();
        // This reaches players up to 108 blocks away, half again the aura's range, and has no
        // check that the creature is alive.
        if (level.getNearestPlayer(ghost, NEAR * 1.5) == null) return;
        RandomSource random = ghost.getRandom();
        boolean freeze = ghost.kind().has(Ability.FREEZE);
        int color = freeze ? 0x9FEFFF : 0xFFB060;
        double chest = ghost.getY() + ghost.getBbHeight() * 0.5;
        int points = 72;
        // Golden angle, spreading the points evenly over the sphere.
        double golden = 2.399963229728653;
        for (int i = 0; i < points; i++) {
            // The half-step offset keeps points off the poles. With 72 points, y runs from about
            // 0.986 down to −0.986 in steps of 2/72, and ring is the circle's radius at that
            // height.
            double y = 1.0 - 2.0 * (i + 0.5) / points;
            double ring = Math.sqrt(1 - y * y);
            double theta = golden * i;
            double x = Math.cos(theta) * ring, z = Math.sin(theta) * ring;
            double speed = 0.5 + random.nextDouble() * 0.12;
            BossParticle.Kind kind = i % 3 == 0 ? BossParticle.Kind.MOTE : (freeze ? BossParticle.Kind.FROST : BossParticle.Kind.EMBER);
            // Each particle starts 0.8 out from the middle and flies outward along its own
            // direction at 0.5 to 0.62. Every third one is a white mote.
            level.addParticle(new BossParticle(kind, i % 3 == 0 ? 0xFFFFFF : color, 1.3F),
                    ghost.getX() + x * 0.8, chest + y * 0.8, ghost.getZ() + z * 0.8, x * speed, y * speed, z * speed);
        }
        // A few random glints from the center: grains for freezers, sparks otherwise.
        for (int i = 0; i < 10; i++) {
            level.addParticle(new BossParticle(freeze ? BossParticle.Kind.GRAIN : BossParticle.Kind.SPARK, 0xE8FAFF, 1.0F),
                    ghost.getX(), chest, ghost.getZ(), (random.nextDouble() - 0.5) * 0.5,
                    (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5);
        }
    }

    /** A bright mark at the center, a ring and glints in the trail colour, and the creature's "act" sound. */
    static void glance(Creature ghost) {
        Level level = ghost.level();
        RandomSource random = ghost.getRandom();
        CreatureKind.Drift d = ghost.kind().drift();
        int color = d != null && d.trail() != null ? d.trail().color() : 0xFFFFFF;
        Vec3 center = point(ghost, 0, ghost.getBbHeight() * 0.5F, 0);

        level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 2.2F), center.x, center.y, center.z, 0, 0, 0);
        level.addParticle(new BossParticle(BossParticle.Kind.RING, color, 1.4F), center.x, center.y, center.z, 0, 0, 0);
        for (int i = 0; i < 8; i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, color, 1.1F), center.x, center.y, center.z,
                    (random.nextDouble() - 0.5) * 0.4, (random.nextDouble() - 0.5) * 0.4, (random.nextDouble() - 0.5) * 0.4);
        }
        // playLocalSound and addParticle only act on a client level, so these effects appear only
        // where a client runs them.
        level.playLocalSound(center.x, center.y, center.z, ModSounds.creature(ghost.kind(), "act"),
                SoundSource.NEUTRAL, 1.2F, 1.9F, false);
    }

    /** An outward burst of sparks and glints in the trail colour, with the creature's "act" sound. */
    static void shed(Creature ghost) {
        Level level = ghost.level();
        RandomSource random = ghost.getRandom();
        CreatureKind.Drift d = ghost.kind().drift();
        int color = d != null && d.trail() != null ? d.trail().color() : 0xFFFFFF;
        Vec3 center = point(ghost, 0, ghost.getBbHeight() * 0.5F, 0);

        int n = 18;
        // Golden angle, spreading the directions evenly over the sphere.
        double golden = 2.399963229728653;
        for (int i = 0; i < n; i++) {
            double theta = golden * i;
            // This is the same spiral as in burst, with 18 directions. All of them leave from the
            // centre at 0.12 to 0.2.
            double y = 1.0 - 2.0 * (i + 0.5) / n;
            double ring = Math.sqrt(1 - y * y);
            double speed = 0.12 + random.nextDouble() * 0.08;
            level.addParticle(new BossParticle(i % 3 == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.GLEAM,
                    i % 3 == 0 ? 0xFFFFFF : color, 1.2F), center.x, center.y, center.z,
                    Math.cos(theta) * ring * speed, y * speed, Math.sin(theta) * ring * speed);
        }
        level.playLocalSound(center.x, center.y, center.z, ModSounds.creature(ghost.kind(), "act"),
                SoundSource.NEUTRAL, 1.0F, 1.5F, false);
    }

    /** An effect point at a yaw-relative offset from the creature, including the drifter's shift. */
    static Vec3 point(Creature ghost, float forward, float up, float right) {
        float rot = ghost.getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(rot), cos = Mth.cos(rot);
        Drifter drifter = ghost.drifter();
        // Without a drifter the shift is zero, and the point is offset from the plain entity
        // position.
        double sx = drifter == null ? 0 : drifter.shiftX;
        double sy = drifter == null ? 0 : drifter.shiftY;
        double sz = drifter == null ? 0 : drifter.shiftZ;
        return new Vec3(ghost.getX() + sx + cos * forward + sin * right,
                ghost.getY() + sy + up,
                ghost.getZ() + sz + sin * forward - cos * right);
    }
}
