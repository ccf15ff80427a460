/*
 * Client glue for the comfort machines. It registers the backpack screens and the GeckoLib
 * renderers, and forwards per-tick work to LiftClient, PadFx and the drone effects. It also owns a
 * short camera rumble: jolt() stores an amount and start time in static fields, and a MomentScene
 * source registered in the static block reads them each frame. Each renderer copies per-entity
 * values into the render state through data tickets in extractRenderState and reads them back in
 * applyRotations, so extraction has to run first.
 */
package me.welbevik.unbound.client.comfort;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ClientHooks;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.ConsoleScreen;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.drone.DroneEntity;
import me.welbevik.unbound.machine.jump.JumpPadBlockEntity;
import me.welbevik.unbound.machine.lift.LiftCabin;
import me.welbevik.unbound.network.PackOpenPayload;
import me.welbevik.unbound.network.RosterPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComfort;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Client hooks for the comfort machines: lift, drone, jump pad and backpack. */
public final class ComfortClient {
    /**
     * The drone stores its interpolated pitch here; the lift cabin reuses it for its facing yaw.
     */
    public static final DataTicket<Float> TILT = DataTicket.create(ModCommon.id("drone_tilt").toString(), Float.class);

    /**
     * Current rumble strength; zero means idle, and it is reset to zero once the fade has run out.
     */
    private static float jolt;

    /**
     * Millisecond time of the last jolt, taken from Util.getMillis so it matches the fade
     * computation.
     */
    private static long joltAt;

    public static final DataTicket<Float> YAW = DataTicket.create(ModCommon.id("drone_yaw").toString(), Float.class);

    /** Camera rumble set by {@link #jolt(float)}, fading out over 450 ms. */
    static {
        MomentScene.source((mix, level, pos, partialTick) -> {
            if (jolt <= 0f) return;
            // Linear fade squared below, so the rumble drops off quickly. Example: 225 ms after a
            // jolt of 0.5, fade is 0.5 and the rumble is 0.5 × 0.25 = 0.125.
            float fade = 1f - (Util.getMillis() - joltAt) / 450f;
            if (fade <= 0f) { jolt = 0f; return; }
            mix.rumble(jolt * fade * fade);
        });
    }

    private ComfortClient() {}

