package me.welbevik.unbound.mc.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelHeightAccessor;

/**
 * Read-only level accessors.
 */
public final class Levels {
    private Levels() {}

    /** Lowest valid block Y of this level. */
    public static int minY(LevelHeightAccessor view) {
        return view.getMinY();
    }

    /** Highest valid block Y (inclusive). */
    public static int maxY(LevelHeightAccessor view) {
        return view.getMaxY();
    }

    /** The server level a player is currently in. */
    public static ServerLevel of(ServerPlayer player) {
        // Returns the level the player is in at call time. A later dimension change makes an
        // earlier result stale.
        return player.serverLevel();
    }
}
