package me.welbevik.unbound.client.space.emitter;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * A cinematic orbit around a raising emitter pad, blended over the vanilla camera while the launch
 * runs. The blend is {@link #amount}, eased in and out with {@link Ui#easeInOut(float)}.
 */
public final class EmitterCamera {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private EmitterCamera() {}

    /** A camera override: position and angles, already blended with the vanilla view. */
    public record Shot(Vec3 position, float yaw, float pitch) {}

    private static final float LEAD = 26.0F;

    private static final float HOLD = 150.0F;
    /**
     * Length in ticks of each ease. The orbit window opens at HOLD + BLEND = 174 ticks and closes
     * at 350.
     */
    private static final float BLEND = 24.0F;

    /** Turns the orbit off. */
    public static boolean enabled = true;

    /** Horizontal distance from the pad within which the orbit can be claimed. */
    private static final double NEAR = 60.0;
    /** The pad the player skipped by sneaking; it is not claimed again. */
    private static @Nullable BlockPos skipped;
    /** The pad the orbit currently follows. */
    private static @Nullable BlockPos running;
    /**
     * Angle in radians, in the x/z plane, from the pad to the player at the moment the orbit was
     * claimed.
     */
    private static double bearing;
    /**
     * Written by every shot call, so it describes only the latest frame.
     */
    private static float amount;

    /** How much of the orbit owns the view this frame, 0–1. */
    public static float amount() {
        return amount;
    }

    public static boolean active() {
        // The small threshold keeps the last faint frames of the fade from counting as an active
        // orbit.
        return amount > 0.02F;
    }

    /**
     * The orbit's camera override for this frame, or null while the vanilla view stands. Also
     * resets {@link #amount} each call.
     */
    public static @Nullable Shot shot(float partialTick, Vec3 camera, float yaw, float pitch) {
        // Cleared first so that every early return leaves the view fully vanilla.
        amount = 0.0F;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        EmitterClient.Launch launch = EmitterScene.source();
        if (!enabled || level == null || player == null || launch == null || player.isSpectator()) {
            running = null;
            return null;
        }
        BlockPos pos = launch.pos();
        float ticks = launch.ticks(level, partialTick);
        float start = HOLD + BLEND;
        float end = 350.0F;
        double dx = player.getX() - (pos.getX() + 0.5);
        double dz = player.getZ() - (pos.getZ() + 0.5);
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Once claimed, the orbit tolerates the player drifting out to 90 blocks. Claiming needs
        // NEAR, which is 60.
        if (ticks < start || ticks > end || distance > 90.0 || pos.equals(skipped)) {
            // A finished orbit releases its pad so a later raising there can be claimed.
            if (ticks > end && pos.equals(running)) running = null;
            return null;
        }
        // A pad equal to skipped never reaches this line, because the check above already
        // returned.
        if (!pos.equals(running)) {
            // Only claimed by a player already near the pad as the window opens.
            if (distance > NEAR || ticks > start + BLEND) {
                return null;
            }
            running = pos;
            // The orbit starts from the player's bearing; standing on the pad takes a fixed one.
            bearing = distance < 0.5 ? 0.6 : Math.atan2(dz, dx);
        }
        // Checked after the claim, so running stays on this pad while skipped blocks it from now
        // on.
        if (client.options.keyShift.isDown()) {
            // Sneaking skips the orbit for this pad.
            skipped = pos;
            return null;
        }

        // Runs from 0 at tick 174 to 1 at tick 350, across 176 ticks.
        float progress = Mth.clamp((ticks - start) / (end - start), 0.0F, 1.0F);
        // Both arguments pass 1 in the middle of the window. At tick 186 the first is 0.5, and at
        // tick 338 the second is 0.5.
        amount = Ui.easeInOut((ticks - start) / BLEND) * Ui.easeInOut((end - ticks) / BLEND);
        double centerX = pos.getX() + 0.5;
        double centerY = pos.getY() + 1.0;
        double centerZ = pos.getZ() + 0.5;
        // Sweeps from bearing + 30° to bearing + 85° over the orbit.
        double azimuth = bearing + Math.toRadians(30.0 + 55.0 * progress);
        // The radius widens from 24 to 50 blocks.
        double ring = 24.0 + 26.0 * progress;
        double anchorX = centerX + Math.cos(azimuth) * ring;
        double anchorZ = centerZ + Math.sin(azimuth) * ring;
        // The camera never sits below the terrain under it.
        double height = Math.max(centerY + 1.6 + 7.0 * progress,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(anchorX), Mth.floor(anchorZ)) + 1.8);
        // The look point rises from 9 to 33 blocks above the pad's top face, following the raising
        // upward.
        Vec3 look = new Vec3(centerX, centerY + 9.0 + 24.0 * progress, centerZ);
        Vec3 position = new Vec3(anchorX, height, anchorZ);
        // Traced from the look point outward, so the first block between the pad and the camera is
        // found.
        BlockHitResult hit = level.clip(new ClipContext(look, position, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            // Pull the camera in front of whatever blocks the view.
            Vec3 back = look.subtract(hit.getLocation());
            double length = back.length();
            // Steps 0.8 blocks back toward the look point. If the hit is within 1 block of it, the
            // camera stays on the hit point so it does not pass the target.
            position = length < 1.0 ? hit.getLocation() : hit.getLocation().add(back.scale(0.8 / length));
        }
        Vec3 chase = look.subtract(position);
        // Minecraft's yaw convention: 0 faces +z, and yaw grows toward -x.
        float chaseYaw = (float) (Mth.atan2(-chase.x, chase.z) * Mth.RAD_TO_DEG);
        float chasePitch = (float) (-Mth.atan2(chase.y, Math.sqrt(chase.x * chase.x + chase.z * chase.z)) * Mth.RAD_TO_DEG);
        // Position and pitch blend linearly. Yaw goes through wrapDegrees so it turns the short
        // way, for example 20° from 170 to -170 rather than 340°.
        return new Shot(camera.lerp(position, amount), yaw + Mth.wrapDegrees(chaseYaw - yaw) * amount,
                Mth.lerp(amount, pitch, chasePitch));
    }
}
