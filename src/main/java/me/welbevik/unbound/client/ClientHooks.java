/*
 * Connects the shared game code to the client: it implements ClientBridge by passing ticks,
 * tooltips, notices and ship motion queries to client-side effect and state classes, and it holds
 * the client's registration and packet routing. The loader calls the static methods with registrar
 * callbacks to bind screens to menus, renderers to entity types, and renderers to block entity
 * types. Server payloads come in through handle, where a single type switch passes each one to the
 * holder or screen that owns it. Some of that state is read back here, such as progress from
 * ClientProgress and belt patches from BeltDebris. Block entity renderers mostly wrap a GeckoLib
 * renderer and pass data from extraction to submission inside the GeoRenderState.
 */
package me.welbevik.unbound.client;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.ClientBridge;
import me.welbevik.unbound.block.machine.RefineryBlockEntity;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.block.telescope.TelescopeBlockEntity;
import me.welbevik.unbound.block.telescope.TelescopeStructure;
import me.welbevik.unbound.client.comfort.ComfortClient;
import me.welbevik.unbound.client.event.ClientEvents;
import me.welbevik.unbound.client.flight.MeteorEffects;
import me.welbevik.unbound.client.flight.RocketEffects;
import me.welbevik.unbound.client.flight.SpaceScene;
import me.welbevik.unbound.client.gear.GearHold;
import me.welbevik.unbound.client.gear.PlumeFx;
import me.welbevik.unbound.client.gui.ClientStorage;
import me.welbevik.unbound.client.gui.ConsoleScreen;
import me.welbevik.unbound.client.gui.CrucibleScreen;
import me.welbevik.unbound.client.gui.DialogScreen;
import me.welbevik.unbound.client.gui.EdgeRingScreen;
import me.welbevik.unbound.client.gui.ForgeScreen;
import me.welbevik.unbound.client.gui.GateScreen;
import me.welbevik.unbound.client.gui.GateWakeScreen;
import me.welbevik.unbound.client.gui.InscriptionScreen;
import me.welbevik.unbound.client.gui.JournalScreen;
import me.welbevik.unbound.client.gui.PassageScreen;
import me.welbevik.unbound.client.gui.SettingsScreen;
import me.welbevik.unbound.client.gui.StarMapScreen;
import me.welbevik.unbound.client.gui.StorageScreen;
import me.welbevik.unbound.client.gui.TabletScreen;
import me.welbevik.unbound.client.hud.NoticeHud;
import me.welbevik.unbound.client.life.ClientClimate;
import me.welbevik.unbound.client.loom.HeddleRenderer;
import me.welbevik.unbound.client.loom.KnotRenderer;
import me.welbevik.unbound.client.loom.LoomScreen;
import me.welbevik.unbound.client.loom.SeamRenderer;
import me.welbevik.unbound.client.meteor.MeteorBeacon;
import me.welbevik.unbound.client.moment.ActiveMoments;
import me.welbevik.unbound.client.moment.MomentBeams;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.radio.ClientRadio;
import me.welbevik.unbound.client.render.AirlockModel;
import me.welbevik.unbound.client.render.BossBeamRenderer;
import me.welbevik.unbound.client.render.BossFxRenderer;
import me.welbevik.unbound.client.render.CometNucleusRenderer;
import me.welbevik.unbound.client.render.ConvoyDroneRenderer;
import me.welbevik.unbound.client.render.CreatureRenderer;
import me.welbevik.unbound.client.render.DeckConsoleRenderer;
import me.welbevik.unbound.client.render.DeviceModel;
import me.welbevik.unbound.client.render.DriftRockRenderer;
import me.welbevik.unbound.client.render.EdgeRingRenderer;
import me.welbevik.unbound.client.render.EyeSocketsLayer;
import me.welbevik.unbound.client.render.FieldPainter;
import me.welbevik.unbound.client.render.FrameBox;
import me.welbevik.unbound.client.render.GateRenderer;
import me.welbevik.unbound.client.render.GearDisplayRenderer;
import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.client.render.MachineModel;
import me.welbevik.unbound.client.render.MailPainter;
import me.welbevik.unbound.client.render.NativeRenderer;
import me.welbevik.unbound.client.render.NodeBox;
import me.welbevik.unbound.client.render.OrbitalHeartRenderer;
import me.welbevik.unbound.client.render.PrismVeilRenderer;
import me.welbevik.unbound.client.render.RadioDishRenderer;
import me.welbevik.unbound.client.render.RaiderRenderer;
import me.welbevik.unbound.client.render.RayPainter;
import me.welbevik.unbound.client.render.RocketModel;
import me.welbevik.unbound.client.render.SchemeGhost;
import me.welbevik.unbound.client.render.ShipLightTracker;
import me.welbevik.unbound.client.render.ShipRenderer;
import me.welbevik.unbound.client.render.ShipyardModel;
import me.welbevik.unbound.client.render.StationCoreRenderer;
import me.welbevik.unbound.client.render.TelescopeAimLayer;
import me.welbevik.unbound.client.render.TelescopeModel;
import me.welbevik.unbound.client.render.WirePainter;
import me.welbevik.unbound.client.render.WiredBlockRenderer;
import me.welbevik.unbound.client.rift.RecordScreen;
import me.welbevik.unbound.client.script.ClientLexicon;
import me.welbevik.unbound.client.script.GlyphStoneRenderer;
import me.welbevik.unbound.client.script.LensMarkRenderer;
import me.welbevik.unbound.client.script.LensView;
import me.welbevik.unbound.client.space.BeltDebris;
import me.welbevik.unbound.client.space.BlindFx;
import me.welbevik.unbound.client.space.ConvoyClient;
import me.welbevik.unbound.client.space.FaunaSwarm;
import me.welbevik.unbound.client.space.OrderMarks;
import me.welbevik.unbound.client.space.RaceClient;
import me.welbevik.unbound.client.space.ScanMarks;
import me.welbevik.unbound.client.space.SewnScreen;
import me.welbevik.unbound.client.space.ShipControls;
import me.welbevik.unbound.client.space.ShipEffects;
import me.welbevik.unbound.client.space.ShipKitFx;
import me.welbevik.unbound.client.space.ShipScreen;
import me.welbevik.unbound.client.space.ShipyardScreen;
import me.welbevik.unbound.client.space.StationBoardScreen;
import me.welbevik.unbound.client.space.StationDockScreen;
import me.welbevik.unbound.client.space.WayfarerFx;
import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.client.space.anomaly.AnomalyClient;
import me.welbevik.unbound.client.space.anomaly.AnomalyEffects;
import me.welbevik.unbound.client.space.anomaly.AnomalyFlight;
import me.welbevik.unbound.client.space.combat.GunFx;
import me.welbevik.unbound.client.space.combat.RaiderFx;
import me.welbevik.unbound.client.space.combat.WeaveRigsClient;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.client.space.comet.CometFlight;
import me.welbevik.unbound.client.space.emitter.EmitterClient;
import me.welbevik.unbound.client.space.emitter.EmitterScreen;
import me.welbevik.unbound.client.space.far.DeepPlaceFlight;
import me.welbevik.unbound.client.space.far.FarClient;
import me.welbevik.unbound.client.space.far.StitchSight;
import me.welbevik.unbound.client.space.far.WeaveFlight;
import me.welbevik.unbound.client.space.rescue.RescueClient;
import me.welbevik.unbound.client.space.rescue.RescueFx;
import me.welbevik.unbound.client.space.research.ObservatoryScreen;
import me.welbevik.unbound.client.space.stellar.DeepClient;
import me.welbevik.unbound.client.space.stellar.DeepFlight;
import me.welbevik.unbound.client.space.stellar.StarCharge;
import me.welbevik.unbound.client.space.stellar.StarClient;
import me.welbevik.unbound.client.space.stellar.tabby.ClientTabby;
import me.welbevik.unbound.client.spectral.ClientSpectra;
import me.welbevik.unbound.client.spectral.OreScanHud;
import me.welbevik.unbound.client.star.StarFx;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.entity.MeteorEntity;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.mc.entity.Friction;
import me.welbevik.unbound.mc.env.Env;
import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.natives.NativeSpecies;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.network.AnomalyStatePayload;
import me.welbevik.unbound.network.BeltFieldsPayload;
import me.welbevik.unbound.network.BlindSpotPayload;
import me.welbevik.unbound.network.ClimatePayload;
import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.network.ConvoyPointPayload;
import me.welbevik.unbound.network.CruciblePayload;
import me.welbevik.unbound.network.DeckCuePayload;
import me.welbevik.unbound.network.DeckStatusPayload;
import me.welbevik.unbound.network.DriftCellsPayload;
import me.welbevik.unbound.network.EdgeRingPayload;
import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.network.EmitterPayload;
import me.welbevik.unbound.network.EnvDataPayload;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.network.FarSightPayload;
import me.welbevik.unbound.network.FaunaPayload;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.network.InscriptionPayload;
import me.welbevik.unbound.network.LexiconPayload;
import me.welbevik.unbound.network.LoomPayload;
import me.welbevik.unbound.network.MailCapsulePayload;
import me.welbevik.unbound.network.MeteorSitesPayload;
import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.network.NativeDialogPayload;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.ObservatoryPayload;
import me.welbevik.unbound.network.OpenGatesPayload;
import me.welbevik.unbound.network.OpenObservatoryPayload;
import me.welbevik.unbound.network.OpenStarMapPayload;
import me.welbevik.unbound.network.OreScanPayload;
import me.welbevik.unbound.network.OwnStationsPayload;
import me.welbevik.unbound.network.ParticleBatchPayload;
import me.welbevik.unbound.network.PlumeCuePayload;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.network.QuestMarksPayload;
import me.welbevik.unbound.network.RacePayload;
import me.welbevik.unbound.network.RadioStatePayload;
import me.welbevik.unbound.network.RadioVerdictPayload;
import me.welbevik.unbound.network.RaiderLegPayload;
import me.welbevik.unbound.network.RescueAskPayload;
import me.welbevik.unbound.network.RescueCuePayload;
import me.welbevik.unbound.network.RescueHoldPayload;
import me.welbevik.unbound.network.RosterPayload;
import me.welbevik.unbound.network.ScanPayload;
import me.welbevik.unbound.network.SewnPayload;
import me.welbevik.unbound.network.ShipHitPayload;
import me.welbevik.unbound.network.ShipyardPayload;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.network.SpaceFlightPayload;
import me.welbevik.unbound.network.SpectrumPayload;
import me.welbevik.unbound.network.SpectrumVerdictPayload;
import me.welbevik.unbound.network.StarCuePayload;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.network.StationBoardPayload;
import me.welbevik.unbound.network.StationDockPayload;
import me.welbevik.unbound.network.StationOrderMarksPayload;
import me.welbevik.unbound.network.StoragePayload;
import me.welbevik.unbound.network.SunderedRecordPayload;
import me.welbevik.unbound.network.SyncProgressPayload;
import me.welbevik.unbound.network.TabbyPayload;
import me.welbevik.unbound.network.TabletPayload;
import me.welbevik.unbound.network.WeatherPayload;
import me.welbevik.unbound.network.WeaveRigPayload;
import me.welbevik.unbound.network.WorldEventsPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModEpilogue;
import me.welbevik.unbound.registry.ModKuiper;
import me.welbevik.unbound.registry.ModLoom;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModRadio;
import me.welbevik.unbound.registry.ModRingwrightKit;
import me.welbevik.unbound.registry.ModScript;
import me.welbevik.unbound.registry.ModStarGear;
import me.welbevik.unbound.registry.ModStations;
import me.welbevik.unbound.registry.ModYard;
import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.space.yard.ShipyardBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side implementation of {@link ClientBridge}, plus the screen, renderer
 * and packet registrations of the client.
 */
