// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning near players, from the biome's spawners, by each kind's spawn rule.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    /** A spot must lie more than 24 blocks from the nearest player and at most 128 (squared). */
    private static final double NEAR = 24.0 * 24.0, FAR = 128.0 * 128.0;

    /** One spawning round in a chunk: each of the categories picked for this tick spawns at a random spot in it. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        for (MobCategory category : categories) {
            // A category the chunk's biome lists nothing for spawns nothing there, so no spot is looked for.
            if (!level.getBiome(chunk.getPos().getWorldPosition()).value().getMobSettings().getMobsToSpawn(category).unwrap().isEmpty()) {
                spawnCategoryForPosition(category, level, chunk, randomPosWithin(level, chunk));
            }
        }
    }

    /** A random column of the chunk, at a height from the floor to two above its top block. */
    private static BlockPos randomPosWithin(ServerLevel level, LevelChunk chunk) {
        int x = chunk.getPos().getMinBlockX() + level.random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + level.random.nextInt(16);
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        return new BlockPos(x, level.getMinY() + level.random.nextInt(top - level.getMinY() + 1), z);
    }

    /**
     * Up to three groups wander from the spot in small steps; at each step far enough from (and near enough to) the
     * nearest player, one mob of the kind the biome rolled for the group spawns where its spawn rule allows.
     */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk, BlockPos pos) {
        if (level.getBlockState(pos).isSolid()) return;
        RandomSource random = level.random;
        int spawned = 0;
        for (int group = 0; group < 3; group++) {
            int x = pos.getX(), z = pos.getZ();
            MobSpawnSettings.SpawnerData data = null;
            int size = 0, placed = 0;
            for (int step = 0; step < 4; step++) {
                x += random.nextInt(6) - random.nextInt(6);
                z += random.nextInt(6) - random.nextInt(6);
                BlockPos at = new BlockPos(x, pos.getY(), z);
                Player player = level.getNearestPlayer(x + 0.5, at.getY(), z + 0.5, -1.0, false);
                if (player == null) continue;
                double distance = player.distanceToSqr(x + 0.5, at.getY(), z + 0.5);
                if (distance <= NEAR || distance > FAR) continue;
                if (data == null) {
                    data = level.getBiome(at).value().getMobSettings().getMobsToSpawn(category).getRandom(random).orElse(null);
                    if (data == null) break;
                    size = data.minCount() + random.nextInt(1 + data.maxCount() - data.minCount());
                }
                if (!SpawnPlacements.checkSpawnRules(data.type(), level, EntitySpawnReason.NATURAL, at, random)) continue;
                Entity entity = data.type().create(level, EntitySpawnReason.NATURAL);
                if (!(entity instanceof Mob mob)) return;
                mob.snapTo(x + 0.5, at.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
                if (!mob.checkSpawnObstruction(level)) continue;
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.NATURAL, null);
                level.addFreshEntity(mob);
                if (++spawned >= mob.getMaxSpawnClusterSize()) return;
                if (++placed >= size) break;
            }
        }
    }

    /** The mob counts a spawning round works from. */
    public static final class SpawnState {
    }
}
