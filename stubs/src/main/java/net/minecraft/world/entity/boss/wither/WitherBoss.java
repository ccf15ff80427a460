// Stand-in for the host type net.minecraft.world.entity.boss.wither.WitherBoss (skeleton; members come from the callers).
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