public final class ClientHooks implements ClientBridge {

    /** Registers a menu's screen with the loader. */
    @FunctionalInterface
    public interface ScreenRegistrar {
        <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> void register(
                MenuType<? extends M> type, ScreenFactory<M, S> factory);
    }

    /** {@link net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor}. */
    @FunctionalInterface
    public interface ScreenFactory<M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> {
        /**
         * The parameters are menu, inventory and title, so a screen constructor of that shape can
         * be passed as a method reference, as registerScreens does with ConsoleScreen::new and
         * others.
         */
        S create(M menu, Inventory inventory, Component title);
    }

    /** Every menu's screen, one line each. */
    public static void registerScreens(ScreenRegistrar registrar) {
        // Each menu from ModMenus.all() gets the generic ConsoleScreen. The calls after it bind
        // dedicated screens to the storage, ship and forge menus, and to any menus ComfortClient
        // registers.
        ModMenus.all().forEach(menu -> registrar.register(menu.get(), ConsoleScreen::new));
        registrar.register(ModMenus.STORAGE.get(), StorageScreen::new);
        // ComfortClient receives the same registrar, so its menus go through the same loader hook
        // as the ones listed here.
        ComfortClient.registerScreens(registrar);
        registrar.register(ModMenus.SHIP.get(), ShipScreen::new);
        registrar.register(ModStarGear.FORGE_MENU.get(), ForgeScreen::new);
    }

