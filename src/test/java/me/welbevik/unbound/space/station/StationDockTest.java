package me.welbevik.unbound.space.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.StationDockActionPayload;
import me.welbevik.unbound.network.StationDockPayload;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModStations;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationDockTest {

    /**
     * J29: at a dock console on Stillwatch with no ship on its pads, the dock screen's service action is answered
     * with the dock panel saying there is no ship, and with a ship on its pad the panel has the ship; a console away
     * from any station gets no answer.
     */
    @Test
    void j29_dockServesTheShipOnItsPad() {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        BlockPos console = BlockPos.containing(Stations.STILLWATCH.center());
        BlockPos lonely = console.offset(500, 0, 500);
        space.setBlock(console, ModStations.DOCK.get().defaultBlockState(), 3);
        space.setBlock(lonely, ModStations.DOCK.get().defaultBlockState(), 3);
        bench.player.teleportTo(space, lonely.getX() + 0.5, lonely.getY(), lonely.getZ() + 1.5, Set.of(), 0F, 0F, false);

        bench.send(new StationDockActionPayload(lonely, 0));
        assertTrue(ServerBench.sent(bench.player, StationDockPayload.class).isEmpty());

        bench.player.teleportTo(space, console.getX() + 0.5, console.getY(), console.getZ() + 1.5, Set.of(), 0F, 0F, false);
        bench.send(new StationDockActionPayload(console, 0));
        List<StationDockPayload> panels = ServerBench.sent(bench.player, StationDockPayload.class);
        assertEquals(1, panels.size());
        assertEquals(console, panels.getFirst().console());
        assertFalse(panels.getFirst().ship());
        assertEquals("station.unbound.dock.no_ship", ((TranslatableContents) panels.getFirst().note().getContents()).getKey());

        // a ship on the pad of Stillwatch's layout (stations.json) is the one the dock serves
        ShipEntity ship = ModEntities.SHIP.get().create(space, EntitySpawnReason.COMMAND);
        Vec3 pad = Stations.STILLWATCH.toWorld(Stations.STILLWATCH.layout().pads().getFirst().center());
        ship.setPos(pad.x, pad.y + 1, pad.z);
        space.addFreshEntity(ship);
        bench.send(new StationDockActionPayload(console, 0));
        assertTrue(ServerBench.sent(bench.player, StationDockPayload.class).getLast().ship());
    }
}
