// Stand-in for the host type net.minecraft.world.level.levelgen.material.condition.MaterialCondition (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.material.condition;

public interface MaterialCondition {
}