    @Override
    public void openJournal() {
        // SettingsScreen.beforeJournal is given the JournalScreen constructor rather than a
        // finished screen. Whatever screen it returns becomes the current screen.
        Minecraft.getInstance().gui.setScreen(
                SettingsScreen.beforeJournal(JournalScreen::new));
    }

    @Override
    public void rocketTick(RocketEntity entity) {
        // Rocket visuals are driven entirely from RocketEffects on each client tick of the entity.
        RocketEffects.tick(entity);
    }

    @Override
    public Input pilotInput(Player player) {
        // The Input returned here is what the shared code reads as the player's piloting keys.
        // ShipControls builds it from the given player.
        return ShipControls.input(player);
    }

    @Override
    public void shipTick(ShipEntity entity) {
        // Six client updaters run in the order written on the same ship each tick, covering
        // effects, kit effects, star charge, stitch sight and deep-space state.
        ShipEffects.tick(entity);
        WayfarerFx.tick(entity);
        ShipKitFx.tick(entity);
        StarCharge.tick(entity);
        StitchSight.tick(entity);
        DeepClient.tick(entity);
    }

    @Override
    public Vec3 shipFrame(ShipEntity entity) {
        // The ship's reference frame comes only from CometFlight; no other flight zone is
        // consulted here.
        return CometFlight.frame(entity);
    }

    /** Each flight zone bends the ship's motion in turn, innermost first. */
    @Override
    public Vec3 shipPull(ShipEntity entity, Vec3 motion, double dt) {
        // The raw motion goes into AnomalyFlight first, and its result feeds CometFlight, then
        // DeepFlight, then WeaveFlight, and last DeepPlaceFlight. Each stage gets the same dt and
        // sees motion already changed by the earlier stages, so reordering the nesting can change
        // the final vector.
        return DeepPlaceFlight.pull(entity,
                WeaveFlight.pull(entity,
                        DeepFlight.pull(entity,
                                CometFlight.pull(entity,
                                        AnomalyFlight.pull(entity, motion, dt), dt), dt), dt), dt);
    }

    @Override
    public List<Vec3> shipLights(ShipEntity entity, List<Vec3> lights) {
        // The light positions the caller supplies are passed to ShipLightTracker, and its list is
        // returned in their place.
        return ShipLightTracker.lights(entity, lights);
    }

    @Override
    public void shipyardTick(ShipyardBlockEntity entity) {
        // Shipyard blocks only get kit effects from ShipKitFx on the client tick.
        ShipKitFx.yard(entity);
    }

    @Override
    public void refineryTick(RefineryBlockEntity entity) {
        // Refineries get only the refinery variant of MachineSmoke, not the full device tick
        // below.
        MachineSmoke.refinery(entity);
    }

    @Override
    public void deviceTick(DeviceBlockEntity entity) {
        // Devices run smoke, logistics effects and comfort updates in that order on each client
        // tick.
        MachineSmoke.tick(entity);
        LogisticsFx.tick(entity);
        ComfortClient.deviceTick(entity);
    }

    @Override
    public void droneTick(Entity entity) {
        // Drone entities are handed to ComfortClient unchanged.
        ComfortClient.droneTick(entity);
    }

    @Override
    public List<BeltFieldsPayload.Patch> beltFields() {
        // Returns the patches that BeltDebris holds; handle stores them there when a
        // BeltFieldsPayload arrives.
        return BeltDebris.fields();
    }

    @Override
    public void shipImpact(ShipEntity entity, float force) {
        // The impact is shown locally first, and then the same force value goes to the server in a
        // ShipHitPayload, so both sides use one number.
        ShipEffects.impact(entity, force);
        Services.NETWORK.sendToServer(new ShipHitPayload(force));
    }

    @Override
    public void meteorTick(MeteorEntity entity) {
        // Meteor visuals come from MeteorEffects on each client tick.
        MeteorEffects.tick(entity);
    }

    @Override
    public Player localPlayer() {
        // This is the client's own player. Minecraft leaves it null while no world is joined, so
        // callers get null in that state.
        return Minecraft.getInstance().player;
    }

    @Override
    public void notice(Notice.Kind kind, Component text, float seconds, boolean urgent) {
        // Notices from the shared code go straight to NoticeHud with their kind, text, duration
        // and urgency.
        NoticeHud.show(kind, text, seconds, urgent);
    }

    @Override
    public Progress progress() {
        // Returns whatever ClientProgress holds, which handle replaces on each
        // SyncProgressPayload.
        return ClientProgress.get();
    }

