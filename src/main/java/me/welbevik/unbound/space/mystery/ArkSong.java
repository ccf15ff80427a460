package me.welbevik.unbound.space.mystery;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The ark bell song: four notes, their pitches and the order they are played in.
 */
public final class ArkSong {
    /** The song's whole length. */
    public static final int NOTES = 4;

    /** Each pitch, as semitones above the base tone. */
    private static final int[] SEMITONES = {0, 3, 7, 10};

    /** The tune, as note indices in order. */
    public static final int[] SONG = {0, 2, 1, 3};

    /** Ticks between notes. */
    public static final int GAP = 24;

    /** Comparator power once the song is right. */
    public static final int ECHO = 10;

    /** Ticks a strike waits for the next before it forgets. */
    public static final int PATIENCE = 900;

    /** The bell's sound id. */
    private static final String BELL = "block.ark_bell.toll";

    private ArkSong() {
    }

    /** The bell's own sound, or the vanilla bell if it is not registered. */
    public static SoundEvent bell() {
        // A missing registration falls back to the vanilla bell rather than failing.
        return BuiltInRegistries.SOUND_EVENT.getOptional(ModCommon.id(BELL)).orElse(SoundEvents.BELL_BLOCK);
    }

    /** The pitch {@code note} rings at, wrapped to the four that exist. */
    public static float pitch(final int note) {
        // The base pitch is 0.5, raised by 2^(semitones/12): note 2 is 7 semitones, about 0.749.
        // floorMod wraps negatives, so -1 plays note 3.
        return (float) (0.5 * Math.pow(2, SEMITONES[Math.floorMod(note, NOTES)] / 12.0));
    }
}
