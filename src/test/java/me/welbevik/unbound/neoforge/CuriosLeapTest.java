package me.welbevik.unbound.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.example.ModData;
import me.welbevik.unbound.example.Start;
import me.welbevik.unbound.example.mixin.TransformingLoader;
import me.welbevik.unbound.network.ClientBench;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

/// J33 on NeoForge: the start in a JVM of its own (the mod reads the loaded mods once), with Curios installed as a
/// user installs it (a mod jar with its neoforge.mods.toml that the start finds) or without it.
class CuriosLeapTest {

    /// The pendant in a Curios necklace slot: the jump key pressed in the air leaps and tells the server, the jump held
    /// while falling opens the glide.
    @Test
    void j33_pendantInACuriosSlotLeapsAndGlidesFromTheJumpKey() throws Exception {
        String out = run(true);
        assertTrue(out.contains("sent [unbound:gear_leap, unbound:star_gear_action] leap 0.6"), out);
    }

    @Test
    void withoutCuriosTheJumpSendsNothing() throws Exception {
        String out = run(false);
        assertTrue(out.contains("sent [] leap 0.0"), out);
    }

    private static String run(boolean curios) throws Exception {
        List<String> classPath = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        if (curios) {
            Path jar = Files.createTempFile("curios", ".jar");
            jar.toFile().deleteOnExit();
            try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
                out.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
                out.write("[[mods]]\nmodId = \"curios\"\n".getBytes(StandardCharsets.UTF_8));
            }
            classPath.add(jar.toString());
        }
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=" + TransformingLoader.class.getName(), "-Dunbound.side=neoforge",
                "-cp", String.join(File.pathSeparator, classPath), CuriosLeapTest.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), out);
        return out;
    }

    /// NeoForge's start, then a player's client with the pendant in the stand-in's Curios necklace slot (as Curios'
    /// screen puts it; without Curios the mod does not look there), in the air: three ticks, the jump key pressed, then held while falling. Prints what the client sent the
    /// server and its upward speed after the press.
    public static void main(String[] args) throws Exception {
        ClassLoader loader = CuriosLeapTest.class.getClassLoader();
        Path resources = Path.of(List.of(System.getProperty("java.class.path").split(File.pathSeparator)).stream()
                .filter(entry -> entry.replace('\\', '/').matches(".*/src/neoforge/resources/?")).findFirst().orElseThrow());
        Start.neoforge(loader, Path.of(ModCommon.class.getProtectionDomain().getCodeSource().getLocation().toURI()), resources);
        MinecraftServer server = new MinecraftServer();
        server.setResourceManager(ModData.own());
        ServerPlayer self = new ServerPlayer(server, new ServerLevel(server, Level.OVERWORLD), "Player");
        ClientBench client = new ClientBench(null, self);
        CuriosApi.getCuriosInventory(client.player).orElseThrow().getStacksHandler("necklace").orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("selenite_pendant"))));
        for (int tick = 0; tick < 3; tick++) client.mc.tick();
        client.player.input.keyPresses = new Input(false, false, false, false, true, false, false);
        client.mc.tick();
        double leap = client.player.getDeltaMovement().y;
        client.player.fallDistance = 3;
        client.mc.tick();

        Field sent = PacketDistributor.class.getDeclaredField("SENT");
        sent.setAccessible(true);
        List<String> toServer = ((List<?>) sent.get(null)).stream().map(PacketDistributor.Sent.class::cast)
                .filter(payload -> payload.player() == null).map(payload -> payload.payload().type().id().toString()).toList();
        System.out.println("sent " + toServer + " leap " + leap);
    }
}
