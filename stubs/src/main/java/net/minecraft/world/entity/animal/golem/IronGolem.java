// Stand-in for the host type net.minecraft.world.entity.animal.golem.IronGolem (skeleton; members come from the callers).
package net.minecraft.world.entity.animal.golem;

public class IronGolem {
}
