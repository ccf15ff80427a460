package me.welbevik.unbound.space.combat;

import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Something that reacts to being hit by a ship's weapons.
 */
public interface ShipTarget {
	/**
	 * A shot from {@code ship}, fired by {@code shooter}, hit this for {@code damage} at
	 * {@code point}.
	 */
	void shipHit(ServerLevel level, ShipEntity ship, ServerPlayer shooter, float damage, Vec3 point);
}
