// Stand-in for Minecraft's net.minecraft.world.entity.EntitySelector: common entity filters.
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public final class EntitySelector {
    public static final Predicate<Entity> NO_SPECTATORS = entity -> !entity.isSpectator();
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR =
            entity -> !(entity instanceof Player player && (player.isSpectator() || player.isCreative()));
}
