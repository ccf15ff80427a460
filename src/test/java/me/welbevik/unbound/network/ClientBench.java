package me.welbevik.unbound.network;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.List;

import me.welbevik.unbound.example.ModData;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client of a {@link ServerBench}'s player: a stand-in client (a 1920x1080 window at GUI scale 3, the mod's
 * resource pack, a level of the player's dimension and the local player where the player stands) that receives what
 * the server sent that player through the receivers the mod registered, and hands on to the server what the mod's
 * client code sent (ClientPlayNetworking.sent()).
 */
public final class ClientBench {
    public final Minecraft mc;
    private final ServerBench bench;
    private int received = ServerPlayNetworking.sent().size();
    private int handed = ClientPlayNetworking.sent().size();

    public ClientBench(ServerBench bench, File game) {
        this.bench = bench;
        mc = new Minecraft(game);
        mc.window = new Window(1920, 1080, 3);
        mc.resourceManager = ModData.assets();
        mc.level = new ClientLevel(bench.player.level().dimension());
        mc.player = new LocalPlayer(mc.level, bench.player.getName().getString());
        mc.player.setPos(bench.player.position());
        mc.cameraEntity = mc.player;
    }

    /** Delivers to the client, oldest first, what the server sent the bench's player since the last call. */
    public void receive() {
        List<ServerPlayNetworking.Sent> sent = ServerPlayNetworking.sent();
        for (; received < sent.size(); received++) {
            if (sent.get(received).player() == bench.player) {
                ClientPlayNetworking.deliver(sent.get(received).payload(), new ClientPlayNetworking.Context(mc));
            }
        }
    }

    /** Hands on to the server, through ServerBench.send, what the client sent since the last call; the last one, or null. */
    public CustomPacketPayload handOn() {
        CustomPacketPayload last = null;
        for (List<CustomPacketPayload> sent = ClientPlayNetworking.sent(); handed < sent.size(); handed++) {
            last = bench.send(sent.get(handed));
        }
        return last;
    }

    /** One frame of the client: the HUD and the open screen are drawn. */
    public void frame() {
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
    }
}