    @Override
    public void sampleHint(ItemStack stack, Consumer<Component> tooltip) {
        // ClientSpectra may add sample lines to the tooltip consumer for the given stack.
        ClientSpectra.sampleHint(stack, tooltip);
    }

    @Override
    public void gearHint(ItemStack stack, Consumer<Component> tooltip) {
        // GearHold may add gear lines to the tooltip consumer for the given stack.
        GearHold.hint(stack, tooltip);
    }

    /**
     * Registers fixed renderers for the mod's own entity types, then ComfortClient's, then one
     * renderer per creature kind.
     */
    public static void registerEntityRenderers(EntityRendererRegistrar registrar) {
        // Rocket and meteor use factory methods below instead of constructors because they need
        // anonymous GeckoLib subclasses.
        registrar.register(ModEntities.ROCKET.get(), ClientHooks::rocketEntityRenderer);
        registrar.register(ModEntities.SHIP.get(), ShipRenderer::new);
        registrar.register(ModEntities.METEOR.get(), ClientHooks::meteorRenderer);
        // The spit projectile reuses the vanilla thrown-item renderer.
        registrar.register(ModEntities.SPIT.get(), ThrownItemRenderer::new);
        registrar.register(ModEntities.BOSS_FX.get(), BossFxRenderer::new);
        registrar.register(ModEntities.BOSS_BEAM.get(), BossBeamRenderer::new);
        registrar.register(ModEntities.GEAR_FX.get(), GearDisplayRenderer::new);
        registrar.register(ModEntities.DRIFT_ROCK.get(), DriftRockRenderer::new);
        registrar.register(ModEntities.COMET_NUCLEUS.get(), CometNucleusRenderer::new);
        registrar.register(ModEntities.RAIDER.get(), RaiderRenderer::new);
        registrar.register(ModEntities.CONVOY_DRONE.get(), ConvoyDroneRenderer::new);
        ComfortClient.registerEntityRenderers(registrar);
        // Each lambda captures its own kind, so every creature type picks its renderer class for
        // that kind whenever the loader calls the provider.
        ModEntities.creatures().forEach((kind, type) ->
                registrar.register(type.get(), context -> creatureRenderer(context, kind)));
    }

    /** Creatures listed in the native roster get the native renderer. */
    private static EntityRenderer<Creature, ?> creatureRenderer(
            EntityRendererProvider.Context context, CreatureKind kind) {
        // The roster lookup uses the kind's id. A null result means the kind is not a native
        // species and falls back to CreatureRenderer.
        NativeSpecies species = NativeRoster.of(kind.id());
        return species != null ? new NativeRenderer(context, kind, species)
                : new CreatureRenderer(context, kind);
    }

    /** Small meteors are not drawn. */
    private static EntityRenderer<MeteorEntity, ?> meteorRenderer(
            EntityRendererProvider.Context context) {
        // The anonymous subclass overrides only shouldRender. The size check runs first, so small
        // meteors skip the frustum test entirely.
        var renderer = new GeoEntityRenderer<MeteorEntity, EntityRenderState>(context,
                new MachineModel<>("meteor")) {
            @Override
            public boolean shouldRender(MeteorEntity meteor, Frustum frustum, double x, double y, double z, float t) {
                return !meteor.isSmall() && super.shouldRender(meteor, frustum, x, y, z, t);
            }
        };
        // The glowing layer is added after construction, so it wraps the same renderer instance
        // that draws the body.
        renderer.withRenderLayer(new AutoGlowingGeoLayer(renderer));
        return renderer;
    }

    /** The flying rocket: its body, full-bright while burning, and its tether. */
    private static EntityRenderer<RocketEntity, ?> rocketEntityRenderer(
            EntityRendererProvider.Context context) {
        // Every flying rocket uses the model for RocketTier.LUNAR, whatever pad tier it came from.
        var renderer = new GeoEntityRenderer<RocketEntity, EntityRenderState>(context,
                new RocketModel<>(RocketTier.LUNAR)) {
            @Override
            protected boolean affectedByCulling(RocketEntity rocket) {
                // Returning false turns off frustum culling, so the rocket keeps drawing even when
                // its bounding box leaves the view.
                return false;
            }

            @Override
            public void extractRenderState(RocketEntity entity, EntityRenderState state, float t) {
                // super fills the state first, including lightCoords from the level, so the
                // burning override below replaces that value and is not overwritten.
                super.extractRenderState(entity, state, t);
                // Only while burning is the light raised; otherwise the level light from super
                // stays.
                if (entity.burning()) {
                    state.lightCoords = 15728880; // full bright
                }
            }

            @Override
            public void submit(EntityRenderState state, PoseStack poses,
                    SubmitNodeCollector collector, CameraRenderState camera) {
                // The tether is drawn after the body with the state's light, so it also goes full
                // bright while the rocket burns. The cast relies on GeckoLib entity render states
                // being GeoRenderState.
                super.submit(state, poses, collector, camera);
                RocketModel.submitTether((GeoRenderState) state, poses,
                        collector, state.lightCoords);
            }
        };
        renderer.withRenderLayer(new AutoGlowingGeoLayer(renderer));
        // HiddenBonesLayer is added after the glow layer on the same renderer.
        renderer.withRenderLayer(new HiddenBonesLayer(renderer));
        return renderer;
    }

    // == Server traffic ===================================================

