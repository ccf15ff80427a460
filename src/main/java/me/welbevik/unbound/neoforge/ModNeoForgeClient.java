package me.welbevik.unbound.neoforge;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.StatusBars;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.hud.NoticeHud;
import me.welbevik.unbound.client.render.SeaSurface;
import me.welbevik.unbound.compat.culling.CullingCompat;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.crushing.Crushing;
import me.welbevik.unbound.neoforge.artifact.CuriosKeys;
import me.welbevik.unbound.neoforge.artifact.CuriosLooks;
import me.welbevik.unbound.network.ModNetwork;
import me.welbevik.unbound.registry.ModFluids;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge client entrypoint for presentation. */
@Mod(value = "unbound", dist = Dist.CLIENT)
public final class ModNeoForgeClient {
    /** Counts received client-bound payloads per type. */
    public static final java.util.Map<net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>,
            java.util.concurrent.atomic.AtomicInteger> CLIENT_BOUND =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Wires rendering and screen registration. */
    public ModNeoForgeClient(IEventBus bus, ModContainer container) {
        // This runs before any client listener is added, so the runtime setup is in place before
        // the first client event.
        ModCommon.initClient(); // apply client-safe runtime setup
        // The second lambda argument is the parent screen, which SettingsScreen receives.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (modContainer, screen) -> new me.welbevik.unbound.client.gui.SettingsScreen(screen));
        bus.addListener(ModNeoForgeClient::fluidModels); // bind fluid models through the current event lane
        bus.addListener(ModNeoForgeClient::renderers); // bind block renderers through the current event lane
        bus.addListener(ModNeoForgeClient::screens); // bind menus through the current event lane
        bus.addListener(ModNeoForgeClient::keys); // bind controls once during client mapping
        bus.addListener(ModNeoForgeClient::bars); // register the HUD layers for the status bars
        bus.addListener(ModNeoForgeClient::payloads); // bind inbound packets through the current event lane
        bus.addListener(ModNeoForgeClient::loaded); // wait for optional runtimes before touching them
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) ->
                me.welbevik.unbound.client.ClientHooks.collectSubmits(event.getSubmitNodeCollector(),
                        event.getPoseStack(), event.getLevelRenderState().cameraRenderState)); // collect the mod's custom geometry submits
        // reload the crushing recipes on the client whenever recipes arrive, ahead of other listeners
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.HIGHEST,
                (RecipesReceivedEvent event) -> Crushing.load(event.getRecipeMap().values(), "client"));
        // A layer cancelled here is skipped for one frame only. Toggling HudLayout.hands() takes
        // effect on the next frame.
        NeoForge.EVENT_BUS.addListener(ModNeoForgeClient::hands); // control the hidden hand chrome
    }

    /** Vanilla HUD layers that are hidden while {@link HudLayout#hands()} is off. */
    private static final java.util.Set<Identifier> HAND_LAYERS = java.util.Set.of(
            VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND,
            VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
            VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.SPECTATOR_TOOLTIP);

    /**
     * && binds tighter than ||. A layer is hidden if it is a vanilla hand layer, or a mod layer
     * other than notice_slot, and hands() is off.
     */
    private static void hands(RenderGuiLayerEvent.Pre event) {
        Identifier name = event.getName();
        // the mod's own layers are hidden too, except the notice slot, which keeps rendering
        if ((HAND_LAYERS.contains(name) || "unbound".equals(name.getNamespace())
                && !name.getPath().equals("notice_slot")) && !HudLayout.hands()) {
            event.setCanceled(true);
        }
    }

    /**
     * Oxygen has no textures of its own. It reuses vanilla water tinted with its colour, with the
     * alpha bits masked off.
     */
    private static void fluidModels(RegisterFluidModelsEvent event) {
        event.register(new net.minecraft.client.renderer.block.FluidModel.Unbaked( // bind a render model to this path
                new net.minecraft.client.resources.model.sprite.Material( // load the vanilla texture so no new asset is needed
                        net.minecraft.resources.Identifier.withDefaultNamespace("block/water_still")),
                new net.minecraft.client.resources.model.sprite.Material(
                        net.minecraft.resources.Identifier.withDefaultNamespace("block/water_flow")),
                null, net.neoforged.neoforge.client.fluid.FluidTintSources.of( // tint the water textures with the oxygen color
                        net.minecraft.client.color.block.BlockTintSources.constant(
                                ModFluids.color(Pipes.Fluid.OXYGEN) & 0xFFFFFF))), // strip the alpha
                ModFluids.of(Pipes.Fluid.OXYGEN)); // the oxygen fluid
        // Each liquid needs textures at block/fluid/<id>_still and block/fluid/<id>_flow under
        // ModCommon.id.
        for (var liquid : Liquid.values()) { // register one model for every addressable liquid
            var still = new net.minecraft.client.resources.model.sprite.Material(
                    ModCommon.id("block/fluid/" + liquid.id() + "_still")); // the mod's own still and flowing textures
            var flow = new net.minecraft.client.resources.model.sprite.Material(
                    ModCommon.id("block/fluid/" + liquid.id() + "_flow"));
            // liquids with a sea surface tesselate through a consumer wrapped by SeaSurface
            var draw = SeaSurface.covers(liquid)
                    ? new net.minecraft.client.renderer.block.FluidModel.Unbaked(still, flow, null,
                            (net.neoforged.neoforge.client.fluid.FluidTintSource) null,
                            (renderer, state, level, pos, out, blockState) -> {
                                // The consumer is wrapped per block position, so SeaSurface sees
                                // pos and liquid for every quad.
                                renderer.tesselate(level, pos,
                                        SeaSurface.wrap(out, liquid, pos), blockState, state);
                                return true;
                            })
                    : new net.minecraft.client.renderer.block.FluidModel.Unbaked(
                            still, flow, null, (net.neoforged.neoforge.client.fluid.FluidTintSource) null);
            // the same model serves the source and the flowing variant
            event.register(draw, ModFluids.source(liquid));
            // Source and flowing share one model object, so a change here applies to both.
            event.register(draw, ModFluids.flowing(liquid));
        }
    }

    /**
     * Block entity renderers go through WideRenderer.of. Entity renderers pass through unwrapped.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Block entity renderers from the shared table are wrapped in WideRenderer.
        me.welbevik.unbound.client.ClientHooks.registerRenderers(
                new me.welbevik.unbound.client.ClientHooks.RendererRegistrar() {
                    @Override
                    public <T extends net.minecraft.world.level.block.entity.BlockEntity,
                            S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState>
                    void register(net.minecraft.world.level.block.entity.BlockEntityType<T> type,
                                  net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T, S> provider) {
                        // WideRenderer.of returns the renderer unchanged unless it renders off
                        // screen or is a GeckoLib block renderer.
                        event.registerBlockEntityRenderer(type,
                                ctx -> WideRenderer.of(provider.create(ctx))); // learn how far each animated model reaches
                    }
                });
        me.welbevik.unbound.client.ClientHooks.registerEntityRenderers(event::registerEntityRenderer);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        me.welbevik.unbound.client.ClientHooks.registerScreens(
                new me.welbevik.unbound.client.ClientHooks.ScreenRegistrar() {
                    @Override
                    public <M extends net.minecraft.world.inventory.AbstractContainerMenu,
                            S extends net.minecraft.client.gui.screens.Screen
                            & net.minecraft.client.gui.screens.inventory.MenuAccess<M>>
                    void register(net.minecraft.world.inventory.MenuType<? extends M> type,
                                  me.welbevik.unbound.client.ClientHooks.ScreenFactory<M, S> factory) {
                        // factory::create adapts the mod's screen factory to the constructor shape
                        // NeoForge expects.
                        event.register(type, factory::create);
                    }
                });
    }

    /**
     * The GUI context means the gear key does not conflict with in-world bindings on the same key.
     */
    private static void keys(RegisterKeyMappingsEvent event) {
        // the gear key only acts while a screen is open
        ModKeys.GEAR.setKeyConflictContext(KeyConflictContext.GUI);
        ModKeys.ALL.forEach(event::register);
    }

    private static void bars(RegisterGuiLayersEvent event) {
        // notice_slot is the one mod layer that hands() leaves visible.
        event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE,
                ModCommon.id("notice_slot"), ModNeoForgeClient::noticeSlot);
        for (StatusBars.Bar bar : StatusBars.ALL) {
            // Each bar anchors above the row on its own side. It draws at the height that side has
            // reached and then claims its rows.
            boolean left = bar.side() == StatusBars.Side.LEFT;
            // left bars sit above the armor row, right bars above the air row
            event.registerAbove(left ? VanillaGuiLayers.ARMOR_LEVEL : VanillaGuiLayers.AIR_LEVEL,
                    ModCommon.id(bar.id()), (graphics, deltas) -> {
                        Minecraft minecraft = Minecraft.getInstance();
                        var hud = minecraft.gui.hud;
                        if (hud.isHidden()) return; // hidden too, like the rows it shares the side with
                        int height = StatusBars.height(bar,
                                minecraft.getCameraEntity() instanceof Player player ? player : null);
                        if (height <= 0) return; // absent costs nothing either
                        StatusBars.draw(bar, graphics, left ? hud.leftHeight : hud.rightHeight);
                        // reserve the drawn rows so later layers on that side stack above them
                        if (left) hud.leftHeight += height; else hud.rightHeight += height;
                    });
        }
    }

    /** Places the notice slot and the game line above the taller status column, and tells both whether an overlay message is showing. */
    private static void noticeSlot(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // The heights are those added by layers drawn before this one in the frame.
        var hud = Minecraft.getInstance().gui.hud;
        int gear = Math.max(Math.max(hud.leftHeight, hud.rightHeight) + 9, 68);
        // This cast works only with the HudOverlayAccessor mixin applied to the HUD class.
        var accessor =
                (me.welbevik.unbound.neoforge.mixin.client.HudOverlayAccessor) hud;
        var message = accessor.unbound$overlayMessage();
        // An empty or expired message counts as not showing, so the game line gets width 0.
        boolean showing = message != null && accessor.unbound$overlayMessageTime() > 0
                && !message.getString().isEmpty();
        NoticeHud.vanillaSlot(-(gear - 68), showing);
        HudLayout.gameLine(-(gear - 68),
                showing ? Minecraft.getInstance().font.width(message) : 0);
    }

    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        ModNetwork.TO_CLIENT.forEach(message -> handle(event, message)); // route every prebuilt client packet
    }

    private static <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload>
    void handle(RegisterClientPayloadHandlersEvent event, ModNetwork.Message<T> message) {
        event.register(message.type(),
                (payload, ctx) -> {
                    // computeIfAbsent on the ConcurrentHashMap creates one counter per type, even
                    // with concurrent callers.
                    CLIENT_BOUND.computeIfAbsent(message.type(), key -> new java.util.concurrent.atomic.AtomicInteger())
                            .incrementAndGet(); // count the received message by type
                    me.welbevik.unbound.client.ClientHooks.handle(payload);
                });
    }

    private static void loaded(FMLLoadCompleteEvent event) {
        // Both compat hooks are queued to run after load completes, and only when their mod is
        // present.
        if (ModList.get().isLoaded("entityculling")) event.enqueueWork(CullingCompat::init);
        // curios is optional; only touch it when it is loaded
        if (ModList.get().isLoaded("curios")) {
            event.enqueueWork(CuriosLooks::register); // place worn gear in the optional player slot view
            event.enqueueWork(CuriosKeys::register); // register the curios key handlers
        }
    }
}
