/*
 * Sets up the client side on Fabric, after first calling ModCommon.initClient. onInitializeClient
 * registers fluid render models, block-entity and entity renderers, a level-render hook, menu
 * screens, key mappings, HUD status bars, recipe-sync handling and a receiver for each
 * client-bound message. Renderer and screen registration go through ClientHooks, using small
 * adapters that pass in Fabric or vanilla registration methods. Liquids for which
 * SeaSurface.covers is true get a handler that sends default fluid drawing through a wrapped
 * output. Other liquids are registered with their model alone.
 */
package me.welbevik.unbound.fabric;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ClientHooks;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.StatusBars;
import me.welbevik.unbound.client.render.SeaSurface;
import me.welbevik.unbound.compat.culling.CullingCompat;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.crushing.Crushing;
import me.welbevik.unbound.network.ModNetwork;
import me.welbevik.unbound.registry.ModFluids;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRendering;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudStatusBarHeightRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class ModFabricClient implements ClientModInitializer {

    /**
     * Name of an event phase that is ordered ahead of the default phase. As a result,
     * Crushing.load sees synced recipes before listeners in the default phase run.
     */
    private static final Identifier RECIPES_FIRST = ModCommon.id("recipes_first");

    /**
     * Attaches one status bar to the HUD. StatusBars.draw receives whatever
     * HudStatusBarHeightRegistry reports for this id. The height function registered on the same
     * side tells that registry how much room the bar takes for a given player.
     */
    private static void registerBar(StatusBars.Bar bar) {
        Identifier id = ModCommon.id(bar.id());
        // Any side other than LEFT is treated as right, so the bar is placed after the air bar
        // instead of the armor bar.
        boolean left = bar.side() == StatusBars.Side.LEFT;

        HudElementRegistry.attachElementAfter(left ? VanillaHudElements.ARMOR_BAR : VanillaHudElements.AIR_BAR, id,
                (graphics, deltaTracker) -> StatusBars.draw(bar, graphics, HudStatusBarHeightRegistry.getHeight(id)));

        if (left) {
            HudStatusBarHeightRegistry.addLeft(id, player -> StatusBars.height(bar, player));
        } else {
            HudStatusBarHeightRegistry.addRight(id, player -> StatusBars.height(bar, player));
        }
    }

    @Override
    public void onInitializeClient() {
        // The oxygen registration below masks its color with 0xFFFFFF, which drops the top byte.
        // For example, 0x80AABBCC becomes 0xAABBCC before it reaches the constant tint source.
        ModCommon.initClient();

        // Oxygen reuses the vanilla water textures, tinted with its own color
        FluidRenderingRegistry.register(ModFluids.of(Pipes.Fluid.OXYGEN),
                new FluidModel.Unbaked(new Material(Identifier.withDefaultNamespace("block/water_still")),
                        new Material(Identifier.withDefaultNamespace("block/water_flow")), null,
                        BlockTintSources.constant(ModFluids.color(Pipes.Fluid.OXYGEN) & 0xFFFFFF)));

        // Liquids covered by a sea surface render through a wrapped output
        for (Liquid liquid : Liquid.values()) {
            // Each liquid uses its own block/fluid/<id>_still and _flow textures. The third and
            // fourth arguments are null, so unlike oxygen it has no tint source.
            FluidModel.Unbaked model = new FluidModel.Unbaked(
                    new Material(ModCommon.id("block/fluid/" + liquid.id() + "_still")),
                    new Material(ModCommon.id("block/fluid/" + liquid.id() + "_flow")), null, null);

            if (SeaSurface.covers(liquid)) {
                // Covered liquids register a handler in addition to the model.
                FluidRenderingRegistry.register(ModFluids.source(liquid), ModFluids.flowing(liquid), model, new FluidRenderHandler() {
                    // A single anonymous DefaultRenderer instance gives access to Fabric's default
                    // fluid drawing and is reused on every render call.
                    private final FluidRendering.DefaultRenderer vanilla = new FluidRendering.DefaultRenderer() {};

                    @Override
                    public void renderFluid(FluidRenderer renderer, BlockPos position, BlockAndTintGetter level,
                                            FluidRenderer.Output output, BlockState blockState, FluidState fluidState) {
                        // The default renderer runs with this handler but with the output returned
                        // by SeaSurface.wrap for this liquid and position, instead of the raw
                        // output.
                        vanilla.render(renderer, this, level, position, SeaSurface.wrap(output, liquid, position), blockState, fluidState);
                    }
                });
            } else {
                FluidRenderingRegistry.register(ModFluids.source(liquid), ModFluids.flowing(liquid), model);
            }
        }

        ClientHooks.registerRenderers(BlockEntityRenderers::register);
        ClientHooks.registerEntityRenderers(EntityRenderers::register);

        // On each submit collection during level rendering, ClientHooks receives the submit
        // collector, the pose stack and the camera render state.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> ClientHooks.collectSubmits(context.submitNodeCollector(),
                context.poseStack(), context.levelState().cameraRenderState));

        // The adapter connects ClientHooks' generic screen factories to MenuScreens.register by
        // passing factory::create as the screen constructor.
        ClientHooks.registerScreens(new ClientHooks.ScreenRegistrar() {
            @Override
            public <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
                                                                                                    ClientHooks.ScreenFactory<M, S> factory) {
                MenuScreens.register(type, factory::create);
            }
        });

        ModKeys.ALL.forEach(KeyMappingHelper::registerKeyMapping);

        // CullingCompat.init is scheduled only when a mod with the id entityculling is loaded. It
        // runs once the client has started, not during this initializer.
        if (FabricLoader.getInstance().isModLoaded("entityculling")) {
            ClientLifecycleEvents.CLIENT_STARTED.register(minecraft -> CullingCompat.init());
        }

        StatusBars.ALL.forEach(ModFabricClient::registerBar);

        // The phase ordering is declared before the listener is registered into RECIPES_FIRST.
        ClientRecipeSynchronizedEvent.EVENT.addPhaseOrdering(RECIPES_FIRST, Event.DEFAULT_PHASE);
        ClientRecipeSynchronizedEvent.EVENT.register(RECIPES_FIRST, (minecraft, recipes) ->
                Crushing.load(recipes.recipes(), "client"));

        // Each client-bound message type gets a receiver that queues ClientHooks.handle on the
        // client thread through execute. The payload types themselves are declared in ModFabric.
        ModNetwork.TO_CLIENT.forEach(message -> ClientPlayNetworking.registerGlobalReceiver(message.type(), (payload, context) ->
                context.client().execute(() -> ClientHooks.handle(payload))));
    }

}
