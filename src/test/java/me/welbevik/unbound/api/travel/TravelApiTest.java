/*
 * Checks that the addon's ringworld destination is reachable on the space road with the fuel,
 * gravity and craft it was given, and that the ship-only port can be landed on but not reached by
 * rocket. It also checks that launches and landings through TravelHooks reach TravelEvents
 * listeners. A second test checks that invalid specs fail and leave no destination behind.
 */
package me.welbevik.unbound.api.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.addon.TravelHooks;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.rocket.AddonWorlds;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J18 travel API: an addon's destination joins the worlds; a launch to it tells TravelEvents through TravelHooks. */
class TravelApiTest {
    private static final Identifier RINGWORLD = Identifier.fromNamespaceAndPath(TestAddons.A, "ringworld");

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j18_addonDestinationIsReachableAndLaunchesAreTold() {
        // Throws if the "travel" step failed.
        Destination added = (Destination) TestAddons.result("travel");
        Destination found = Travel.destination(RINGWORLD);
        assertEquals(RINGWORLD, found.id());
        assertEquals(RINGWORLD, found.dimension().identifier());
        assertEquals(Road.SPACE, found.road());
        assertEquals(Craft.INTERPLANETARY_ROCKET, found.craft());
        assertEquals(9, found.fuel());
        assertEquals(0.5f, found.gravity());
        assertTrue(found.addon());
        // The same destination can also be found from its dimension.
        assertEquals(RINGWORLD, Travel.destinationOf(added.dimension()).id());
        assertTrue(Travel.destinations(Road.SPACE).stream().anyMatch(d -> d.id().equals(RINGWORLD)));
        // Space-road destinations do not appear on the rift road.
        assertTrue(Travel.destinations(Road.RIFT).stream().noneMatch(d -> d.id().equals(RINGWORLD)));
        // a ship-only destination is landed on by ships, with or without a pilot, as the small worlds are
        SpaceMap.Body port = SpaceMap.bodyOf(((Destination) TestAddons.result("travel_ship_only")).dimension());
        // An empty Progress is enough, so landing on the ship-only port needs no earned progress.
        assertTrue(SpaceMap.landable(port, new Progress(), false));
        // A null player is accepted too, which covers an unpiloted ship.
        assertTrue(SpaceMap.landable(port, (Player) null));
        // and no rocket flies there
        assertTrue(Worlds.shipOnly(port.world()));

        MinecraftServer server = new MinecraftServer();
        ServerPlayer pilot = new ServerPlayer(server, new ServerLevel(server, Level.OVERWORLD), "Pilot");
        List<String> told = new ArrayList<>();
        // Both listeners filter on pilot, so only these two hook calls are recorded.
        TravelEvents.LAUNCH.register((player, from, to, craft) -> {
            if (player == pilot) told.add(from.dimension().identifier() + " -> " + to.id() + " by " + craft);
        });
        TravelEvents.LANDING.register((player, to, pos, above) -> { if (player == pilot) told.add("landed " + to.id() + " " + pos); });
        // Launches from EARTH, whose dimension is the overworld, to the ringworld entry with the
        // tier of an interplanetary rocket.
        TravelHooks.launch(pilot, Worlds.EARTH, AddonWorlds.byId(RINGWORLD), AddonWorlds.tier(Craft.INTERPLANETARY_ROCKET));
        // The landing position is null, and the listener prints it as "null".
        TravelHooks.landing(pilot, AddonWorlds.byId(RINGWORLD), null, true);
        assertEquals(List.of("minecraft:overworld -> testaddon:ringworld by INTERPLANETARY_ROCKET",
                "landed testaddon:ringworld null"), told);
    }

    @Test
    void destinationRulesRefuseBadSpecsAndLeaveNothingBehind() {
        // Called again here as well, since this test reads the addon's results too.
        TestAddons.load();
        assertInstanceOf(IllegalArgumentException.class, TestAddons.FAILURES.get("travel_bad_path"));
        assertInstanceOf(IllegalArgumentException.class, TestAddons.FAILURES.get("travel_ship_only_without_body"));
        assertInstanceOf(IllegalArgumentException.class, TestAddons.FAILURES.get("travel_rift_moon"));
        // The failed registrations left no destination entry under their ids.
        assertNull(Travel.destination(Identifier.fromNamespaceAndPath(TestAddons.A, "drift")));
        assertNull(Travel.destination(Identifier.fromNamespaceAndPath(TestAddons.A, "riftmoon")));
        // reach is by road and order
        assertTrue(Craft.HEAVY_ROCKET.reaches(Craft.LUNAR_ROCKET));
        assertTrue(!Craft.LUNAR_ROCKET.reaches(Craft.HEAVY_ROCKET) && !Craft.HEAVY_ROCKET.reaches(Craft.RIFT_SHUTTLE));
    }
}
