// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays sound instances; the stand-in has no audio, so nothing is heard.
package net.minecraft.client.sounds;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final Set<SoundInstance> played = Collections.newSetFromMap(new WeakHashMap<>());

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        played.add(sound);
    }

    /** A sound counts as playing from its play until it stops itself. */
    public boolean isActive(SoundInstance sound) {
        return played.contains(sound) && !(sound instanceof AbstractTickableSoundInstance tickable && tickable.isStopped());
    }
}
