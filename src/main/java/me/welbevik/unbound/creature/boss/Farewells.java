package me.welbevik.unbound.creature.boss;

import java.util.Map;

import me.welbevik.unbound.moment.Moments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The moment played when a boss dies: boss kind id to moment id. Bosses without an entry play none. */
public final class Farewells {

    private static final Map<String, String> MOMENTS = Map.of("last_giant", "crucible/rest", "spinner", "loom/fall", "starless", "starless/fall");

    private Farewells() {
    }

    /**
     * killer may be null and is handed to the moment as it is. The moment is placed 0.1 above the
     * boss's feet, in its current phase colour.
     */
    static void play(ServerLevel level, BossCreature boss, @Nullable ServerPlayer killer) {
        String moment = MOMENTS.get(boss.kind().id());
        if (moment == null) return;
        // the moment faces the boss's own yaw
        Moments.play(level, moment, new Vec3(boss.getX(), boss.getY() + 0.1, boss.getZ()),
                boss.phaseColor(), boss.getYRot(), null, killer, 0);
    }
}
