// Stand-in for the host type net.minecraft.world.BossEvent (skeleton; members come from the callers).
package net.minecraft.world;

public class BossEvent {
}
