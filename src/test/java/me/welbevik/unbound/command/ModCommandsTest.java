package me.welbevik.unbound.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The typed commands under {@code /unbound}, run as the operator through the dispatcher ModCommands registered. */
class ModCommandsTest {

    /** J4 progress grant, then a second grant of the same key, then reset and complete. */
    @Test
    void j4_progressGrantResetComplete() {
        CommandHost host = new CommandHost();
        var progress = ProgressManager.of(host.player);

        CommandHost.Ran granted = host.run("progress grant  boss/test ");
        assertEquals(1, granted.result());
        assertEquals("+ boss/test", granted.first());
        assertTrue(progress.has("boss/test"));
        CommandHost.Ran again = host.run("progress grant boss/test");
        assertEquals(0, again.result());
        assertEquals("= boss/test", again.first());

        assertEquals("commands.unbound.progress.reset", host.run("progress reset").first());
        assertFalse(ProgressManager.of(host.player).has("boss/test"));
        assertTrue(ProgressManager.of(host.player).has("journal"));

        assertEquals("commands.unbound.progress.complete", host.run("progress complete").first());
        for (GuideNode node : Guide.NODES) assertTrue(ProgressManager.of(host.player).has(node.id()), node.id());
    }

    /** J5 meteor: on bare bedrock ground a meteor is aimed at a site in the ring around the operator. */
    @Test
    void j5_meteorFallsNearTheOperator() {
        CommandHost host = new CommandHost();
        CommandHost.Ran nowhere = host.run("meteor");
        assertEquals(0, nowhere.result());
        assertEquals("commands.unbound.meteor.nowhere", nowhere.first());

        for (int x = -130; x <= 130; x++) {
            for (int z = -130; z <= 130; z++) host.level.setBlockAndUpdate(new BlockPos(x, 10, z), Blocks.BEDROCK.defaultBlockState());
        }
        host.player.setPos(0, 11, 0);
        CommandHost.Ran ran = host.run("meteor");
        assertEquals(1, ran.result());
        assertEquals("commands.unbound.meteor.falling", ran.first());
        assertEquals(1, host.level.getEntities(ModEntities.METEOR.get(), meteor -> true).size());
    }

    /**
     * J7 raid: refused without a piloted ship; the pilot of a ship in the solar system gets raiders launched at it,
     * and a warned raid launches on the pilot's ticks once the warning has run out.
     */
    @Test
    void j7_raidLaunchesRaidersAtThePilotsShip() {
        CommandHost host = new CommandHost();
        CommandHost.Ran refused = host.run("raid 3 warn");
        assertEquals(0, refused.result());
        assertEquals("commands.unbound.raid.no_ship", refused.first());

        ServerLevel space = new ServerLevel(host.server, SpaceMap.SOLAR_SYSTEM);
        ShipEntity ship = ModEntities.SHIP.get().create(space, EntitySpawnReason.COMMAND);
        ship.setPos(0, 100, 0);
        space.addFreshEntity(ship);
        ServerPlayer pilot = new ServerPlayer(host.server, space, "Pilot");
        pilot.setPermissionLevel(4);
        pilot.startRiding(ship);
        // in flight: the ship's own tick (physics, not run on the stand-in) clears "landed" once it leaves the ground
        ship.showFlight(0, false);
        assertEquals("commands.unbound.raid.warned", host.run(pilot.createCommandSourceStack(), "raid 1 warn").first());
        for (int i = 0; i < 450; i++) space.tick(() -> true);
        assertEquals(1, space.getEntities(ModEntities.RAIDER.get(), raider -> true).size());
        CommandHost.Ran ran = host.run(pilot.createCommandSourceStack(), "raid 2");
        assertEquals(2, ran.result());
        assertEquals("commands.unbound.raid.launched", ran.first());
        assertEquals(3, space.getEntities(ModEntities.RAIDER.get(), raider -> true).size());
    }

    /** J8 event: starting an overworld event makes it active, stopping it ends it, an unknown id is refused. */
    @Test
    void j8_eventStartListStop() {
        CommandHost host = new CommandHost();
        assertEquals("commands.unbound.event.started", host.run("event solar_eclipse").first());
        assertNotNull(Events.find(host.level, "solar_eclipse"));
        CommandHost.Ran list = host.run("event list");
        assertEquals(1, list.result());
        assertFalse(list.feedback().isEmpty());

        assertEquals("commands.unbound.event.stopped", host.run("event solar_eclipse stop").first());
        assertNull(Events.find(host.level, "solar_eclipse"));
        CommandHost.Ran unknown = host.run("event no_such_event");
        assertEquals(0, unknown.result());
        assertEquals("commands.unbound.event.unknown", unknown.first());
    }

    /** J11 climate and acid set the player's exposure and acidity. */
    @Test
    void j11_climateAndAcidSetThePlayersBody() {
        CommandHost host = new CommandHost();
        assertEquals("commands.unbound.climate", host.run("climate -0.5").first());
        assertEquals(-0.5F, Climate.exposure(host.player));
        assertEquals("commands.unbound.acid", host.run("acid 0.25").first());
        assertEquals(0.25F, Climate.acidity(host.player));
    }

