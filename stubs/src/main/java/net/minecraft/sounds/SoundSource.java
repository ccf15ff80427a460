// Stand-in for the host type net.minecraft.sounds.SoundSource (skeleton; members come from the callers).
package net.minecraft.sounds;

public class SoundSource {
}
