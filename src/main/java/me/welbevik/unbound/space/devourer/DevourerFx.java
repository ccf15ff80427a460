/*
 * Spawns particles around a Devourer head or link on the client side, since both entity classes
 * call it only when their level is not a ServerLevel. Each call builds a frame from the creature's
 * rotation (forward, right, up) and picks effects from its mood byte. The tint comes from
 * Devourer.colour: a head uses its boss phase, and a link uses two bits of its slot. Links get
 * grit circling their body. Heads get effects placed six blocks ahead of the body centre.
 */
package me.welbevik.unbound.space.devourer;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particles for the Devourer's head and its links, chosen by the
 * creature's mood.
 */
final class DevourerFx {
    /**
     * Particles only show with a player within this range.
     */
    private static final double NEAR = 220;
    /**
     * Grit colour.
     */
    private static final int ROCK = 0xB9A482;

    private DevourerFx() {
    }

    static void tick(Creature self, boolean head) {
        Level level = self.level();
        // Skipping dead creatures and creatures with no player within NEAR keeps particles away
        // from far-off segments.
        if (!self.isAlive() || level.getNearestPlayer(self.getX(), self.getY(), self.getZ(), NEAR, false) == null) return;
        RandomSource r = self.getRandom();
        byte m = self.mood();
        Vec3 c = self.position().add(0, self.getBbHeight() * 0.5, 0);
        Vec3 f = Vec3.directionFromRotation(self.getXRot(), self.getYRot());
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        // When the creature faces straight up or down, forward crossed with world up is nearly
        // zero, so the x axis stands in for right rather than normalizing a near-zero vector.
        right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(f).normalize();
        // A link's colour index is bits 4 and 5 of its slot; for example, slot 0x25 gives (0x25 >>
        // 4) & 3 = 2. A head that is not a BossCreature uses index 0.
        int tint = Devourer.colour(head ? self instanceof BossCreature b ? b.phase() : 0 : self.slot() >> 4 & 3);
        // Mood 7 shows nothing on either body.
        if (m == 7) return;
        if (!head) {
            /* links: grit circling around the body */
            if ((self.tickCount + self.getId()) % 2 == 0) {
                // The ring angle turns 0.11 rad per tick, reversed for odd slots. It is offset by
                // 0.9 rad per low slot nibble, so neighbouring links start at different points.
                double a = self.tickCount * 0.11 * ((self.slot() & 1) == 0 ? 1 : -1)
                        + r.nextDouble() * 0.5
                        + (self.slot() & 15) * 0.9;
                Vec3 ring = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                // The velocity is the ring's tangent, flipped for odd slots like the angle, so
                // grit drifts the same way its spawn point rotates.
                Vec3 g = right.scale(-Math.sin(a)).add(up.scale(Math.cos(a))).scale((self.slot() & 1) == 0 ? 0.3 : -0.3);
                double d = 5.6 + r.nextDouble();
                // Grit spawns 5.6 to 6.6 blocks from the centre and up to 2 blocks ahead of or
                // behind it.
                Vec3 p = c.add(ring.scale(d)).add(f.scale((r.nextDouble() - 0.5) * 4.0));
                level.addAlwaysVisibleParticle(new BossParticle(BossParticle.Kind.GRIT, ROCK, 3 + r.nextFloat() * 2), true,
                        p.x, p.y, p.z, g.x, g.y, g.z);
            }
            // In mood 2, a link also sends one gleam and one mote outward from a 4.4-block ring
            // each tick.
            if (m == 2) {
                for (int n = 0; n < 2; ++n) {
                    double a = r.nextDouble() * Math.PI * 2;
                    Vec3 ring = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                    Vec3 p = c.add(ring.scale(4.4)).add(f.scale((r.nextDouble() - 0.5) * 3));
                    level.addAlwaysVisibleParticle(
                            new BossParticle(n == 0 ? BossParticle.Kind.GLEAM : BossParticle.Kind.MOTE, tint, 5), true, p.x, p.y, p.z,
                            ring.x * 0.35, ring.y * 0.35, ring.z * 0.35);
                }
            }
            // Returning here keeps links out of the head effects below.
            return;
        }
        /* head: effects gather at the mouth in front of the body */
        Vec3 mouth = c.add(f.scale(6));
        if (m == 2 && self.burst() == 0) {
            /* particles drawn in from a cone ahead of the mouth */
            for (int n = 0; n < 8; ++n) {
                // The cone spans 14 to 74 blocks ahead of the mouth. Its radius is 0.42 of the
                // distance, so at 50 blocks a particle lands up to 21 blocks off-axis. Taking the
                // square root of the random value spreads points evenly over the disc.
                double dist = 14 + r.nextDouble() * 60;
                double radius = dist * 0.42;
                double a = r.nextDouble() * Math.PI * 2, rr = Math.sqrt(r.nextDouble()) * radius;
                Vec3 p = mouth.add(f.scale(dist)).add(right.scale(Math.cos(a) * rr)).add(up.scale(Math.sin(a) * rr));
                // Moving at 0.11 of the offset per tick pulls particles toward the mouth. The
                // first four are rock grit and the last four are tinted motes.
                Vec3 toward = mouth.subtract(p).scale(0.11);
                level.addAlwaysVisibleParticle(
                        new BossParticle(n < 4 ? BossParticle.Kind.GRIT : BossParticle.Kind.MOTE,
                                n < 4 ? ROCK : tint, n < 4 ? 5 : 6.5f), true, p.x, p.y, p.z, toward.x, toward.y, toward.z);
            }
            /* a gleam orbiting the mouth */
            double oa = self.tickCount * 0.5;
            // At 0.5 rad per tick, the gleam circles the mouth at 6 blocks about every 12.6 ticks.
            Vec3 core = mouth.add(right.scale(Math.cos(oa) * 6)).add(up.scale(Math.sin(oa) * 6));
            level.addAlwaysVisibleParticle(new BossParticle(BossParticle.Kind.GLEAM, tint, 7), true, core.x, core.y, core.z, 0, 0, 0);
        } else if (m == 5) {
            /* sparks and grit thrown out from the mouth */
            for (int n = 0; n < 3; ++n) {
                double a = r.nextDouble() * Math.PI * 2;
                Vec3 ring = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                Vec3 p = mouth.add(f.scale(3)).add(ring.scale(1.5));
                // Shots start 1.5 blocks off-axis, 3 blocks ahead of the mouth. They move outward
                // at 0.5 and back along forward at 0.4.
                Vec3 shot = ring.scale(0.5).subtract(f.scale(0.4));
                level.addAlwaysVisibleParticle(
                        new BossParticle(n == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.GRIT,
                                n == 0 ? tint : ROCK, 5), true, p.x, p.y, p.z, shot.x, shot.y, shot.z);
            }
        } else if (m == 3 && self.tickCount % 2 == 0) {
            /* motes drifting inward from a ring around the mouth */
            double a = r.nextDouble() * Math.PI * 2;
            // Every other tick in mood 3, one mote starts 3 blocks from the mouth and moves at
            // 0.08 of its offset back toward it.
            Vec3 p = mouth.add(right.scale(Math.cos(a) * 3)).add(up.scale(Math.sin(a) * 3));
            Vec3 toward = mouth.subtract(p).scale(0.08);
            level.addAlwaysVisibleParticle(new BossParticle(BossParticle.Kind.MOTE, tint, 5), true, p.x, p.y, p.z, toward.x, toward.y, toward.z);
        }
    }
}
