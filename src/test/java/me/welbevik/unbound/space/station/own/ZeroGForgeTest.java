package me.welbevik.unbound.space.station.own;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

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
     * crucible stays shut until a forge kit is set on a socket of the core; then it opens the forge.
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
        space.getBlockState(chamber).useWithoutItem(space, bench.player, at(chamber));
        assertInstanceOf(ForgeMenu.class, bench.player.containerMenu);
    }
}
