// Stand-in for the host type net.minecraft.world.entity.ai.goal.AvoidEntityGoal (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal<T> {
}
