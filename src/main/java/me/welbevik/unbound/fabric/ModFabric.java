/*
 * Hooks the shared mod content into Fabric's common startup entry point. onInitialize first writes
 * every registrar in ModRegistries.ALL into its matching built-in registry. It then marks recipe
 * serializers for syncing, gives creature entities their default attributes, and builds creative
 * tabs. It also declares packet payloads and server receivers and registers commands and the
 * energy, fluid and foreign-item integrations. ModCommon.init runs last, after all of this.
 */
package me.welbevik.unbound.fabric;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.command.ModCommands;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.fabric.energy.RebornEnergy;
import me.welbevik.unbound.fabric.fluid.FabricFluids;
import me.welbevik.unbound.fabric.platform.FabricForeignItems;
import me.welbevik.unbound.network.ModNetwork;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModRecipes;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.ModTab;
import me.welbevik.unbound.registry.Registrar;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public final class ModFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Each registrar goes to register(), which finds its target registry by key.
        ModRegistries.ALL.forEach(ModFabric::register);

        ModRecipes.synchronizedSerializers().forEach(RecipeSynchronization::synchronizeRecipeSerializer);

        // Attributes are chosen per kind: boss kinds get BossCreature.attributes and all others
        // get Creature.attributes.
        ModEntities.creatures().forEach((kind, entity) ->
                FabricDefaultAttributeRegistry.register(entity.get(), kind.isBoss() ? BossCreature.attributes(kind) : Creature.attributes(kind)));

        registerCreativeTab();
        registerNetwork();

        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> ModCommands.register(dispatcher));

        // RebornEnergy is registered only when the energy service reports itself present;
        // otherwise the step is skipped.
        if (Services.ENERGY.present()) {
            RebornEnergy.register();
        }

        FabricFluids.register();
        FabricForeignItems.register();

        ModCommon.init();
    }

    private static <T> void register(Registrar<T> registrar) {
        // The unchecked cast assumes the registrar's key names a registry of T. getValueOrThrow
        // throws if no registry has that key.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());

        // registerAll supplies each id and value pair, and each one is written directly into the
        // resolved registry.
        registrar.registerAll((id, value) -> Registry.register(registry, id, value));
    }

    private static void registerCreativeTab() {
        for (ModTab tab : ModTab.values()) {
            // Each ModTab constant becomes one creative tab under ModCommon.id(tab.id()). The icon
            // and contents are lambdas, so they are evaluated only when the tab asks for them, not
            // here.
            Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, ModCommon.id(tab.id()),
                    FabricCreativeModeTab.builder()
                            .title(Component.translatable(tab.title()))
                            .icon(() -> new ItemStack(tab.icon()))
                            .displayItems((parameters, output) -> tab.stacks().forEach(output::accept))
                            .build());
        }
    }

    private static void registerNetwork() {
        ModNetwork.TO_CLIENT.forEach(ModFabric::registerClientBound);
        ModNetwork.TO_SERVER.forEach(ModFabric::registerServerBound);
    }

    /**
     * Client-bound messages only need their type and codec declared here; ModFabricClient sets up
     * the matching receivers.
     */
    private static <T extends CustomPacketPayload> void registerClientBound(ModNetwork.Message<T> message) {
        PayloadTypeRegistry.clientboundPlay().register(message.type(), message.codec());
    }

    private static <T extends CustomPacketPayload> void registerServerBound(ModNetwork.ServerBound<T> bound) {
        PayloadTypeRegistry.serverboundPlay().register(bound.message().type(), bound.message().codec());

        // The handler is queued as a server task through context.server().execute and receives the
        // payload and the sending player.
        ServerPlayNetworking.registerGlobalReceiver(bound.message().type(), (payload, context) ->
                context.server().execute(() -> bound.handler().accept(payload, context.player())));
    }

}
