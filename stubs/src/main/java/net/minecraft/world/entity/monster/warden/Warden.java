// Stand-in for the host type net.minecraft.world.entity.monster.warden.Warden (skeleton; members come from the callers).
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
