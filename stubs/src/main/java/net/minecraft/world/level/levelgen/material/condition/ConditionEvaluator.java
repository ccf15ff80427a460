// Stand-in for the host type net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.material.condition;

public class ConditionEvaluator {
}
