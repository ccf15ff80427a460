// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: a chunk being generated, holding its own blocks.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ProtoChunk extends ChunkAccess {
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<CompoundTag> entities = new ArrayList<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        super(pos, heightAccessor);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Gives plain air for any unset position, even outside the build height, where Minecraft's
        // ProtoChunk gives void air.
        return states.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    public List<CompoundTag> getEntities() {
        return entities;
    }
}
