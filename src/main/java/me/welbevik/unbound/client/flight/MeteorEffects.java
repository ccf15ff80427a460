/*
 * Spawns particles for falling meteors each tick and draws their trails once a frame through the
 * stage. tick emits the particles and records the meteor in a weakly held set, and on its first
 * call registers trail as a stage source. trail then prunes that set and, for each meteor, draws a
 * beam, a ray, a star and a glow, handing overworld meteors to smoke for puffs laid along the
 * path. Colours, particle kinds and the daylight fade differ between the overworld and any other
 * dimension.
 */
package me.welbevik.unbound.client.flight;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Set;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.entity.MeteorEntity;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals of falling meteors: particles each tick, and per-frame trails (beam, ray,
 * glow and smoke puffs) drawn through the stage.
 */
public final class MeteorEffects {

    /** Overworld fire and smoke particles. */
    private static final BossParticle FLAME = new BossParticle(BossParticle.Kind.JET, 0xFF9A40, 1.7f);
    private static final BossParticle CRUMB = new BossParticle(BossParticle.Kind.CINDER, 0xFFC860, 3.2f);
    private static final BossParticle SMOKE = new BossParticle(BossParticle.Kind.SMOKE, 0x6A625C, 2.2f);

    /** Every live meteor, so the stage source paints each trail once a frame. Weakly held. */
    private static final Set<MeteorEntity> FLYING = Collections.newSetFromMap(new MapMaker().weakKeys().<MeteorEntity, Boolean>makeMap());

    /**
     * Static flag set on the first tick, so the trail source is registered with the stage only
     * once for the life of the class.
     */
    private static boolean ready;

    private MeteorEffects() {}

    /** Per-tick particles; registers the trail source on first use. */
    public static void tick(MeteorEntity meteor) {
        if (!ready) {
            ready = true;
            // Registration is lazy, so no trail is drawn until some meteor has ticked.
            Stage.source(MeteorEffects::trail);
        }
        // Re-adding the same meteor each tick has no effect on the set, and its weak keys let a
        // discarded meteor drop out once it is collected.
        FLYING.add(meteor);
        Level level = meteor.level();
        RandomSource random = level.getRandom();
        Vec3 velocity = meteor.getDeltaMovement();
        // Every dimension other than the overworld counts as space here.
        boolean space = level.dimension() != Level.OVERWORLD;
        boolean small = meteor.isSmall();
        int spread = small ? 3 : 8;
        // Small meteors get 3 particles and others 8; for i = 0, 3, 6 the particle is a spark or
        // crumb, and the rest are embers or flames.
        for (int i = 0; i < spread; i++) {
            /* Scattered back along the last tick's motion, so the fire trails behind the rock. */
            double back = random.nextDouble();
            // back lies in [0,1), so each particle lands between the current position and one
            // tick's motion behind it, plus up to 0.6 blocks of jitter per axis.
            double x = meteor.getX() - velocity.x * back + (random.nextDouble() - 0.5) * 1.2;
            double y = meteor.getY() + 0.7 - velocity.y * back + (random.nextDouble() - 0.5) * 1.2;
            double z = meteor.getZ() - velocity.z * back + (random.nextDouble() - 0.5) * 1.2;
            if (space) {
                // Space particles are built per call because their size depends on small. They
                // drift at 3% of the reversed velocity, against 5% in the overworld.
                level.addAlwaysVisibleParticle(i % 3 == 0
                                ? new BossParticle(BossParticle.Kind.SPARK, 0xFFF4E0, small ? 0.8f : 1.2f)
                                : new BossParticle(BossParticle.Kind.EMBER, 0xFFB868, small ? 0.7f : 1.1f),
                        true, x, y, z, -velocity.x * 0.03, -velocity.y * 0.03, -velocity.z * 0.03);
            } else {
                level.addAlwaysVisibleParticle(i % 3 == 0 ? CRUMB : FLAME,
                        true, x, y, z, -velocity.x * 0.05, -velocity.y * 0.05, -velocity.z * 0.05);
            }
        }
        if (space) {
            return;
        }
        /* Rising smoke, overworld only. */
        for (int s = 0; s < 2; s++) {
            level.addAlwaysVisibleParticle(SMOKE, true,
                    meteor.getX() + (random.nextDouble() - 0.5) * 1.5,
                    meteor.getY() + 0.7,
                    meteor.getZ() + (random.nextDouble() - 0.5) * 1.5,
                    0, 0.02, 0);
        }
    }

