// Stand-in for Fabric API's net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup: keeps providers by block and block entity type and asks them in find.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class BlockApiLookup<A, C> {
    private final Identifier id;
    private final Map<Block, BlockApiProvider<A, C>> byBlock = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BiFunction<BlockEntity, C, @Nullable A>> byBlockEntity = new LinkedHashMap<>();

    public BlockApiLookup(Identifier id) {
        this.id = id;
    }

    /**
     * Here a later provider for the same block replaces the earlier one and an empty block list is
     * accepted, where Fabric API keeps the first provider with a warning and throws when no block
     * is given.
     */
    public void registerForBlocks(BlockApiProvider<A, C> provider, Block... blocks) {
        for (Block block : blocks) {
            byBlock.put(block, provider);
        }
    }

    @SuppressWarnings("unchecked")
    public <BE extends BlockEntity> void registerForBlockEntity(BiFunction<? super BE, C, @Nullable A> provider, BlockEntityType<BE> type) {
        byBlockEntity.put(type, (blockEntity, context) -> provider.apply((BE) blockEntity, context));
    }

    public @Nullable A find(Level level, BlockPos pos, C context) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockApiProvider<A, C> provider = byBlock.get(state.getBlock());
        if (provider != null) {
            A found = provider.find(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        if (blockEntity != null) {
            BiFunction<BlockEntity, C, @Nullable A> forType = byBlockEntity.get(blockEntity.getType());
            if (forType != null) {
                return forType.apply(blockEntity, context);
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface BlockApiProvider<A, C> {
        @Nullable A find(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, C context);
    }
}
