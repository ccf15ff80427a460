package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.cockpit.CockpitModel;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.combat.HullCollide;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Ship follow camera. The look springs toward the player's view (9 s⁻¹) and the camera pulls back further the
 * faster the craft moves.
 */
public final class ShipCamera {
    private ShipCamera() {
    }

    private static final float FOLLOW = 9.0F;
    private static final float SWING = 3.2F;
    private static final float SWOOP = 2.6F;
    private static boolean started;
    private static float yaw;
    private static float pitch;
    private static float pull;
    private static long lastFrame;
    private static @Nullable ResourceKey<Level> lastWorld;

    /**
     * World-jump bookkeeping — drives the arrival swing.
     */
    private static long arrivedAt = -1L;
    private static boolean arrivedInSpace;

    /** How strongly the jump cinematic is currently owning the camera, 0..1. */
    private static float cinema;

    /**
     * Returns null when the local player isn't riding a ShipEntity, and clears started so the next
     * ride snaps the look to the player's view instead of swinging in from stale angles.
     */
    public static @Nullable Shot shot(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer ship = mc.player;
        if (ship == null || !(ship.getVehicle() instanceof ShipEntity pilot)) {
            started = false;
            return null;
        }
        ShipForm form = pilot.form();
        float aimYaw = ship.getViewYRot(partialTick);
        float aimPitch = ship.getViewXRot(partialTick);

        // The dt gap is clamped to 0.1 s, so a 2 s stall steps the springs as if only 0.1 s
        // passed. The first frame uses dt = 1, but yaw and pitch are snapped below anyway.
        long now = Util.getMillis();
        // dt is the real-time gap since the previous rendered frame (lastFrame still holds that frame's time here),
        // so the lerps track the refresh rate
        float dt = started ? Mth.clamp((now - lastFrame) / 1000F, 0F, 0.1F) : 1F;

        // a world change seen within 15 s of the previous frame starts the arrival swing; a longer gap doesn't
        ResourceKey<Level> world = pilot.level().dimension();
        // This must run before lastFrame is overwritten on the next line, because the 15 s check
        // measures the gap to the previous frame.
        if (lastWorld != null && !lastWorld.equals(world) && (now - lastFrame) < 15_000) {
            arrivedAt = now;
            arrivedInSpace = SpaceMap.isSpace(pilot.level());
        }
        lastWorld = world;
        lastFrame = now;

        if (!started) {
            yaw = aimYaw;
            pitch = aimPitch;
            pull = 0F;
            started = true;
        }
        // With FOLLOW = 9, a 60 fps frame (dt ≈ 0.0167) gives 1 - e^-0.15 ≈ 0.14 of the remaining
        // gap, and the 0.1 s cap gives ≈ 0.59, so the response depends on time rather than frame
        // count.
        float lookLerp = 1F - (float) Math.exp(-FOLLOW * dt);

        // the camera springs toward where the player is looking
        yaw += Mth.wrapDegrees(aimYaw - yaw) * lookLerp;
        // Pitch doesn't wrap, so a plain lerp is enough, unlike the wrapDegrees step used for yaw.
        pitch = Mth.lerp(lookLerp, pitch, aimPitch);

        float speed = (float) pilot.getDeltaMovement().length();
        // Speed is in blocks per tick. At speed 1.0 the target is 2.2, but a form with camera() =
        // 3 caps it at 1.8.
        float targetPull = Mth.clamp(speed * 2.2F, 0F, form.camera() * 0.6F);
        // The pull-back follows at 2 s⁻¹, much slower than the look, so a burst of speed eases the
        // camera out.
        pull = Mth.lerp(1F - (float) Math.exp(-2F * dt), pull, targetPull);

        // The pivot is interpolated between the last two tick positions so it moves smoothly
        // between ticks.
        Vec3 rear = new Vec3(Mth.lerp(partialTick, pilot.xo, pilot.getX()),
                Mth.lerp(partialTick, pilot.yo, pilot.getY()), Mth.lerp(partialTick, pilot.zo, pilot.getZ()));
        Vec3 look = rear.add(0.0, form.height() * 0.55, 0.0);

        // first person sits the eye on the seat height above the pivot, turned with the craft's fx orientation
        CameraType view = mc.options.getCameraType();
        if (view.isFirstPerson()) {
            // a catalog eye offset overrides the form's seat
            double[] eye = ShipCatalog.eye(pilot.base().id());
            double seatUp = eye != null ? eye[0] : form.seatUp() + 0.95;
            double seatFwd = eye != null ? eye[1] : form.seatForward();
            // The bank is taken off the seat height before rotating and added back unrotated
            // afterwards, so the orientation turns the eye about a point that far above the pivot.
            float bank = pilot.fxPivot();
            // a cockpit built for this craft places the head on top of the seat offset
            CockpitModel cockpit = CockpitView.active(pilot);
            Vector3f head = cockpit == null
                    ? new Vector3f()
                    : CockpitView.head(pilot, cockpit,
                            Math.max(0, pilot.getPassengers().indexOf(ship)));
            Vector3f fwd = pilot.fxOrientation(partialTick, new Quaternionf())
                    .transform(new Vector3f(head.x, (float) seatUp - bank + head.y, (float) seatFwd + head.z));
            look = rear.add(fwd.x, fwd.y + bank, fwd.z);
            // eye is inside the model: no collide
            return new Shot(look, aimYaw, aimPitch);
        }

        float distance = (form.camera() + pull) * FlightFx.cameraDistance();

        Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
        Vec3 position;
        if (view.isMirrored()) {
            // flipped to face the ship
            position = look.add(direction.scale(distance)).add(0.0, form.height() * 0.4, 0.0);
        } else {
            // The follow camera sits half the form height up, plus a tenth of the boom length, so
            // longer booms look down more.
            position = look.subtract(direction.scale(distance)).add(0.0, form.height() * 0.5 + distance * 0.1, 0.0);
        }
        // floor the camera at the pivot height when grounded or landed
        if (pilot.landed() || pilot.onGround()) {
            // This can only raise the camera to the pivot height, never lower it.
            position = new Vec3(position.x, Math.max(position.y, look.y), position.z);
        }

        float displayYaw = yaw;
        float displayPitch = pitch;
        // Cinematic flourish on a world jump: a swing around the ship on arriving in space, a short swoop on
        // arriving elsewhere, and a pull back while climbing out of the atmosphere.
        cinema = 0F;
        if (!view.isMirrored()) {
            // Before any world jump, arrivedAt is -1 and since becomes Float.MAX_VALUE, so neither
            // timed branch below can fire.
            float since = arrivedAt < 0 ? Float.MAX_VALUE : (now - arrivedAt) / 1000F;
            Vec3 tail = position.subtract(look);
            float jt = 0F;
            Vec3 mean;
            if (arrivedInSpace && since < SWING) {
                // the camera sweeps from a point ahead of the ship (by its heading) back into the follow view
                jt = Ui.easeInOut(since / SWING);
                float wy = 1F - jt;
                Vec3 vel = pilot.getDeltaMovement();
                // Below 0.01 blocks per tick the velocity has no usable heading, so the camera's
                // own look direction is used.
                Vec3 fwdH = vel.lengthSqr() > 1e-4 ? vel.normalize() : direction;
                Vec3 right = fwdH.cross(new Vec3(0, 1, 0));
                // When the heading is straight up or down, the cross product vanishes and +X
                // stands in as "right".
                right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
                // For example, 2.4 forward plus 0.9 right, normalised, puts the start about 20°
                // right of the heading.
                mean = fwdH.scale(2.4).add(right.scale(0.9)).normalize(); // ahead & slightly to the right
                // spherical blend of the ship-relative direction so the sweep curves around the ship, not through it
                Vec3 blended = slerp(mean, tail.normalize(), 1F - wy);
                // The boom starts at (1 + 1.3) = 2.3 times the follow length and shrinks to 1 time
                // as wy falls.
                position = look.add(blended.scale(tail.length() * (1 + 1.3 * wy)));
                // From here on, jt holds the remaining weight wy, so the aim-at-ship override
                // fades out along with the sweep.
                jt = wy;
            } else if (!arrivedInSpace && since < SWOOP) {
                // a short eased swoop in after leaving space
                jt = 1F - Ui.easeInOut(since / SWOOP);
                // The swoop starts 2.6 times the follow length out, raised by 1.3 boom lengths,
                // and eases in to the normal position.
                position = look.add(tail.scale(1 + 1.6 * jt)).add(0.0, distance * 1.3 * jt, 0.0);
            } else if (!pilot.inSpace() && pilot.getDeltaMovement().y > 0.3 && pilot.level() instanceof ClientLevel lv) {
                // climbing for orbit — pull the camera back and down as the sky thins
                float sk = smooth(0.45F, 0.95F, ShipSky.altitude(lv, pilot.getY()));
                position = look.add(tail.scale(1 + 0.45 * sk)).add(0.0, -distance * 0.25 * sk, 0.0);
                // The climb never takes more than 60% of the aim toward the ship.
                jt = 0.6F * sk;
            }
            // while a transition owns the camera, aim it back at the ship
            if (jt > 0F) {
                Vec3 d = look.subtract(position);
                // This uses the same yaw and pitch convention as Mth.atan2(-x, z), matching
                // ShipControls, so the synthetic angles blend directly with yaw and pitch.
                float synthYaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
                float synthPitch = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
                displayYaw = yaw + Mth.wrapDegrees(synthYaw - yaw) * jt;
                displayPitch = Mth.lerp(jt, pitch, synthPitch);
                cinema = jt;
            }
        }

        // Boom-arm collide — pull the camera in if a block is between the pivot and the camera.
        Vec3 end = position;
        // Only visual block shapes stop the boom. Fluids are ignored.
        HitResult hit = pilot.level().clip(new ClipContext(look, position,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 pilotDir = position.subtract(look);
            // The camera stops 0.4 short of the hit but never closer than 0.5 to the pivot.
            double frontRadius = Math.max(0.5, hit.getLocation().distanceTo(look) - 0.4);
            end = look.add(pilotDir.normalize().scale(frontRadius));
        }

        // the camera stays outside the hull — tighten only when the hull is between the pivot and the camera
        double hullDistance = HullCollide.camera(pilot, look, end);
        if (hullDistance < end.distanceTo(look)) {
            // This keeps a 0.6 margin off the hull, again with a 0.5 floor.
            end = look.add(end.subtract(look).normalize().scale(Math.max(0.5, hullDistance - 0.6)));
        }

        // Mirror flips the camera: aim 180° around the ship and negate the pitch.
        float finalYaw = displayYaw;
        float finalPitch = displayPitch;
        if (view.isMirrored()) {
            // The mirrored position already sits in front of the ship, so turning 180° and
            // negating pitch makes it look back at the ship.
            finalYaw += 180F;
            finalPitch = -displayPitch;
        }
        return new Shot(end, finalYaw, finalPitch);
    }

    /** The jump-cinematic's influence on the camera, 0..1. */
    public static float cinema() {
        return cinema;
    }

    /** Spherical blend of two unit vectors, falling back to a lerp when they're near-parallel. */
    private static Vec3 slerp(Vec3 a, Vec3 b, float t) {
        // The dot product is clamped so rounding just past ±1 can't make acos return NaN.
        double dot = Mth.clamp(a.dot(b), -1.0, 1.0);
        double theta = Math.acos(dot);
        // Below 1e-3 rad, sin(theta) is near zero, so the slerp division would blow up.
        if (theta < 1e-3) return a.lerp(b, t).normalize();
        double sa = Math.sin(theta);
        return a.scale(Math.sin((1 - t) * theta) / sa).add(b.scale(Math.sin(t * theta) / sa));
    }

    /** Remaps {@code v} from [from, to] and eases it. */
    private static float smooth(float from, float to, float v) {
        // For example, with 0.45..0.95, v = 0.7 maps to 0.5 before easing.
        return Ui.easeInOut((v - from) / (to - from));
    }

    public record Shot(Vec3 position, float yaw, float pitch) {
    }
}
