/*
 * Drives six looping sound layers from FxDirector's values and plays one-shot flight cues. Each
 * tick computes a target volume and pitch for every layer, scaled by the alive level and any
 * cinematic hush, and passes them to keep. Keep drops loops that have stopped or that the sound
 * manager no longer plays, fades out a loop whose event changed, and starts a new loop only when
 * the volume is worth hearing. Each Loop then eases toward its targets on its own sound ticks and
 * stops itself after a run of near-silent ticks, so stop and deck only set targets to zero.
 * One-shots go through play as non-positional UI sounds, except groundAt, which places them at a
 * world point.
 */
package me.welbevik.unbound.client.flight.fx;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Looping, pitch-bent engine layers driven by the director's smoothed values,
 * plus one-shot flight sounds.
 */
final class FxSounds {
    private static @Nullable Loop wind;
    private static @Nullable Loop drone;
    private static @Nullable Loop spool;
    private static @Nullable Loop tunnel;
    private static @Nullable Loop fire;
    private static @Nullable Loop boost;
    /**
     * Whether the tunnel was above 0.2 on the previous tick, so the jump-entry one-shots fire only
     * on the rising edge and not on every tunnel tick.
     */
    private static boolean wasTunnel;

    private FxSounds() {
    }

    static void tick(FlightFx.Feed feed) {
        // Master scale for every loop; for example, alive 1 with a hush of 0.4 gives a = 0.6.
        float a = FxDirector.alive;
        // the cinematic hush scales down every loop
        if (FxDirector.cinema != null) {
            a *= 1f - Mth.clamp(FxDirector.cinema.hush, 0f, 1f);
        }
        // For example, cruise 0.4 and rush 0.8 give 0.6, then 0.6 * 0.55 = 0.33 before scaling by
        // a.
        float groundWind = feed.space ? 0f : (FxDirector.cruise * 0.5f + FxDirector.rush * 0.5f);
        wind = keep(wind, ModSounds.of("ship.wind"), groundWind * 0.55f * a, 0.75f + 0.5f * FxDirector.rush);

        // the engine drone only plays in space.
        float droneVolume = (!feed.space ? 0f : 0.25f + 0.35f * FxDirector.cruise + 0.30f * FxDirector.boost);
        // The event follows feed.road, so a change of road makes keep fade the old drone and start
        // a new one.
        drone = keep(drone, engine(feed.road), droneVolume * a, 0.55f + 0.4f * FxDirector.rush);

        boost = keep(boost, ModSounds.of("ship.boost"), FxDirector.boost * 0.7f * a, 0.9f + 0.25f * FxDirector.rush);

        spool = keep(spool, ModSounds.of("ship.spool"), FxDirector.charge * 0.9f * a, 0.5f + 1.4f * FxDirector.charge);
        tunnel = keep(tunnel, ModSounds.of("ship.tunnel"), FxDirector.tunnel * 0.9f * a, 0.6f + 0.6f * FxDirector.jump);
        fire = keep(fire, ModSounds.of("ship.reentry"), FxDirector.heat * 1.0f * a, 0.7f + 0.3f * FxDirector.heat);

        boolean now = FxDirector.tunnel > 0.2f;
        if (now && !wasTunnel) {
            // entering the jump tunnel
            play(ModSounds.of("ship.jump.enter"), 1.6f, 0.5f);
            play(ModSounds.of("ship.jump.charge"), 1.4f, 0.6f);
        }
        wasTunnel = now;
    }

    private static SoundEvent engine(FlightFx.Road road) {
        return ModSounds.of(switch (road) {
            case VENTS -> "ship.engine.vents";
            case PLANETS -> "ship.engine.planets";
            case RIFTS -> "ship.engine.rifts";
        });
    }

    /** Create-or-tune a loop; restart it if the underlying sound changed. */
    private static @Nullable Loop keep(@Nullable Loop loop, SoundEvent event, float volume, float pitch) {
        // A loop that stopped itself after staying silent, or that the sound manager no longer
        // plays, is dropped, so a fresh one can be created.
        if (loop != null && (loop.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(loop))) {
            // Only the reference is dropped; the old instance is left to the sound manager.
            loop = null;
        }
        if (loop != null && !loop.event.equals(event)) {
            // The old loop keeps ticking toward zero at its current pitch and stops itself once it
            // stays silent.
            loop.target(0f, loop.pitchNow()); // fade the old one out
            loop = null;
        }
        // New loops start only above 0.02. A loop that is already playing still takes targets
        // below this and fades out through its silent count.
        if (loop == null && volume > 0.02f) {
            loop = new Loop(event);
            Minecraft.getInstance().getSoundManager().play(loop);
        }
        if (loop != null) {
            // Target volume is clamped to 0 to 1.5 and target pitch to 0.5 to 2.
            loop.target(volume, pitch);
        }
        return loop;
    }

    static void stop() {
        // Sounds are not killed here; each Loop fades and ends itself through its silent counter.
        for (Loop l : new Loop[]{wind, drone, spool, tunnel, fire, boost}) {
            if (l != null) {
                l.target(0f, l.pitchNow());
            }
        }
    }

    // -------------------------- one-shots --------------------------

    static void ignite() {
        play(ModSounds.of("ship.ignite"), 0.55f, 0.8f);
        play(ModSounds.of("ship.ignite.burst"), 0.6f, 0.35f);
    }

    static void takeoff(Vec3 at) {
        play(ModSounds.of("ship.takeoff"), 0.5f, 0.7f);
        play(ModSounds.of("ship.gear.up"), 0.7f, 0.5f);
    }

