// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning near players; which mob and where is game logic the stand-in leaves out, so it spawns none.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NaturalSpawner {
    /** One spawning round in a chunk: each of the categories picked for this tick spawns at a spot in it. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        for (MobCategory category : categories) {
            spawnCategoryForPosition(category, level, chunk, chunk.getPos().getWorldPosition());
        }
    }

    /** A category spawns at a spot only near a player; the stand-in finds that player and spawns nothing. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk, BlockPos pos) {
        level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, -1.0, false);
    }

    /** The mob counts a spawning round works from. */
    public static final class SpawnState {
    }
}
