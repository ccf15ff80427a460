// Stand-in for the host type net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.goal.target;

public class ResetUniversalAngerTargetGoal<T> {
}
