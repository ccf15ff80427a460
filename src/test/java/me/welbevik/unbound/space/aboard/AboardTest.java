package me.welbevik.unbound.space.aboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.Set;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AboardTest {

    /**
     * J28: the pilot in space presses the aboard key: the client asks for the deck, and after the shutter the pilot
     * stands on the ship's deck (built from the scout template) in the aboard world; the helm there takes them back
     * into the ship's seat.
     */
    @Test
    void j28_aboardKeyTakesThePilotToTheDeckAndTheHelmBack(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ServerLevel space = bench.server.getLevel(SpaceMap.SOLAR_SYSTEM);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), space);
        ship.setPos(0, 100, 0);
        space.addFreshEntity(ship);
        bench.player.teleportTo(space, 0, 100, 0, Set.of(), 0F, 0F, false);
        bench.player.startRiding(ship);

        ClientBench client = new ClientBench(bench, game.toFile());
        ShipEntity seen = new ShipEntity(ModEntities.SHIP.get(), client.mc.level);
        client.mc.level.addEntity(seen);
        client.mc.player.startRiding(seen);
        ModKeys.SHIP_ABOARD.setDown(true);
        seen.tick();
        ModKeys.SHIP_ABOARD.setDown(false);
        client.handOn();
        for (int i = 0; i <= Boarding.DELAY + 1; i++) space.tick(() -> true);

        ServerLevel aboard = bench.server.getLevel(Aboard.DIMENSION);
        Decks.Deck deck = Decks.of(bench.server).of(ship.getUUID());
        assertSame(aboard, bench.player.level());
        assertEquals(deck.entryPoint(), bench.player.position());

        // what the deck's helm block does when used, at the helm's fallback place (the placeholder deck has no blocks)
        Boarding.use(bench.player, Boarding.Fixture.HELM, deck.helmPos());
        for (int i = 0; i <= Boarding.DELAY + 1; i++) aboard.tick(() -> true);
        assertSame(space, bench.player.level());
        assertEquals(ship.getUUID(), bench.player.getVehicle().getUUID(), "seated in the ship (the voyage keeper's copy)");
    }
}
