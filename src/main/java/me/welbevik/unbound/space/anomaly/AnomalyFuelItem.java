/*
 * Adds fuel, and optionally hull, to the ship the user rides, whether or not the user is its
 * pilot. The gain is a fixed amount plus a number of jumps priced by ShipStats.jumpCost for the
 * ship's form, and the total is clamped to the tank. After that the item is spent, two sounds play
 * and Anomalies.cueEnergy sends a cue. All of the work runs on the server only.
 */
package me.welbevik.unbound.space.anomaly;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipStats;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Refuels the ridden ship, and optionally repairs its hull. Refused when
 * the tank is full and there is no hull to mend.
 */
public class AnomalyFuelItem extends DescribedItem {

	/** Jumps' worth of fuel, in drive-jump costs of the riding hull. */
	private final float jumps;
	/** Fuel units, directly. */
	private final float fuel;
	/** Fractions of the riding hull's integrity. */
	private final float hull;

	public AnomalyFuelItem(Item.Properties properties, float jumps, float fuel, float hull) {
		super(properties);
		this.jumps = jumps;
		this.fuel = fuel;
		this.hull = hull;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!(player.getVehicle() instanceof ShipEntity ship)) {
			return InteractionResult.PASS;
		}
		if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}
		// The tank is counted in thousands: a form tank of 2 caps fuel at 2000 units.
		float cap = ship.form().tank() * 1000.0F;
		// With fuel 0, jumps 1.5 and a jump cost of 200, gain is 0 + 1.5 * 200 = 300.
		float gain = fuel + jumps * ShipStats.jumpCost(ship.form(), ship.form().jump());
		// The 0.01 margin counts a hull within a hundredth of its maximum as whole, so float
		// rounding alone cannot make the item usable.
		boolean wantsHull = hull > 0 && ship.hull() < ship.form().hull() - 0.01F;
		// A tank within one unit of cap likewise counts as full. The item is refused only when no
		// hull repair is wanted either, and a refusal spends nothing.
		if (ship.kit().fuel() >= cap - 1 && !wantsHull) {
			Notice.send(sp, Notice.Kind.DENY, Anomalies.message("full"));
			return InteractionResult.FAIL;
		}
		// This also runs when only hull is wanted and the tank is full. Math.min then keeps the
		// fuel at cap.
		ship.kit().setFuel(Math.min(cap, ship.kit().fuel() + gain));
		ship.syncKit(true);
		// Adds a fraction of the form's maximum hull: a hull value of 0.25 on a 400-point form
		// adds 100.
		if (hull > 0) ship.setHull(ship.hull() + ship.form().hull() * hull);
		ItemStack stack = player.getItemInHand(hand);
		if (!player.getAbilities().instabuild) stack.shrink(1);

		server.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.of("act.anomaly.fuel"), SoundSource.PLAYERS, 0.9F,
				jumps > 0 ? 1.6F : 1.1F);
		server.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS,
				0.8F, jumps > 0 ? 1.8F : 0.7F);
		Anomalies.cueEnergy(server, ship, jumps > 0);
		return InteractionResult.SUCCESS;
	}
}
