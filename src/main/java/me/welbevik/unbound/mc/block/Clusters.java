/*
 * Builds an amethyst-cluster block from a size and a height, turning the height into the second
 * constructor argument.
 */
package me.welbevik.unbound.mc.block;

import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Clusters {
    private Clusters(){}

    public static AmethystClusterBlock of(float size, float height, BlockBehaviour.Properties properties){
        // A height of 7 gives (16 - 7) / 2 = 4.5 as that argument.
        return new AmethystClusterBlock(size, (16f - height) / 2, properties);
    }
}
