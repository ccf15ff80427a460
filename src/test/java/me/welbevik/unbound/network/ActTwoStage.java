package me.welbevik.unbound.network;

import io.netty.buffer.Unpooled;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.gear.GearClock;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressHolder;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.Registrar;
import me.welbevik.unbound.space.station.order.OrderHolder;
import me.welbevik.unbound.space.station.order.OrderLog;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Player actions J33-J41: a stand-in server with one level and one player, and the loader's delivery of a payload. */
public final class ActTwoStage {
    private static boolean filled;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level;
    public final ServerPlayer player;

    private ActTwoStage() {
        level = new ServerLevel(server, Level.OVERWORLD);
        player = join(level, "Pilot");
    }

    /** Another player on this server, in the given level. */
    public ServerPlayer join(ServerLevel where, String name) {
        return new Carrier(server, where, name);
    }

    /**
     * A server player as ServerPlayerMixin and OrderServerPlayerMixin make it in the game, with their fields and starting
     * values (progress, sync flag, observing session, last meteor, gear clock, station orders): the stand-in host applies
     * no mixins.
     */
    private static final class Carrier extends ServerPlayer implements ProgressHolder, GearClock.Holder, OrderHolder {
        private final Progress progress = new Progress();
        private final OrderLog orders = new OrderLog();
        private final GearClock gearClock = new GearClock();
        private boolean needsSync = true;
        private @Nullable ObservingSession session;
        private long lastMeteor = Long.MIN_VALUE;

        Carrier(MinecraftServer server, ServerLevel level, String name) {
            super(server, level, name);
        }

        @Override public Progress unbound$progress() { return progress; }
        @Override public boolean unbound$needsSync() { return needsSync; }
        @Override public void unbound$setNeedsSync(boolean needsSync) { this.needsSync = needsSync; }
        @Override public @Nullable ObservingSession unbound$session() { return session; }
        @Override public void unbound$setSession(@Nullable ObservingSession session) { this.session = session; }
        @Override public long unbound$lastMeteor() { return lastMeteor; }
        @Override public void unbound$setLastMeteor(long tick) { this.lastMeteor = tick; }
        @Override public GearClock unbound$gearClock() { return gearClock; }
        @Override public OrderLog unbound$orders() { return orders; }
    }

    /**
     * Fills the registries once per JVM, whoever filled them first, as Fabric's entry point does (ModFabric.register).
     * Not the rest of that start: ModFabric is out of the compiled mod, and ModCommon.init needs a mixin accessor the
     * stand-in host does not apply.
     */
    public static synchronized ActTwoStage start() {
        if (!filled && !BuiltInRegistries.ITEM.containsKey(ModCommon.id("star_journal"))) {
            ModRegistries.ALL.forEach(ActTwoStage::fill);
        }
        filled = true;
        return new ActTwoStage();
    }

    @SuppressWarnings("unchecked")
    private static <T> void fill(Registrar<T> registrar) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());
        registrar.registerAll((id, value) -> Registry.register(registry, id, value));
    }

    /**
     * As the loader: the client's bytes are read with the codec of the payload's ModNetwork.TO_SERVER entry, and its handler
     * runs on the server thread (server.execute, then a tick) for this player.
     */
    public <T extends CustomPacketPayload> void send(T payload) {
        send(player, payload);
    }

    /** As {@link #send(CustomPacketPayload)}, from another player on this server. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void send(ServerPlayer from, T payload) {
        ModNetwork.ServerBound<T> bound = (ModNetwork.ServerBound<T>) ModNetwork.TO_SERVER.stream()
                .filter(b -> b.message().type().equals(payload.type())).findFirst()
                .orElseThrow(() -> new AssertionError("no server-bound entry for " + payload.type().id()));
        T arrived = wire(bound.message(), payload, level);
        server.execute(() -> bound.handler().accept(arrived, from));
        server.tickServer();
    }

    /** The payloads the server sent this stage's player, of one kind, in order. */
    public <P extends CustomPacketPayload> List<P> sent(Class<P> kind) {
        return sent(player, kind);
    }

    /** The payloads the server sent one player, of one kind, in order. */
    public static <P extends CustomPacketPayload> List<P> sent(ServerPlayer to, Class<P> kind) {
        return ServerPlayNetworking.sent().stream().filter(s -> s.player() == to)
                .map(ServerPlayNetworking.Sent::payload).filter(kind::isInstance).map(kind::cast).toList();
    }

    /** Writes the payload with the message's codec and reads it back; the reader must take every byte. */
    public static <T extends CustomPacketPayload> T wire(ModNetwork.Message<T> message, T payload, Level level) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        message.codec().encode(buf, payload);
        T read = message.codec().decode(buf);
        if (buf.readableBytes() != 0) throw new AssertionError("codec left " + buf.readableBytes() + " bytes");
        return read;
    }
}
