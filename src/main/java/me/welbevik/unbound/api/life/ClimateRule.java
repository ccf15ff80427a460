package me.welbevik.unbound.api.life;

import net.minecraft.server.level.ServerPlayer;

/**
 * A place's climate as an addon reports it.
 */
@FunctionalInterface
public interface ClimateRule {
    /**
     * Called with the heat ClimatePlaces hands to addon rules; the result's heat and share are
     * copied out.
     */
    LocalClimate at(ServerPlayer player, float hereDay);
}
