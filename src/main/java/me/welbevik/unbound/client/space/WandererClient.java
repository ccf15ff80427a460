package me.welbevik.unbound.client.space;

import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.small.Wanderer;

import net.minecraft.client.Minecraft;

/** Refreshes the wanderer from the pass time once a second, on multiplayer clients only. */
public final class WandererClient {

    private WandererClient() { }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Runs only on clients of a remote server.
        if (mc.level == null || mc.hasSingleplayerServer()) return;
        // Every 20 game ticks, once a second at the normal tick rate.
        if (mc.level.getGameTime() % 20 == 0) Wanderer.refresh(Passes.time(mc.level));
    }
}
