// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.condition.MaterialCondition: a test that picks where a material goes.
package net.minecraft.world.level.levelgen.material.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

public interface MaterialCondition {
    ConditionEvaluator compile(MaterialRuleContext context);

    MapCodec<? extends MaterialCondition> codec();
}
