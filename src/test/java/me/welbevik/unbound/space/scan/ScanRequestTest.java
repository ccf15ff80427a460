package me.welbevik.unbound.space.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.network.ScanPayload;
import me.welbevik.unbound.network.ScanRequestPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.ShipCatalog;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

class ScanRequestTest {

    /** J38 scan requests: the scan key aboard a ship in space sweeps once and answers with the marks; a second press inside the cooldown does not. */
    @Test
    void j38_scanKeyInSpaceAnswersWithASweep() {
        ServerBench stage = new ServerBench();
        ServerLevel space = new ServerLevel(stage.server, SpaceMap.SOLAR_SYSTEM);
        ShipEntity ship = ModEntities.SHIP.get().create(space, EntitySpawnReason.TRIGGERED);
        ship.setForm(ShipCatalog.form("swift"));
        ship.snapTo(1000.0, 100.0, 1000.0);
        space.addFreshEntity(ship);
        ServerPlayer pilot = stage.join(space, "Scout");
        pilot.startRiding(ship, true);
        stage.send(pilot, new ScanRequestPayload());
        stage.send(pilot, new ScanRequestPayload());
        List<ScanPayload> sweeps = ServerBench.sent(pilot, ScanPayload.class);
        assertEquals(1, sweeps.size());
        assertTrue(sweeps.getFirst().range() >= 200);
    }
}
