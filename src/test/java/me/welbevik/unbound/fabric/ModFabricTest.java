/*
 * Checks that a Fabric start fills the game's tables, common first and then client. FabricStart
 * runs the start once before the tests, and the test reads the entry points from the
 * fabric.mod.json on the class path. It then checks the registrars, creative tabs, creature
 * attributes, payload receivers in both directions, the command root, loaded addons, and client
 * keys and HUD bars. The check on FabricStart.prefilled comes first: if another test filled the
 * registries earlier, the start skips every entry point, and the later checks would only see that
 * other test's work.
 */
package me.welbevik.unbound.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import me.welbevik.unbound.ClientBridge;
import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.StatusBars;
import me.welbevik.unbound.network.ModNetwork;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.ModTab;
import me.welbevik.unbound.registry.Registrar;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1 Fabric start: the entry points fabric.mod.json names fill the game's tables, common then client (the common
 *  one through ModCommon.init, with the mod's mixins applied). */
class ModFabricTest {

    @BeforeAll
    static void start() {
        FabricStart.start();
    }

    @Test
    void j1_entryPointsFillRegistriesTabsPayloadsCommandsAndClient() throws Exception {
        // When prefilled is true, every assertion below would pass or fail on registration done
        // elsewhere, so the test stops here with a message that names the cause.
        assertFalse(FabricStart.prefilled, "another test filled the registries before the Fabric start");
        JsonObject entrypoints;
        try (var in = new InputStreamReader(ModFabricTest.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Only the first name in each entry point array is checked, so further entry points listed
        // after it go unchecked.
        assertEquals(ModFabric.class.getName(), entrypoints.getAsJsonArray("main").get(0).getAsString());
        assertEquals(ModFabricClient.class.getName(), entrypoints.getAsJsonArray("client").get(0).getAsString());

        ModRegistries.ALL.forEach(ModFabricTest::assertFilled);
        for (ModTab tab : ModTab.values()) {
            assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(ModCommon.id(tab.id())), tab.id());
        }
        ModEntities.creatures().values().forEach(type ->
                assertTrue(FabricDefaultAttributeRegistry.registered().containsKey(type.get())));
        // Each server-bound message needs a server receiver for its payload type; receivers are
        // looked up by that type, so a message registered under another type fails here.
        for (ModNetwork.ServerBound<?> bound : ModNetwork.TO_SERVER) {
            assertTrue(ServerPlayNetworking.receivers().containsKey(bound.message().type()), bound.message().type().id().toString());
        }
        // Each client-bound message must have its payload type registered for clientbound play and
        // also have a client receiver; either one alone fails.
        for (ModNetwork.Message<?> message : ModNetwork.TO_CLIENT) {
            assertTrue(PayloadTypeRegistry.clientboundPlay().isRegistered(message.type()));
            assertTrue(ClientPlayNetworking.receivers().containsKey(message.type()), message.type().id().toString());
        }
        // A fresh server's dispatcher starts without the mod's commands, so running the callback's
        // invoker is what adds the "unbound" root. The other two arguments are null here.
        CommandDispatcher<CommandSourceStack> dispatcher = new MinecraftServer().getCommands().getDispatcher();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        assertNotNull(dispatcher.getRoot().getChild("unbound"));
        // the last common step, ModCommon.init, ran to its end: the addons are loaded
        assertTrue(TestAddons.CONTEXTS.containsKey(TestAddons.A));
        // the client entry point set the client bridge, keys and bars
        assertNotSame(ClientBridge.NONE, ModCommon.client());
        // containsAll allows the helper to hold other key mappings besides the mod's.
        assertTrue(KeyMappingHelper.registered().containsAll(ModKeys.ALL));
        List<String> bars = HudElementRegistry.attached().stream().map(attached -> attached.id().toString()).toList();
        // Each bar's id is prefixed with the mod namespace before it is compared with the attached
        // element ids as strings.
        StatusBars.ALL.forEach(bar -> assertTrue(bars.contains(ModCommon.id(bar.id()).toString()), bar.id()));
    }

    /** Every entry of the registrar is in the game's registry of its kind under the mod's id. */
    private static <T> void assertFilled(Registrar<T> registrar) {
        // This unchecked cast only holds if the registrar's registryKey names a registry of the
        // same element type T.
        @SuppressWarnings("unchecked")
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());
        for (var entry : registrar.entries()) {
            // The check compares namespaces only, so an entry registered under a different path
            // still passes.
            assertEquals("unbound", registry.getKey(entry.get()).getNamespace());
        }
    }
}