    public static void handle(CustomPacketPayload payload) {
        // The switch matches on the payload's runtime type, and the first matching case wins. Each
        // case passes the payload, or fields from it, to one client holder or screen. Types with
        // no case fall to default and are dropped without effect.
        switch (payload) {
            // Replaces the progress that progress() returns to the shared code.
            case SyncProgressPayload sync -> ClientProgress.set(sync.progress());
            case NoticePayload notice -> NoticeHud.receive(notice);
            case EnvDataPayload env -> Env.receive(env);
            // Friction gets the current client level alongside the payload; that level is null
            // when no world is loaded.
            case Friction.Payload friction -> Friction.receive(Minecraft.getInstance().level, friction);
            // Climate is split into exposure and acid before being stored.
            case ClimatePayload climate -> ClientClimate.set(climate.exposure(), climate.acid());
            case WorldEventsPayload events -> ClientEvents.set(events);
            case WeatherPayload weather -> ClientWeather.set(weather);
            case NativeDialogPayload dialog -> DialogScreen.receive(dialog);
            case LexiconPayload lexicon -> ClientLexicon.apply(lexicon);
            case SpectrumPayload spectrum -> ClientSpectra.open(spectrum);
            case SpectrumVerdictPayload verdict -> ClientSpectra.verdict(verdict);
            case RadioStatePayload radio -> ClientRadio.state(radio);
            case RadioVerdictPayload verdict -> ClientRadio.verdict(verdict);
            case TabbyPayload tabby -> ClientTabby.receive(tabby);
            case OreScanPayload scan -> OreScanHud.accept(scan);
            // Some payloads build their screen directly and replace the current one, as here and
            // for gates, gate wake, loom, crucible, edge ring and the star map. Others go through
            // receive methods on their own classes.
            case InscriptionPayload book -> Minecraft.getInstance().gui.setScreen(
                    new InscriptionScreen(book));
            case TabletPayload tablet -> TabletScreen.open(tablet.tablet());
            case QuestMarksPayload marks -> ClientQuests.set(marks);
            // Quest marks and the quest log both go to ClientQuests.set, which is called with each
            // payload type.
            case QuestLogPayload log -> ClientQuests.set(log);
            case DeckStatusPayload deck -> DeckView.receive(deck);
            case OwnStationsPayload stations -> EmitterClient.stations(stations);
            case EmitterCuePayload cue -> EmitterClient.cue(cue);
            case EmitterPayload ping -> EmitterScreen.receive(ping);
            case ObservatoryPayload reading -> ObservatoryScreen.receive(reading);
            case DeckCuePayload cue -> DeckView.cue(cue);
            case ScanPayload scan -> ScanMarks.receive(scan);
            // Stored patches become the result of beltFields() for the shared code.
            case BeltFieldsPayload fields -> BeltDebris.set(fields);
            case FaunaPayload fauna -> FaunaSwarm.set(fauna);
            case CombatCuePayload cue -> RaiderFx.receive(cue);
            case RescueCuePayload cue -> RescueFx.cue(cue);
            case RescueAskPayload ask -> RescueClient.ask(ask);
            case RescueHoldPayload hold -> RescueClient.hold(hold);
            case StarGearCuePayload cue -> StarFx.cue(cue);
            case RaiderLegPayload leg -> RaiderFx.leg(leg);
            case WeaveRigPayload rig -> WeaveRigsClient.receive(rig);
            case AnomalyStatePayload anomaly -> AnomalyClient.receive(anomaly);
            case AnomalyCuePayload cue -> AnomalyEffects.cue(cue);
            case BlindSpotPayload blind -> BlindFx.receive(blind);
            case StarCuePayload star -> StarClient.receive(star);
            case FarCuePayload far -> FarClient.receive(far);
            case FarSightPayload far -> StitchSight.play(far);
            case SpaceCuePayload cue -> CometClient.cue(cue);
            // The level is checked first because getEntity needs a loaded level. The instanceof
            // pattern both checks and casts, so cells for an entity that is unloaded or not a
            // DriftRock are dropped.
            case DriftCellsPayload cells -> {
                if (Minecraft.getInstance().level != null && Minecraft.getInstance().level
                        .getEntity(cells.entity()) instanceof DriftRock rock) {
                    rock.cleared(cells.cells());
                }
            }
            // ServerParticles plays batches of particles the server sends in one payload.
            case ParticleBatchPayload fx -> ServerParticles.play(fx);
            case PlumeCuePayload cue -> PlumeFx.receive(cue);
            case MailCapsulePayload mail -> MailPainter.launch(mail);
            case StoragePayload storage -> ClientStorage.receive(storage);
            case RosterPayload roster -> ComfortClient.roster(roster);
            case MomentPayload moment -> ActiveMoments.play(moment);
            case MeteorSitesPayload sites -> MeteorBeacon.receive(sites);
            // Only the position and tier from the payload are used to start an observation.
            case OpenObservatoryPayload panel -> Observation.start(panel.pos(), panel.tier());
            case OpenGatesPayload gates -> Minecraft.getInstance().gui.setScreen(
                    new GateScreen(gates));
            case ShipyardPayload yard -> ShipyardScreen.receive(yard);
            case GateWakePayload wake -> Minecraft.getInstance().gui.setScreen(
                    new GateWakeScreen(wake));
            case LoomPayload loom -> Minecraft.getInstance().gui.setScreen(
                    new LoomScreen(loom));
            case CruciblePayload crucible -> Minecraft.getInstance().gui.setScreen(
                    new CrucibleScreen(crucible));
            case EdgeRingPayload ring -> Minecraft.getInstance().gui.setScreen(
                    new EdgeRingScreen(ring));
            case StationDockPayload dock -> StationDockScreen.receive(dock);
            case SewnPayload sewn -> SewnScreen.receive(sewn);
            case StationBoardPayload board -> StationBoardScreen.receive(board);
            case StationOrderMarksPayload marks -> OrderMarks.receive(marks);
            case ConvoyPointPayload point -> ConvoyClient.receive(point);
            case RacePayload race -> RaceClient.receive(race);
            case SunderedRecordPayload record -> RecordScreen.receive(record);
            // The route of the payload's tier picks the screen: Route.SPACE opens StarMapScreen,
            // and any other route opens PassageScreen with the same payload.
            case OpenStarMapPayload starMap -> Minecraft.getInstance().gui.setScreen(
                    starMap.tier().route() == Route.SPACE
                            ? new StarMapScreen(starMap) : new PassageScreen(starMap));
            // The start flag chooses the action. When true, a scene starts from the payload's
            // from, to and tier. When false, the current scene finishes and the other fields are
            // not read.
            case SpaceFlightPayload flight -> {
                if (flight.start()) {
                    SpaceScene.start(flight.from(), flight.to(), flight.tier());
                } else {
                    SpaceScene.finish();
                }
            }
            // Unrecognised payloads are ignored without error.
            default -> {
            }
        }
    }

