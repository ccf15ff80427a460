package me.welbevik.unbound.space.far;

import java.util.UUID;

import me.welbevik.unbound.sky.SkyFrame;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A far place along a road. Its centre lies on the x axis at its index
 * times the spacing; arrival and gaze are offsets from that centre.
 *
 * @param index      the position along the x axis, in multiples of the spacing
 * @param azimuth    where the place stands in the sky
 * @param altitude
 * @param arrival    the arrival point, relative to the centre
 * @param gaze       the point looked at on arrival, relative to the centre
 * @param radius     the rim around the centre, in blocks
 */
public record FarPlace(
		FarRoad road,
		String id,
		int index,
		float distance,
		int tier,
		int tint,
		float azimuth,
		float altitude,
		Vec3 arrival,
		Vec3 gaze,
		double radius,
		float fare
) {

	public static final float FIRST_FARE = 0.75f;

	/** The centre of the place: its index times the spacing along the x axis. */
	public Vec3 center() {
		// Example: index 3 puts the centre at x 3,000,000.
		return new Vec3(index * FarPlaces.SPACING, 0.0, 0.0);
	}

	/** The place's direction in the sky. */
	public Vec3 direction() {
		// The sky frame's float vector is widened to a Vec3.
		Vector3f d = SkyFrame.direction(azimuth, altitude);
		return new Vec3(d.x(), d.y(), d.z());
	}

	public Component name() {
		return Component.translatable("space.unbound.far.place." + id);
	}

	/** The progress key, {@code nav/<id>}. */
	public String record() {
		return "nav/" + id;
	}

	/** The progress key marking a visit, as the road defines it. */
	public String visited() {
		return road.visited(this);
	}

	/**
	 * The player's arrival point: the place's arrival, spread by up to 28 blocks
	 * horizontally and 10 vertically from bits of the player's UUID.
	 */
	public Vec3 arrival(UUID player) {
		// The three low bytes of the UUID each map from 0..255 to -1..+1. Byte 0 gives -28 blocks,
		// 255 gives +28, and 128 about +0.11. The same UUID always lands on the same point.
		long h = player.getLeastSignificantBits();
		Vec3 spread = new Vec3(
				(((h & 0xFFL) - 127.5) / 127.5) * 28.0,
				(((h >> 8 & 0xFFL) - 127.5) / 127.5) * 10.0,
				(((h >> 16 & 0xFFL) - 127.5) / 127.5) * 28.0
		);
		return center().add(arrival).add(spread);
	}

	/** The direction from the player's arrival point to the gaze point. */
	public Vec3 heading(UUID player) {
		// The start is per player, so each player's heading differs slightly.
		return center().add(gaze).subtract(arrival(player)).normalize();
	}
}
