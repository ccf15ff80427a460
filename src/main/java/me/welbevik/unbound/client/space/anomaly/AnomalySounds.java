package me.welbevik.unbound.client.space.anomaly;

import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.radio.RadioScreen;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Anomaly sound bed and stings. Most one-shots play a mod sound together with a vanilla
 * SoundEvent layer; the hum, strain and corona are looping instances, while the heartbeat
 * and the overheat alarm are player-UI like the rest of the alarm language.
 */
final class AnomalySounds {
    /* Looping beds: one instance each, retargeted each tick and stopped when they fade. */
    private static @Nullable Loop hum;
    private static @Nullable Loop roar;
    private static @Nullable Loop strain;
    private static int beat;
    private static int alarm;

    private AnomalySounds() {}

    /** Drives the loops from the current levels and plays the ticking beds. */
    static void tick(float pull, float warp, float heartbeat, float coronaEval, float overheat) {
        // Play arguments run pitch then volume. Pull 1 gives volume 0.9 at pitch 0.65. The bed is
        // only created once the volume passes 0.02, so at pull 0.022 or below there is no
        // instance.
        hum = keep(hum, ModSounds.of("act.anomaly.hum"), 0.9F * pull, 0.5F + 0.15F * pull);
        strain = keep(strain, ModSounds.of("act.anomaly.strain"), 0.7F * warp, 0.5F + 0.2F * warp);
        /* The corona is silent until its level rises above zero. */
        roar = keep(roar, ModSounds.of("act.anomaly.corona"),
                Math.min(1.4F, 0.25F + 1.2F * coronaEval)
                        * (coronaEval > 0.0F ? 1.0F : 0.0F), 0.5F + 0.2F * coronaEval);

        /* The heartbeat, player-UI with a cadence that quickens as the level rises. */
        if (heartbeat < 0.97F) {
            beat++;
            // Period in ticks: level 0 gives 60, 0.5 gives 39, 0.9 gives 22. At 0.97 or above no
            // beat plays and the counter keeps its count.
            int period = Math.round(Mth.lerp(heartbeat, 60, 18));
            if (beat >= period) {
                beat = 0;
                // Volume falls as the level rises: 1.0 at level 0, 0.8 at 0.5.
                play(ModSounds.of("act.anomaly.heartbeat"), 0.5F + 0.3F * heartbeat,
                        0.6F + 0.4F * (1.0F - heartbeat));
            }
        }
        /* The overheat alarm: an urgent stutter that doubles once heat climbs past capacity. */
        if (overheat >= 0.7F) {
            alarm++;
            // 16 ticks from 0.7, 8 from 1.0. The counter is not cleared below 0.7, and a count
            // already at 8 or more fires on the next tick once the period halves.
            int period = overheat >= 1.0F ? 8 : 16;
            if (alarm >= period) {
                alarm = 0;
                play(ModSounds.of("act.anomaly.overheat"), overheat >= 1.15F ? 1.9F : 1.6F, 0.35F);
            }
        }
        /* Random creaks while the warp level is up. */
        if (warp > 0.05F && Math.random() < 0.04 * warp) {
            play(ModSounds.of("act.anomaly.crack"), 0.5F + 0.2F * (float) Math.random(),
                    0.25F + 0.4F * warp);
        }
    }

    /** Fades every bed out. */
    static void stop() {
        for (Loop loop : new Loop[]{hum, roar, strain}) {
            if (loop != null) {
                // Only the target changes, and pitch is held. Each loop stops itself once faded,
                // and keep() drops it on its next call.
                loop.target(0.0F, loop.pitchNow());
            }
        }
    }

    /* One-shots: a mod sound, usually with vanilla layers. */

