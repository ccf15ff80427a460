// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator: a compiled material condition.
package net.minecraft.world.level.levelgen.material.condition;

@FunctionalInterface
public interface ConditionEvaluator {
    boolean test();
}
