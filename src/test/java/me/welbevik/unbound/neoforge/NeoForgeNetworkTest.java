package me.welbevik.unbound.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NeoForge's network: what the mod's client sends reaches the server handler the mod registered, and the answer the client's. */
class NeoForgeNetworkTest {

    /** J25 on NeoForge: a constellation the client reports at a refractor is granted, and the grant synced back to the client. */
    @Test
    void payloadGoesFromTheClientToTheModsHandlerAndBack(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        ProgressManager.startObserving(bench.player, new ObservingSession(bench.level.dimension(), BlockPos.ZERO, TelescopeTier.REFRACTOR));
        String ursa = SkyMap.constellation("ursa_major").progressId();

        Services.NETWORK.sendToServer(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "ursa_major"));
        client.relay();
        assertTrue(ProgressManager.of(bench.player).has(ursa));
        bench.level.tick(() -> true);
        client.receive();
        assertTrue(ClientProgress.get().has(ursa));
    }
}
