// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a sound played once at a place or in the UI.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
            double x, double y, double z) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A sound heard at the listener, not placed in the world. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.AMBIENT, volume, pitch,
                SoundInstance.createUnseededRandom(), 0.0, 0.0, 0.0);
        instance.relative = true;
        instance.attenuation = Attenuation.NONE;
        return instance;
    }
}
