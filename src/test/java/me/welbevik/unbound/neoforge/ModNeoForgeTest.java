/*
 * Drives the NeoForge start by hand: ModNeoForge is built on a mod bus marked with IModBusEvent,
 * the loader's events are posted to it in turn, common before client, commands go on NeoForge's
 * game bus, and then each registration is checked. Each post returns its event, so the keys,
 * layers, attributes and payload handlers the mod's listeners added can be read back afterwards.
 * The lifecycle events go through post, which also runs the work listeners queued, so
 * ModCommon.init takes effect inside this test.
 */
package me.welbevik.unbound.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import me.welbevik.unbound.ClientBridge;
import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.StatusBars;
import me.welbevik.unbound.network.ModNetwork;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.ModTab;
import me.welbevik.unbound.registry.Registrar;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** J2 NeoForge start: the @Mod classes built on a real mod bus, the loader's events posted in its order (common
 *  setup through ModCommon.init, with the mod's mixins applied). */
class ModNeoForgeTest {

    @Test
    void j2_loaderEventsFillRegistriesTabsPayloadsCommandsAndClient() {
        // The mod list holds these three ids before ModNeoForge is constructed, as it would once
        // the loader has found them.
        ModList.get().add("minecraft");
        ModList.get().add("neoforge");
        ModList.get().add("unbound");
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer("unbound", bus);

        new ModNeoForge(bus);
        List<Registry<?>> registries = new ArrayList<>();
        // The root registry is copied first, so the RegisterEvent loop walks a fixed list, one
        // event per built-in registry, and not the live registry while listeners run.
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) bus.post(new RegisterEvent(registry.key(), registry));
        // ModCommon.init, queued for the main thread, runs through the mixin accessors it binds with
        post(bus, new FMLCommonSetupEvent());
        bus.post(new RegisterCapabilitiesEvent());
        EntityAttributeCreationEvent attributes = bus.post(new EntityAttributeCreationEvent());
        RegisterPayloadHandlersEvent payloads = bus.post(new RegisterPayloadHandlersEvent());
        // The client class is constructed only after the common events, on the same bus and with
        // the container, so its listeners get only the client events that follow.
        new ModNeoForgeClient(bus, container);
        RegisterKeyMappingsEvent keys = bus.post(new RegisterKeyMappingsEvent());
        bus.post(new RegisterMenuScreensEvent());
        RegisterGuiLayersEvent layers = bus.post(new RegisterGuiLayersEvent());
        bus.post(new EntityRenderersEvent.RegisterRenderers());
        bus.post(new RegisterFluidModelsEvent());
        RegisterClientPayloadHandlersEvent clientPayloads = bus.post(new RegisterClientPayloadHandlersEvent());
        post(bus, new FMLLoadCompleteEvent());
        // Commands go on NeoForge.EVENT_BUS, the game bus, not the mod bus; the dispatcher is kept
        // so the mod's root literal can be looked up afterwards.
        CommandDispatcher<CommandSourceStack> dispatcher = new MinecraftServer().getCommands().getDispatcher();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        ModRegistries.ALL.forEach(ModNeoForgeTest::assertFilled);
        for (ModTab tab : ModTab.values()) {
            assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(ModCommon.id(tab.id())), tab.id());
        }
        // Each creature the mod lists must have attributes in the event's map, keyed by its entity
        // type.
        ModEntities.creatures().values().forEach(type -> assertTrue(attributes.getAttributes().containsKey(type.get())));
        // J42: NeoForge hands them to the game: a boss starts with creatures.json's health
        assertEquals(400, ModEntities.creature("gatekeeper").create(new ServerLevel(new MinecraftServer(), Level.OVERWORLD),
                EntitySpawnReason.COMMAND).getHealth());
        // The first registrar in the payload event is taken as the mod's; its version must be
        // 0.13.0, each type must sit on the side its list names, and client-bound types also need
        // a client handler.
        var registrar = payloads.getRegistrars().getFirst();
        assertEquals("0.13.0", registrar.version());
        ModNetwork.TO_SERVER.forEach(bound -> assertTrue(registrar.toServer().containsKey(bound.message().type())));
        ModNetwork.TO_CLIENT.forEach(message -> {
            assertTrue(registrar.toClient().containsKey(message.type()));
            assertTrue(clientPayloads.getHandlers().containsKey(message.type()), message.type().id().toString());
        });
        assertNotNull(dispatcher.getRoot().getChild("unbound"));
        assertTrue(keys.getKeyMappings().containsAll(ModKeys.ALL));
        List<String> bars = layers.getLayers().stream().map(layer -> layer.id().toString()).toList();
        StatusBars.ALL.forEach(bar -> assertTrue(bars.contains(ModCommon.id(bar.id()).toString()), bar.id()));
        // After the client constructor has run, the mod's client bridge must no longer be
        // ClientBridge.NONE.
        assertNotSame(ClientBridge.NONE, ModCommon.client());
    }

    /** FML runs a lifecycle event's queued work on the main thread once every listener saw it. */
    private static void post(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        // The queued work runs only after post returns, once every listener has seen the event;
        // without this step nothing enqueued would run at all.
        event.getEnqueuedWork().forEach(Runnable::run);
    }

    private static <T> void assertFilled(Registrar<T> registrar) {
        // The cast is unchecked because the root registry yields a wildcard registry; an entry
        // registered under any namespace other than unbound fails the check.
        @SuppressWarnings("unchecked")
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());
        for (var entry : registrar.entries()) {
            assertEquals("unbound", registry.getKey(entry.get()).getNamespace());
        }
    }
}
