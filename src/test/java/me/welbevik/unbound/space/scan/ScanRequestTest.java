package me.welbevik.unbound.space.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Objects;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ScanPayload;
import me.welbevik.unbound.network.ScanRequestPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ScanRequestTest {

    /**
     * J38 scan requests: the scan key pressed aboard a ship in space sends a request on the ship's client tick; the
     * server sweeps once and the client takes the answer. A second press inside the cooldown sends nothing.
     */
    @Test
    void j38_scanKeyInSpaceAnswersWithASweep() {
        ServerBench stage = new ServerBench();
        ServerLevel space = new ServerLevel(stage.server, SpaceMap.SOLAR_SYSTEM);
        ServerPlayer pilot = stage.join(space, "Scout");
        ClientBench client = new ClientBench(stage, pilot);
        ShipEntity ship = ship(space), seen = ship(client.mc.level);
        pilot.startRiding(ship, true);
        client.player.startRiding(seen, true);

        ModKeys.SHIP_SCAN.setDown(true);
        ModKeys.SHIP_SCAN.setDown(false);
        seen.tick();
        assertEquals(List.of(new ScanRequestPayload()), client.relay());
        List<ScanPayload> sweeps = ServerBench.sent(pilot, ScanPayload.class);
        assertEquals(1, sweeps.size());
        assertTrue(sweeps.getFirst().range() >= 200);
        client.receive(ScanPayload.class);

        ModKeys.SHIP_SCAN.setDown(true);
        ModKeys.SHIP_SCAN.setDown(false);
        seen.tick();
        assertEquals(List.of(), client.relay());
    }

    /**
     * A sweep marks a belt's cache with the size of its own rock, not the whole belt's radius, and marks a wide pocket
     * it sweeps inside of, though further from the pocket's centre than its range.
     */
    @Test
    void sweepsMarkBeltsByTheirOwnSize() {
        ServerBench stage = new ServerBench();
        ServerLevel space = new ServerLevel(stage.server, SpaceMap.SOLAR_SYSTEM);
        ServerPlayer pilot = stage.join(space, "Scout");
        List<AsteroidField.Field> belts = AsteroidField.of(space).fieldsNear(AsteroidField.MAIN_INNER + 3000, 0, 6000);
        AsteroidField.Cache cache = belts.stream().map(AsteroidField.Field::cache).filter(Objects::nonNull).findFirst().orElseThrow();
        ScanMark mark = ScanSources.gather(space, pilot, new Vec3(cache.x(), cache.floor(), cache.z()), 50).stream()
                .filter(m -> m.name().equals("space.unbound.cache.name")).findFirst().orElseThrow();
        assertEquals((float) cache.rock().reach(), mark.size());

        AsteroidField.Field wide = belts.stream().filter(belt -> belt.radius() > 260).findFirst().orElseThrow();
        Vec3 inside = new Vec3(wide.x() + wide.radius() - 20, wide.y(), wide.z());
        assertTrue(ScanSources.gather(space, pilot, inside, 200).stream()
                .anyMatch(m -> m.kind() == ScanMark.Kind.FIELD && m.x() == wide.x() && m.z() == wide.z()));
    }

    private static ShipEntity ship(Level level) {
        ShipEntity ship = ModEntities.SHIP.get().create(level, EntitySpawnReason.TRIGGERED);
        ship.setForm(ShipCatalog.form("swift"));
        ship.snapTo(1000.0, 100.0, 1000.0);
        level.addFreshEntity(ship);
        return ship;
    }
}