    /**
     * A new jolt replaces any running one rather than adding to it, and it restarts the 450 ms
     * fade.
     */
    public static void jolt(float amount) {
        jolt = amount;
        joltAt = Util.getMillis();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LiftClient.tick(mc);
        // Drains every queued press so none carry over. Presses made with no player or while a
        // screen is open are dropped, not deferred.
        while (ModKeys.PACK.consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null)
                Services.NETWORK.sendToServer(new PackOpenPayload());
        }
    }

    public static void registerScreens(ClientHooks.ScreenRegistrar registrar) {
        // Every backpack menu type opens the same ConsoleScreen.
        ModComfort.backpackMenus().forEach(menu -> registrar.register(menu.get(), ConsoleScreen::new));
    }

    public static void registerEntityRenderers(ClientHooks.EntityRendererRegistrar registrar) {
        registrar.register(ModComfort.LIFT_CABIN.get(), ComfortClient::cabinRenderer);
        registrar.register(ModComfort.DRONE.get(), ComfortClient::droneRenderer);
    }

    public static void roster(RosterPayload payload) { RosterScreen.receive(payload); }

    public static void deviceTick(DeviceBlockEntity entity) {
        if (entity instanceof JumpPadBlockEntity pad)
            PadFx.tick(pad);
    }

    /** Motes, sparks and hum around drones within range of the player. */
    public static void droneTick(Entity entity) {
        if (!(entity instanceof DroneEntity drone)) return;
        Level level = drone.level();
        RandomSource random = level.getRandom();
        Minecraft mc = Minecraft.getInstance();
        // With no player the distance counts as zero, so the range check passes.
        double distanceSq = mc.player == null ? 0 : mc.player.distanceToSqr(drone);
        // The 40-block cutoff is scaled by the quality setting and compared squared.
        if (distanceSq > Quality.far(40) * Quality.far(40)) return;
        if (Quality.particle(random)) {
            // Motes start at a random point on a 0.3-block circle around the drone and drift
            // outward and down.
            double angle = random.nextDouble() * Math.PI * 2;
            level.addParticle(new BossParticle(BossParticle.Kind.MOTE, 0xBFF4FF, 0.35f),
                    drone.getX() + Math.cos(angle) * 0.3, drone.getY() + 0.1, drone.getZ() + Math.sin(angle) * 0.3,
                    Math.cos(angle) * 0.02, -0.07, Math.sin(angle) * 0.02);
        }
        // Adding the entity id staggers drones so their sparks (every 10 ticks) and hums (every
        // 16) don't all fire on the same tick.
        if ((drone.tickCount + drone.getId()) % 10 == 0 && Quality.particle(random))
            level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0x7CFFC8, 0.4f),
                    drone.getX(), drone.getY() + 0.5, drone.getZ(), 0, 0.01, 0);
        if ((drone.tickCount + drone.getId()) % 16 == 0)
            level.playLocalSound(drone.getX(), drone.getY(), drone.getZ(), ModComfort.DRONE_HUM.get(),
                    SoundSource.BLOCKS, 0.22f, 0.9f + drone.mark().ordinal() * 0.08f + random.nextFloat() * 0.05f, false);
    }

    public static EntityRenderer<LiftCabin, ?> cabinRenderer(EntityRendererProvider.Context context) {
        GeoEntityRenderer<LiftCabin, EntityRenderState> renderer = new GeoEntityRenderer<>(context,
                new ComfortModel<>("lift_cabin_mk1", cabin -> "lift_cabin_" + cabin.mark().id())) {
            @Override
            public void extractRenderState(LiftCabin cabin, EntityRenderState state, float partialTick) {
                super.extractRenderState(cabin, state, partialTick);
                // Puts the mark-specific name into the state so ComfortModel picks that mark's
                // geometry and texture.
                state.addGeckolibData(ComfortModel.NAME, "lift_cabin_" + cabin.mark().id());
                state.addGeckolibData(TILT, cabin.facing().toYRot());
            }

            /** Widened sideways and extended 3.2 blocks upward. */
            @Override
            protected AABB getBoundingBoxForCulling(LiftCabin cabin, float partialTick) {
                // Grows the box 0.6 blocks on x and z, and 3.2 blocks upward only.
                return super.getBoundingBoxForCulling(cabin, partialTick).inflate(0.6, 0, 0.6).expandTowards(0, 3.2, 0);
            }

            @Override
            protected void applyRotations(RenderPassInfo<EntityRenderState> passInfo, PoseStack poseStack, float partialTick) {
                // Turns the model by 180 minus the facing yaw stored under TILT, defaulting to
                // zero if extraction didn't set it.
                poseStack.rotateDegrees(Axis.YP, 180f - passInfo.renderState().getOrDefaultGeckolibData(TILT, 0f));
            }
        };
        renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
        renderer.withRenderLayer(new HiddenBonesLayer(renderer));
        return renderer;
    }

    public static EntityRenderer<DroneEntity, ?> droneRenderer(EntityRendererProvider.Context context) {
        GeoEntityRenderer<DroneEntity, EntityRenderState> renderer = new GeoEntityRenderer<>(context,
                new ComfortModel<>("drone_mk1", drone -> "drone_" + drone.mark().id())) {
            @Override
            public void extractRenderState(DroneEntity drone, EntityRenderState state, float partialTick) {
                super.extractRenderState(drone, state, partialTick);
                state.addGeckolibData(ComfortModel.NAME, "drone_" + drone.mark().id());
                // Tilt and yaw are interpolated by partialTick between the previous and current
                // tick; rotLerp takes the short way around the angle wrap.
                state.addGeckolibData(TILT, Mth.lerp(partialTick, drone.tiltOld, drone.tilt));
                state.addGeckolibData(YAW, Mth.rotLerp(partialTick, drone.yRotO, drone.getYRot()));
            }

            /** Yaw, then pitch by the tilt about a point 0.25 above the origin. */
            @Override
            protected void applyRotations(RenderPassInfo<EntityRenderState> passInfo, PoseStack poseStack, float partialTick) {
                var state = passInfo.renderState();
                // Yaw is applied before the tilt, so the tilt pitches about the drone's own
                // sideways axis.
                poseStack.rotateDegrees(Axis.YP, 180f - state.getOrDefaultGeckolibData(YAW, 0f));
                poseStack.translate(0, 0.25f, 0);
                poseStack.rotateDegrees(Axis.XP, -state.getOrDefaultGeckolibData(TILT, 0f));
                poseStack.translate(0, -0.25f, 0);
            }
        };
        // Both layers are added to the drone and the cabin alike.
        renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
        renderer.withRenderLayer(new HiddenBonesLayer(renderer));
        return renderer;
    }
}
