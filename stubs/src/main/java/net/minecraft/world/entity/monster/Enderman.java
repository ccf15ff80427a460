// Stand-in for the host type net.minecraft.world.entity.monster.Enderman (skeleton; members come from the callers).
package net.minecraft.world.entity.monster;

public class Enderman {
}
