package me.welbevik.unbound.network;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.welbevik.unbound.platform.Services;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Collects particles over one tick and sends one message per player.
 *
 * <p>Call open once at the start of a tick and flush once at its end; offer
 * in between. Only this mod's own particles are batched. Players who cannot
 * receive the batch payload get the plain particle packets instead.</p>
 */
public final class ParticleBatch {
    /** Pending particles by player, in the order they were offered. */
    private static final Map<ServerPlayer, List<ParticleBatchPayload.Item>> PENDING =
            new WeakHashMap<>();

    /** The server whose tick is being batched, if any; cleared on flush. */
    private static WeakReference<MinecraftServer> ticking = new WeakReference<>(null);
    /**
     * Volatile because meter(boolean) may be called off the server thread while sends read the
     * flag.
     */
    private static volatile boolean metered;

    private ParticleBatch() {}

    public static void open(MinecraftServer server) {
        // Leftovers from a tick whose flush never ran go out now. Otherwise they would merge into
        // the new tick's batch.
        if (!PENDING.isEmpty()) sendPending();
        // Held weakly so a stopped server is not kept alive.
        ticking = new WeakReference<>(server);
    }

    /**
     * Takes this packet into the batch if a tick is being batched on the
     * current thread and it carries one of our particles.
     *
     * @return whether the packet was taken; if not, the caller sends it itself
     */
    public static boolean offer(ServerPlayer player, Packet<?> packet) {
        // Off the ticking thread the packet goes on its own, so the pending
        // map is only touched from the server thread.
        MinecraftServer ticker = ticking.get();
        // Only this mod's particle packets on the ticking thread are taken. PENDING is a plain
        // WeakHashMap and must not be touched from other threads.
        if (ticker == null || !(packet instanceof ClientboundLevelParticlesPacket dot)
                || !ours(dot.particle()) || !ticker.isSameThread()) return false;
        // Packets offered here carry no extra value, so the mode is 0.
        add(player, new ParticleBatchPayload.Dot(dot, 0));
        return true;
    }

    private static void add(ServerPlayer player, ParticleBatchPayload.Item item) {
        List<ParticleBatchPayload.Item> list = PENDING.computeIfAbsent(player, p -> new ArrayList<>());
        list.add(item);
        // A list reaching 2048 items is sent at once and dropped from the map. The next add starts
        // a fresh list, so no payload holds more than 2048 items.
        if (list.size() >= 2048) {
            PENDING.remove(player);
            send(player, list);
        }
    }

    /** Whether a tick is being batched and this is the thread doing it. */
    private static boolean batching() {
        MinecraftServer ticker = ticking.get();
        return ticker != null && ticker.isSameThread();
    }

    /**
     * A ring of up to 255 dots sent as one item. Players who cannot receive the
     * batch payload get it expanded into single particle packets.
     */
    public static void ring(ServerPlayer player, ParticleOptions options,
                            double cx, double cy, double cz, double radius, int dots, double speed,
                            int count, double dx, double dy, double dz, double maxSpeed) {
        // Zero or negative dots draw nothing.
        if (dots <= 0 || player.hasDisconnected()) return;
        ParticleBatchPayload.Ring ring = new ParticleBatchPayload.Ring(new ClientboundLevelParticlesPacket(
                options, true, false, cx, cy, cz,
                (float) dx, (float) dy, (float) dz, (float) maxSpeed, count), (float) radius,
                Math.min(255, dots), (float) speed);
        // Outside a batched tick, or for players without the payload, the ring is drawn at once.
        if (batching() && Services.NETWORK.canSend(player, ParticleBatchPayload.TYPE)) {
            add(player, ring);
        } else {
            ParticleBatchPayload.expand(ring, player.connection::send);
        }
    }

    /** One particle packet, batched with an extra per-dot value when possible. */
    public static void burst(ServerPlayer player, ParticleOptions options,
                             double x, double y, double z, int count, double dx, double dy, double dz,
                             double speed, double mode) {
        if (player.hasDisconnected()) return;
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                options, true, false, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        if (batching() && Services.NETWORK.canSend(player, ParticleBatchPayload.TYPE)) {
            // The mode rides along as the dot's float extra value.
            add(player, new ParticleBatchPayload.Dot(packet, (float) mode));
        } else {
            player.connection.send(packet);
        }
    }

    /** Sends what was collected and ends the batched tick. */
    public static void flush() {
        // Cleared first so offer refuses everything during the flush. Packets sent while flushing
        // then go out directly instead of refilling PENDING.
        ticking.clear();
        if (!PENDING.isEmpty()) sendPending();
    }

    private static void sendPending() {
        // Copied and cleared before any send, so the loop never walks the live map while sends
        // run.
        List<Map.Entry<ServerPlayer, List<ParticleBatchPayload.Item>>> rows =
                new ArrayList<>(PENDING.entrySet());
        PENDING.clear();
        for (Map.Entry<ServerPlayer, List<ParticleBatchPayload.Item>> row : rows) {
            send(row.getKey(), row.getValue());
        }
    }

    /** Whether the particle type belongs to this mod. */
    static boolean ours(ParticleOptions options) {
        Identifier key = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        // The namespace is fixed. Particles with no registry key, or from any other namespace, are
        // never batched.
        return key != null && key.getNamespace().equals("unbound");
    }

    private static void send(ServerPlayer player, List<ParticleBatchPayload.Item> row) {
        // Items for a disconnected player are dropped.
        if (player.hasDisconnected()) return;
        // Checked again at send time, since the player's channels may differ from when the items
        // were added.
        if (!Services.NETWORK.canSend(player, ParticleBatchPayload.TYPE)) {
            for (ParticleBatchPayload.Item item : row) {
                if (item instanceof ParticleBatchPayload.Ring ring) {
                    ParticleBatchPayload.expand(ring, player.connection::send);
                } else {
                    player.connection.send(item.packet());
                }
            }
            // The fallback is counted as an estimate of 64 bytes and one message per item.
            if (metered) {
                BYTES.addAndGet(64L * row.size());
                MESSAGES.addAndGet(row.size());
            }
            return;
        }
        ParticleBatchPayload batch = new ParticleBatchPayload(row);
        // While armed, the batch is encoded once here and again when sent.
        if (metered) meter(player, batch);
        Services.NETWORK.sendToPlayer(player, batch);
    }

    private static final AtomicLong BYTES = new AtomicLong();
    private static final AtomicLong MESSAGES = new AtomicLong();
    /** Estimated framing added around each metered payload. */
    private static final int WRAP = 4 + ParticleBatchPayload.TYPE.id().toString().length();

    /**
     * Arms or disarms the gauge, and clears the counts. While armed, each
     * batch is encoded an extra time to measure it.
     */
    public static void meter(boolean on) {
        // Both arming and disarming reset the counts to zero.
        metered = on;
        BYTES.set(0);
        MESSAGES.set(0);
    }

    /** The traffic since the last meter call: {bytes, messages}. */
    public static long[] metered() {
        return new long[] {BYTES.get(), MESSAGES.get()};
    }

    /** Encodes the payload into a scratch buffer to count its size. */
    private static void meter(ServerPlayer player, ParticleBatchPayload payload) {
        // Uses the player's registry access because the codec needs a registry-aware buffer. The
        // buffer is released in finally, even if encoding throws.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        try {
            ParticleBatchPayload.CODEC.encode(buf, payload);
            // Counts encoded size plus WRAP. For example, 100 encoded bytes with a 20-character id
            // count as 124.
            BYTES.addAndGet(buf.readableBytes() + WRAP);
            MESSAGES.incrementAndGet();
        } finally {
            buf.release();
        }
    }
}
