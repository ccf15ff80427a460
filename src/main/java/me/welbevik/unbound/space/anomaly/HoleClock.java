package me.welbevik.unbound.space.anomaly;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Counts how many seconds each player's clock falls behind from time
 * dilation near Planet Nine, and pays out the reached marks when the
 * player comes back.
 */
final class HoleClock {
    private HoleClock() {
    }

    private static final int[] MARKS = {10, 30, 60}, DUST = {2, 4, 8};

    /**
     * Weak keys let entries for discarded player objects drop out. forget removes them explicitly.
     */
    private static final Map<ServerPlayer, double[]> BEHIND
            = new WeakHashMap<>();

    static void second(ServerPlayer p, Vec3 c) {
        // With a dilation of 0.7, each second puts the clock 0.3 s behind.
        add(p, 1 - PlanetNine.dilation(c));
    }

    static void add(ServerPlayer p, double s) {
        BEHIND.computeIfAbsent(p, k -> new double[1])[0] += s;
    }

    static void back(ServerPlayer p, Vec3 c) {
        // Removing the entry means each trip is paid once. Under one second behind, nothing is
        // paid and no cue is sent.
        var behind = BEHIND.remove(p);
        if (behind == null || behind[0] < 1) return;
        // next is the lowest mark not reached on this trip and not earned before
        var anomaly = Anomaly.PLANET_NINE;
        int dust = 0, next = 0;
        for (int i = 0; i < MARKS.length; i++) {
            String key = anomaly.deedKey("younger/" + MARKS[i]);
            if (behind[0] >= MARKS[i]) {
                // Stardust is added only when grant returns true. For example, 35 s behind with no
                // earlier marks pays 2 + 4 = 6, and next becomes 60.
                if (ProgressManager.grant(p, key)) dust += DUST[i];
            } else if (next == 0 && !ProgressManager.of(p).has(key))
                next = MARKS[i];
        }
        Anomalies.give(p, ModItems.STARDUST.get(), dust);
        Anomalies.send(p, new AnomalyCuePayload(AnomalyCuePayload.Kind.WELL,
                anomaly.id(), c.x, c.y, c.z, dust, next, 0, (float) behind[0],
                ItemStack.EMPTY));
    }

    static void forget(ServerPlayer p) {
        BEHIND.remove(p);
    }
}
