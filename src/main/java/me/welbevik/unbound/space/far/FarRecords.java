package me.welbevik.unbound.space.far;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Far place records in a player's progress, learned by observing a place
 * through the telescope.
 */
public final class FarRecords {

	public static final String UNDERSIDE = "ringwright/warp";

	private FarRecords() {}

	public static boolean known(ServerPlayer player, FarPlace place) {
		return ProgressManager.of(player).has(place.record());
	}

	/** Grants the place's record with a message and sounds; false if already known or not granted. */
	public static boolean learn(ServerPlayer player, FarPlace place) {
		// Known records and failed grants return false with no message or sound.
		if (known(player, place) || !ProgressManager.grant(player, place.record())) return false;
		player.sendSystemMessage(place.road().text("record", place.name()));
		player.level().playSound(null, player.blockPosition(), ModSounds.of("act.far.record"), SoundSource.PLAYERS, 1.0f, 0.6f);
		player.level().playSound(null, player.blockPosition(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1.0f, 0.5f);
		return true;
	}

	/**
	 * Records an observed place, if the player is in an observing session and
	 * the road accepts the session.
	 */
	public static void observe(ServerPlayer player, String id) {
		FarPlace place = FarPlaces.byId(id);
		ObservingSession session = ProgressManager.session(player);
		// Nothing happens for an unknown id, when there is no observing session, or when the
		// record is already known.
		if (place == null || session == null || known(player, place)) return;
		// The road decides whether this session counts for a record.
		if (!place.road().records(player, session)) return;
		// Whether the grant succeeded is not reported to the caller.
		learn(player, place);
	}
}
