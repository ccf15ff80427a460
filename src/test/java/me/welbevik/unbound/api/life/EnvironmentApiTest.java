/*
 * Checks that the overworld gravity place registered by the test addon sets the pull at its
 * centre, that a GRAVITY listener can rewrite a body's factor, and that the cold world's climate
 * rule lowers local heat.
 */
package me.welbevik.unbound.api.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import me.welbevik.unbound.addon.TestAddons;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J20 life API: an addon's gravity place and climate rule are felt there; LifeEvents.GRAVITY rewrites the pull. */
class EnvironmentApiTest {

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j20_addonGravityPlaceIsFeltAndListenersRewriteIt() {
        TestAddons.result("gravity");
        // The radius-0 place was refused, so only the radius-10 place applies.
        assertInstanceOf(IllegalArgumentException.class, TestAddons.FAILURES.get("gravity_zero_radius"));
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        assertEquals(0.25f, Environment.gravity(level, TestAddons.LIGHT_SPOT));

        ServerPlayer walker = new ServerPlayer(server, level, "Walker");
        walker.setPos(TestAddons.LIGHT_SPOT.x, TestAddons.LIGHT_SPOT.y, TestAddons.LIGHT_SPOT.z);
        // Doubles the factor for the walker only: 0.25 × 2 gives the 0.5 expected below.
        LifeEvents.GRAVITY.register((body, factor) -> body == walker ? factor * 2 : factor);
        assertEquals(0.5f, Environment.gravity(walker));

        // the addon's climate rule cools its world by half a step
        TestAddons.result("climate");
        ServerLevel cold = new ServerLevel(server, TestAddons.COLD_WORLD);
        ServerPlayer settler = new ServerPlayer(server, cold, "Settler");
        // Matches the rule's heat - 0.5 against the world's heat, with a float tolerance.
        assertEquals(Environment.worldHeat(cold) - 0.5f, Environment.localHeat(settler), 1e-6f);
    }
}
