package me.welbevik.unbound.space.ship;

import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the chunks ahead of a fast ship loaded.
 */
public final class CourseTickets {

    private CourseTickets() {}

    /** Below this horizontal speed, in blocks a tick, nothing is requested. */
    private static final double FAST = 3.0;

    /** Ticks of travel to look ahead, nearest first. */
    private static final int[] LEADS = {20, 40};

    public static void ahead(ServerLevel level, ShipEntity ship) {
        // every fifth tick, spread over ships by their id
        if ((level.getGameTime() + ship.getId()) % 5 != 0) return;
        Vec3 motion = ship.getDeltaMovement();
        // Speeds are compared squared, so below 3 blocks a tick nothing is requested.
        if (motion.horizontalDistanceSqr() < FAST * FAST) return;

        for (int lead : LEADS) {
            // Flooring before the shift keeps negative coordinates right: x = -1 falls in chunk
            // -1.
            int cx = Mth.floor(ship.getX() + motion.x * lead) >> 4;
            int cz = Mth.floor(ship.getZ() + motion.z * lead) >> 4;
            // Chunks outside the valid range and chunks that are already loaded are not ticketed.
            if (!ChunkPos.isValid(cx, cz) || level.getChunkSource().getChunkNow(cx, cz) != null) continue;

            // short-lived ticket; radius 1 loads the 3x3 around the chunk
            level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, new ChunkPos(cx, cz), 1);
        }
    }
}
