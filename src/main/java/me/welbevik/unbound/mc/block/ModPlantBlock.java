/*
 * A base for bush-like plant blocks that supplies the codec the parent requires. The codec always
 * resolves to this one block instance.
 */
package me.welbevik.unbound.mc.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class ModPlantBlock extends BushBlock {
    protected ModPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * MapCodec.unit writes no fields and decodes to the same instance, which fits blocks that
     * carry no configurable data.
     */
    protected MapCodec<? extends BushBlock> codec() {
        return MapCodec.unit((BushBlock) this);
    }
}
