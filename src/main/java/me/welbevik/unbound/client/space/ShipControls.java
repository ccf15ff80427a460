package me.welbevik.unbound.client.space;

import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Autopilot rides the controls instead of overriding movement: while a target is set and still beyond the
 * arrival radius, forward (and sprint when boosting) read as held, and the look is turned onto the bearing
 * each tick.
 */
public final class ShipControls {
    private ShipControls() {}

    private static @Nullable Vec3 target;
    private static boolean boost;

    /** Arrival radius in blocks — inside it the autopilot stops forcing thrust. */
    private static double arrive = 8.0;

    /** Builds the pilot's input. EMPTY for anyone but the local player; the held keys untouched without a target. */
    public static Input input(Player pilot) {
        LocalPlayer me = Minecraft.getInstance().player;
        // Other players riding the same ship get no input from this client.
        if (me == null || pilot != me) return Input.EMPTY;
        Input held = me.input.keyPresses;
        if (target == null || !(me.getVehicle() instanceof ShipEntity ship)) return held;
        // past the arrival radius forward (and sprint when boosting) are forced; inside it only held keys count
        boolean far = ship.position().distanceTo(target) > arrive;
        // Only forward and sprint are ever forced. Backward, strafing, jump and shift always pass
        // through from the keyboard.
        return new Input(far || held.forward(), held.backward(), held.left(),
                held.right(), held.jump(), held.shift(), (far && boost) || held.sprint());
    }

    /**
     * Passing a null target turns autopilot off. boost and arrive are still stored.
     */
    public static void steer(@Nullable Vec3 target, boolean boost, double arrive) {
        ShipControls.target = target;
        ShipControls.boost = boost;
        ShipControls.arrive = arrive;
    }

    /** null = no autopilot target. */
    public static @Nullable Vec3 target() {
        return target;
    }

    /** Turns the pilot's look toward the target by up to 6° per tick. */
    static void tick(ShipEntity ship) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (target == null || me == null || me.getVehicle() != ship) return;
        Vec3 want = target.subtract(ship.position());
        // Within 0.001 blocks of the target there's no meaningful bearing, so the look is left
        // alone.
        if (want.lengthSqr() < 1.0E-6) return;
        float yaw = (float) (Mth.atan2(-want.x, want.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(want.y, Math.sqrt(want.x * want.x + want.z * want.z)) * Mth.RAD_TO_DEG);
        // Yaw uses approachDegrees to turn the short way across ±180°. Pitch never wraps, so a
        // plain approach is used.
        me.setYRot(Mth.approachDegrees(me.getYRot(), yaw, 6.0F));
        me.setXRot(Mth.approach(me.getXRot(), pitch, 6.0F));
    }
}
