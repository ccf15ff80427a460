/*
 * Lets the pilot of a ship spend one item to start ballast through Anomalies.ballast, lasting
 * TICKS game ticks. It then plays a sound at the ship and sends the player a BALLAST cue naming
 * the dark cloud. The client side only reports success, and the state change, item use and
 * feedback all happen on the server.
 */
package me.welbevik.unbound.space.anomaly;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The dark cloud's ballast: used by a ship's pilot, it sets ballast on the
 * ship for TICKS ticks. While one is on, another is refused.
 */
public class AnomalyBallastItem extends DescribedItem {

	/**
	 * 30 * 60 = 1800 ticks, which is ninety seconds at 20 ticks per second. The cue also carries
	 * this value as a float.
	 */
	public static final int TICKS = 30 * 60;

	public AnomalyBallastItem(Item.Properties properties) { super(properties); }

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Passengers and players on foot get PASS, which leaves the use to other handlers.
		if (!(player.getVehicle() instanceof ShipEntity ship)
				|| ship.pilot() != player) return InteractionResult.PASS;
		if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}
		// On refusal nothing is consumed, and the player gets a denial notice.
		if (!Anomalies.ballast(ship, level.getGameTime(), TICKS)) {
			Notice.send(sp, Notice.Kind.DENY, Anomalies.message("ballast_on"));
			return InteractionResult.FAIL;
		}
		ItemStack stack = player.getItemInHand(hand);
		// Spent only after the ballast has been accepted. Players with instabuild keep the stack.
		if (!player.getAbilities().instabuild) stack.shrink(1);
		Vec3 at = ship.position();
		server.playSound(null, at.x, at.y, at.z, ModSounds.of("act.anomaly.ballast"),
				SoundSource.PLAYERS, 0.8F, 0.5F);
		Anomalies.send(sp, AnomalyCuePayload.of(AnomalyCuePayload.Kind.BALLAST,
				Anomaly.DARK_CLOUD.id(), at.x, at.y, at.z, (float) TICKS));
		return InteractionResult.SUCCESS;
	}
}
