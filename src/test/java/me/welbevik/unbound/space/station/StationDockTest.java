package me.welbevik.unbound.space.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import me.welbevik.unbound.client.space.StationBoardScreen;
import me.welbevik.unbound.client.space.StationDockScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.StationBoardPayload;
import me.welbevik.unbound.network.StationDockPayload;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModStations;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationDockTest {

    /**
     * J29: the player's right click on a dock console on Stillwatch opens the dock screen; its service button with no
     * ship on the pads is answered with the panel saying there is no ship, and with a ship on its pad the panel has
     * the ship; a console away from any station opens nothing. The station's order board takes an ore order, not a
     * survey, which its trust level still locks.
     */
    @Test
    void j29_dockServesTheShipOnItsPad(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        BlockPos console = BlockPos.containing(Stations.STILLWATCH.center());
        BlockPos lonely = console.offset(500, 0, 500);
        space.setBlock(console, ModStations.DOCK.get().defaultBlockState(), 3);
        space.setBlock(lonely, ModStations.DOCK.get().defaultBlockState(), 3);
        bench.player.teleportTo(space, lonely.getX() + 0.5, lonely.getY(), lonely.getZ() + 1.5, Set.of(), 0F, 0F, false);
        ClientBench client = new ClientBench(bench, game.toFile());

        use(bench, space, lonely);
        client.receive();
        assertNull(client.mc.gui.screen());

        bench.player.teleportTo(space, console.getX() + 0.5, console.getY(), console.getZ() + 1.5, Set.of(), 0F, 0F, false);
        use(bench, space, console);
        client.receive();
        StationDockScreen screen = assertInstanceOf(StationDockScreen.class, client.mc.gui.screen());
        screen.press(0);
        client.handOn();
        StationDockPayload panel = ServerBench.sent(bench.player, StationDockPayload.class).getLast();
        assertEquals(console, panel.console());
        assertFalse(panel.ship());
        assertEquals("station.unbound.dock.no_ship", ((TranslatableContents) panel.note().getContents()).getKey());

        // a ship on the pad of Stillwatch's layout (stations.json) is the one the dock serves
        ShipEntity ship = ModEntities.SHIP.get().create(space, EntitySpawnReason.COMMAND);
        Vec3 pad = Stations.STILLWATCH.toWorld(Stations.STILLWATCH.layout().pads().getFirst().center());
        ship.setPos(pad.x, pad.y + 1, pad.z);
        space.addFreshEntity(ship);
        screen.press(0);
        client.handOn();
        assertTrue(ServerBench.sent(bench.player, StationDockPayload.class).getLast().ship());

        BlockPos board = console.east(2);
        space.setBlock(board, ModStations.BOARD.get().defaultBlockState(), 3);
        use(bench, space, board);
        client.receive();
        StationBoardScreen orders = assertInstanceOf(StationBoardScreen.class, client.mc.gui.screen());
        orders.press("survey", "", 0); // locked below trust level 1
        orders.press("ore", "", 0);
        client.handOn();
        StationBoardPayload taken = ServerBench.sent(bench.player, StationBoardPayload.class).getLast();
        assertEquals(1, taken.active());
        assertEquals(2, taken.cards().stream().filter(card -> card.kind().equals("ore")).findFirst().orElseThrow().status());
    }

    private static void use(ServerBench bench, ServerLevel level, BlockPos pos) {
        bench.player.gameMode.useItemOn(bench.player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
