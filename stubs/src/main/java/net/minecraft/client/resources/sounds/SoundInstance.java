// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: one sound to be played, with its place and loudness.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    SoundEvent getSound();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    Attenuation getAttenuation();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
