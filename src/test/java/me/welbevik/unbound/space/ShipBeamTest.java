/*
 * Drives a ship's mining beam from start to finish. A ship in a new solar-system level is fuelled,
 * given the first beam module in module slot 0, and boarded by the bench player. An ore block is
 * placed under the beam origin. The beam is opened with a ShipBeamPayload sent through the server
 * bench, and the ship is ticked until the ore turns to air. After that, the hold's first slot must
 * hold the ore's raw item.
 */
package me.welbevik.unbound.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.ShipBeamPayload;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ship.ShipBeam;
import me.welbevik.unbound.space.ship.ShipRecords;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ShipBeamTest {

    /** J28: the pilot of a ship fitted with a beam module opens the beam at an ore below; the ore's raw item goes to the hold. */
    @Test
    void j28_beamMinesAnOreIntoTheHold() {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), space);
        ship.setPos(0.5, 100, 0.5);
        space.addFreshEntity(ship);
        ship.kit().setFuel(1_000F);
        ship.kit().modules().setItem(0, new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_beam_1"))));
        // A pitch of 90 degrees points the player straight down, toward the ore below the ship.
        bench.player.teleportTo(space, 0.5, 100, 0.5, Set.of(), 0F, 90F, false);
        // The beam payload comes from this player, so the test requires them to be riding the ship
        // as its pilot.
        assertTrue(bench.player.startRiding(ship));
        // The ore sits four blocks under the block that contains the beam origin, which puts it
        // directly beneath the ship.
        BlockPos ore = BlockPos.containing(ShipBeam.origin(ship, 1)).below(4);
        space.setBlockAndUpdate(ore, BuiltInRegistries.BLOCK.getValue(ModCommon.id("tetrataenite_ore")).defaultBlockState());

        bench.send(new ShipBeamPayload(true));
        // At most 100 ticks run, so a beam that never breaks the ore fails the next assertion
        // instead of looping forever. The loop ends as soon as the ore is gone.
        for (int tick = 0; tick < 100 && !space.getBlockState(ore).isAir(); tick++) ship.tick();
        assertTrue(space.getBlockState(ore).isAir());
        assertEquals(BuiltInRegistries.ITEM.getValue(ModCommon.id("raw_tetrataenite")), ShipRecords.hold(ship).getItem(0).getItem());
    }
}
