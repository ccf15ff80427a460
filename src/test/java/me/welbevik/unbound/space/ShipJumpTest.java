package me.welbevik.unbound.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.ShipJumpPayload;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class ShipJumpTest {

    /**
     * J28: the pilot of a fuelled ship in the solar system picks a body on the map (ShipJumpClient's ShipJump):
     * the jump starts toward it and the toll is taken from the tank; an unknown target
     * starts nothing.
     */
    @Test
    void j28_pilotJumpsTowardABody() {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), space);
        ship.setPos(0, 100, 0);
        space.addFreshEntity(ship);
        ship.kit().setFuel(1_000_000F);
        bench.player.teleportTo(space, 0, 100, 0, Set.of(), 0F, 0F, false);
        assertTrue(bench.player.startRiding(ship));
        SpaceMap.Body goal = SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM).stream()
                .filter(body -> ShipJump.worth(ship.position(), body)).findFirst().orElseThrow();

        bench.send(new ShipJumpPayload("no_such_body"));
        assertFalse(ship.jumping());

        bench.send(new ShipJumpPayload(goal.id()));
        assertTrue(ship.jumping());
        assertTrue(ship.fuel() < 1_000_000F, "the jump's toll is paid");
        assertEquals(bench.player, ship.pilot());
    }
}
