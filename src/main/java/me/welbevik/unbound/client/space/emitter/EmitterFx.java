/*
 * Plays the client-side sounds and particles of an emitter launch, driven each call by the
 * launch's integer age and the camera's distance to the launch block. tick always hands off to
 * sounds, which stops on its own beyond 600 blocks. It calls particles only inside the
 * quality-scaled particle range and while the "fx" stage is not muted. Both halves split the
 * timeline the same way: ages below 200 are the charge, age 200 is the fire moment, and the beam
 * cues run while fewer than 420 ticks have passed since firing. The final cue plays at age 620.
 */
package me.welbevik.unbound.client.space.emitter;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.emitter.EmitterLaunch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-side emitter launch effects: positioned one-shot sounds and particles. */
final class EmitterFx {

    /** Distance beyond which particles are skipped, scaled by the quality setting. */
    private static final double PARTICLES = 150;

    private EmitterFx() {}

    static void tick(ClientLevel level, EmitterClient.Launch launch) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        BlockPos deck = launch.pos();
        double distance = Math.sqrt(deck.distToCenterSqr(camera));
        // The launch age is read with a zero partial tick and truncated, so the exact-age cues
        // below (age == 1, fired == 360, age == 620) match once per integer tick.
        int age = (int) launch.ticks(level, 0);
        sounds(level, deck, age, distance);
        // Sounds have already run, so audio carries on past the particle range or while "fx" is
        // muted. Only the particles are dropped.
        if (distance >= Quality.far(PARTICLES) || EmitterStage.MUTED.contains("fx")) return;
        particles(level, launch, age, camera, distance);
    }

    // === sound ===

    /** A one-shot with a real source position rather than a gui whisper. */
    private static void at(ClientLevel level, BlockPos deck, SoundEvent sound, float volume, float pitch) {
        // Every positional cue comes from the block's horizontal centre, two blocks above its
        // base. The trailing false asks for no distance-based start delay.
        level.playLocalSound(deck.getX() + 0.5, deck.getY() + 2, deck.getZ() + 0.5, sound, SoundSource.BLOCKS,
                volume, pitch, false);
    }

    private static void sounds(ClientLevel level, BlockPos deck, int age, double distance) {
        // Past 600 blocks no cue plays at all, including the fire-moment sky sounds.
        if (distance > 600) return;
        if (age < 200) {
            float t = age / (float) 200;
            // The start is loud; the charge then ticks faster as it fills.
            if (age == 1) {
                at(level, deck, ModSounds.of("emitter.start"), 4, 0.6f);
                at(level, deck, ModSounds.of("emitter.start.deep"), 3, 0.7f);
            }
            // The interval between ring and hum cues shrinks as the charge fills. At age 60, t is
            // 0.3, so they fire every 20 ticks. At age 120, t is 0.6, so every 10, and the ring's
            // pitch is 0.5 + 0.6 × 1.1 = 1.16. From age 160, t is 0.8 or more, so every 5.
            int every = t < 0.5f ? 20 : t < 0.8f ? 10 : 5;
            if (age % every == 0) {
                at(level, deck, ModSounds.of("emitter.ring"), 2.5f, 0.5f + t * 1.1f);
                at(level, deck, ModSounds.of("emitter.hum"), 2 + 2 * t, 0.6f + t * 0.9f);
            }
            // The pulse lands at ages 20, 60, 100, 140 and 180, between the ring ticks of the slow
            // phase.
            if (age % 40 == 20) at(level, deck, ModSounds.of("emitter.pulse"), 2, 0.6f + t * 0.6f);
            if (age == 166) at(level, deck, ModSounds.of("emitter.windup"), 6, 0.8f);
            return;
        }
        // This line is reached only when age is 200 or more, so fired counts the ticks since the
        // fire moment and starts at 0.
        int fired = age - 200;
        if (fired == 0) {
            at(level, deck, ModSounds.of("emitter.fire"), 8, 0.6f);
            at(level, deck, ModSounds.of("emitter.blast"), 10, 0.5f);
            at(level, deck, ModSounds.of("emitter.bloom"), 5, 0.6f);
            // The sky answers as a non-positional sound, pitched higher the closer the listener is.
            float gain = (float) Mth.clamp(1 - distance / 600, 0, 1);
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(ModSounds.of("emitter.thunder"), 0.55f, 0.4f + 0.6f * gain));
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(ModSounds.of("emitter.tear"), 0.7f, 0.25f + 0.45f * gain));
        }
        // This window covers ages 200 to 619. The hum, shimmer and core volumes follow
        // EmitterLaunch.beam, so they fade with the beam.
        if (fired < 420) {
            float glow = EmitterLaunch.beam(age);
            // This fires at 5, 35, 65… ticks after firing. The core at 81 sits at 25, 75, 125…, so
            // the two loops rarely start on the same tick.
            if (fired % 30 == 5) {
                at(level, deck, ModSounds.of("emitter.hum"), 6 * glow, 0.5f);
                at(level, deck, ModSounds.of("emitter.shimmer"), 3 * glow, 0.5f);
            }
            if (fired % 50 == 25) at(level, deck, ModSounds.of("emitter.core"), 4 * glow, 0.6f);
            if (fired == 360) at(level, deck, ModSounds.of("emitter.stop"), 5, 0.5f);
        }
        // Age 620 is the first age past the beam window above (fired 420).
        if (age == 620) {
            at(level, deck, ModSounds.of("emitter.done"), 3, 0.6f);
            at(level, deck, ModSounds.of("emitter.ring"), 2, 0.8f);
        }
    }

    // === particles ===

    /** A third of the shower is pure white; the rest is the tint or the tint washed halfway to white. */
    private static int pale(int tint, RandomSource random) {
        // Each roll lands one third white, one third the raw tint and one third the washed tint.
        // Washing averages each channel with 0xFF. For 0x4080C0 that gives 0x9FBFDF, for example
        // (0x40 + 0xFF = 0x13F, halved to 0x9F).
        if (random.nextInt(3) == 0) return 0xFFFFFF;
        return random.nextBoolean() ? tint
                : ((((tint >> 16 & 0xFF) + 0xFF) >> 1) << 16
                        | (((tint >> 8 & 0xFF) + 0xFF) >> 1) << 8)
                        | (((tint & 0xFF) + 0xFF) >> 1);
    }

    private static void particles(ClientLevel level, EmitterClient.Launch launch, int age, Vec3 camera, double distance) {
        RandomSource random = level.getRandom();
        BlockPos deck = launch.pos();
        double cx = deck.getX() + 0.5, cy = deck.getY() + 1, cz = deck.getZ() + 0.5;
        int tint = launch.tint();
        float charging = EmitterLaunch.charge(age), beaming = EmitterLaunch.beam(age);
        int fired = age - 200;
        // The charge is squared and damped so early charging stays faint. A charge of 0.5 gives
        // 0.15 unless the beam is stronger.
        float energy = Math.max(charging * charging * 0.6f, beaming);
        // The 0.02 floor skips the whole method before the charge has built up and after the beam
        // has faded.
        if (energy <= 0.02f) return;

        // The drum: glowing dust around the emitter.
        int drum = Quality.particles(Math.round(beaming > 0 ? 4 : 2 + 6 * energy));
        // The ternary sits inside Math.round: a beaming drum asks for 4 particles, while charging
        // asks for 2 + 6 × energy, e.g. 5 at energy 0.5. Both counts then pass through
        // Quality.particles.
        for (int i = 0; i < drum; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // While beaming, dust spawns on a wide ring 9–16 blocks out and rises fast. While
            // charging, it stays 1–5.5 blocks from the centre.
            double radius = beaming > 0 ? 9 + random.nextDouble() * 7 : 1 + random.nextDouble() * 4.5;
            double x = cx + Math.cos(angle) * radius, z = cz + Math.sin(angle) * radius;
            double y = cy + random.nextDouble() * 1.5;
            // The squared limit of 20 drops any particle within about 4.5 blocks of the camera.
            if (camera.distanceToSqr(x, y, z) < 20) continue; // nothing drifts through the face
            if (beaming > 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.EMBER, pale(tint, random), 1f + random.nextFloat() * 0.8f),
                        x, y, z, -Math.cos(angle) * 0.03, 0.25 + random.nextDouble() * 0.45, -Math.sin(angle) * 0.03);
            } else {
                // Drawn inward while charging.
                level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, pale(tint, random), 1f), x, y, z,
                        -Math.cos(angle) * 0.07 * charging, 0.05 + 0.12 * charging, -Math.sin(angle) * 0.07 * charging);
            }
        }

        // Motes drifting up around the camera while it is near the emitter.
        if (distance < 110) {
            // The mote count scales with energy, e.g. 5 × 0.6 rounds to 3 before quality scaling.
            int motes = Quality.particles(Math.round(5 * energy));
            for (int i = 0; i < motes; i++) {
                // Motes fill a 28-block square around the camera, from 4 blocks below to 6 above
                // it. Those within 3 blocks (squared 9) are skipped.
                double x = camera.x + (random.nextDouble() - 0.5) * 28;
                double z = camera.z + (random.nextDouble() - 0.5) * 28;
                double y = camera.y - 4 + random.nextDouble() * 10;
                if (camera.distanceToSqr(x, y, z) < 9) continue;
                level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, pale(tint, random), 0.8f + random.nextFloat() * 0.6f),
                        x, y, z, (random.nextDouble() - 0.5) * 0.03, 0.04 + random.nextDouble() * 0.1,
                        (random.nextDouble() - 0.5) * 0.03);
            }
        }

        // The fire itself: a blast ring and a scatter of sparks in the first ticks.
        if (fired >= 0 && fired < 3) {
            // The burst repeats for fired 0, 1 and 2, so the sparks arrive over three ticks, 2
            // blocks out from the centre and flung outward.
            int blast = Quality.cues(70);
            for (int i = 0; i < blast; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double speed = 0.5 + random.nextDouble() * 1.4;
                level.addParticle(new BossParticle(BossParticle.Kind.SPARK, pale(tint, random), 1.6f + random.nextFloat() * 1.4f),
                        cx + Math.cos(angle) * 2, cy + 0.4 + random.nextDouble() * 2, cz + Math.sin(angle) * 2,
                        Math.cos(angle) * speed, 0.1 + random.nextDouble() * 0.5, Math.sin(angle) * speed);
            }
            // One ring is added per burst tick, growing 9, 14, 19 in size so the three read as an
            // expanding shockwave.
            level.addParticle(new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, 9 + fired * 5f),
                    cx, cy + 0.2, cz, 0, 0, 0);
        }
    }
}
