// Stand-in for the host type net.minecraft.world.entity.ai.goal.MeleeAttackGoal (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
