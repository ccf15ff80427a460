package me.welbevik.unbound.spectral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.client.gui.SpectrumScreen;
import me.welbevik.unbound.client.spectral.ClientSpectra;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.SpectrumPayload;
import me.welbevik.unbound.network.SpectrumSubmitPayload;
import me.welbevik.unbound.network.SpectrumVerdictPayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalystTest {

    /**
     * J31: a block set right on an assembled star scope keeps the sun's light from the spectrograph used on it (the host
     * counts the position's own block in its sky check). With a spectrograph in hand the player asks for the sun's light
     * (spectral.json; the observation view's ClientSpectra.light on the sun) and the spectrum screen opens on its
     * spectrum; the spectrum screen's SpectrumSubmit with hydrogen placed off the lines is a miss, placed on them the
     * source is read.
     */
    @Test
    void j31_lightThenIdentify(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        bench.player.getInventory().add(new ItemStack(ModItems.SPECTROGRAPH.get()));
        BlockPos pos = BlockPos.ZERO;
        BlockPos scope = new BlockPos(3, 64, 3);
        bench.level.setBlock(scope, ModBlocks.telescope(TelescopeTier.REFRACTOR).get().defaultBlockState()
                .setValue(TelescopeBlock.ASSEMBLED, true), Block.UPDATE_ALL);
        bench.level.setBlock(scope.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        bench.player.gameMode.useItemOn(bench.player, bench.level, bench.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(scope), Direction.UP, scope, false));
        assertEquals("message.unbound.spectral.sun.sky", ((TranslatableContents) ServerBench.sent(bench.player, NoticePayload.class)
                .getLast().text().getContents()).getKey());

        ClientSpectra.light("sun");
        client.handOn();
        SpectrumPayload light = ServerBench.sent(bench.player, SpectrumPayload.class).getLast();
        assertEquals("sun", light.source());
        client.receive();
        assertInstanceOf(SpectrumScreen.class, client.mc.gui.screen());

        bench.send(new SpectrumSubmitPayload(pos, "sun", SpectrumSubmitPayload.IDENTIFY, List.of("h"),
                light.shift() + 40F, light.stretch(), List.of()));
        assertEquals(SpectrumVerdictPayload.MISS, verdict(bench));

        bench.send(new SpectrumSubmitPayload(pos, "sun", SpectrumSubmitPayload.IDENTIFY, List.of("h"),
                light.shift(), light.stretch(), List.of()));
        assertEquals(SpectrumVerdictPayload.NEW, verdict(bench));
        assertTrue(ProgressManager.of(bench.player).has(Spectra.KNOWN + "sun"));

        bench.send(new SpectrumSubmitPayload(pos, "sun", SpectrumSubmitPayload.IDENTIFY, List.of("h"),
                light.shift(), light.stretch(), List.of()));
        assertEquals(SpectrumVerdictPayload.GONE, verdict(bench), "the light is used up by the reading");
    }

    private static int verdict(ServerBench bench) {
        return ServerBench.sent(bench.player, SpectrumVerdictPayload.class).getLast().verdict();
    }
}
