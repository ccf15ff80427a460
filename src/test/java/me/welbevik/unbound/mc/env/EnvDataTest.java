package me.welbevik.unbound.mc.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.example.ModData;
import me.welbevik.unbound.network.EnvDataPayload;
import me.welbevik.unbound.network.ServerBench;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class EnvDataTest {

    private static ServerLevel level(MinecraftServer server, String dimension) {
        return new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("unbound", dimension)));
    }

    /** J47: a level of Mars takes its cloud colour from data/unbound/environment/dimension/mars.json; the overworld keeps its own. */
    @Test
    void j47_dimensionFileSetsTheLevelsEnvironment() {
        MinecraftServer server = new MinecraftServer();
        server.setResourceManager(ModData.own());
        ServerLevel mars = level(server, "mars");
        // "#00ffffff": white, alpha 0 in the high byte
        assertEquals(new Vector4f(1, 1, 1, 0), Env.get(mars, Env.CLOUD_COLOR));
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        assertEquals(overworld.environmentAttributes().getDimensionValue(Env.FOG_END_DISTANCE), Env.get(overworld, Env.FOG_END_DISTANCE));
    }

    /** J47 sync: the tables Env.sync sends after a player's tick (EnvSyncMixin) reach the client's level of Mars. */
    @Test
    void j47_playerIsSentTheTablesTheClientReads() {
        ServerBench bench = new ServerBench();
        bench.server.setResourceManager(ModData.own());
        ServerPlayer player = bench.join(level(bench.server, "mars"), "Traveller");
        Env.sync(player);
        List<EnvDataPayload> sent = ServerBench.sent(player, EnvDataPayload.class);
        assertEquals(1, sent.size());
        // as the loader hands a payload to the receiver the mod registered for it
        assertTrue(ClientPlayNetworking.deliver(sent.get(0), new ClientPlayNetworking.Context(new Minecraft(new File("run")))));
        ClientLevel mars = new ClientLevel(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("unbound", "mars")));
        assertEquals(new Vector4f(1, 1, 1, 0), Env.get(mars, Env.CLOUD_COLOR));
    }

    /** The rules the values rest on: a modifier on the default, then a repeating timeline eased across its wrap. */
    @Test
    void modifierThenTimelineAcrossTheWrap() {
        MinecraftServer server = new MinecraftServer();
        JsonObject dimension = JsonParser.parseString("""
                {"attributes": {"minecraft:visual/fog_end_distance": {"modifier": "multiply", "argument": 0.5}},
                 "timelines": ["unbound:pulse"]}""").getAsJsonObject();
        JsonObject timeline = JsonParser.parseString("""
                {"period_ticks": 400, "tracks": {"minecraft:visual/fog_end_distance": {"modifier": "add",
                 "keyframes": [{"ticks": 100, "value": 0}, {"ticks": 300, "value": 40}]}}}""").getAsJsonObject();
        EnvData.install(new EnvData.Files(Map.of(Identifier.fromNamespaceAndPath("unbound", "test_world"), dimension),
                Map.of(), Map.of(Identifier.fromNamespaceAndPath("unbound", "pulse"), timeline)), server.getResourceManager());
        ServerLevel level = level(server, "test_world");
        float half = Env.defaultValue(Env.FOG_END_DISTANCE) * 0.5f;
        level.setDayTime(200);
        assertEquals(half + 20, Env.get(level, Env.FOG_END_DISTANCE), 1e-3f);
        // 350 lies a quarter of the way from 300 (40) to the wrapped 500 (0)
        level.setDayTime(350);
        assertEquals(half + 30, Env.get(level, Env.FOG_END_DISTANCE), 1e-3f);
        // 450 wraps to 50: three quarters of the way from -100 (40) to 100 (0)
        level.setDayTime(450);
        assertEquals(half + 10, Env.get(level, Env.FOG_END_DISTANCE), 1e-3f);
    }
}
