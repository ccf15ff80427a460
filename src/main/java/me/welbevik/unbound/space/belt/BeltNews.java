package me.welbevik.unbound.space.belt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.network.BeltFieldsPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which fields a pilot should see, kept fresh under them.
 *
 * Every second the fields near the player are found again and, when the set has changed, sent to the client.
 * Every other pass, drifting rocks are seeded around the field the player is in.
 */
public final class BeltNews {

    /**
     * Static helpers only; never instantiated.
     */
    private BeltNews() {
    }

    /** How far from the player a field's nearest edge may be for it to be sent. */
    private static final double RANGE = 2600.0;

    /**
     * The sorted field keys last sent, per player; entries are dropped by forget or on leaving the
     * system.
     */
    private static final Map<UUID, long[]> SENT = new ConcurrentHashMap<>();

    public static void tick(ServerPlayer player) {
        // Once a second, offset to tick 7 of every 20.
        if (player.tickCount % 20 != 7) {
            return;
        }
        UUID id = player.getUUID();
        if (!SpaceMap.SOLAR_SYSTEM.equals(player.level().dimension())) {
            // Outside the system, clear whatever fields the client was sent.
            if (SENT.remove(id) != null) {
                send(player, List.of());
            }
            return;
        }
        AsteroidField belt = AsteroidField.of(player.level());
        List<AsteroidField.Field> near = new ArrayList<>();
        // Search wider than the range, then keep the fields whose nearest edge is within it.
        for (AsteroidField.Field field : belt.fieldsNear(player.getX(), player.getZ(), 3400.0)) {
            // Distance to the field's edge, negative inside it. Centre 3000 away with radius 500
            // gives 2500, which is kept.
            if (Math.hypot(field.x() - player.getX(), field.z() - player.getZ()) - field.radius() < RANGE) {
                near.add(field);
            }
        }
        // Every 40 ticks at offset 7, so every other pass above.
        if (player.tickCount % 40 == 7 && player.level() instanceof ServerLevel level) {
            // Seed drifting rocks around the field whose centre is relatively closest, if the player is in it.
            AsteroidField.Field under = null;
            double best = Double.MAX_VALUE;
            for (AsteroidField.Field field : near) {
                double from = Math.sqrt(Math.pow(field.x() - player.getX(), 2) + Math.pow(field.z() - player.getZ(), 2));
                // Distance as a share of the radius; slightly past the edge still counts.
                if (from / field.radius() < 1.2 && from / field.radius() < best) {
                    best = from / field.radius();
                    under = field;
                }
            }
            if (under != null) {
                DriftRocks.around(player, level, under);
            }
        }
        // Sorted so a change in order alone does not trigger a resend.
        long[] keys = near.stream().mapToLong(AsteroidField.Field::key).sorted().toArray();
        long[] sent = SENT.get(id);
        if (sent != null && Arrays.equals(sent, keys)) {
            return;
        }
        // Only a changed set goes on the wire; the first set is always sent, even when empty.
        SENT.put(id, keys);
        List<BeltFieldsPayload.Patch> patches = new ArrayList<>();
        for (AsteroidField.Field field : near) {
            patches.add(new BeltFieldsPayload.Patch(
                    (float) field.x(), (float) field.y(), (float) field.z(),
                    (float) field.radius(), (float) field.thick(),
                    (float) field.driftX(), (float) field.driftY(), (float) field.driftZ(),
                    field.main().ordinal()));
        }
        send(player, patches);
    }

    private static void send(ServerPlayer player, List<BeltFieldsPayload.Patch> patches) {
        if (Services.NETWORK.canSend(player, BeltFieldsPayload.TYPE)) {
            Services.NETWORK.sendToPlayer(player, new BeltFieldsPayload(patches));
        }
    }

    /**
     * Dropping the entry makes the next pass in the system send the full set again.
     */
    public static void forget(ServerPlayer player) {
        SENT.remove(player.getUUID());
    }
}
