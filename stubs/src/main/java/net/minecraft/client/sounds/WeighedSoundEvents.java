// Stand-in for the host type net.minecraft.client.sounds.WeighedSoundEvents (skeleton; members come from the callers).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
