// Stand-in for the host type net.minecraft.world.entity.monster.Shulker (skeleton; members come from the callers).
package net.minecraft.world.entity.monster;

public class Shulker {
}
