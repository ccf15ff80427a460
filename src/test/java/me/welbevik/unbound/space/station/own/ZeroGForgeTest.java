package me.welbevik.unbound.space.station.own;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.ForgeScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModStarGear;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ZeroGForgeTest {

    private static BlockHitResult at(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /**
     * J40 (and J29's modules): on the player's own Moon station (the emitter's launch builds it) the zero-g
     * crucible stays shut until a forge kit is set on a socket of the core; then it opens the forge. On the client
     * the forge button stays shut with empty inputs; the recipe picked in the book fills them from the pocket, and
     * the forge button then forges the osmiridium plate.
     */
    @Test
    void j40_theForgeModuleOpensTheZeroGForge() {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        OwnStations stations = OwnStations.of(bench.server);
        OwnStation own = stations.reserve(bench.server, bench.player.getUUID(), "Player", SpaceMap.MOON,
                GlobalPos.of(Worlds.MOON.dimension(), BlockPos.ZERO), 0);
        stations.put(own.withBuilt());
        Station station = Stations.byId(own.id());
        BlockPos socket = station.toWorldBlock(0, 1, -8);
        BlockPos chamber = socket.above();
        space.setBlockAndUpdate(socket, ModOrbital.SOCKET.get().defaultBlockState());
        space.setBlockAndUpdate(chamber, ModStarGear.CRUCIBLE.get().defaultBlockState());
        bench.player.teleportTo(space, socket.getX() + 0.5, socket.getY(), socket.getZ() + 2.5, Set.of(), 0F, 0F, false);

        space.getBlockState(chamber).useWithoutItem(space, bench.player, at(chamber));
        assertFalse(bench.player.containerMenu instanceof ForgeMenu);

        ItemStack kit = new ItemStack(ModOrbital.KIT_ITEMS.get("forge").get());
        bench.player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        space.getBlockState(socket).useItemOn(kit, space, bench.player, InteractionHand.MAIN_HAND, at(socket));
        assertTrue(stations.get(own.id()).has("forge"));
        bench.player.getInventory().setItem(3, new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("raw_osmiridium")), 4));
        bench.player.gameMode.useItemOn(bench.player, space, bench.player.getMainHandItem(), InteractionHand.MAIN_HAND, at(chamber));
        ForgeMenu forge = assertInstanceOf(ForgeMenu.class, bench.player.containerMenu);

        ClientBench client = new ClientBench(bench);
        client.openMenu();
        client.sync();
        assertInstanceOf(ForgeScreen.class, client.mc.gui.screen());
        // in the 800x450 frame: the forge button (600 in, 230 down, 170x26), then the book's first row (22, 70; 196x24)
        int[] origin = ClientBench.origin(800, 450);
        client.click(origin[0] + 600 + 85, origin[1] + 230 + 13);
        client.click(origin[0] + 22 + 98, origin[1] + 70 + 11);
        client.relay();
        assertEquals(4, forge.getSlot(0).getItem().getCount());
        client.sync();
        client.click(origin[0] + 600 + 85, origin[1] + 230 + 13);
        client.relay();
        assertTrue(forge.getSlot(0).getItem().isEmpty());
        for (int tick = 0; tick < 1200; tick++) space.tick(() -> true);
        client.sync();
        assertEquals(ModOrbital.GOODS.get("osmiridium_plate").get(), forge.getSlot(4).getItem().getItem());
    }
}
