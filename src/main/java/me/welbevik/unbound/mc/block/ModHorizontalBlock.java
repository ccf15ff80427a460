/*
 * Base class for horizontally facing blocks whose codec holds no fields.
 */
package me.welbevik.unbound.mc.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class ModHorizontalBlock extends HorizontalDirectionalBlock {

    protected ModHorizontalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // MapCodec.unit always decodes to this same block instance and writes nothing when
        // encoding.
        return MapCodec.unit(this);
    }
}
