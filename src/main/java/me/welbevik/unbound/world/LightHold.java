package me.welbevik.unbound.world;

import com.google.common.collect.MapMaker;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Holds back light updates for the chunks of a held square and sends them
 * gathered, one packet per chunk, when the square is released.
 */
public final class LightHold {
    /**
     * The union of sky and block section bits due for a chunk, and the ids of players who were due
     * them.
     */
    private static final class Pending {
        final BitSet sky = new BitSet();
        final BitSet block = new BitSet();
        final IntOpenHashSet players = new IntOpenHashSet();
    }

    /**
     * Weak keys drop a level's holds once it unloads.
     */
    private static final Map<Level, Long2ObjectOpenHashMap<Pending>> HELD =
            new MapMaker().weakKeys().makeMap();

    /**
     * Lets keep() return at once, without a map lookup, while nothing is held anywhere.
     */
    private static volatile boolean any;

    private LightHold() {
    }

    /**
     * Starts holding every chunk in the square; light updates for them
     * merge here instead of being sent.
     */
    public static void hold(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        Long2ObjectOpenHashMap<Pending> held = HELD.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // putIfAbsent, so holding an overlapping square again keeps updates already
                // gathered.
                held.putIfAbsent(ChunkPos.pack(x, z), new Pending());
            }
        }
        any = true;
    }

    /**
     * The square is ready: every loaded chunk with gathered light gets one
     * packet, sent to those of its waiting players still tracking it.
     * Chunks that are not loaded are dropped.
     */
    public static void release(ServerLevel level) {
        Long2ObjectOpenHashMap<Pending> held = HELD.remove(level);
        // Recomputed after removal; other levels may still be holding.
        any = !HELD.isEmpty();
        if (held == null) return;
        for (var entry : held.long2ObjectEntrySet()) {
            Pending pending = entry.getValue();
            // Nothing to send when no player waited or no section was marked.
            if (pending.players.isEmpty()
                    || pending.sky.isEmpty() && pending.block.isEmpty()) {
                continue;
            }
            ChunkPos pos = ChunkPos.unpack(entry.getLongKey());
            // getChunkNow does not load; an unloaded chunk's gathered light is dropped.
            if (level.getChunkSource().getChunkNow(pos.x(), pos.z()) == null) {
                continue;
            }
            ClientboundLightUpdatePacket packet = null;
            // Only players who were due an update and still track the chunk receive it.
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(pos, false)) {
                if (pending.players.contains(player.getId())) {
                    // Built lazily, once per chunk, and only when at least one recipient remains;
                    // all recipients share it. The packet takes current light from the engine for
                    // the marked sections.
                    if (packet == null) {
                        packet = new ClientboundLightUpdatePacket(pos, level.getLightEngine(),
                                pending.sky, pending.block);
                    }
                    player.connection.send(packet);
                }
            }
        }
    }

    /**
     * Merges a light update into a held chunk; true when the chunk is held
     * and the update must not be sent now.
     */
    public static boolean keep(Level level, ChunkPos pos, BitSet sky, BitSet block,
                               List<ServerPlayer> players) {
        // False tells the caller to send the update normally.
        if (!any) return false;
        Long2ObjectOpenHashMap<Pending> held = HELD.get(level);
        Pending pending = held == null ? null : held.get(pos.pack());
        if (pending == null) return false;
        // OR-merged, so sections marked by several updates are all sent once.
        pending.sky.or(sky);
        pending.block.or(block);
        for (ServerPlayer player : players) {
            pending.players.add(player.getId());
        }
        return true;
    }
}
