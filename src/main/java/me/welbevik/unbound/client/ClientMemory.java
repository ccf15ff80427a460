package me.welbevik.unbound.client;

import java.lang.ref.WeakReference;

import me.welbevik.unbound.client.event.ClientEvents;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.ShipFlight;
import me.welbevik.unbound.client.space.SpaceSky;
import me.welbevik.unbound.client.space.anomaly.AnomalyFlight;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.comet.CometFlight;
import me.welbevik.unbound.client.space.far.DeepPlaceFlight;
import me.welbevik.unbound.client.space.far.WeaveFlight;
import me.welbevik.unbound.client.space.stellar.DeepFlight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Lets client caches drop what they kept for levels that are no longer shown.
 * <p>It watches the level the game is showing on the client tick; once the same
 * level has been shown for {@link #GRACE} ticks, it tells each registered cache
 * which level is current so the cache can forget the others.
 */
public final class ClientMemory {

    /** Ticks the shown level must stay the same before the caches are told. */
    private static final int GRACE = 200;

    /** The level last seen and for how many ticks it has been the shown one. */
    private static WeakReference<ClientLevel> seen = new WeakReference<>(null);
    private static int since;

    private ClientMemory() {}

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Levels are compared by identity. A collected level reads as null, so a new level or a
        // switch to no level restarts the count.
        if (level != seen.get()) {
            seen = new WeakReference<>(level);
            since = 0;
        }
        // Once the caches have been told, nothing happens until the shown level changes again.
        if (since >= GRACE) return;
        // The caches fire exactly once, on the 200th tick of an unchanged level. The level may be
        // null then, and each cache is told null.
        if (++since < GRACE) return;
        DeepFlight.forgetWorld(level);
        DeepPlaceFlight.forgetWorld(level);
        WeaveFlight.forgetWorld(level);
        AnomalyFlight.forgetWorld(level);
        CometFlight.forgetWorld(level);
        CockpitView.forgetWorld(level);
        ShipFlight.forgetWorld(level);
        FlightFx.forgetWorld(level);
        ClientEvents.forgetWorld(level);
        SpaceSky.forgetWorld(level);
    }
}
