// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a server level's chunks and their tick (entity tracking by its ChunkMap, then natural spawning); tickets and sending to trackers do nothing.
package net.minecraft.server.level;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, ChunkGeneratorStructureState generatorState) {
        super(level);
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.generator = generator;
        this.generatorState = generatorState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /**
     * The chunks' tick: the chunk map's tracking, then natural spawning in each chunk within 128 blocks (8 chunks) of a player who is not a
     * spectator; the persistent categories (creatures) are rolled every 400 ticks.
     */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (!tickChunks) return;
        chunkMap.tick();
        boolean persistent = level.getGameTime() % 400 == 0;
        List<MobCategory> categories = Arrays.stream(MobCategory.values())
                .filter(category -> category != MobCategory.MISC && (persistent || !category.isPersistent())).toList();
        Set<Long> ticked = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            ChunkPos at = player.chunkPosition();
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) {
                    if (ticked.add(ChunkPos.pack(at.x() + dx, at.z() + dz))) {
                        NaturalSpawner.spawnForChunk(level, level.getChunk(at.x() + dx, at.z() + dz), new NaturalSpawner.SpawnState(), categories);
                    }
                }
            }
        }
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }
}
