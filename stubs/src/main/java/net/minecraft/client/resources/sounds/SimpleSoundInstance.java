// Stand-in for the host type net.minecraft.client.resources.sounds.SimpleSoundInstance (skeleton; members come from the callers).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
