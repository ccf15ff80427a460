// Stand-in for Minecraft's BlockStateModel: the model of a block state, as parts chosen by a random source.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
}
