// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: one sound to be played, with its place and loudness.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
