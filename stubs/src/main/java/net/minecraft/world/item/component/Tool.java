// Stand-in for Minecraft's net.minecraft.world.item.component.Tool: mining rules, speed and wear of a tool.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    /** The first rule for the block's tags that says so decides; a tool no rule speaks for is not correct. */
    public boolean isCorrectForDrops(BlockState state) {
        return rules.stream().filter(rule -> rule.correctForDrops().isPresent() && state.is(rule.blocks()))
                .findFirst().flatMap(Rule::correctForDrops).orElse(false);
    }

    public record Rule(TagKey<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
    }
}
