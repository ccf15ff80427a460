package me.welbevik.unbound.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.example.mixin.TransformingLoader;
import me.welbevik.unbound.gear.perk.GlidePerk;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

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
        assertTrue(out.contains("sent [unbound:gear_leap, unbound:star_gear_action] leap 0.6 fallen false gliding true"), out);
    }

    @Test
    void withoutCuriosTheJumpSendsNothing() throws Exception {
        String out = run(false);
        assertTrue(out.contains("sent [] leap 0.0 fallen true gliding false"), out);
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

    /// NeoForge's start (the bench's), then a player with the pendant in the stand-in's Curios necklace slot on both
    /// sides (as Curios' screen puts it; without Curios the mod does not look there), in the air: three ticks, the jump
    /// key pressed, then held while falling. Prints what reached the server, the client's upward speed after the press,
    /// whether the server player has a fall left after the leap (its client's fall, relayed) and whether the server
    /// opened the glide.
    public static void main(String[] args) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench);
        wear(bench.player);
        wear(client.player);
        bench.level.tick(() -> true); // the player's tick runs Gear.tick, which reads the worn perks
        for (int tick = 0; tick < 3; tick++) client.mc.tick();
        client.mc.options.keyJump.setDown(true);
        client.mc.tick();
        List<CustomPacketPayload> sent = new ArrayList<>(client.relay());
        double leap = Math.max(0.0, client.player.getDeltaMovement().y); // upward only: without a leap the player falls
        boolean fallen = bench.player.fallDistance > 0;
        client.player.fallDistance = 3;
        client.mc.tick();
        sent.addAll(client.relay());
        System.out.println("sent " + sent.stream().map(payload -> payload.type().id().toString()).toList() + " leap " + leap
                + " fallen " + fallen + " gliding " + GlidePerk.gliding(bench.player));
    }

    private static void wear(LivingEntity wearer) {
        CuriosApi.getCuriosInventory(wearer).orElseThrow().getStacksHandler("necklace").orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("selenite_pendant"))));
    }
}
