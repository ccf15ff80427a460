/*
 * Draws a convoy drone's item display, then adds thruster and status effects through GunFx.
 * extractRenderState fills the extended State and sets its convoy flag only when the entity is a
 * ConvoyDrone, and submit adds nothing unless that flag is set. Stage sets thrust, wake length and
 * battery pulse rate, and stage 4 counts as boosting and is reported to ConvoyJumpFx. Distance
 * picks between cheap embers and full flames.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.ConvoyJumpFx;
import me.welbevik.unbound.client.space.combat.GunFx;
import me.welbevik.unbound.space.station.order.ConvoyDrone;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.Vec3;

/** Convoy drone item display plus thruster wake for cheap distant traffic. */
public class ConvoyDroneRenderer extends DisplayRenderer.ItemDisplayRenderer {
    private static final int JET = 0x4FE3FF;
    private static final int CORE = 0xEAFDFF;

    public ConvoyDroneRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ItemDisplayEntityRenderState createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(Display.ItemDisplay display, ItemDisplayEntityRenderState state, float partial) {
        super.extractRenderState(display, state, partial);
        // Non-drone displays leave convoy false, so submit draws only the item for them.
        if (!(state instanceof State convoy) || !(display instanceof ConvoyDrone drone)) return;
        convoy.convoy = true;
        convoy.stage = drone.stage();
        convoy.hull = drone.hullShare();
        convoy.seed = drone.getId();
        // Wrapping at 16384 ticks keeps the float clock small enough to hold the partial-tick
        // fraction.
        convoy.clock = (float) (((double) drone.level().getGameTime() + partial) % 16384.0);
        // rotLerp interpolates the shortest way across the 360° wrap.
        convoy.yaw = Mth.rotLerp(partial, drone.yRotO, drone.getYRot());
        convoy.entity = drone;
    }

    @Override
    public void submit(ItemDisplayEntityRenderState base, PoseStack pose,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(base, pose, collector, camera);
        if (!(base instanceof State state) || !state.convoy || RenderCompat.shadowPass()) return;
        // Yaw 0 gives forward (0, 0, 1) and side (1, 0, 0); both lie in the horizontal plane.
        double angle = Math.toRadians(state.yaw);
        Vec3 forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
        Vec3 side = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        double voxel = 0.3125;
        Vec3 center = new Vec3(base.x, base.y, base.z);
        // Compared as squares to avoid a square root; far when farther than Quality.far(160).
        boolean far = base.distanceToCameraSq > Quality.far(160) * Quality.far(160);
        pose.pushPose();
        // Shifts the pose origin by camera minus entity position before the effects below, which
        // take absolute positions such as center; popPose at the end restores it.
        pose.translate(camera.pos.x - base.x, camera.pos.y - base.y, camera.pos.z - base.z);
        // Stage 4 sweeps thrust from 3.0 up to just under 4.0 within each tick; stage 3 and
        // unknown stages idle at 0.35.
        float thrust = switch (state.stage) {
            case 0 -> 0.35f;
            case 1 -> 1.0f;
            case 2 -> 0.7f;
            case 4 -> 3.0f + (state.clock % 1.0f);
            default -> 0.35f;
        };
        for (int sideIndex = -1; sideIndex <= 1; sideIndex += 2) {
            // With voxel 0.3125, each nozzle sits 8 voxels behind, 2 voxels to one side and 1
            // voxel below the centre; sideIndex takes only −1 and 1.
            Vec3 nozzle = center.add(forward.scale(-8 * voxel)).add(side.scale(2 * sideIndex * voxel))
                    .add(0, -voxel, 0);
            float flicker = 0.85f + 0.15f * Mth.sin(state.clock * 1.9f + sideIndex * 1.3f + state.seed);
            // Far drones get one ember per nozzle; near ones get a flame of length 1.4 + 3.4 ×
            // thrust (4.8 at stage 1) plus a core ember.
            if (far) {
                // Seed offsets seed×8 + 0/2 (jet), 3/5 (core), 6 (battery) and 7 (hull loss) keep
                // each effect's randomness separate per drone.
                GunFx.ember(collector, pose, camera, nozzle, JET, 1.6f, flicker, state.seed * 8 + sideIndex + 1, state.clock);
            } else {
                GunFx.flame(collector, pose, camera, nozzle, forward.scale(-(1.4 + 3.4 * thrust)),
                        JET, 1.1f + 0.25f * thrust, flicker, state.seed * 8 + sideIndex + 1, state.clock);
                GunFx.ember(collector, pose, camera, nozzle, CORE, 0.7f, flicker, state.seed * 8 + sideIndex + 4, state.clock);
            }
        }
        boolean boosting = state.stage == 4;
        if (boosting && state.entity != null) ConvoyJumpFx.seen(state.entity, center, state.yaw);
        // Wake needs glow enabled and a non-zero stage; far drones show it only while boosting, at
        // length 70 instead of 6 + 10 × thrust (13 at stage 2).
        if ((!far || boosting) && Quality.glow() && state.stage != 0) {
            GunFx.wake(collector, pose, camera,
                    center.add(forward.scale(-10 * voxel)),
                    forward.scale(-(boosting ? 70.0 : 6.0 + 10.0 * thrust)),
                    boosting ? CORE : JET,
                    boosting ? 0.9f : 0.45f * Math.min(1, thrust),
                    state.seed, state.clock);
        }
        Vec3 battery = center.add(0, 4.5 * voxel, 0).add(forward.scale(2 * voxel));
        float pulse = switch (state.stage) {
            // The battery is bright only while pulse is below 0.22, so faster stages blink more
            // often; colour is chosen by stage.
            case 0, 3 -> (state.clock * 0.025f) % 1.0f;
            case 1, 4 -> (state.clock * 0.05f) % 1.0f;
            case 2 -> (state.clock * 0.16f) % 1.0f;
            default -> (state.clock * 0.05f) % 1.0f;
        };
        GunFx.ember(collector, pose, camera, battery,
                state.stage == 2 ? 0xFF4A3A : state.stage == 3 || state.stage == 0 ? 0xFFE060 : 0xFFB040,
                far ? 2.2f : 1.4f, pulse < 0.22f ? 1 : 0.2f, state.seed * 8 + 6, state.clock);
        // Below 45% hull, sparks appear for 30% of each cycle, with alpha 1 − vent × 3 fading from
        // 1 toward 0.1.
        if (!far && state.hull < 0.45f) {
            float vent = (state.clock * 0.37f + state.seed * 0.13f) % 1.0f;
            if (vent < 0.30f) {
                // Index 0..3 picks a corner: even values go to the +side, and 0 or 1 sit 2 voxels
                // forward while 2 or 3 sit 4 voxels back.
                int index = (int) (state.clock * 0.37f) % 4;
                Vec3 loss = center.add(side.scale((index % 2 == 0 ? 1 : -1) * 3 * voxel))
                        .add(forward.scale((index / 2 == 0 ? 2 : -4) * voxel));
                GunFx.ember(collector, pose, camera, loss, 0xFFB050,
                        0.8f + (1 - state.hull) * 0.6f, 1 - vent * 3, state.seed * 8 + 7, state.clock);
            }
        }
        pose.popPose();
    }

    public static class State extends ItemDisplayEntityRenderState {
        boolean convoy;
        int stage;
        float hull = 1, clock;
        int seed;
        float yaw;
        ConvoyDrone entity;
    }
}
