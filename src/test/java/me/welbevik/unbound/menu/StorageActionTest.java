package me.welbevik.unbound.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import me.welbevik.unbound.block.machine.MachineBlockEntity;
import me.welbevik.unbound.client.gui.StorageScreen;
import me.welbevik.unbound.item.RouteCardItem;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.storage.ItemKey;
import me.welbevik.unbound.machine.storage.StorageCellBlockEntity;
import me.welbevik.unbound.machine.storage.StorageTerminalBlockEntity;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.StorageActionPayload;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComfort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StorageActionTest {

    /** J34 machines: a right click on a storage terminal opens its screen; its console button swaps the view for the terminal's own panel. */
    @Test
    void j34_consoleButtonOpensTheTerminalPanel() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.STORAGE_TERMINAL, Mark.MK1).get().defaultBlockState());
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        StorageMenu storage = assertInstanceOf(StorageMenu.class, stage.player.containerMenu);
        client.openMenu();
        assertInstanceOf(StorageScreen.class, client.mc.gui.screen());
        // the console button: 400 in and 49 down the 800x450 frame, 88x26
        int[] origin = ClientBench.origin(800, 450);
        client.click(origin[0] + 444, origin[1] + 62);
        assertEquals(StorageActionPayload.CONSOLE, ((StorageActionPayload) client.relay().getFirst()).action());
        PanelMenu panel = assertInstanceOf(PanelMenu.class, stage.player.containerMenu);
        assertSame(stage.level.getBlockEntity(pos), panel.host());
        assertNotEquals(storage.containerId, panel.containerId);
    }

    /** J34: the open storage screen lists the depot the terminal's menu pushes on the player's tick; a click on a stack takes it. */
    @Test
    void j34_screenListsTheDepotAndAClickTakesFromIt() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.STORAGE_TERMINAL, Mark.MK1).get().defaultBlockState());
        stage.level.setBlockAndUpdate(pos.east(), ModBlocks.device(Kind.STORAGE_CELL, Mark.MK1).get().defaultBlockState());
        ((StorageTerminalBlockEntity) stage.level.getBlockEntity(pos)).give(2000);
        stage.level.tick(() -> true); // both join one depot, the charged terminal comes online
        ((StorageCellBlockEntity) stage.level.getBlockEntity(pos.east())).insert(ItemKey.of(new ItemStack(Items.IRON_INGOT)), 5, false);
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        client.openMenu();
        stage.level.tick(() -> true);
        client.receive();
        int[] origin = ClientBench.origin(800, 450);
        client.click(origin[0] + 47, origin[1] + 103); // the grid's first cell, 28 in and 84 down, 38 wide
        client.relay();
        ItemStack carried = stage.player.containerMenu.getCarried();
        assertTrue(carried.is(Items.IRON_INGOT) && carried.getCount() == 5, carried.toString());
    }

    /** J34: a machine broken by a player drops what its slots hold (the block entity's side effects as its block goes). */
    @Test
    void j34_brokenMachineDropsItsContents() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.REFINERY.get().defaultBlockState());
        ((MachineBlockEntity) stage.level.getBlockEntity(pos)).setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        assertTrue(stage.player.gameMode.destroyBlock(pos));
        assertEquals(5, stage.level.getEntities(EntityTypes.ITEM, item -> item.getItem().is(Items.IRON_INGOT))
                .stream().mapToInt(item -> item.getItem().getCount()).sum());
    }

    /** J34: a route card used, sneaking, on a storage block from a stack of blank cards stamps the one card split off. */
    @Test
    void j34_routeCardFromAStackStampsOneCard() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.STORAGE_CELL, Mark.MK1).get().defaultBlockState());
        stage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModComfort.ROUTE_CARD.get(), 2));
        stage.player.setShiftKeyDown(true);
        stage.player.gameMode.useItemOn(stage.player, stage.level, stage.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertEquals(1, stage.player.getMainHandItem().getCount());
        assertTrue(stage.player.getInventory().contains(card -> RouteCardItem.route(card).from().equals(Optional.of(pos))));
    }

    /** A storage action that arrives for a menu the player no longer has open (another container id) is dropped. */
    @Test
    void actionForAClosedStorageMenuIsIgnored() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.STORAGE_TERMINAL, Mark.MK1).get().defaultBlockState());
        StorageMenu.open(stage.player, (StorageTerminalBlockEntity) stage.level.getBlockEntity(pos));
        StorageMenu storage = (StorageMenu) stage.player.containerMenu;
        stage.send(new StorageActionPayload(storage.containerId + 1, StorageActionPayload.CONSOLE, ItemStack.EMPTY, 0, BlockPos.ZERO));
        assertSame(storage, stage.player.containerMenu);
    }
}
