package me.welbevik.unbound.space;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Verfügbarkeit des Ziels vor einem Cross-Level-Teleport. */
public final class TransferTick {

    /**
     * Only controls whether begin records the moving player, so later defers command sending only
     * while this is true.
     */
    public static boolean enabled = true;

    /** Schaltet das Parken bis zum Laden der Ziel-Chunks ein. */
    public static boolean shed = true;

    /** Wartezeit in Ticks (3 s). */
    public static final int WAIT = 60;

    /** Standard-Radius in Blöcken, der um das Ziel geladen sein muss. */
    private static final double REACH = 4.0;

    /** Radius in Blöcken um den Welt-Spawn. */
    private static final double HOME = 16.0;

    /** Zeit des jüngsten Welt-Wechsels (ms). */
    public static volatile long movedAt;

    /** Der Spieler, der gerade verschoben wird. */
    private static @Nullable ServerPlayer moving;

    /** Geparkte Spieler nach UUID, bis ihr Ziel geladen ist oder die Wartezeit abläuft. */
    private static final Map<UUID, Waiting> WAITING = new HashMap<>();

    private record Waiting(
            WeakReference<ServerPlayer> player, ResourceKey<Level> world, int x, int z,
            double reach, int until, Consumer<ServerPlayer> retry) {

        /** Derselbe Spieler (dieselbe Instanz) mit demselben Ziel. */
        boolean passes(ServerPlayer player, ServerLevel level, double posX, double posZ) {
            // Compares by instance, so a cleared reference or a new player object never passes.
            // Positions in the same block column count as the same target.
            return this.player.get() == player && world.equals(level.dimension())
                    && x == Mth.floor(posX) && z == Mth.floor(posZ);
        }
    }

    /** Gerade freigegebener Park; verhindert erneutes Parken beim Wiederholen. */
    private static @Nullable Waiting released;

    private TransferTick() {}

    public static void begin(ServerPlayer player, ServerLevel level) {
        moving = enabled ? player : null;
        // Set only when the target level differs from the player's current one.
        if (level != player.level()) movedAt = System.currentTimeMillis();
        if (shed && level != player.level() && player.mainSupportingBlockPos.isPresent()) {
            // The supporting block belongs to the level being left, so it is cleared on a world
            // change.
            player.mainSupportingBlockPos = Optional.empty();
        }
    }

