package me.welbevik.unbound.rocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.fabric.FabricStart;
import me.welbevik.unbound.network.LaunchPayload;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class LaunchTest {

    /**
     * J26: the star map's Launch for an assembled lunar rocket is checked in order: with the moon charted and no
     * fuel the player is told so; fuelled, the next check is the launch pad under it.
     */
    @Test
    void j26_launchChecksFuelThenPad() {
        ServerBench bench = new ServerBench();
        BlockPos pos = new BlockPos(0, 64, 2);
        bench.player.setPos(0.5, 64, 0.5);
        BlockState state = ModBlocks.rocket(RocketTier.LUNAR).get().defaultBlockState().setValue(RocketBlock.ASSEMBLED, true);
        bench.level.setBlock(pos, state, 3);
        RocketBlockEntity rocket = (RocketBlockEntity) bench.level.getBlockEntity(pos);
        ProgressManager.of(bench.player).add(Worlds.MOON.progress());

        bench.send(new LaunchPayload(pos, "moon"));
        assertEquals(List.of("message.unbound.flight.no_fuel"), denials(bench));

        rocket.setFuel(10_000);
        rocket.setCharge(10_000);
        bench.send(new LaunchPayload(pos, "moon"));
        assertEquals("no_pad", denials(bench).getLast().replaceAll(".*\\.", ""));
        assertFalse(bench.player.isPassenger());
    }

    /** The refusal rules, first failing check wins. */
    @Test
    void refusalOrder() {
        FabricStart.start();
        Progress charted = new Progress();
        Outfit none = new RocketBlockEntity(BlockPos.ZERO, ModBlocks.rocket(RocketTier.LUNAR).get().defaultBlockState()).outfit();
        assertEquals(Worlds.Refusal.HERE, Worlds.refusal(Worlds.EARTH, Worlds.EARTH, RocketTier.LUNAR, none, 0, 0, charted));
        assertEquals(Worlds.Refusal.UNKNOWN, Worlds.refusal(Worlds.EARTH, Worlds.MOON, RocketTier.LUNAR, none, 0, 0, charted));
        charted.add(Worlds.MARS.progress());
        assertEquals(Worlds.Refusal.TOO_FAR, Worlds.refusal(Worlds.EARTH, Worlds.MARS, RocketTier.LUNAR, none, 1 << 20, 1 << 20, charted));
        charted.add(Worlds.MOON.progress());
        assertNull(Worlds.refusal(Worlds.EARTH, Worlds.MOON, RocketTier.LUNAR, none, 1 << 20, 1 << 20, charted));
    }

    private static List<String> denials(ServerBench bench) {
        return ServerBench.sent(bench.player, NoticePayload.class).stream()
                .filter(n -> n.kind() == Notice.Kind.DENY)
                .map(n -> ((TranslatableContents) n.text().getContents()).getKey()).toList();
    }
}
