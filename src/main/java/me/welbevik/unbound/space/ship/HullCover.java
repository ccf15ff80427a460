package me.welbevik.unbound.space.ship;

import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Lets a ship's hull take part of a blow aimed at the player riding it.
 * <p>
 * Only blows from a non-player attacker other than the ship itself are
 * covered; anything that bypasses invulnerability is not. Within a short
 * window after a covered blow, further hits only charge the hull for the
 * amount by which they exceed the last one.
 */
public final class HullCover {

	/** Fraction of a covered blow that the hull takes. */
	public static final float SHARE = 0.5F;

	/** Ticks after a covered blow during which further hits only charge their excess. */
	private static final int PAUSE = 10;

	private HullCover() {}

	/** The same damage type, credited to another entity. */
	public static DamageSource by(DamageSource source, Entity credit) {
		return new DamageSource(source.typeHolder(), credit);
	}

	/**
	 * Charge the hull for a blow against its rider. Returns whether the hull
	 * covered the blow.
	 */
	public static boolean takes(ServerPlayer player, ServerLevel level, DamageSource source, float amount) {
		Entity at = player.getVehicle();
		if (!(at instanceof ShipEntity ship) || amount <= 0) return false;

		// The blow is credited to the causing entity if there is one, else to the direct one, such
		// as a projectile.
		Entity credit = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
		if (credit == null || credit == ship || credit instanceof Player
				|| source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;

		if (player.isInvulnerableTo(level, source)) return false;

		ShipKit kit = ship.kit();
		// A wrecked hull, or one still assembling, covers nothing.
		if (kit.wrecked() || kit.assemblyTicks() > 0) return false;

		long now = level.getGameTime();
		float deepen = amount;
		// The window runs from the first covered blow and is not extended by later hits. A coverAt
		// ahead of the current time opens a new window.
		if (now - kit.coverAt < PAUSE && now >= kit.coverAt
				&& !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
			// Example: a 6 hit charges the hull 3. A 4 hit within the window is covered free, and
			// coverLast stays 6. A 9 hit then charges (9 - 6) * 0.5 = 1.5.
			if (amount <= kit.coverLast) return true;
			deepen = amount - kit.coverLast;
		} else {
			kit.coverAt = now;
		}
		kit.coverLast = amount;

		ShipUpkeep.damage(level, ship, deepen * SHARE);
		return true;
	}
}
