// Stand-in for the host type net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (skeleton; members come from the callers).
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
