package me.welbevik.unbound.client.event;

import me.welbevik.unbound.client.flight.FlightCamera;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.inner.Moonquake;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Client effects for the inner planets' events: the moonquake's tremor.
 */
public final class InnerPlanetsClient {

    private InnerPlanetsClient() {}

    /** The moonquake tremor as an offset {dx, dy} for this frame, weaker off the ground.
     * Null with no level or player, during observation or the flight camera, while
     * paused, or with no active moonquake. */
    public static float @Nullable [] tremor(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        // The player must be free to move and unpaused for the tremor to apply.
        if (level == null || player == null || Observation.active() || FlightCamera.active() || minecraft.isPaused())
            return null;
        Events.Active active = Events.find(level, "moonquake");
        if (active == null) return null;
        long now = level.getGameTime();
        float strength = active.strength(now);
        if (strength <= 0f) return null;
        // Shock is interpolated between this tick and the next, so the shake stays smooth between
        // ticks.
        float shock = Mth.lerp(partialTick, Moonquake.shock(active.start(), now), Moonquake.shock(active.start(), now + 1));
        float damp = strength * (player.onGround() ? 1f : 0.3f); // weaker while airborne
        // On the ground at full strength, severity runs from 0.25 with no shock to 1.65 at shock
        // 1.
        float severity = damp * (0.25f + 1.4f * shock);
        float t = (now - active.start()) + partialTick;
        // Two sines at unrelated frequencies keep the shake from looking periodic. The peak offset
        // is 1.6 times severity, and y is scaled by 0.8.
        float px = (Mth.sin(t * 1.9f) + 0.6f * Mth.sin(t * 3.7f + 1.1f)) * severity;
        float py = (Mth.sin(t * 2.3f + 0.4f) + 0.6f * Mth.sin(t * 4.1f)) * severity * 0.8f;
        return new float[]{px, py};
    }
}
