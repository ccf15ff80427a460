package me.welbevik.unbound.rocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.client.gui.StarMapScreen;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.fabric.FabricStart;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.LaunchPayload;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchTest {

    /**
     * J26: a lunar rocket built on its pad and fuelled; the player's right click opens its console, whose launch
     * button opens the star map, where the player picks the charted moon and presses Launch: the rocket carries its
     * rider there: it counts down, climbs, crosses over and lands in the moon the server made from the data pack,
     * the rider set down beside it.
     */
    @Test
    void j26_launchFliesTheRiderToTheMoonAndLands(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        ServerLevel moon = bench.server.getLevel(Worlds.MOON.dimension());
        BlockPos pos = new BlockPos(0, 64, 2);
        bench.player.setPos(0.5, 64, 0.5);
        RocketStructure structure = RocketStructure.of(RocketTier.LUNAR);
        for (RocketStructure.Piece piece : structure.missing(bench.level, pos)) {
            bench.level.setBlock(pos.offset(piece.offset()), piece.block().get().defaultBlockState(), 3);
        }
        BlockState state = ModBlocks.rocket(RocketTier.LUNAR).get().defaultBlockState();
        bench.level.setBlock(pos, state, 3);
        state.getBlock().setPlacedBy(bench.level, pos, state, bench.player, ItemStack.EMPTY);
        RocketBlockEntity rocket = (RocketBlockEntity) bench.level.getBlockEntity(pos);
        rocket.setFuel(10_000);
        rocket.setCharge(10_000);
        rocket.setItem(RocketBlockEntity.CARGO, new ItemStack(Items.BAKED_POTATO, 3));
        ProgressManager.of(bench.player).add(Worlds.MOON.progress());
        bench.level.tick(() -> true); // the player's tick sends the client its progress

        bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        bench.player.containerMenu.clickMenuButton(bench.player, 0); // the console's launch button, as the host hands it on
        client.receive();
        StarMapScreen map = assertInstanceOf(StarMapScreen.class, client.mc.gui.screen());
        for (String spot : new String[] {"moon", "launch"}) {
            float[] at = map.locate(spot);
            map.mouseClicked(new MouseButtonEvent(at[0] * Ui.scale(), at[1] * Ui.scale(), 1, 0), false);
        }
        assertInstanceOf(LaunchPayload.class, client.handOn());
        RocketEntity ship = (RocketEntity) bench.player.getVehicle();
        assertTrue(bench.level.getBlockState(pos).isAir());
        for (int i = 0; i < 2_000 && !ship.isRemoved(); i++) {
            bench.level.tick(() -> true);
            moon.tick(() -> true);
            bench.server.tickServer();
        }

        // Without landing gear the stages are shed on the way down: the cabin lands alone, as a capsule, at the site.
        BlockPos site = ProgressManager.of(bench.player).site("moon");
        RocketBlockEntity capsule = (RocketBlockEntity) moon.getBlockEntity(site);
        assertEquals(RocketTier.LUNAR, capsule.tier());
        assertFalse(capsule.assembled());
        assertEquals(3, capsule.getItem(RocketBlockEntity.CARGO).getCount());
        assertSame(moon, bench.player.level());
        assertFalse(bench.player.isPassenger());
        assertTrue(bench.player.distanceToSqr(Vec3.atCenterOf(site)) < 16 * 16);
    }

    /**
     * The star map's Launch for an assembled lunar rocket is checked in order: with the moon charted and no fuel the
     * player is told so; fuelled, the next check is the launch pad under it.
     */
    @Test
    void launchChecksFuelThenPad() {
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
