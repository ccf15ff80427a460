package me.welbevik.unbound.space.combat;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Weapon sound layers.
 *
 * <p>Each weapon below is a stack of layers — a mod sound plus vanilla sounds —
 * played together at once, each with its own volume and pitch.
 */
public final class WeaponSounds {
    /** A layer: a sound, how loud, how to pitch it (1.0 = as recorded). */
    public record Layer(SoundEvent sound, float volume, float pitch) {
    }

    // ---- lance ----
    public static final Layer[] LANCE = {
            new Layer(ModSounds.of("act.weapon.lance"), 1.4f, 1.6f),
            new Layer(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0f, 0.6f),
            new Layer(ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), 0.35f, 2.0f),
    };
    /** A lance hit: the hit sound plus breaking glass. */
    public static final Layer[] LANCE_HIT = {
            new Layer(ModSounds.of("act.weapon.lance.hit"), 1.2f, 0.7f),
            new Layer(ModSounds.layer(SoundEvents.GLASS_BREAK), 0.6f, 1.6f),
    };

    // ---- flak ----
    public static final Layer[] FLAK = {
            new Layer(ModSounds.of("act.weapon.flak"), 1.4f, 0.55f),
            new Layer(ModSounds.layer(SoundEvents.ANVIL_PLACE), 0.35f, 1.5f),
    };
    /**
     * A flak shell bursting: the burst sound with a large firework blast and a fire charge.
     */
    public static final Layer[] FLAK_BURST = {
            new Layer(ModSounds.of("act.weapon.flak.burst"), 1.4f, 1.5f),
            new Layer(ModSounds.layer(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST), 1.2f, 0.8f),
            new Layer(ModSounds.layer(SoundEvents.FIRECHARGE_USE), 0.8f, 1.2f),
    };

    // ---- flare decoy ----
    public static final Layer[] FLARES = {
            new Layer(ModSounds.of("act.weapon.flares"), 1.4f, 1.4f),
            new Layer(ModSounds.layer(SoundEvents.FIREWORK_ROCKET_TWINKLE), 0.8f, 1.2f),
            new Layer(ModSounds.layer(SoundEvents.BLAZE_SHOOT), 0.5f, 1.6f),
    };

    // ---- torpedo ----
    public static final Layer[] TORPEDO = {
            new Layer(ModSounds.of("act.weapon.torpedo"), 2.4f, 0.6f),
            new Layer(ModSounds.layer(SoundEvents.BREEZE_SHOOT), 1.0f, 0.7f),
    };
    /** The torpedo warning tone. */
    public static final Layer[] TORPEDO_WARN = {
            new Layer(ModSounds.of("act.weapon.torpedo.warn"), 0.8f, 1.9f),
    };

    // ---- shield break ----
    public static final Layer[] SHIELD_BREAK = {
            new Layer(ModSounds.of("act.weapon.shield.break"), 1.6f, 0.8f),
            new Layer(ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 1.2f, 1.4f),
            new Layer(ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 0.8f, 1.6f),
    };

    /**
     * Holds only constants and static methods, so no instances are made.
     */
    private WeaponSounds() {
    }

    /** Play every layer of a weapon at a point for everyone nearby. */
    public static void play(ServerLevel level, Vec3 at, SoundSource source, Layer[] layers, float gain) {
        // Each layer is its own playSound, so one weapon sends several sound packets.
        for (Layer layer : layers) {
            // gain scales every layer alike. At gain 1, TORPEDO plays at 2.4 and 1.0.
            float volume = layer.volume * gain;
            // The null player means everyone in range hears it, the source player included. Pitch
            // is not touched by gain.
            level.playSound(null, at.x, at.y, at.z, layer.sound, source, volume, layer.pitch);
        }
    }

    /** Play every layer for the local client only. */
    public static void local(Level level, Vec3 at, SoundSource source, Layer[] layers, float gain, float pitch) {
        // Plays on the client side only, so nothing is sent to other players.
        for (Layer layer : layers) {
            // pitch multiplies each layer's own pitch: 1.2 on a 0.6 layer gives 0.72. false plays
            // it with no distance delay.
            level.playLocalSound(at.x, at.y, at.z, layer.sound, source,
                    layer.volume * gain, layer.pitch * pitch, false);
        }
    }
}
