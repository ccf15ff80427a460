/*
 * Lets a player catch a live glass larva into a jar, either by using a held glass bottle on it or,
 * in the Underweave only, by sweeping a ship's beam through it. Both paths end in take. It charges
 * one glass bottle unless the player has infinite materials, gives a jar, plays effects at the
 * larva, discards it and grants the caught progress the first time. The hand path charges the held
 * stack; the beam path charges the first bottle found in the inventory.
 */
package me.welbevik.unbound.space.far.weave;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The glass larvae of the Underweave, caught into a jar with a glass bottle, either by hand or with a ship's beam.
 */
public final class Larvae {
	public static final String KIND = "glass_larva";
	public static final String CAUGHT = "underweave/sargasso/larva";

	private Larvae() {}

	/**
	 * Dead creatures never match, so a larva already discarded by an earlier catch is skipped.
	 */
	private static boolean larva(Creature creature) {
		return creature.isAlive() && creature.kind().id().equals(KIND);
	}

	public static void beamed(ServerLevel level, ShipEntity ship, ServerPlayer pilot, Vec3 from, Vec3 direction, double length) {
		if (!level.dimension().equals(WeaveRoad.UNDERWEAVE))
			return;
		// The box around the beam's two ends, widened by 2, is only a coarse filter; the exact
		// distance test follows. Comparing projection with length treats direction as unit length.
		for (Creature creature : level.getEntitiesOfClass(Creature.class, new AABB(from, from.add(direction.scale(length))).inflate(2), Larvae::larva)) {
			Vec3 target = creature.position().add(0, creature.getBbHeight() * 0.5, 0);
			double projection = target.subtract(from).dot(direction);
			if (projection <= 0 || projection >= length)
				continue;
			// Perpendicular distance from the beam axis must be under 1.6. Example: a larva 10
			// along the beam and 1 off axis gives a squared distance of 1, under 2.56, and is
			// caught; 2 off gives 4 and is skipped.
			if (target.subtract(from).subtract(direction.scale(projection)).lengthSqr() < 1.6 * 1.6) {
				take(level, pilot, creature, null);
				// At most one larva is taken per beam call, the first the entity query yields.
				return;
			}
		}
	}

	/**
	 * Null means not handled: the creature is not a live larva or the hand holds no glass bottle.
	 * Otherwise it returns SUCCESS on both sides, but only the server performs the catch.
	 */
	public static @Nullable InteractionResult bottle(Creature creature, Player player, InteractionHand hand) {
		if (!larva(creature))
			return null;
		if (!player.getItemInHand(hand).is(Items.GLASS_BOTTLE))
			return null;
		if (player instanceof ServerPlayer serverPlayer && creature.level() instanceof ServerLevel level)
			take(level, serverPlayer, creature, hand);
		return InteractionResult.SUCCESS;
	}

	private static void take(ServerLevel level, ServerPlayer player, Creature creature, @Nullable InteractionHand hand) {
		// A null hand marks the beam path, which has to search the inventory for a bottle.
		if (!player.hasInfiniteMaterials()) {
			ItemStack bottle = hand != null ? player.getItemInHand(hand) : find(player);
			// With no bottle the player gets a deny notice and the larva stays where it is.
			if (bottle == null || !bottle.is(Items.GLASS_BOTTLE)) {
				Notice.hold(player, Notice.Kind.DENY, WeaveHazards.text("larva_no_bottle"));
				return;
			}
			bottle.shrink(1);
		}
		player.getInventory().placeItemBackInInventory(new ItemStack(ModWeave.GLASS_LARVA_JAR.get()), Prediction.SERVER_ONLY);
		Vec3 at = creature.position().add(0, creature.getBbHeight() * 0.5, 0);
		level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xBFF6FF, 1.4f), at.x, at.y, at.z, 18, 0.4, 0.4, 0.4, 0.04);
		level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xF0D0FF, 1.0f), at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.12);
		level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.weave.larva"), SoundSource.PLAYERS, 1.4f, 1.3f);
		level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.PLAYERS, 1.2f, 1.6f);
		creature.discard();
		// The progress grant and its notice happen only on the first catch.
		if (!ProgressManager.of(player).has(CAUGHT)) {
			ProgressManager.grant(player, CAUGHT);
			Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("larva"));
		}
	}

	/**
	 * Scans slots in index order and returns the live stack itself, so shrinking it in take
	 * changes the inventory.
	 */
	private static @Nullable ItemStack find(ServerPlayer player) {
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(Items.GLASS_BOTTLE))
				return stack;
		}
		return null;
	}
}
