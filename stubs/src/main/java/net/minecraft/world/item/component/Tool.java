// Stand-in for Minecraft's net.minecraft.world.item.component.Tool: mining rules, speed and wear of a tool.
package net.minecraft.world.item.component;

import java.util.List;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    public record Rule(float speed, boolean correctForDrops) {
    }
}