    /** Draws every tracked meteor's trail for this frame. */
    private static void trail(Stage.Frame frame) {
        if (FLYING.isEmpty()) {
            return;
        }
        /* Drop meteors that are gone or belong to another level. */
        FLYING.removeIf(meteor -> meteor.isRemoved() || meteor.level() != frame.level);
        for (MeteorEntity meteor : FLYING) {
            boolean space = frame.level.dimension() != Level.OVERWORLD;
            Vec3 head = meteor.getPosition(frame.partial).add(0, 0.7, 0);
            Vec3 velocity = meteor.getDeltaMovement();
            // A near-zero velocity cannot be normalised into a direction, so that meteor gets no
            // trail this frame.
            if (velocity.lengthSqr() < 0.0001) {
                continue;
            }
            Vec3 back = velocity.normalize().reverse();
            /* Per-meteor flicker, so several meteors do not pulse in step. */
            int key = meteor.getId() * 31;
            // Taking the time modulo 100000 keeps the float argument small. The key offsets the
            // phase, and flicker stays within 0.7 to 1.0.
            float flicker = 0.85f + 0.15f * Mth.sin((float) (frame.time % 100000) * 1.7f + key);
            int flame = space ? 0xFFD890 : 0xFF6A20;
            /* In the overworld the beam and ray fade out as the sky brightens. */
            float night = space ? 0 : Mth.clamp(1 - frame.level.getSkyDarken() / 11f, 0, 1);
            float curtain = space ? 1 : Num.rise(0.2F, 0.7F, 1 - night);
            // Small meteors get an 11-block beam and a 42-block ray whatever the curtain value,
            // then skip the smoke.
            if (meteor.isSmall()) {
                frame.beam(new Stage.Beam(head, head.add(back.scale(11)),
                        space ? "column_star" : "column_vent", flame, 0.16f, flicker * curtain,
                        100, false, 0, true, key));
                frame.ray(new Stage.Ray(head.add(back.scale(42)), head, space ? 0xFFF0D0 : 0xFF8A40,
                        0.05f, 0.8f, 0.75f * curtain));
                frame.star(new Stage.Star(head, 0xFFF4E0, 2.2f * flicker, 0.95f));
                frame.sign(new Stage.Sign(head, "soft", flame, 4.5f, 0.5F * flicker, 0, false));
                continue;
            }
            // Below 0.004 the beam and ray would barely show, so they are skipped, while the star
            // and glow still draw.
            if (curtain > 0.004f) {
                frame.beam(new Stage.Beam(head, head.add(back.scale(space ? 30 : 46)),
                        space ? "column_star" : "column_vent", flame, space ? 0.42f : 0.75f, flicker * curtain,
                        100, false, 0, true, key));

                frame.ray(new Stage.Ray(head.add(back.scale(110)), head, space ? 0xFFF0D0 : 0xFF8A40,
                        0.15f, 2.2f, 0.85f * curtain));
            }

            frame.star(new Stage.Star(head, 0xFFF4E0, 4.5f * flicker, 0.95f));

            // The glow keeps 30% of its strength even when curtain is 0.
            frame.sign(new Stage.Sign(head, "soft", flame, 10.0F, 0.55F * flicker * (0.3f + 0.7f * curtain), 0, false));
            if (!space) {
                smoke(frame, meteor, head, back, key);
            }
        }
    }

    /** Smoke puffs laid back along the path, one per past tick: hot and bright near the rock, then
     *  grey, growing and fading with age. */
    private static void smoke(Stage.Frame frame, MeteorEntity meteor, Vec3 head, Vec3 back, int key) {
        // Speed is in blocks per tick, so marker n sits about n ticks of travel behind the head.
        double speed = meteor.getDeltaMovement().length();
        int lay = 26;
        long whole = (long) Math.floor(frame.time);
        float fraction = (float) (frame.time - whole);
        // Capping by tickCount keeps a new meteor's smoke no longer than its flight so far, and
        // Quality.count scales the 26 markers.
        int visible = Math.min(meteor.tickCount, Quality.count(lay));
        for (int marker = 0; marker < visible; marker++) {
            // sown is the absolute tick a puff belongs to, so its hashed offsets and texture stay
            // fixed as markers advance, and fraction slides every puff smoothly between ticks.
            int sown = (int) (whole - marker);
            float distance = marker + fraction;
            float age = marker / (float) lay;
            float scatter = 0.25f + distance * 0.06f;
            Vec3 spot = head.add(back.scale(distance * speed))
                    .add((Hashing.unit(key, sown, 1) - 0.5f) * scatter,
                            (Hashing.unit(key, sown, 2) - 0.5f) * scatter + distance * 0.03f,
                            (Hashing.unit(key, sown, 3) - 0.5f) * scatter);
            // age below 0.16 covers markers 0 to 4 of 26; these run from gold to orange, and older
            // puffs run from dark to light grey.
            boolean kindling = age < 0.16f;
            int tint = kindling
                    ? Rgb.mix(0xFFE070, 0xFF5A14, age / 0.16f)
                    : Rgb.mix(0x4A4440, 0xA09A94, (age - 0.16f) / 0.84f);
            float opacity = (kindling ? 0.95f : 0.7f) * (1 - Num.rise(0.45F, 1.0F, age));
            // floorMod keeps the texture index in 0 to 2. Size grows with age: marker 13 has age
            // 0.5 and size 1.8 + 3.25 = 5.05.
            frame.puff(new Stage.Puff(spot, "smoke_" + Math.floorMod(sown, 3), tint,
                    (kindling ? 2.2f : 1.8f) + 6.5f * age, opacity));
        }
    }
}
