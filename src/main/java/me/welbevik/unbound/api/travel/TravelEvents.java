/*
 * Three travel events and their listener shapes. A launch carries the origin, target and craft. A
 * landing carries the target, a nullable position and an above flag. A ship move carries the ship,
 * an optional passenger, both server levels and the ShipLeg for the kind of move.
 */
package me.welbevik.unbound.api.travel;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * What travel reports back.
 */
public final class TravelEvents {
    private TravelEvents() {
    }

    public static final Event<Launch> LAUNCH = new Event<>();

    /**
     * A landing; {@code pos} may be {@code null}.
     */
    public static final Event<Landing> LANDING = new Event<>();

    public static final Event<ShipTravel> SHIP_TRAVEL = new Event<>();

    @FunctionalInterface
    public interface Launch {
        void onLaunch(ServerPlayer player, Destination from, Destination to, Craft craft);
    }

    @FunctionalInterface
    public interface Landing {
        void onLanding(ServerPlayer player, Destination to, @Nullable BlockPos pos, boolean above);
    }

    @FunctionalInterface
    public interface ShipTravel {
        void onShipTravel(Entity ship, @Nullable ServerPlayer passenger, ServerLevel from,
                          ServerLevel to, ShipLeg leg);
    }

    /**
     * Tells ship travel listeners which kind of move fired the event.
     */
    public enum ShipLeg {
        LEAVE_WORLD,
        ENTER_WORLD,
        JUMP,
        FAR_ROAD,
        STAR_JUMP
    }
}