    // == World-space submits ==============================================

    /** Effects drawn in world space outside any entity or block renderer. */
    public static void collectSubmits(SubmitNodeCollector submits, PoseStack camera,
                                      CameraRenderState state) {
        // The six painters draw in the order written into the same collector, with the same camera
        // pose and state. Later painters are submitted after earlier ones.
        MailPainter.submit(submits, camera, state);
        MomentBeams.submit(submits, camera, state);
        GunFx.submit(submits, camera, state);
        LensView.submit(submits, camera, state);
        StarFx.submit(submits, camera, state);
        SchemeGhost.submit(submits, camera, state);
    }

    // == Block entity renderers ===========================================

    /** Registers a block entity renderer with the loader. */
    @FunctionalInterface
    public interface RendererRegistrar {
        <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                BlockEntityType<T> type, BlockEntityRendererProvider<T, S> provider);
    }

    public static void registerRenderers(RendererRegistrar registrar) {
        // One renderer per telescope tier. The lambda captures the tier, so each block entity type
        // gets a renderer built for its own tier.
        for (TelescopeTier tier : TelescopeTier.values()) {
            registrar.register(ModBlockEntities.telescope(tier).get(),
                    ctx -> telescopeRenderer(ctx, tier));
        }
        // Same pattern for rockets: one renderer per RocketTier, with the tier captured in the
        // provider.
        for (RocketTier tier : RocketTier.values()) {
            registrar.register(ModBlockEntities.rocket(tier).get(),
                    ctx -> rocketRenderer(ctx, tier));
        }
        // The three machines differ only in the model name passed to machineRenderer.
        registrar.register(ModBlockEntities.REFINERY.get(),
                ctx -> machineRenderer(ctx, "refinery"));
        registrar.register(ModBlockEntities.CHARGING_STATION.get(),
                ctx -> machineRenderer(ctx, "charging_station"));
        registrar.register(ModBlockEntities.DRESSING_TABLE.get(),
                ctx -> machineRenderer(ctx, "dressing_table"));
        // Each device kind's model name is kind.id applied to its first mark. getFirst runs when
        // the provider is called and throws on an empty list, so every Kind needs at least one
        // mark.
        for (Kind kind : Kind.values()) {
            registrar.register(ModBlockEntities.device(kind).get(),
                    ctx -> wiredRenderer(ctx, kind.id(kind.marks().getFirst())));
        }
        // The relay and the entangled resonator share the wired renderer with devices, but they
        // are not DeviceBlockEntity, so they always count as visible.
        registrar.register(ModBlockEntities.RELAY.get(),
                ctx -> wiredRenderer(ctx, "wire_pole"));
        registrar.register(ModBlockEntities.ENTANGLED.get(),
                ctx -> wiredRenderer(ctx, "entangled_resonator"));
        // The airlock uses a plain GeoBlockRenderer with its own model and no extra layers.
        registrar.register(ModBlockEntities.AIRLOCK.get(),
                ctx -> new GeoBlockRenderer(ctx, new AirlockModel()));
        registrar.register(ModBlockEntities.GATE.get(),
                ctx -> new GateRenderer());
        registrar.register(ModLoom.HEDDLE_ENTITY.get(),
                ctx -> new HeddleRenderer());
        registrar.register(ModLoom.SEAM_ENTITY.get(),
                ctx -> new SeamRenderer());
        registrar.register(ModLoom.KNOT_ENTITY.get(),
                ctx -> new KnotRenderer());
        registrar.register(ModEpilogue.THRESHOLD_ENTITY.get(),
                ctx -> new PrismVeilRenderer());
        registrar.register(ModKuiper.CORE_ENTITY.get(),
                ctx -> new EdgeRingRenderer());
        registrar.register(ModStations.CORE_ENTITY.get(),
                ctx -> new StationCoreRenderer());
        registrar.register(ModOrbital.HEART_ENTITY.get(),
                ctx -> new OrbitalHeartRenderer());
        // The radio receiver type can be null; in that case no dish renderer is registered and the
        // line is skipped.
        if (ModRadio.RECEIVER_ENTITY != null) registrar.register(ModRadio.RECEIVER_ENTITY.get(),
                ctx -> new RadioDishRenderer());
        registrar.register(ModScript.GLYPH_ENTITY.get(),
                ctx -> new GlyphStoneRenderer());
        registrar.register(ModRingwrightKit.MARK_ENTITY.get(),
                ctx -> new LensMarkRenderer());
        // These two providers are method references that take the context directly instead of
        // lambdas.
        registrar.register(ModBlockEntities.DECK_CONSOLE.get(),
                DeckConsoleRenderer::new);
        registrar.register(ModYard.CONSOLE_ENTITY.get(),
                ClientHooks::shipyardRenderer);
    }

    /** The shipyard draws its model off-screen too, culled against the model's frame. */
    private static BlockEntityRenderer<ShipyardBlockEntity, BlockEntityRenderState>
            shipyardRenderer(BlockEntityRendererProvider.Context context) {
        // The GeckoLib renderer is wrapped instead of returned. The wrapper passes state creation,
        // extraction and submission straight through and overrides only off-screen drawing, view
        // distance and culling.
        var inner = new GeoBlockRenderer<ShipyardBlockEntity, BlockEntityRenderState>(
                context, new ShipyardModel<>());
        // The glow layer and the hidden-bones layer are both attached to the inner renderer, which
        // does all the drawing.
        inner.withRenderLayer(new AutoGlowingGeoLayer(inner));
        inner.withRenderLayer(new HiddenBonesLayer(inner));
        return new BlockEntityRenderer<>() {
            @Override
            public BlockEntityRenderState createRenderState() {
                return inner.createRenderState();
            }

            @Override
            public void extractRenderState(ShipyardBlockEntity yard, BlockEntityRenderState state,
                    float t, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
                inner.extractRenderState(yard, state, t, camera, crumbling);
            }

            @Override
            public void submit(BlockEntityRenderState state, PoseStack poses,
                    SubmitNodeCollector submits, CameraRenderState camera) {
                inner.submit(state, poses, submits, camera);
            }

            @Override
            public boolean shouldRenderOffScreen() {
                // Off-screen drawing is on because the model can extend past the block's own
                // bounds; shouldRender below does the culling itself.
                return true;
            }

            @Override
            public int getViewDistance() {
                // The shipyard stays drawn up to 160 blocks away, larger than the wired devices'
                // 96 and smaller than rockets' 256.
                return 160;
            }

            @Override
            public boolean shouldRender(ShipyardBlockEntity yard, Vec3 camera) {
                // The default distance check runs first. The frame test then picks the model from
                // yard.assembled(), and Double.NaN goes in the slot where the rocket renderer
                // passes a tether height, the same value it uses when no tether exists.
                return BlockEntityRenderer.super.shouldRender(yard, camera)
                        && FrameBox.block(ShipyardModel.model(yard.assembled()), yard.getBlockPos(), Double.NaN);
            }
        };
    }

    /**
     * Shared by devices, relays and resonators. It adds rays, a visibility flag and a field to
     * GeckoLib drawing by storing them in the render state during extraction.
     */
    private static <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> wiredRenderer(
            BlockEntityRendererProvider.Context context, String model) {
        // The raw GeoBlockRenderer type lets one WiredBlockRenderer serve any block entity type T.
        GeoBlockRenderer inner = new WiredBlockRenderer<>(context, new DeviceModel<>(model));
        inner.withRenderLayer(new AutoGlowingGeoLayer(inner));
        inner.withRenderLayer(new HiddenBonesLayer(inner));
        return new BlockEntityRenderer<>() {
            @Override
            public BlockEntityRenderState createRenderState() {
                return inner.createRenderState();
            }

            @Override
            public void extractRenderState(T contraption, BlockEntityRenderState state,
                    float t, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
                inner.extractRenderState(contraption, state, t, camera, crumbling);
                GeoRenderState geoState = (GeoRenderState) state;
                // Rays and field are collected with the partial tick t and stored in the GeckoLib
                // data, because submit receives only the state and not the block entity.
                geoState.addGeckolibData(RayPainter.RAYS, RayPainter.collect(contraption, t));
                // The flag is true for anything that is not a DeviceBlockEntity; for devices it
                // comes from visible().
                geoState.addGeckolibData(WirePainter.VISIBLE,
                        !(contraption instanceof DeviceBlockEntity device) || device.visible());
                // The field is always stored here, and submit reads it back without a default, so
                // submission relies on this extraction having run for the same state.
                geoState.addGeckolibData(FieldPainter.FIELD,
                        FieldPainter.collect(contraption, t));
            }

            @Override
            public void submit(BlockEntityRenderState state, PoseStack poses,
                    SubmitNodeCollector submits, CameraRenderState camera) {
                GeoRenderState geoState = (GeoRenderState) state;
                // A hidden device draws nothing, not even its rays or field.
                if (!geoState.getOrDefaultGeckolibData(WirePainter.VISIBLE, true)) {
                    return;
                }
                inner.submit(state, poses, submits, camera);
                // Rays fall back to RayPainter.Frame.NONE when none were stored. Rays and field
                // are drawn after the model, with the same pose stack.
                RayPainter.submit(geoState.getOrDefaultGeckolibData(RayPainter.RAYS, RayPainter.Frame.NONE),
                        poses, submits, camera);
                FieldPainter.submit(geoState.getGeckolibData(FieldPainter.FIELD), poses,
                        submits, camera);
            }

            @Override
            public boolean shouldRenderOffScreen() {
                // Off-screen drawing is on, and NodeBox.inFrame does the culling in shouldRender
                // instead.
                return true;
            }

            @Override
            public int getViewDistance() {
                // Wired blocks stay drawn up to 96 blocks away.
                return 96;
            }

            @Override
            public boolean shouldRender(T contraption, Vec3 camera) {
                // Both tests must pass: the default distance check first, then NodeBox.inFrame for
                // the block entity.
                return BlockEntityRenderer.super.shouldRender(contraption, camera)
                        && NodeBox.inFrame(contraption);
            }
        };
    }

    /**
     * Unlike the other factories, this one returns the GeckoLib renderer itself with no wrapper,
     * so the default culling and view distance apply. The raw type lets it serve any T.
     */
    private static <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> machineRenderer(
            BlockEntityRendererProvider.Context context, String model) {
        GeoBlockRenderer renderer = new GeoBlockRenderer(context, new MachineModel<>(model));
        renderer.withRenderLayer(new AutoGlowingGeoLayer(renderer));
        renderer.withRenderLayer(new HiddenBonesLayer(renderer));
        return renderer;
    }

    /**
     * Draws a rocket standing on its pad. It shifts the whole model down to its cabin blocks and
     * adds the tether, with culling against the model's frame.
     */
    private static BlockEntityRenderer<RocketBlockEntity, BlockEntityRenderState> rocketRenderer(
            BlockEntityRendererProvider.Context context, RocketTier tier) {
        var inner = new GeoBlockRenderer<RocketBlockEntity, BlockEntityRenderState>(
                context, new RocketModel<>(tier));
        inner.withRenderLayer(new AutoGlowingGeoLayer(inner));
        inner.withRenderLayer(new HiddenBonesLayer(inner));
        // The cabin offset is computed once per tier, when the renderer is created, and is shared
        // by shouldRender and submit.
        int cabin = RocketStructure.of(tier).cabin();
        return new BlockEntityRenderer<>() {
            @Override
            public BlockEntityRenderState createRenderState() {
                return inner.createRenderState();
            }

            @Override
            public boolean shouldRenderOffScreen() {
                return true;
            }

            @Override
            public int getViewDistance() {
                return 256;
            }

            @Override
            public boolean shouldRender(RocketBlockEntity pad, Vec3 camera) {
                // The default distance check runs first, so the frame test is skipped for pads
                // already out of range.
                if (!BlockEntityRenderer.super.shouldRender(pad, camera)) {
                    return false;
                }
                // A whole rocket is drawn from cabin blocks below its block entity.
                boolean whole = pad.whole();
                // The culling corner matches the draw offset in submit. For a whole rocket with
                // cabin 3 and the pad at y=70, the corner is y=67.
                var corner = whole ? pad.getBlockPos().below(cabin) : pad.getBlockPos();
                var tether = pad.tether();
                // The third argument is the tether's top height: the corner's Y plus tether.to(),
                // or NaN when the pad has no tether. With the corner at y=67 and to() of 30, the
                // test reaches y=97.
                return FrameBox.block(RocketModel.model(tier, whole), corner,
                        tether == null ? Double.NaN : corner.getY() + tether.to());
            }

            @Override
            public void extractRenderState(RocketBlockEntity entity, BlockEntityRenderState state,
                    float t, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
                inner.extractRenderState(entity, state, t, camera, crumbling);
            }

            @Override
            public void submit(BlockEntityRenderState state, PoseStack poses,
                                SubmitNodeCollector submits, CameraRenderState camera) {
                // A static switch on RocketModel. While it is off, no pad rocket or tether is
                // drawn at all.
                if (!RocketModel.enabled) {
                    return;
                }
                // The whole flag is read from the render state because submit has no block entity.
                // Boolean.TRUE.equals treats a missing or false value as not whole.
                boolean whole = Boolean.TRUE.equals(
                        ((GeoRenderState) state).getOrDefaultGeckolibData(RocketModel.WHOLE, false));
                // The push and pop keep the cabin shift and the tether's centring from leaking
                // into anything drawn later with the same pose stack.
                poses.pushPose();
                if (whole) {
                    // Moving down by cabin blocks puts the model origin at the same corner that
                    // shouldRender culls against.
                    poses.translate(0, -cabin, 0);
                }
                // The model is drawn before the half-block translate, so only the tether is moved
                // to the block centre.
                inner.submit(state, poses, submits, camera);
                // The tether starts from the centre of the block.
                poses.translate(0.5, 0, 0.5);
                RocketModel.submitTether((GeoRenderState) state, poses,
                        submits, state.lightCoords);
                poses.popPose();
            }
        };
    }

    private static BlockEntityRenderer<TelescopeBlockEntity, BlockEntityRenderState> telescopeRenderer(
            BlockEntityRendererProvider.Context context, TelescopeTier tier) {
        // A tier assembles only when TelescopeStructure has a structure for it. That decides below
        // whether a culling wrapper is returned.
        boolean assembles = TelescopeStructure.of(tier) != null;
        TelescopeModel model = new TelescopeModel<>(tier);
        GeoBlockRenderer base = new GeoBlockRenderer(context, model);
        // Eye sockets and lava sockets use the same layer class with different bone prefixes and
        // counts. A tier with a count of zero gets no layer of that kind.
        if (tier.eyes() > 0) {
            base.withRenderLayer(new EyeSocketsLayer(base, "eye_", tier.eyes()));
        }
        if (tier.lava() > 0) {
            base.withRenderLayer(new EyeSocketsLayer(base, "lava_", tier.lava()));
        }
        // Every tier gets the aim layer except those whose sky is MAGMA.
        if (tier.sky() != TelescopeTier.Sky.MAGMA) {
            base.withRenderLayer(new TelescopeAimLayer(base));
        }
        // ber and base are the same renderer; ber is the name the wrapper below uses.
        var ber = base;
        base.withRenderLayer(new AutoGlowingGeoLayer(ber));
        // Scale is set to 1.0 after all the layers are added.
        base.withScale(1.0f);
        // Tiers that do not assemble get the plain renderer with default culling and view
        // distance.
        if (!assembles) return ber;
        // Telescopes that assemble are drawn off-screen and culled against the assembled model.
        return new BlockEntityRenderer<>() {
            @Override
            public BlockEntityRenderState createRenderState() {
                // State creation, extraction and submission pass straight to the wrapped renderer,
                // so the layers added above still run.
                return ber.createRenderState();
            }

            @Override
            public void extractRenderState(TelescopeBlockEntity entity,
                    BlockEntityRenderState state,
                    float partialTicks, Vec3 camera,
                    ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
                ber.extractRenderState(entity, state, partialTicks, camera, breakProgress);
            }

            @Override
            public void submit(BlockEntityRenderState state, PoseStack poses,
                                SubmitNodeCollector submits, CameraRenderState camera) {
                ber.submit(state, poses, submits, camera);
            }

            @Override
            public boolean shouldRenderOffScreen() {
                // Off-screen drawing is on because the assembled model can be larger than one
                // block; culling happens in shouldRender.
                return true;
            }

            @Override
            public int getViewDistance() {
                // Assembling telescopes stay drawn up to 128 blocks away.
                return 128;
            }

            @Override
            public boolean shouldRender(TelescopeBlockEntity entity, Vec3 camera) {
                // After the default check, the model picked by entity.assembled() is tested as a
                // sphere around the block position, instead of the box test the rocket and
                // shipyard use.
                return BlockEntityRenderer.super.shouldRender(entity, camera)
                        && FrameBox.sphere(model.model(entity.assembled()), entity.getBlockPos());
            }
        };
    }

    /** Registers an entity renderer with the loader. */
    @FunctionalInterface
    public interface EntityRendererRegistrar {
        <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider);
    }
}
