package me.welbevik.unbound.client.space;

import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Darkens the sky and fog as a ship climbs toward space.
 */
public final class ShipSky {

    /** Offset from the level's top where the fade starts. */
    private static final float START = -140;
    /** The fade's start in worlds with clouds. */
    private static final float CLOUD_START = -30;

    private ShipSky() {
    }

    /** 0 below the fade's start, 1 at the exit height, smoothly ramped between. */
    public static float altitude(ClientLevel level, double y) {
        // Levels with no route to space never fade.
        if (!ShipTravel.leadsToSpace(level)) return 0;
        float exit = ShipTravel.exitHeight(level);
        World world = Worlds.of(level.dimension());
        // With clouds, the fade starts 30 below the top instead of 140.
        float floor = level.getMaxY() + (world != null && world.clouds() ? CLOUD_START : START);
        float t = Mth.clamp((float) ((y - floor) / (exit - floor)), 0, 1);
        // Smoothstep: t = 0.25 gives about 0.156, and t = 0.5 gives 0.5. It rises gently at both
        // ends.
        return t * t * (3 - 2 * t);
    }

    /** No dark disc in space; elsewhere the sky dims and the stars show as a ship climbs. */
    public static void adjust(ClientLevel level, Camera camera, SkyRenderState state) {
        if (SpaceMap.isSpace(level)) {
            state.shouldRenderDarkDisc = false;
            return;
        }
        var mc = Minecraft.getInstance();
        if (!(mc.player != null && mc.player.getVehicle() instanceof ShipEntity)) return;
        if (state.skyColor == null) return;
        float ramp = altitude(level, camera.position().y);
        if (ramp <= 0) return;
        // Works on a copy scaled by 1 − ramp, so the sky is black at the exit height.
        state.skyColor = new Vector3f(state.skyColor).mul(1 - ramp);
        // Stars are only ever brightened, never dimmed below their current value.
        state.starBrightness = Math.max(state.starBrightness, ramp);
    }

    /** The fog turns dark blue as a ship climbs. */
    public static void fog(ClientLevel level, Camera camera, FogData data) {
        var mc = Minecraft.getInstance();
        if (!(mc.player != null && mc.player.getVehicle() instanceof ShipEntity)) return;
        if (SpaceMap.isSpace(level)) return;
        float ramp = altitude(level, camera.position().y);
        if (ramp <= 0) return;
        // At most 90% of the way toward dark blue, so some of the original fog colour always
        // remains.
        ramp *= 0.9f;
        data.color.set(
            Mth.lerp(ramp, data.color.x(), 0.02f),
            Mth.lerp(ramp, data.color.y(), 0.035f),
            Mth.lerp(ramp, data.color.z(), 0.1f),
            data.color.w());
    }
}
