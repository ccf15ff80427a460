// Stand-in for the host type net.minecraft.world.entity.boss.enderdragon.EnderDragon (skeleton; members come from the callers).
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
