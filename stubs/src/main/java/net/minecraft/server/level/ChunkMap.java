// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the server's chunk holders and who tracks them, and which players see each entity; nothing is stored on disk.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import org.jspecify.annotations.Nullable;

public class ChunkMap {
    private final ServerLevel level;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    private final Map<Entity, Set<ServerPlayer>> seenBy = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public @Nullable ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return null;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * Each tick, as the host's entity tracking: a player of the level within an entity's tracking range (its type's
     * client range in chunks, at most the view distance, measured across) starts seeing it; one out of range or gone
     * from the level stops, and so does every player of an entity gone from the level.
     */
    protected void tick() {
        List<ServerPlayer> players = level.players();
        Set<Entity> present = new HashSet<>();
        level.getAllEntities().forEach(present::add);
        present.forEach(entity -> seenBy.computeIfAbsent(entity, e -> new HashSet<>()));
        for (Iterator<Map.Entry<Entity, Set<ServerPlayer>>> it = seenBy.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, Set<ServerPlayer>> tracked = it.next();
            Entity entity = tracked.getKey();
            Set<ServerPlayer> seers = tracked.getValue();
            boolean here = present.contains(entity);
            for (ServerPlayer player : players) {
                if (here && player != entity && inRange(entity, player) && seers.add(player)) entity.startSeenByPlayer(player);
            }
            for (ServerPlayer player : List.copyOf(seers)) {
                if (here && players.contains(player) && inRange(entity, player)) continue;
                seers.remove(player);
                entity.stopSeenByPlayer(player);
            }
            if (!here) it.remove();
        }
    }

    private boolean inRange(Entity entity, ServerPlayer player) {
        double range = Math.min(level.getServer().getScaledTrackingDistance(entity.getType().clientTrackingRange() * 16),
                player.requestedViewDistance() * 16);
        double dx = player.getX() - entity.getX();
        double dz = player.getZ() - entity.getZ();
        return dx * dx + dz * dz <= range * range;
    }

    // Nothing is on disk, so no full chunk is either.
    private boolean isExistingChunkFull(ChunkPos pos) {
        return false;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        return onlyOnEdge ? List.of() : level.players();
    }
}
