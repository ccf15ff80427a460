// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the block tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Only these keys exist here; Minecraft's class declares many more.
 */
public final class BlockTags {
    public static final TagKey<Block> BLOCKS_LAVA_FIRE_SPREAD = create("blocks_lava_fire_spread");
    public static final TagKey<Block> BLOCKS_MOTION = create("blocks_motion");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CLIMBABLE = create("climbable");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> ENDERMAN_DOES_NOT_TELEPORT_TO = create("enderman_does_not_teleport_to");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LIGHTNING_RODS = create("lightning_rods");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> SAND = create("sand");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