    static void landing(Vec3 at) {
        play(ModSounds.of("ship.touchdown"), 0.55f, 0.25f);
        play(ModSounds.of("ship.gear.down"), 0.7f, 0.5f);
    }

    static void exitToSpace() {
        play(ModSounds.of("ship.space.exit"), 0.6f, 0.7f);
    }

    static void enterAtmosphere(FlightFx.Road road) {
        switch (road) {
            case PLANETS -> {
                play(ModSounds.of("ship.entry.boom"), 0.55f, 0.60f);
                play(ModSounds.of("ship.entry.fire"), 0.6f, 0.8f);
            }
            case RIFTS -> {
                play(ModSounds.of("ship.entry.rift"), 0.5f, 0.9f);
                play(ModSounds.of("ship.entry.tear"), 1.6f, 0.35f);
            }
            case VENTS -> {
                play(ModSounds.of("ship.entry.vent"), 0.6f, 0.9f);
                play(ModSounds.of("ship.entry.fire"), 0.5f, 0.7f);
            }
        }
    }

    static void groundAt(Vec3 at, boolean takeoff) {
        // positioned at the given point in the world.
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        if (takeoff) {
            sm.play(new SimpleSoundInstance(ModSounds.of("ship.takeoff"), SoundSource.NEUTRAL, 0.9f, 0.5f,
                    SoundInstance.createUnseededRandom(), at.x, at.y, at.z));
        } else {
            sm.play(new SimpleSoundInstance(ModSounds.of("ship.touchdown"), SoundSource.NEUTRAL, 0.5f, 0.3f,
                    SoundInstance.createUnseededRandom(), at.x, at.y, at.z));
        }
    }

    /**
     * Deck view: keeps the engine drone (swelling with speed) and the tunnel
     * loop going, and fades the other loops.
     */
    static void deck(float tunnelOn, float drift) {
        // Drift saturates at 120. For example, drift 60 gives an idle volume of 0.35 + 0.175 =
        // 0.525 and a pitch of 0.55 + 0.15 = 0.70.
        float idle = 0.35f + 0.35f * Math.min(1f, drift / 120f);
        drone = keep(drone, engine(FxDirector.road), idle, 0.55f + 0.3f * Math.min(1f, drift / 120f));
        // Volume is a step: any positive tunnelOn gives 0.6. Pitch scales with tunnelOn, reaching
        // 1.2 at 1.
        tunnel = keep(tunnel, ModSounds.of("ship.tunnel"),
                tunnelOn > 0 ? 0.6f : 0f, 0.6f + 0.6f * tunnelOn);
        // Drone and tunnel are left out, since they were just given live targets above.
        for (Loop l : new Loop[]{wind, spool, fire, boost}) {
            if (l != null) {
                l.target(0f, l.pitchNow()); // fade without killing
            }
        }
    }

    static void hit(float amt) {
        // With amt 1, the hull hit plays at pitch 0.65 and the golem layer at 0.5. Volumes stay
        // fixed.
        play(ModSounds.of("ship.hit"), 0.75f, 0.25f + 0.4f * amt);
        play(ModSounds.layer(SoundEvents.IRON_GOLEM_DAMAGE), 0.8f, 0.5f * amt);
    }

    /** Like {@link #hit}, with an anvil thud in place of the hull hit. */
    static void jolt(float amt) {
        play(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.75f, 0.25f + 0.4f * amt);
        play(ModSounds.layer(SoundEvents.IRON_GOLEM_DAMAGE), 0.8f, 0.5f * amt);
    }

    static void jumpExit() {
        play(ModSounds.of("ship.jump.exit"), 1.25f, 0.75f);
        play(ModSounds.of("ship.jump.ring"), 1.5f, 0.6f);
    }

    private static void play(SoundEvent e, float volume, float pitch) {
        // forUI sounds are non-positional, so these cues sound the same wherever the player is.
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(e, volume, pitch));
    }

    /** A self-tuning loop: targets ease instead of snapping, and it stops after staying near silent. */
    private static final class Loop extends AbstractTickableSoundInstance {
        final SoundEvent event;
        private float targetVolume;
        private float targetPitch = 1f;
        private int silent;

        Loop(SoundEvent event) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.event = event;
            // Looping, relative and without attenuation, the loop plays at full mix volume
            // wherever the listener is. Starting at 0.01 volume makes it fade in through tick
            // rather than pop.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = 1f;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        void target(float vol, float pit) {
            this.targetVolume = Mth.clamp(vol, 0f, 1.5f);
            this.targetPitch = Mth.clamp(pit, 0.5f, 2f);
        }

        /**
         * Callers pass this back as the target pitch when fading out, so the pitch holds steady
         * while the volume drops.
         */
        float pitchNow() {
            return pitch;
        }

        @Override
        public void tick() {
            // Exponential easing closes 25% of the volume gap and 20% of the pitch gap on each
            // tick. For example, from 0.01 toward 0.6, the first tick gives 0.01 + 0.59 * 0.25 =
            // 0.1575.
            volume += (targetVolume - volume) * 0.25f;
            pitch += (targetPitch - pitch) * 0.20f;
            // fade out once the feed is gone and the deck view is off.
            if (FlightFx.source() == null && FxDirector.deck < 0.01f) {
                // This overrides the target on every tick, so the loop ends even if nothing calls
                // target again.
                targetVolume = 0f;
            }
            // Both the current and the target volume must be quiet, so a loop that is still fading
            // in is not counted as silent.
            if (volume < 0.015f && targetVolume < 0.015f) {
                silent++;
            } else {
                silent = 0;
            }
            // The loop stops on the eleventh consecutive quiet tick. Any louder tick resets the
            // count.
            if (silent > 10) {
                stop();
            }
        }

        // start even at the low initial volume.
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
