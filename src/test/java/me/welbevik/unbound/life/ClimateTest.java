package me.welbevik.unbound.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.client.life.ClientClimate;
import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ClimatePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.rocket.Worlds;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ClimateTest {

    private static ClimatePayload lastClimate(ServerPlayer player) {
        return (ClimatePayload) ServerPlayNetworking.sent().stream()
                .filter(s -> s.player() == player && s.payload() instanceof ClimatePayload)
                .map(ServerPlayNetworking.Sent::payload).reduce((a, b) -> b).orElseThrow();
    }

    /** J44: acid splashed on a player wears off on the player's ticks (ServerPlayerMixin) under breathable sky, and the client is told. */
    @Test
    void j44_acidAndExposureWearOffOnTheTickAndAreSynced() {
        CommandHost host = new CommandHost();
        ServerPlayer player = host.player;
        Climate.forget(player);
        assertTrue(Climate.douse(player));
        assertTrue(Climate.douse(player));
        Climate.set(player, 0.5f);
        host.level.tick(() -> true);
        // the overworld has no acid or heat: acidity recovers 3/200 a tick and exposure 2.5/1200
        assertEquals(0.5f - 3f / 200f, Climate.acidity(player), 1e-6f);
        assertEquals(0.5f - 2.5f / 1200f, Climate.exposure(player), 1e-6f);
        ClimatePayload sent = lastClimate(player);
        assertEquals(Climate.exposure(player), sent.exposure(), 1e-6f);
        assertEquals(Climate.acidity(player), sent.acid(), 1e-6f);
        for (int i = 0; i < 20; i++) host.level.tick(() -> true);
        assertEquals(0.5f - 21 * 3f / 200f, Climate.acidity(player), 1e-4f);
        Climate.forget(player);
    }

    /** J44: on the moon, airless by its dimension type, a player without a suit runs out of air and takes vacuum harm. */
    @Test
    void j44_withoutASuitTheMoonChokes() {
        ServerBench bench = new ServerBench();
        ServerLevel moon = bench.server.getLevel(Worlds.MOON.dimension());
        ServerPlayer walker = bench.join(moon, "Walker");
        float health = walker.getHealth();
        for (int i = 0; i < walker.getMaxAirSupply(); i++) moon.tick(() -> true);
        assertTrue(walker.getAirSupply() < walker.getMaxAirSupply() / 2, "air " + walker.getAirSupply());
        for (int i = 0; i < walker.getMaxAirSupply(); i++) moon.tick(() -> true);
        assertTrue(walker.getHealth() < health);
        assertTrue(walker.getLastDamageSource().is(Breathing.VACUUM));
    }

    /** J44: the client of a player out of air on the moon chokes (its dark and blur overlays): its level is airless by the type the server gave it. */
    @Test
    void j44_theClientOnTheMoonChokes() {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, bench.join(bench.server.getLevel(Worlds.MOON.dimension()), "Walker"));
        // the air the server counted down, as its entity data reaches the client
        client.player.setAirSupply(0);
        assertEquals(1f, ClientClimate.choking());
    }

    /** Douse caps at 1 and spares the protected; forget drops what was kept. */
    @Test
    void douseCapsAndSparesTheProtected() {
        ServerPlayer player = new CommandHost().player;
        Climate.forget(player);
        for (int i = 0; i < 6; i++) Climate.douse(player);
        assertEquals(1f, Climate.acidity(player));
        Climate.forget(player);
        assertEquals(0f, Climate.acidity(player));
        player.getAbilities().invulnerable = true;
        assertFalse(Climate.douse(player));
        assertEquals(0f, Climate.acidity(player));
    }
}
