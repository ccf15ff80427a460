// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a server level's chunks; tickets and tracking do nothing.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, ChunkGeneratorStructureState generatorState) {
        super(level);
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