    /** Corona slingshot launched. */
    static void slingshot() {
        play(ModSounds.of("act.anomaly.slingshot"), 0.6F, 1.0F);
        play(ModSounds.layer(SoundEvents.TRIDENT_RIPTIDE_3), 0.7F, 0.9F);
        play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.4F, 0.7F);
    }

    /** A Penrose wrap fired at its point source. */
    static void penrose(Vec3 at) {
        playAt(ModSounds.of("act.anomaly.penrose"), at, 0.5F, 1.0F);
        playAt(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), at, 0.6F, 1.0F);
        playAt(ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), at, 0.6F, 0.8F);
    }

    /** A spark at a point; louder for the local player. */
    static void spark(Vec3 at, boolean local) {
        playAt(ModSounds.of("act.anomaly.spark"), at, local ? 1.8F : 1.5F, local ? 1.0F : 0.6F);
        if (local) {
            play(ModSounds.layer(SoundEvents.EXPERIENCE_ORB_PICKUP), 0.7F, 0.6F);
        }
    }

    /** A solar flare at a point. */
    static void flare(Vec3 at) {
        playAt(ModSounds.of("act.anomaly.flare"), at, 0.5F, 1.0F);
    }

    /** A tethered (Torn) coupling breaking. */
    static void torn(Vec3 at) {
        playAt(ModSounds.of("act.anomaly.torn"), at, 0.6F, 1.0F);
        playAt(ModSounds.layer(SoundEvents.GLASS_BREAK), at, 0.5F, 0.6F);
    }

    /** A plasma burst. */
    static void plasma() {
        play(ModSounds.of("act.anomaly.plasma"), 1.4F, 0.4F);
    }

    /** An energy burst at a point; higher-pitched for the local player. */
    static void energy(Vec3 at, boolean local) {
        playAt(ModSounds.of("act.anomaly.energy"), at, local ? 1.7F : 1.1F, 0.9F);
    }

    /** The local ship struck — a dull structural thud. */
    static void struck(Vec3 at) {
        play(ModSounds.of("act.anomaly.struck"), 0.6F, 0.7F);
        play(ModSounds.layer(SoundEvents.BLAZE_SHOOT), 0.5F, 0.8F);
    }

    /** A supernova. */
    static void nova() {
        play(ModSounds.of("act.anomaly.nova"), 0.5F, 0.6F);
        play(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 0.6F, 0.9F);
        play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5F, 1.0F);
    }

    /** One chirp of the anomaly scanner; urgency raises the pitch of both layers. */
    static void chirp(float urgency) {
        // Urgency 1 takes the chirp to pitch 1.9 and the heartbeat layer to 1.4.
        play(ModSounds.of("act.anomaly.chirp"), 0.6F + 1.3F * urgency, 0.8F);
        play(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.6F + 0.8F * urgency, 0.5F);
    }

    /** The scanner's alert; the vanilla layer depends on the flag. */
    static void alert(boolean entering) {
        play(entering ? ModSounds.layer(SoundEvents.BEACON_DEACTIVATE)
                : ModSounds.layer(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR),
                entering ? 0.6F : 0.5F, 0.8F);
        play(ModSounds.of("act.anomaly.alert"), 1.5F, 0.4F);
    }

    /** One count tick; the final one is higher and louder. */
    static void count(boolean landing) {
        play(ModSounds.of("act.anomaly.count"), landing ? 2.0F : 1.3F, landing ? 0.5F : 0.35F);
    }

    /** A Geiger tick (rate and volume scale with the pull). */
    static void geiger(float pull) {
        // Per-call chance of 0.08 + 0.85 × pull: 0.08 at pull 0, 0.93 at pull 1, and certain from
        // about 1.08.
        if (Math.random() < 0.08 + 0.85 * pull) {
            play(ModSounds.of("act.anomaly.geiger"), 1.6F + 0.4F * (float) Math.random(),
                    0.12F + 0.25F * pull);
        }
    }

    /** Something swallowed at a point. */
    static void swallowed(Vec3 at) {
        playAt(ModSounds.of("act.anomaly.swallowed"), at, 0.5F, 1.0F);
        playAt(ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE), at, 0.5F, 0.9F);
    }

    /** Feeding at a point; the heartbeat layer deepens as fullness grows. */
    static void fed(Vec3 at, float fullness) {
        playAt(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), at, 0.8F - 0.3F * fullness, 1.0F);
        playAt(ModSounds.of("act.anomaly.fed"), at, 0.5F, 0.9F);
        playAt(ModSounds.layer(SoundEvents.BEACON_AMBIENT), at, 1.6F, 0.8F);
    }

    /** The jet charge draw; volume climbs with the charge. */
    static void jetCharge(float progress) {
        play(ModSounds.layer(SoundEvents.BEACON_AMBIENT), 0.5F, 0.6F + 0.4F * progress);
        play(ModSounds.of("act.anomaly.jet.charge"), 0.5F, 0.5F + 0.5F * progress);
        play(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.6F, 0.8F * progress);
    }

    /** The jet fired: low roar plus sonic rip, louder on a full charge. */
    static void jet(float charge) {
        play(ModSounds.of("act.anomaly.jet"), 0.45F, 0.5F + 0.5F * charge);
        play(ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), 0.6F, 0.4F + 0.6F * charge);
        play(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 0.5F, 0.9F);
        play(ModSounds.layer(SoundEvents.ELYTRA_FLYING), 0.5F, 0.5F * charge);
    }

    /** The lens sting. */
    static void lens() {
        play(ModSounds.of("act.anomaly.lens"), 0.6F, 1.0F);
        play(ModSounds.layer(SoundEvents.BELL_RESONATE), 1.3F, 0.6F);
        play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.2F, 0.6F);
    }

    /** A gate click: rising notes across a clean run, a miss tone otherwise. */
    static void gate(boolean hit, int run) {
        if (!hit) {
            play(ModSounds.of("act.anomaly.gate.miss"), 0.8F, 0.7F);
            return;
        }
        // Pitch climbs 0.09 per run step: run 0 gives 0.8 and run 10 gives 1.7.
        play(ModSounds.of("act.anomaly.gate"), 0.8F + 0.09F * run, 1.0F);
        play(ModSounds.layer(SoundEvents.EXPERIENCE_ORB_PICKUP), 0.7F + 0.06F * run, 0.4F);
    }

    /** The dive going in. */
    static void diveIn() {
        play(ModSounds.of("act.anomaly.dive.in"), 0.5F, 1.0F);
        play(ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE), 0.5F, 1.0F);
        play(ModSounds.layer(SoundEvents.END_PORTAL_SPAWN), 0.5F, 0.35F);
    }

    /** A cargo crate cracking; higher tiers pitch up. */
    static void crate(int tier) {
        // Tier 0 gives pitch 0.9 and tier 3 gives 1.26.
        play(ModSounds.of("act.anomaly.crate"), 0.9F + 0.12F * tier, 1.0F);
        play(ModSounds.layer(SoundEvents.ENCHANTMENT_TABLE_USE), 1.2F + 0.08F * tier, 0.6F);
    }

    /** The dive exit burst: crack, thunder rumble, stinger. */
    static void diveOut() {
        play(ModSounds.of("act.anomaly.dive.out"), 0.6F, 0.7F);
        play(ModSounds.layer(SoundEvents.LIGHTNING_BOLT_THUNDER), 0.7F, 0.6F);
        play(ModSounds.layer(SoundEvents.TRIDENT_RIPTIDE_3), 0.6F, 1.0F);
    }

    /** Scraping during a burn. */
    static void burn(Vec3 at) {
        playAt(ModSounds.of("act.anomaly.burn"), at, 0.6F, 1.0F);
        playAt(ModSounds.layer(SoundEvents.ANVIL_LAND), at, 0.5F, 0.6F);
    }

    /** The disc-codex calling the pilot; lower-pitched in flight. */
    static void codex(boolean inFlight) {
        /* While observing or on the radio screen the vanilla layer replaces the codex sound. */
        play(Observation.active() || Minecraft.getInstance().gui.screen() instanceof RadioScreen
                ? ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE)
                : ModSounds.of("act.anomaly.codex"),
                inFlight ? 0.8F : 1.2F, 0.8F);
        play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), inFlight ? 0.9F : 1.6F, 0.5F);
    }

    /**
     * Non-positional UI sound. Arguments run pitch then volume, the same order forUI takes.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /**
     * Positional ambient sound at a world point. The constructor takes volume before pitch, so the
     * arguments are swapped here.
     */
    private static void playAt(SoundEvent sound, Vec3 at, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(new SimpleSoundInstance(sound, SoundSource.AMBIENT, volume, pitch,
                        SoundInstance.createUnseededRandom(),
                        at.x, at.y, at.z));
    }

    /** Creates or retargets a looping bed, dropping it once it has fully faded. */
    private static @Nullable Loop keep(
            @Nullable Loop loop,
            SoundEvent sound,
            float volume,
            float pitch
    ) {
        // A stopped instance, or one the sound manager no longer plays, cannot be replayed, so it
        // is dropped and a fresh one is made if the volume calls for it.
        if (loop != null && (loop.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(loop))) {
            loop = null;
        }
        // Below 0.02 no new instance starts, which keeps a silent level from spawning a bed every
        // tick.
        if (loop == null && volume > 0.02F) {
            loop = new Loop(sound);
            Minecraft.getInstance().getSoundManager().play(loop);
        }
        if (loop != null) {
            loop.target(volume, pitch);
        }
        return loop;
    }

    /** A looping, non-attenuated bed that eases toward its retargeted volume and pitch. */
    private static final class Loop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float targetPitch = 1.0F;
        private int silent;

        Loop(SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            // Looping with no delay, starting near-silent at 0.01 and easing up through tick().
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01F;
            this.pitch = 1.0F;
            // Relative with no attenuation, so the bed sits on the listener and never falls off
            // with distance.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        void target(float volume, float pitch) {
            // Volume is clamped to 0..1.5 and pitch to 0.5..2.0, so callers may pass raw products.
            this.targetVolume = Mth.clamp(volume, 0.0F, 1.5F);
            this.targetPitch = Mth.clamp(pitch, 0.5F, 2.0F);
        }

        float pitchNow() {
            return this.pitch;
        }

        @Override
        public void tick() {
            // Each tick eases 20% of the remaining gap. Fading from 1.0 drops under 0.015 after
            // about 19 ticks, and the loop stops some 11 ticks later.
            this.volume += (this.targetVolume - this.volume) * 0.2F;
            this.pitch += (this.targetPitch - this.pitch) * 0.2F;
            // Only counts while both the current and target volumes are under 0.015. Any retarget
            // upward clears the count.
            this.silent = this.volume < 0.015F && this.targetVolume < 0.015F
                    ? this.silent + 1 : 0;
            if (this.silent > 10) {
                this.stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
