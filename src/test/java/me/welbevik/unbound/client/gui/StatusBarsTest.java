package me.welbevik.unbound.client.gui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;

import me.welbevik.unbound.client.ClientHooks;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.hud.NoticeHud;
import me.welbevik.unbound.client.render.DriftRockRenderer;
import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.network.ClimatePayload;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusBarsTest {

    /** J48: the drift rock renderer builds the rock's voxel mesh from the client's block-state models. */
    @Test
    void j48_driftRockRendererMeshesTheRock(@TempDir Path game) {
        new CommandHost();
        new Minecraft(game.toFile());
        var rock = ModEntities.DRIFT_ROCK.get().create(new ClientLevel(Level.OVERWORLD), EntitySpawnReason.LOAD);
        DriftRockRenderer renderer = new DriftRockRenderer(new EntityRendererProvider.Context());
        assertDoesNotThrow(() -> renderer.extractRenderState(rock, renderer.createRenderState(), 0));
    }

    /** J48: a climate payload from the server shows the heat bar beside the hotbar in the client's frame, and the chat lifts to clear it. */
    @Test
    void j48_climatePayloadShowsHeatBarAndLiftsTheChat(@TempDir Path game) {
        new CommandHost();
        Minecraft mc = new Minecraft(game.toFile());
        mc.window = new Window(1280, 720, 2);
        mc.gameMode = new MultiPlayerGameMode();
        LocalPlayer player = new LocalPlayer(new ClientLevel(Level.OVERWORLD), "Me");
        mc.player = player;
        mc.level = (ClientLevel) player.level();
        mc.cameraEntity = player;

        ClientHooks.handle(new ClimatePayload(0.5f, 0f));
        assertEquals(StatusBars.ROW, StatusBars.height(StatusBars.HEAT, player));
        // a frame of the 640x360 gui draws the bar (the mod's HUD element) above the hotbar's rows, 39 above the bottom
        // (321), its label from 320 - 91 - 14; the chat (320 + 12 wide) reaches over it, so a chat whose bottom is at 360
        // rises 360 - 40 - 318
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        assertEquals(2, StatusBars.chatLift(360));
        assertEquals(0, StatusBars.chatLift(330));
        // the host's closed chat (90 high) rises by that lift (it spans 228 to 318); HUD parts keep a gap and a line above it
        ChatComponent chat = mc.gui.hud.getChat();
        chat.extractRenderState(new GuiGraphicsExtractor(640, 360), 10, 0, 0, false);
        assertEquals(228 - HudLayout.GAP - 18, HudLayout.chatTop(new Ui.View(640, 360, 1, 0, 0), 0, 10));

        ClientHooks.handle(new ClimatePayload(0f, 0f));
        assertEquals(0, StatusBars.height(StatusBars.HEAT, player));
    }

    /** J48: a notice from the server is laid out by the HUD of the client's frames (NoticeHudMixin), above the hotbar. */
    @Test
    void j48_frameDrawsTheNotice(@TempDir Path game) {
        new CommandHost();
        Minecraft mc = new Minecraft(game.toFile());
        mc.window = new Window(1280, 720, 2);
        LocalPlayer player = new LocalPlayer(new ClientLevel(Level.OVERWORLD), "Me");
        mc.player = player;
        mc.level = (ClientLevel) player.level();
        mc.cameraEntity = player;
        ClientHooks.handle(new NoticePayload(Notice.Kind.WARN, Component.literal("Hull breach"), 1f, false));
        // a client tick (the mod's client hooks, MinecraftMixin), then frames: the HUD layout places a newcomer
        // from the frame after its first ask
        mc.tick();
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        assertTrue(NoticeHud.describe().getFirst().startsWith("bottom anchor"), NoticeHud.describe().toString());
    }
}
