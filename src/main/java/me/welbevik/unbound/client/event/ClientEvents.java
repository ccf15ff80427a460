package me.welbevik.unbound.client.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.network.WorldEventsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What the server says is running, and which of those this client has already bannered or claimed.
 */
public final class ClientEvents {

    /**
     * Keys are "id/start", so each run of an event is remembered separately.
     */
    private static final Set<String> SHOWN = new HashSet<>();
    private static final Set<String> CLAIMED = new HashSet<>();
    private static @Nullable Level lastLevel;

    /**
     * Drops the remembered level unless it is the given one, so the next payload starts its records over.
     */
    public static void forgetWorld(Object key) {
        // Compared by identity. Passing the remembered level keeps the records; anything else
        // clears them on the next set.
        if (lastLevel != key) lastLevel = null;
    }

    private ClientEvents() {
    }

    /** Replaces the running events with the server's list. */
    public static void set(WorldEventsPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        /* A new level starts the banner and claim records over. */
        if (level != lastLevel) {
            SHOWN.clear();
            CLAIMED.clear();
            lastLevel = level;
        }

        List<Events.Active> active = new ArrayList<>();
        for (WorldEventsPayload.Entry entry : payload.entries()) {
            WorldEvent event = Events.get(entry.id());
            // Unknown ids are neither published as active nor bannered.
            if (event == null) continue; // unknown event id

            active.add(new Events.Active(event, entry.start(), entry.end()));

            /* One banner per event run - keyed by start too, so an event that comes back around
             * gets announced again. */
            String key = entry.id() + "/" + entry.start();
            // Set.add is false for a key seen before. For example, id "x" starting at 1200 gives
            // the key "x/1200" and is bannered once.
            if (SHOWN.add(key)) {
                EventBanner.show(event);
                ModCommon.LOGGER.debug("The event {} is on: {}..{}, now {}",
                        entry.id(), entry.start(), entry.end(), level.getGameTime());
            }
        }
        // The published list holds every known entry of this payload, so events left out of it are
        // no longer active.
        Events.publish(level, active);
    }

    /** Whether the event is running in the current level. */
    public static boolean active(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && Events.isActive(level, id);
    }

    public static float strength(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        // 0 when there is no level, as for an event that is not running.
        return level == null ? 0 : Events.strength(level, id);
    }

    /**
     * Claims the running event once per run.
     *
     * @return true if it was running and not yet claimed during this run
     */
    public static boolean claim(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        Events.Active active = level == null ? null : Events.find(level, id);
        if (active == null) return false;

        String key = id + "/" + active.start();
        // The first call in a run returns true and later ones false. A new start time makes a new
        // key.
        return CLAIMED.add(key);
    }

    /** Progress through the running event, or 0 if it isn't running. */
    public static float progress(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        Events.Active active = level == null ? null : Events.find(level, id);
        // level cannot be null here, because active is only found with a level.
        return active == null ? 0 : active.progress(level.getGameTime());
    }
}
