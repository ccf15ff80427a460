package me.welbevik.unbound.neoforge;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.command.ModCommands;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.neoforge.energy.NeoForgeEnergy;
import me.welbevik.unbound.neoforge.fluid.NeoForgeFluids;
import me.welbevik.unbound.neoforge.platform.NeoForgeItems;
import me.welbevik.unbound.neoforge.platform.NeoForgeLooks;
import me.welbevik.unbound.network.ModNetwork;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModRecipes;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.ModTab;
import me.welbevik.unbound.registry.Registrar;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/** NeoForge entrypoint for common content and runtime data. */
@Mod("unbound")
public final class ModNeoForge {
    /**
     * Only the first RegisterEvent registers content. Fluid types still go through every firing,
     * after the guard.
     */
    private static boolean registered; // RegisterEvent fires once per registry; content must register once.

    /** Counts handled server-bound messages. */
    public static final java.util.concurrent.atomic.AtomicInteger SERVER_BOUND =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Wires content, logic, and lifecycle listeners. */
    public ModNeoForge(IEventBus bus) {
        // The lifecycle and registration events listen on the mod bus. Commands and datapack sync
        // are game events, so they listen on NeoForge.EVENT_BUS.
        bus.addListener(ModNeoForge::register);
        bus.addListener(ModNeoForge::attributes);
        bus.addListener(ModNeoForge::payloads);
        bus.addListener(ModNeoForge::capabilities);
        bus.addListener(ModNeoForge::setup);
        NeoForge.EVENT_BUS.addListener(ModNeoForge::commands);
        NeoForge.EVENT_BUS.addListener(ModNeoForge::recipes);
    }

    private static void register(RegisterEvent event) {
        if (!registered) {
            registered = true; // claim the guard before registering to stop re-entry
            // Content registers here in a single pass on the first RegisterEvent, whichever
            // registry that event is for.
            ModRegistries.ALL.forEach(ModNeoForge::registerAll); // push the prebuilt Registrars into the vanilla registries
            NeoForgeLooks.register(); // attach icons and rarities
            for (ModTab tab : ModTab.values()) { // create every creative tab with its visual definitions
                // The icon and displayItems lambdas run only when the tab is built or shown. The
                // tab's items therefore need not exist yet.
                Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, ModCommon.id(tab.id()),
                CreativeModeTab.builder().title(Component.translatable(tab.title())) // the window title
                        .icon(() -> new net.minecraft.world.item.ItemStack(tab.icon())) // the button icon
                        .displayItems((params, output) -> tab.stacks().forEach(output::accept)) // the contents
                        .build());
            }
        }
        NeoForgeFluids.registerTypes(event); // register fluid types on the current event lane
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void registerAll(Registrar<T> registrar) {
        // The raw Registry lets a value of T register without a wildcard capture. getValueOrThrow
        // throws if registryKey names no registry.
        Registry registry = (Registry) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());
        registrar.registerAll((id, value) -> Registry.register(registry, id, value));
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        ModEntities.creatures().forEach((kind, type) -> { // register attributes for each creature type
            var builder = kind.isBoss() ? BossCreature.attributes(kind) : Creature.attributes(kind); // bosses use their own attribute set
            event.put(type.get(), builder.build()); // mark the spawned type as having these attributes
        });
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // The registrar version is this mod's network protocol version; a client with a
        // different version is refused at the handshake.
        var registrar = event.registrar("0.13.0");
        // Client-bound types are declared here with their codec only. Their handlers are attached
        // in the client entrypoint.
        ModNetwork.TO_CLIENT.forEach(message -> toClient(registrar, message)); // route every prebuilt client packet
        ModNetwork.TO_SERVER.forEach(bound -> toServer(registrar, bound)); // route every prebuilt server packet
    }

    private static <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload>
    void toClient(PayloadRegistrar registrar, ModNetwork.Message<T> message) {
        registrar.playToClient(message.type(), message.codec()); // pass the existing wire data through as is
    }

    private static <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload>
    void toServer(PayloadRegistrar registrar, ModNetwork.ServerBound<T> bound) {
        registrar.playToServer(bound.message().type(), bound.message().codec(),
                (payload, ctx) -> {
                    // A payload whose sender is not a ServerPlayer is dropped without being
                    // counted or handled.
                    if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer player) { // only handle messages sent by a server player
                        SERVER_BOUND.incrementAndGet(); // count the handled message
                        bound.handler().accept(payload, player);
                    }
                });
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        NeoForgeEnergy.register(event); // register energy capabilities
        NeoForgeFluids.register(event); // register fluid capabilities
        NeoForgeItems.register(event); // register item capabilities
    }

    private static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(ModCommon::init); // run common startup on the main thread
    }

    private static void commands(RegisterCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
    }

    /**
     * Only the listed types are sent. On the client they arrive through RecipesReceivedEvent,
     * which feeds Crushing.load.
     */
    private static void recipes(OnDatapackSyncEvent event) {
        java.util.List<net.minecraft.world.item.crafting.RecipeType<?>> types = new java.util.ArrayList<>(); // prepare the recipe types to sync
        // A fresh list is built each sync from the current suppliers.
        for (var supplier : ModRecipes.TYPES.entries()) types.add(supplier.get()); // resolve the registered suppliers into concrete values
        event.sendRecipes(types); // sync the recipes of these types to the client
    }
}