    /** J12 boss: with no boss near the commands are refused; a three-phase boss beside the operator is moved to phase 2; a guard sleeps and wakes. */
    @Test
    void j12_bossPhaseOnTheNearestBoss() {
        CommandHost host = new CommandHost();
        assertEquals("commands.unbound.boss.none", host.run("boss phase 2").first());
        assertEquals("commands.unbound.boss.guard", host.run("boss wake").first());

        var kind = ModEntities.creatures().keySet().stream().filter(k -> k.isBoss() && k.boss().phases().size() > 1).findFirst().orElseThrow();
        var boss = (BossCreature) ModEntities.creature(kind).get().create(host.level, EntitySpawnReason.COMMAND);
        boss.setPos(5, 0, 5);
        host.level.addFreshEntity(boss);
        CommandHost.Ran ran = host.run("boss phase 2");
        assertEquals(1, ran.result());
        assertEquals("commands.unbound.boss.phase", ran.first());
        // the command counts phases from 1, the boss from 0
        assertEquals(1, boss.phase());

        // the lair guard of creatures.json (its boss block's elite), nearer than the boss, is put to sleep and woken
        var guard = (BossCreature) ModEntities.creature("sphinx").create(host.level, EntitySpawnReason.COMMAND);
        guard.setPos(1, 0, 1);
        host.level.addFreshEntity(guard);
        assertEquals("commands.unbound.boss.sleep", host.run("boss sleep").first());
        assertTrue(guard.guard().asleep());
        assertEquals("commands.unbound.boss.wake", host.run("boss wake").first());
        assertTrue(guard.guard().waking());
    }

    /** J14 rocket land: the arriving rocket the operator rides is set down on its base; structure restore refuses an unknown id and places a named one. */
    @Test
    void j14_rocketLandAndStructureRestore() {
        CommandHost host = new CommandHost();
        CommandHost.Ran none = host.run("rocket land");
        assertEquals(0, none.result());
        assertEquals("commands.unbound.rocket.none", none.first());

        for (int x = 10; x <= 30; x++) {
            for (int z = 10; z <= 30; z++) host.level.setBlockAndUpdate(new BlockPos(x, 10, z), Blocks.STONE.defaultBlockState());
        }
        RocketEntity rocket = ModEntities.ROCKET.get().create(host.level, EntitySpawnReason.COMMAND);
        rocket.setPos(20.5, 200, 20.5);
        host.level.addFreshEntity(rocket);
        rocket.arrive(new BlockPos(20, 11, 20));
        host.player.startRiding(rocket);
        CommandHost.Ran land = host.run("rocket land");
        assertEquals(1, land.result());
        assertEquals("commands.unbound.rocket.landed", land.first());
        Object[] args = ((TranslatableContents) land.feedback().getFirst().getContents()).getArgs();
        assertEquals(List.of(20, 11, 20), List.of(args[1], args[2], args[3]));
        assertEquals("Operator", ((Component) args[4]).getString());
        // the entity is gone, its rider set down beside it, and the rocket stands as blocks on its base again
        assertFalse(rocket.isAlive());
        assertNull(host.player.getVehicle());
        assertTrue(IntStream.range(11, 30).anyMatch(y -> host.level.getBlockState(new BlockPos(20, y, 20)).getBlock() instanceof RocketBlock));

        CommandHost.Ran restore = host.run("structure restore unbound:no_such_structure 64 force");
        assertEquals(0, restore.result());
        assertEquals("commands.unbound.structure.unknown", restore.first());

        // The epilogue's facet prism gate, placed in the facet world at the nearest cell of its set; a second restore finds it standing.
        ServerPlayer gatekeeper = new ServerPlayer(host.server, host.server.getLevel(Worlds.FACET.dimension()), "Gatekeeper");
        gatekeeper.setPermissionLevel(4);
        CommandHost.Ran placed = host.run(gatekeeper.createCommandSourceStack(), "structure restore unbound:facet_prism_gate");
        assertEquals(1, placed.result());
        assertEquals("commands.unbound.structure.placed", placed.first());
        assertEquals("commands.unbound.structure.stands",
                host.run(gatekeeper.createCommandSourceStack(), "structure restore unbound:facet_prism_gate").first());
    }

    /** Argument bounds are refused by the parser before the mod's code runs, and nothing changes. */
    @Test
    void argumentBoundsAreRefused() {
        CommandHost host = new CommandHost();
        for (String out : new String[] {"raid 7", "raid 0", "climate 1.5", "climate -1.5", "acid -0.1", "acid 1.1",
                "boss phase 0", "boss phase 10", "gear level 10", "act near glow_thread 65", "act hit -1",
                "structure restore unbound:x 15", "structure restore unbound:x 16385", "weather rain on 604801"}) {
            CommandHost.Ran ran = host.run(out);
            assertEquals(0, ran.result(), out);
            assertFalse(ran.first().startsWith("commands."), out + " -> " + ran.first());
        }
        assertEquals(0F, Climate.exposure(host.player));
        assertEquals(0F, Climate.acidity(host.player));
        assertEquals(1, host.run("climate 1").result());
        assertEquals(1, host.run("acid 0").result());
    }

    /** The root's requires: a non-operator is refused every subcommand; a gamemaster (level 2) may; the console is no player. */
    @Test
    void onlyGamemastersMayRunTheCommands() {
        CommandHost host = new CommandHost();
        ServerPlayer guest = new ServerPlayer(host.server, host.level, "Guest");
        for (String command : new String[] {"climate 0.5", "progress complete", "event solar_eclipse", "rescue rule"}) {
            CommandHost.Ran ran = host.run(guest.createCommandSourceStack(), command);
            assertEquals(0, ran.result(), command);
            assertFalse(ran.first().startsWith("commands.") || ran.first().startsWith("rescue."), ran.first());
        }
        assertEquals(0F, Climate.exposure(guest));
        assertNull(Events.find(host.level, "solar_eclipse"));

        guest.setPermissionLevel(2);
        assertEquals(1, host.run(guest.createCommandSourceStack(), "climate 0.5").result());
        assertEquals(0.5F, Climate.exposure(guest));

        CommandHost.Ran console = host.run(host.server.createCommandSourceStack(), "acid 0.5");
        assertEquals(0, console.result());
        assertTrue(host.server.getSystemMessages().contains(console.feedback().getFirst()));
    }
}
