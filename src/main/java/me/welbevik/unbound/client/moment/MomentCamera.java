package me.welbevik.unbound.client.moment;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.mc.client.Cam;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The lead player's cinema camera while a moment with a camera plays ({@link ActiveMoments#cinema}),
 * eased in from and back out to the player's own view over the camera's blend ticks.
 *
 * <p>Kinds: "orbit" circles the origin, "rise" climbs beside it (into the room above when there is
 * one), "look" keeps the player's eye and only turns it to the origin; anything else holds a view
 * from behind the origin along its facing.
 */
public final class MomentCamera {
    private MomentCamera() {
    }

    /** A camera override: angles in degrees, position, and whether the view is detached from the player. */
    public record Shot(float yaw, float pitch, Vec3 position, boolean outside) {
    }

    /** How much of the view the last shot owned, 0 to 1. Written by every {@link #shot} call. */
    private static float amount;

    /** How much of the view the cinema camera owns this frame, 0 to 1. */
    static float amount() {
        return amount;
    }

    public static boolean active() {
        // The faint last frames of the ease do not count, so the HUD comes back with the view.
        return amount > 0.02f;
    }

    /** The override for this frame, or null while the player's own view stands. */
    public static @Nullable Shot shot(Camera camera, float partial) {
        amount = 0;
        ActiveMoments.Playing p = ActiveMoments.cinema(partial);
        MomentDefs.Camera c = p == null ? null : p.def.camera();
        if (p == null || c == null) return null;

        float local = p.age(partial) - c.at();
        float progress = c.ticks() <= 0 ? 1 : Mth.clamp(local / c.ticks(), 0, 1);
        // The ease takes at most half the span, so in and out never overlap.
        float blend = Math.min(Math.max(1, c.blend()), c.ticks() * 0.5f);
        float in = Math.min(1, Math.min(local, c.ticks() - local) / blend);
        amount = Ui.easeInOut(Mth.clamp(in, 0, 1));
        if (amount <= 0) return null;

        Vec3 own = Cam.pos(camera);
        Vec3 eye;
        Vec3 target = p.at.add(0, 1, 0);
        boolean outside = true;
        float facing = p.facing * Mth.DEG_TO_RAD;
        // The direction the origin faces: yaw 0 looks along +Z.
        Vec3 ahead = new Vec3(-Mth.sin(facing), 0, Mth.cos(facing));
        switch (c.kind()) {
            case "orbit" -> {
                // Starts in front of the origin and turns by the camera's turn over its span.
                float angle = facing + c.turn() * Mth.DEG_TO_RAD * progress;
                eye = p.at.add(-Mth.sin(angle) * c.distance(), c.height(), Mth.cos(angle) * c.distance());
            }
            case "rise" -> {
                // Into the room above when there is one, else up to the camera's height.
                double upper = ActiveMoments.upper(p);
                double top = upper < Double.POSITIVE_INFINITY ? upper + 1.6 - p.at.y : c.height();
                double y = Mth.lerp(Ui.easeInOut(progress), 1.6, top);
                eye = p.at.add(ahead.scale(-c.distance())).add(0, y, 0);
                target = p.at.add(0, y + 2, 0);
            }
            case "look" -> {
                eye = own;
                outside = false;
            }
            default -> eye = p.at.add(ahead.scale(-c.distance())).add(0, c.height(), 0);
        }

        Vec3 look = target.subtract(eye);
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        float yaw = (float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(look.y, flat) * Mth.RAD_TO_DEG);
        return new Shot(
            Mth.rotLerp(amount, Cam.yRot(camera), yaw),
            Mth.lerp(amount, Cam.xRot(camera), pitch),
            own.lerp(eye, amount),
            // Half eased in, the view leaves the player.
            outside && amount > 0.5f);
    }
}
