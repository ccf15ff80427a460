// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays sound instances; the stand-in has no audio, so nothing is heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public void playDelayed(SoundInstance sound, int delay) {
    }
}
