package me.welbevik.unbound.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.space.ShipTargets;
import me.welbevik.unbound.client.space.combat.WeaponFx;
import me.welbevik.unbound.client.space.far.StitchSight;
import me.welbevik.unbound.client.space.stellar.StarCourse;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.ShipJumpPayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Supernova;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShipJumpTest {

    /**
     * J28: the pilot of a fuelled ship in the solar system locks a body and holds the jump key: the client's ship
     * charges the jump (ShipJumpClient) and asks for it, the jump starts toward it and the toll is taken from the
     * tank; an unknown target starts nothing.
     */
    @Test
    void j28_pilotJumpsTowardABody(@TempDir Path game) {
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

        ClientBench client = new ClientBench(bench, game.toFile());
        ShipEntity seen = new ShipEntity(ModEntities.SHIP.get(), client.mc.level);
        seen.setPos(0, 100, 0);
        client.mc.level.addEntity(seen);
        client.mc.player.startRiding(seen);
        ShipTargets.lock(goal); // the pilot's scope lock on the body (SpaceZoom.attack)
        ModKeys.SHIP_JUMP.setDown(true);
        for (int i = 0; i < StarCourse.chargeTicks(goal); i++) seen.tick();
        ModKeys.SHIP_JUMP.setDown(false);
        assertEquals(new ShipJumpPayload(goal.id()), client.handOn());
        assertTrue(ship.jumping());
        assertTrue(ship.fuel() < 1_000_000F, "the jump's toll is paid");
        assertEquals(bench.player, ship.pilot());
    }

    /**
     * J28: the pilot holds the forward key; the client's own ticks fly its copy of the ship ahead, its pilot seated.
     */
    @Test
    void j28_pilotsClientFliesTheShip(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        ShipEntity seen = new ShipEntity(ModEntities.SHIP.get(), client.mc.level);
        seen.setPos(0, 100, 0);
        seen.showFlight(0, false); // airborne, as the server shows it
        client.mc.level.addEntity(seen);
        client.mc.player.startRiding(seen);
        client.mc.options.keyUp.setDown(true);
        for (int i = 0; i < 20; i++) client.mc.tick();
        assertTrue(seen.getZ() > 1, "flown ahead to " + seen.position());
        assertTrue(client.mc.player.position().distanceTo(seen.position()) < 1, "the pilot sits at its seat");
    }

    /**
     * J28: at the live supernova remnant, flying there earns no light-jump deed; the light jump home to the sun does.
     */
    @Test
    void j28_lightJumpDeedNeedsALightJump() {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        EventSchedule.force(bench.level, "supernova");
        EventSchedule.force(space, "supernova_remnant");
        Vec3 at = Supernova.CENTER.add(0, 0, 500);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), space);
        ship.setPos(at);
        space.addFreshEntity(ship);
        ship.kit().setFuel(1_000_000F);
        bench.player.teleportTo(space, at.x, at.y, at.z, Set.of(), 0F, 0F, false);
        assertTrue(bench.player.startRiding(ship));
        String deed = Anomaly.SUPERNOVA.deedKey("light_jump");
        for (int i = 0; i < 30; i++) space.tick(() -> true);
        assertTrue(ProgressManager.of(bench.player).has(Anomaly.SUPERNOVA.visitedKey()));
        assertFalse(ProgressManager.of(bench.player).has(deed), "no light jump made yet");

        ShipJump.request(bench.player, SpaceMap.SUN.id());
        assertTrue(ship.jumping());
        for (int i = 0; i <= ShipJump.TICKS; i++) space.tick(() -> true);
        assertTrue(ProgressManager.of(bench.player).has(deed));
    }

    /**
     * J28: torpedoes still up when the pilot's client leaves a world are dropped in the next world's first frame, not
     * stepped through every tick of its far-ahead clock.
     */
    @Test
    void j28_staleTorpedoesDoNotStallTheNextWorld(@TempDir Path game) {
        ClientBench client = new ClientBench(new ServerBench(), game.toFile());
        for (int serial = 0; serial < 10; serial++) WeaponFx.foe(serial, 0, 0, Vec3.ZERO, 0);
        ClientLevel next = new ClientLevel(SpaceMap.SOLAR_SYSTEM);
        for (int i = 0; i < 100_000_000; i++) next.tickTime();
        client.mc.level = next;
        assertTimeoutPreemptively(Duration.ofSeconds(3), () -> Stage.frame(next, Vec3.ZERO, 0F));
        assertEquals(0, WeaponFx.foes());
        // and those left from a world whose clock was ahead are not kept frozen in the sky
        WeaponFx.foe(0, 0, 0, Vec3.ZERO, next.getGameTime());
        client.mc.level = new ClientLevel(SpaceMap.SOLAR_SYSTEM);
        Stage.frame(client.mc.level, Vec3.ZERO, 0F);
        assertEquals(0, WeaponFx.foes());
    }

    /**
     * J36: a ship seen charging a weave jump sounds its tear once; when the charge ends and a frame drops it before
     * the ship's next tick, the ship is still let go, so its next charge sounds again.
     */
    @Test
    @SuppressWarnings("unchecked")
    void j36_anEndedWeaveChargeIsForgotten(@TempDir Path game) throws ReflectiveOperationException {
        ClientBench client = new ClientBench(new ServerBench(), game.toFile());
        ShipEntity seen = new ShipEntity(ModEntities.SHIP.get(), client.mc.level);
        client.mc.level.addEntity(seen);
        seen.startJump(FarPlaces.target(new FarTarget(FarRoads.WEAVE, null, FarPlaces.of(FarRoads.WEAVE).getFirst(), FarTarget.Mode.JUMP)));
        while (seen.jumpProgress(0) < 0.35F) client.mc.level.tickTime();
        Field data = Entity.class.getDeclaredField("entityData"), target = ShipEntity.class.getDeclaredField("JUMP_TARGET"),
                sounded = StitchSight.class.getDeclaredField("SOUNDED");
        for (Field field : List.of(data, target, sounded)) field.setAccessible(true);
        seen.tick();
        assertTrue(((Set<ShipEntity>) sounded.get(null)).contains(seen), "the charge sounded");
        // the server ends the jump: its cleared target reaches the client's copy
        ((SynchedEntityData) data.get(seen)).set((EntityDataAccessor<String>) target.get(null), "");
        client.mc.level.tickTime();
        Stage.frame(client.mc.level, seen.position(), 0F);
        seen.tick();
        assertFalse(((Set<ShipEntity>) sounded.get(null)).contains(seen), "the next charge sounds again");
    }
}
