package me.welbevik.unbound.client.space;

import me.welbevik.unbound.network.PerchPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.space.belt.Perch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client side of perching (see {@link Perch}): asks the server to perch a still ship on a drift
 * rock, and carries the player along with the rock after they dismount onto it.
 */
public final class PerchClient {

    // Largest speed relative to the rock at which a perch request is sent.
    private static final double STILL = 0.3;

    /**
     * Starting 100 ticks back means the first request is never held by the 10-tick throttle.
     */
    private static long sentAt = -100;
    // The perched ship the player is seated in (its id), or -1, and the rock being ridden, or -1.
    private static int seatedShip = -1,
            rideRock = -1;
    /**
     * Last carried position in the rock's frame; each tick's position is compared to it to detect
     * a jump.
     */
    private static Vector3f rideLocal = new Vector3f();

    /** Last known instance of the ridden rock, used while it is not loaded. */
    private static @Nullable DriftRock rideRef;

    /** Consecutive ticks the rock has been unloaded or removed. */
    private static int missing;

    // Ticks a missing rock is still ridden before the carry ends.
    private static final int GONE = 100;

    /**
     * The rock the player is riding on foot, or {@code null}. A missing rock is kept for up to
     * {@link #GONE} ticks.
     */
    public static @Nullable DriftRock riding() {
        if (rideRock < 0) return null;
        return rideRef;
    }

    /**
     * Advance the carry one tick.
     */
    public static void tickPlayer() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Without a player or level all state is dropped, so a later world starts with no ride.
        if (player == null || mc.level == null) {
            seatedShip = -1;
            rideRock = -1;
            rideRef = null;
            return;
        }
        double gameTime = mc.level.getGameTime();

        // While seated, remember the ship if it is perched; nothing is carried.
        if (player.getVehicle() instanceof ShipEntity ship) {
            seatedShip = ship.perchRock() >= 0 ? ship.getId() : -1;
            rideRock = -1;
            rideRef = null;
            return;
        }
        if (seatedShip >= 0) {
            // Just left a perched ship: start riding its rock from the dismount point.
            if (mc.level.getEntity(seatedShip) instanceof ShipEntity ship && Perch.rock(ship) != null) {
                DriftRock last = Perch.rock(ship);
                Vec3 where = Perch.dismount(ship);
                if (where != null) {
                    rideRock = last.getId();
                    rideRef = last;
                    missing = 0;
                    rideLocal = Perch.local(last, where, gameTime);
                }
            }
            // Cleared even when no ride started, so a dismount is handled once.
            seatedShip = -1;
        }

        if (rideRock < 0) return;
        DriftRock rock = mc.level.getEntity(rideRock) instanceof DriftRock r && !r.isRemoved() ? r : null;
        if (rock != null) {
            missing = 0;
        } else {
            rock = rideRef;
            // Counts consecutive missing ticks only; with GONE at 100 the carry ends on the 101st.
            missing++;
        }
        if (rock == null || missing > GONE) {
            rideRock = -1;
            rideRef = null;
            return;
        }
        rideRef = rock;

        // The player's position in the rock's frame.
        Vector3f local = Perch.local(rock, player.position(), gameTime);

        // If the position jumped far from the last carried spot, continue from that spot with the
        // player's own motion, rotated into the rock's frame.
        Vec3 free = player.getDeltaMovement();
        double theta = rock.angle(gameTime);
        double cos = Math.cos(theta), sin = Math.sin(theta);
        // Standard 2D rotation of the world motion by the rock's angle, so it can be added to a
        // rock-frame position.
        float lx = (float)(free.x * cos - free.z * sin);
        float lz = (float)(free.x * sin + free.z * cos);
        float dx = local.x - rideLocal.x;
        float dz = local.z - rideLocal.z;
        // A squared offset above 1 means the player moved more than one block in the rock's frame
        // since last tick, e.g. dx 0.8 and dz 0.8 give 1.28.
        Vector3f predicted = dx * dx + dz * dz > 1
                ? new Vector3f(rideLocal.x + lx, local.y, rideLocal.z + lz) : local;

        // Off the rock's box: stop carrying.
        float half = rock.getBbWidth() * 0.5f;
        float height = rock.boxHeight();
        if (Math.abs(predicted.x) > half + 0.6f || Math.abs(predicted.z) > half + 0.6f
                || predicted.y > height + 1.6f) {
            rideRock = -1;
            rideRef = null;
            return;
        }

        // Keep the player standing on top of the rock.
        if (predicted.y < height + 0.02f) {
            predicted.y = height + 0.02f;
            player.setOnGround(true);
            // Only downward motion is cancelled; the player can still jump off the rock.
            player.setDeltaMovement(free.x, Math.max(0, free.y), free.z);
        }
        player.setPos(Perch.at(rock, predicted, gameTime));
        // Carried moves would otherwise add up as fall distance.
        player.resetFallDistance();
        rideLocal = predicted;
    }

    /** Ask the server to perch the piloted ship when it rests still against a rock. */
    static void tick(ShipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        if (!ShipHud.piloting(ship) || ship.perchRock() >= 0 || ship.jumping() || !ship.inSpace()) return;
        if (mc.player == null) return;
        long gameTime = ship.level().getGameTime();
        // At most one request per 10 ticks. The second test lets a request through when game time
        // is now below the last send.
        if (gameTime - sentAt < 10 && gameTime >= sentAt) return;

        // No request while the pilot presses jump or forward.
        Input input = ShipControls.input(mc.player);
        if (input.jump() || input.forward()) return;

        Perch.Seat seat = Perch.seat(ship, gameTime);
        if (seat == null) return;

        // Only when the ship moves along with the rock.
        if (ship.getDeltaMovement().subtract(Perch.motion(seat.rock(), ship.position(), gameTime)).length()
                > STILL) return;

        Vector3f local = Perch.local(seat.rock(), seat.point(), gameTime);
        // Yaw is sent relative to the rock: the ship's yaw plus the rock's current angle in
        // degrees.
        float yaw = ship.getYRot() + (float) Math.toDegrees(seat.rock().angle(gameTime));
        Services.NETWORK.sendToServer(new PerchPayload(seat.rock().getId(), local.x, local.y, local.z, yaw));
        sentAt = gameTime;
    }
}
