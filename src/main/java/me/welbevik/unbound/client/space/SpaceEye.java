package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The client-side answer to which sky is above you: the deck view, a moon's surface, or space itself.
 */
public final class SpaceEye {
    private SpaceEye() {}

    /**
     * The dimension whose sky is currently overhead, or null when there is none.
     */
    
    public static @Nullable ResourceKey<Level> space(@Nullable ClientLevel level) {
        if (level == null) return null;
        // The deck view wins over a moon, and a moon wins over the level's own dimension.
        if (DeckView.active(level)) return DeckView.space();
        // on a moon the system's sky shows, unless submerged
        if (MoonSky.active(level)) return MoonSky.submerged() ? null : MoonSky.space(level);
        return SpaceMap.isSpace(level) ? level.dimension() : null;
    }

    /** The rotation the sky should carry this frame: unchanged normally, turned on a moon or in the deck view. */
    public static Matrix4f orient(Matrix4f base) {
        // JOML's mul changes base in place and returns it. Here the deck view is checked before a
        // moon.
        if (DeckView.active()) return base.mul(DeckView.skyRotation(partial()));
        if (MoonSky.active()) return base.mul(MoonSky.rotation());
        return base;
    }

    /** The direction as space sees it (see {@link #orient}). */
    public static Vector3f toSpace(Vector3f point) {
        if (DeckView.active()) return DeckView.toSpace(point, partial());
        if (MoonSky.active()) return MoonSky.toSpace(point);
        return point;
    }

    private static float partial() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * The eye in the overhead sky: the deck view's or the moon's eye when active, otherwise the render camera
     * shifted by the current jump.
     */
    public static Vec3 position() {
        var mc = Minecraft.getInstance();
        if (DeckView.active()) return DeckView.eye(partial());
        if (MoonSky.active()) return MoonSky.eye();
        // The jump shift is only added for the plain camera, not for the deck or moon eyes.
        return mc.gameRenderer.mainCamera().position().add(jumpShift(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
    }

    /**
     * The camera's shift for this frame while the ridden ship jumps: an eased share of the way from the jump's
     * start to its arrival, or zero when not jumping or the ship has moved away from the start.
     */
    public static Vec3 jumpShift(float partial) {
        final var rider = Minecraft.getInstance().player;
        if (rider == null || !(rider.getVehicle() instanceof ShipEntity seat) || !seat.jumping()) return Vec3.ZERO;
        final var from = seat.jumpFrom();
        final var to = seat.jumpArrival();
        // Once the ship is more than 64 units from the start it has already moved, so no extra
        // shift is added.
        if (to == null || seat.position().distanceTo(from) > 64) return Vec3.ZERO;
        var t = seat.jumpProgress(partial);
        t = (t * t * (3 - 2 * t));   // the trip slow out of the gate and easing into home
        // Mixes 35% of a second smoothstep into the first, keeping 0 and 1 fixed. t = 0.25 gives
        // about 0.12, and t = 0.5 gives 0.5.
        return to.subtract(from).scale(Mth.lerp(0.35f, t, t * t * (3 - 2 * t)));
    }
}
