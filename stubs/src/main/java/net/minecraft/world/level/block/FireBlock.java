// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock: fire with per-block flammability.
package net.minecraft.world.level.block;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FireBlock extends BaseFireBlock {
    private final Object2IntOpenHashMap<Block> igniteOdds = new Object2IntOpenHashMap<>();
    private final Object2IntOpenHashMap<Block> burnOdds = new Object2IntOpenHashMap<>();

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public void setFlammable(Block block, int igniteOdds, int burnOdds) {
        // These odds are only stored in this stub; nothing reads them. Minecraft's fire uses them
        // to spread and to burn blocks.
        this.igniteOdds.put(block, igniteOdds);
        this.burnOdds.put(block, burnOdds);
    }
}
