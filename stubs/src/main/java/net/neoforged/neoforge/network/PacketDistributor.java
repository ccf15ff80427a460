// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads; with no network it only records them.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class PacketDistributor {
    private static final List<Sent> SENT = new ArrayList<>();

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        SENT.add(new Sent(player, payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        SENT.add(new Sent(null, payload));
    }

    // What was sent, for the network to deliver to the other side (NetworkRegistry.deliver).
    public static List<Sent> sent() {
        return Collections.unmodifiableList(SENT);
    }

    // A null player means the payload went to the server.
    public record Sent(@Nullable ServerPlayer player, CustomPacketPayload payload) {
    }
}
