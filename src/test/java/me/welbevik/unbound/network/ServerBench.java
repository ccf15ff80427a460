package me.welbevik.unbound.network;

import java.util.List;

import io.netty.buffer.Unpooled;

import me.welbevik.unbound.example.ModData;
import me.welbevik.unbound.fabric.FabricStart;
import me.welbevik.unbound.neoforge.NeoForgeStart;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * A stand-in server with one level and one player, the mod started as Fabric starts it (FabricStart; NeoForgeStart for
 * the tests under a neoforge package) with its mixins
 * applied (the tests run in the start's Mixin loader) and its data pack loaded, that receives
 * server-bound payloads the way the loader delivers them: written and read with the codec the mod registered for the
 * payload's type, handed to the receiver the mod registered, which runs its handler as the server's next task.
 */
public final class ServerBench {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final ServerPlayer player;
    /** The tests under a neoforge package run the mod as NeoForge starts it, its payloads through NeoForge's network. */
    static final boolean NEOFORGE = "neoforge".equals(System.getProperty("unbound.side"));

    public ServerBench() {
        if (NEOFORGE) NeoForgeStart.start();
        else FabricStart.start();
        // With the mods in, the server loads its data packs (the mod's own), as the start does.
        server.setResourceManager(ModData.own());
        player = join(level, "Player");
    }

    /** Another player on this server, in the given level. */
    public ServerPlayer join(ServerLevel where, String name) {
        return new ServerPlayer(server, where, name);
    }

    /** Delivers {@code payload} from this bench's player; returns the payload as the server read it. */
    public <T extends CustomPacketPayload> T send(T payload) {
        return send(player, payload);
    }

    public <T extends CustomPacketPayload> T send(ServerPlayer from, T payload) {
        T arrived = wire(payload);
        if (!(NEOFORGE ? NetworkRegistry.deliver(arrived, true, () -> from)
                : ServerPlayNetworking.deliver(arrived, new ServerPlayNetworking.Context(server, from)))) {
            throw new AssertionError("no server-bound receiver for " + payload.type().id());
        }
        server.tickServer();
        return arrived;
    }

    /** Writes and reads back with the codec the mod registered for the payload's type, as the two ends of the connection do. */
    public <T extends CustomPacketPayload> T wire(T payload) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = NEOFORGE ? NetworkRegistry.codec(type, true) : PayloadTypeRegistry.serverboundPlay().codec(type);
        if (codec == null) throw new AssertionError("no server-bound codec for " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        if (buf.readableBytes() != 0) throw new AssertionError(buf.readableBytes() + " bytes left reading " + payload.type().id());
        return back;
    }

    /** Payloads the server sent this bench's player, of one kind, oldest first. */
    public <P> List<P> sent(Class<P> kind) {
        return sent(player, kind);
    }

    /** Payloads the server sent to {@code to} through the loader's network backend, of one kind, oldest first. */
    public static <P> List<P> sent(ServerPlayer to, Class<P> kind) {
        return sent(to).stream().filter(kind::isInstance).map(kind::cast).toList();
    }

    /** Every payload the server sent to {@code to}, oldest first. */
    static List<CustomPacketPayload> sent(ServerPlayer to) {
        return NEOFORGE ? PacketDistributor.sent().stream().filter(s -> s.player() == to).map(PacketDistributor.Sent::payload).toList()
                : ServerPlayNetworking.sent().stream().filter(s -> s.player() == to).map(ServerPlayNetworking.Sent::payload).toList();
    }
}