    public static void warm(ServerLevel level, double x, double z) {
        level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4), 2);
    }

    /** {@code true}, wenn alle Chunks im Standard-Radius um das Ziel geladen sind. */
    public static boolean ready(ServerLevel level, double x, double z) {
        return ready(level, x, z, REACH);
    }

    public static boolean ready(ServerLevel level, double x, double z, double reach) {
        // Block bounds shifted right by 4 give chunk coordinates, also for negatives. With x=14
        // and reach 4: 10>>4=0 and 18>>4=1, so two chunk columns. With x=-2: -6>>4=-1 and 2>>4=0.
        int minX = Mth.floor(x - reach) >> 4;
        int maxX = Mth.floor(x + reach) >> 4;
        int minZ = Mth.floor(z - reach) >> 4;
        int maxZ = Mth.floor(z + reach) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // getChunkNow only looks up a chunk that is already loaded and does not load it.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    /**
     * Parkt den Spieler, solange das Ziel nicht geladen ist; {@code consumer} wird danach
     * genau einmal wiederholt. {@code true}, wenn geparkt wurde.
     */
    public static boolean await(ServerPlayer player, ServerLevel level, double x, double z,
                                Consumer<ServerPlayer> consumer) {
        return await(player, level, x, z, REACH, consumer);
    }

    public static boolean await(ServerPlayer player, ServerLevel level, double x, double z,
                                double reach, Consumer<ServerPlayer> consumer) {
        // Parks only if shedding is on, this is not the retry being released, and the target is
        // not yet loaded. Otherwise the caller goes on at once.
        if (!shed || (released != null && released.passes(player, level, x, z))
                || ready(level, x, z, reach)) return false;
        warm(level, x, z);
        // Keyed by UUID, so a second park for the same player replaces the first and drops its
        // consumer.
        WAITING.put(player.getUUID(), new Waiting(new WeakReference<>(player), level.dimension(),
                Mth.floor(x), Mth.floor(z), reach,
                level.getServer().getTickCount() + WAIT, consumer));
        return true;
    }

    /**
     * Wie {@link #await}, aber für den Respawnpunkt des Spielers oder, ohne einen solchen,
     * für den Welt-Spawn.
     */
    public static boolean awaitHome(ServerPlayer player, Consumer<ServerPlayer> consumer) {
        if (!shed) return false;
        var server = player.level().getServer();
        ServerLevel level = server.findRespawnDimension();
        double x = level.getRespawnData().pos().getX() + 0.5;
        double z = level.getRespawnData().pos().getZ() + 0.5;
        ServerPlayer.RespawnConfig respawnConfig = player.getRespawnConfig();
        ServerLevel respawnLevel = respawnConfig == null ? null : server.getLevel(respawnConfig.respawnData().dimension());
        // With no respawn point, or when its dimension is not loaded, parks for the world spawn
        // with the wider HOME radius.
        if (respawnLevel == null) return await(player, level, x, z, HOME, consumer);
        boolean deferred = await(player, respawnLevel, respawnConfig.respawnData().pos().getX() + 0.5,
                respawnConfig.respawnData().pos().getZ() + 0.5, consumer);
        // World spawn chunks are only requested here, never waited for.
        if (deferred && !ready(level, x, z, HOME)) warm(level, x, z);
        return deferred;
    }

    /**
     * {@code true}, wenn die Chunks um das Ziel noch nicht geladen sind; fordert sie dann an.
     */
    public static boolean hold(ServerLevel level, double x, double z, double reach) {
        if (shed && !ready(level, x, z, reach)) {
            warm(level, x, z);
            return true;
        }
        return false;
    }

    public static boolean waiting(ServerPlayer player) {
        return WAITING.containsKey(player.getUUID());
    }

    /**
     * Läuft nur im Overworld-Tick: gibt geparkte Spieler frei, sobald ihr Ziel geladen ist
     * oder die Wartezeit abgelaufen ist.
     */
    public static void tick(ServerLevel server) {
        // Only the overworld call does work, so parked players are checked once per server tick.
        if (WAITING.isEmpty() || server.dimension() != Level.OVERWORLD) return;
        var level = server.getServer();
        int now = level.getTickCount();
        // Retries are collected and run after the loop. A retry that parks for another target
        // writes into WAITING, which would break the running iterator.
        List<Waiting> due = null;
        for (var iterator = WAITING.values().iterator(); iterator.hasNext(); ) {
            Waiting waiting = iterator.next();
            ServerPlayer player = waiting.player().get();
            ServerLevel to = level.getLevel(waiting.world());
            // Entries discarded here are dropped without running their retry.
            if (player == null || to == null || player.isRemoved() || player.hasDisconnected()
                    || player.level().getServer() != level) {
                iterator.remove(); // Spieler oder Zielwelt nicht mehr gültig: verwerfen
                continue;
            }
            // Releases once loaded or after WAIT ticks, so the retry also runs when the chunks
            // never loaded.
            if (ready(to, waiting.x(), waiting.z(), waiting.reach()) || now >= waiting.until()) {
                iterator.remove();
                (due == null ? due = new ArrayList<>() : due).add(waiting);
            } else if (now % 10 == 0) {
                warm(to, waiting.x(), waiting.z()); // Ticket auffrischen
            }
        }
        if (due == null) return;
        for (Waiting resume : due) {
            ServerPlayer player = resume.player().get();
            if (player == null) continue;
            // Set while the retry runs, so an await from inside it for the same player instance
            // and target block returns false instead of parking again.
            released = resume;
            try {
                resume.retry().accept(player);
            } finally {
                released = null;
            }
        }
    }

    public static void end() {
        moving = null;
    }

    /**
     * Schickt dem gerade verschobenen Spieler die Befehle einen Tick später statt sofort.
     *
     * @return {@code false}, wenn {@code player} nicht der verschobene Spieler ist oder kein
     *         Server vorhanden ist
     */
    public static boolean later(Commands commands, ServerPlayer player) {
        // Identity check: only the player passed to begin, and only while enabled.
        if (moving != player) return false;
        MinecraftServer server = player.level().getServer();
        if (server == null) return false;
        // Runs one tick later and sends only if the player is still connected then.
        server.schedule(new TickTask(server.getTickCount() + 1, () -> {
            if (!player.hasDisconnected() && player.connection != null) {
                commands.sendCommands(player);
            }
        }));
        return true;
    }
}
