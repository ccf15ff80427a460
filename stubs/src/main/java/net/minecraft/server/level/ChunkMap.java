// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the server's chunk holders and who tracks them; nothing is stored on disk.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import org.jspecify.annotations.Nullable;

public class ChunkMap {
    private final ServerLevel level;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public @Nullable ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return null;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        return onlyOnEdge ? List.of() : level.players();
    }
}
