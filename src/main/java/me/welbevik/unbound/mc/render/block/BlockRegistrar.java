package me.welbevik.unbound.mc.render.block;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registers a block entity renderer provider for a block entity type.
 */
@FunctionalInterface
public interface BlockRegistrar {
    <T extends BlockEntity> void register(BlockEntityType<T> type, BlockEntityRendererProvider<T> provider);
}
