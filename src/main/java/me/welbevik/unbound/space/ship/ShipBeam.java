package me.welbevik.unbound.space.ship;

import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.comet.VoxelBeam;
import me.welbevik.unbound.space.far.deep.DeepWork;
import me.welbevik.unbound.space.far.weave.Larvae;
import me.welbevik.unbound.space.far.weave.Sampler;
import me.welbevik.unbound.space.far.weave.WeaveRoad;
import me.welbevik.unbound.space.fauna.SpaceFauna;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The ship's mining beam.
 * <p>
 * One ray along the pilot's view, mining at a rate set by the hull while the
 * beam is open and drawing fuel every tick. Mined drops go into the ship's
 * hold and spill onto the ground when it is full.
 */
public final class ShipBeam {

	/** Fuel drawn per tick while the beam is open, scaled by the form's boost cost. */
	private static final float COST = 0.25F;

	/** Beam ticks per unit of hardness at a beam rate of 1. */
	private static final float TICKS_PER_HARDNESS = 12F;

	private ShipBeam() {}

	/** Where the ray leaves the hull. */
	public static Vec3 origin(ShipEntity ship, float partial) {
		// The mouth offset is in sixteenths of a block, hence the division by 16. Its z is negated
		// before rotation.
		Vec3 mouth = ship.form().extras().beam();
		// Lowering by the pivot before rotating and adding it back afterwards turns the offset
		// about a point that high above the ship's position.
		float eased = ship.fxPivot();
		var vector = new Vector3f(
			(float) (mouth.x / 16.0),
			(float) (mouth.y / 16.0) - eased,
			(float) (-mouth.z / 16.0)
		);
		ship.fxOrientation(partial, new Quaternionf()).transform(vector);
		return ship.getPosition(partial).add(vector.x, vector.y + eased, vector.z);
	}

	/**
	 * Trace the ray for the pilot. A comet voxel closer than the first block
	 * hit wins; otherwise the block hit, if any, is returned.
	 */
	public static @Nullable BlockHitResult trace(ShipEntity ship, Player rider, float partial) {
		int range = ship.form().extras().beamRange();
		if (range <= 0) return null;

		Vec3 origin = origin(ship, partial);
		Vec3 tip = origin.add(rider.getViewVector(partial).scale(range));
		BlockHitResult hit = ship.level().clip(new ClipContext(
			origin, tip, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, ship
		));

		var ray = VoxelBeam.aim(ship.level(), origin,
			rider.getViewVector(partial), range, ship.level().getGameTime() + (ship.level().isClientSide() ? partial : 0));
		if (ray != null && (hit.getType() != HitResult.Type.BLOCK
			|| ray.hit().distance() < hit.getLocation().distanceTo(origin))) {
			// A voxel hit has no real face, so UP is reported, with the block containing the hit
			// point.
			return new BlockHitResult(ray.hit().point(), Direction.UP, BlockPos.containing(ray.hit().point()), false);
		}
		return hit.getType() == HitResult.Type.BLOCK ? hit : null;
	}

	/**
	 * Open or close the beam from the pilot's button state. The target is
	 * always traced server-side.
	 */
	public static void receive(ServerPlayer player, boolean firing) {
		if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) return;
		// The beam only opens for a form with a positive range on a ship that flies. Closing it
		// clears the target and the crack overlay.
		boolean open = firing && ship.form().extras().beamRange() > 0 && ShipUpkeep.flies(ship);
		ship.kit().setBeaming(open);
		if (!open) stop((ServerLevel) ship.level(), ship);
	}

	/**
	 * Advance the beam for this tick: draw fuel, let the surroundings react,
	 * and build up break progress on the targeted block until it breaks.
	 */
	static void tick(ServerLevel level, ShipEntity ship, @Nullable Player pilot) {
		ShipKit kit = ship.kit();
		if (!kit.beaming()) return;

		ShipForm form = ship.form();
		if (pilot == null || form.extras().beamRange() <= 0 || !ShipUpkeep.flies(ship)) {
			kit.setBeaming(false);
			stop(level, ship);
			return;
		}

		float upkeep = COST * form.extras().boostCost();
		// The open beam is refused unless at least one tick's cost is left. Example: a boostCost
		// of 2 draws 0.5 fuel a tick. A cost of zero never runs dry.
		if (upkeep > 0 && kit.fuel() < upkeep) {
			kit.setBeaming(false);
			stop(level, ship);
			if (pilot instanceof ServerPlayer sp)
				Notice.hold(sp, Notice.Kind.DENY, ShipUpkeep.message("beam_fuel"));
			return;
		}
		kit.setFuel(kit.fuel() - upkeep);

		// Every 4th tick, fauna and larvae along the ray react to the beam.
		if (level.getGameTime() % 4 == 0) {
			SpaceFauna.beamed(level, ship, origin(ship, 1), pilot.getViewVector(1),
				form.extras().beamRange());
			if (pilot instanceof ServerPlayer sp)
				Larvae.beamed(level, ship, sp, origin(ship, 1), pilot.getViewVector(1),
					form.extras().beamRange());
		}

		// Comet voxels are tried first; if one was mined, this tick is done.
		if (pilot instanceof ServerPlayer sp && VoxelBeam.mine(level, ship, sp, origin(ship, 1),
				pilot.getViewVector(1), form.extras().beamRange(), form.extras().beamRate(), form.extras().accent() & 0xFFFFFF)) {
			stop(level, ship);
			return;
		}

		BlockHitResult hit = trace(ship, pilot, 1);
		BlockPos target = hit == null ? null : hit.getBlockPos();

		// Switching targets, or losing the target, throws away the progress made so far.
		if (target == null || !target.equals(kit.beamTarget)) {
			stop(level, ship);
			kit.beamTarget = target;
		}
		if (target == null) return;

		BlockState state = level.getBlockState(target);
		float hardness = state.getDestroySpeed(level, target);
		ItemStack tool = tool(form.extras().beamPower());
		// Air, unbreakable blocks, block entities, blocks needing a better tool and protected
		// spots are never mined. They spark every 6th tick as feedback. hit is non-null here
		// because target is.
		if (state.isAir() || hardness < 0 || level.getBlockEntity(target) != null
				|| state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)
				|| pilot instanceof ServerPlayer sp && (
						sp.blockActionRestricted(level, target, sp.gameMode.getGameModeForPlayer())
						|| !level.mayInteract(sp, target))) {
			if (level.getGameTime() % 6 == 0) spark(level, hit.getLocation(), 0xFF7050);
			return;
		}

		// Example: hardness 1.5 at rate 1 takes 18 ticks, and at rate 2 it takes 9. Nothing takes
		// fewer than 3 ticks. The rate is floored at 0.1 to avoid dividing by zero.
		float hits = Math.max(3F, hardness * TICKS_PER_HARDNESS / Math.max(0.1F, form.extras().beamRate()));
		kit.beamProgress += 1F / hits;

		if (kit.beamProgress < 1F) {
			// Crack stages run 0–9. The cap holds because progress is still below 1.
			level.destroyBlockProgress(ship.getId(), target, Math.min(9, (int) (kit.beamProgress * 10)));
			if (level.getGameTime() % 4 == 0) spark(level, hit.getLocation(), form.extras().accent() & 0xFFFFFF);
			return;
		}

		// Drops are gathered before the block is removed, while its state still applies.
		// destroyBlock is told not to drop, so nothing is dropped twice.
		List<ItemStack> drops = Block.getDrops(state, level, target, null, pilot, tool);
		level.destroyBlock(target, false, ship);
		if (level.dimension() == WeaveRoad.UNDERWEAVE)
			Sampler.mined(level, target, state, pilot);
		SpaceFauna.disturbed(level, Vec3.atCenterOf(target), state, ship);
		DeepWork.mined(level, ship, pilot, target, state);
		state.spawnAfterBreak(level, target, tool, true);
		// Whatever the hold cannot take spills onto the ground.
		boolean overflowed = false;
		for (ItemStack d : drops) {
			ItemStack spill = ShipRecords.store(ship, d);
			if (!spill.isEmpty()) {
				Block.popResource(level, target, spill);
				overflowed = true;
			}
		}
		// The hold-full warning is given once per run of overflowing mines, and a mine that fits
		// re-arms it.
		if (overflowed && !kit.holdFullTold && pilot instanceof ServerPlayer sp) {
			Notice.hold(sp, Notice.Kind.WARN, ShipUpkeep.message("hold_full"));
			kit.holdFullTold = true;
		} else if (!overflowed) kit.holdFullTold = false;

		kit.beamProgress = 0;
		kit.beamTarget = null;
		// -1 clears the crack overlay for this ship's id.
		level.destroyBlockProgress(ship.getId(), target, -1);
	}

	private static void stop(ServerLevel level, ShipEntity ship) {
		ShipKit kit = ship.kit();
		if (kit.beamTarget != null) level.destroyBlockProgress(ship.getId(), kit.beamTarget, -1);
		kit.beamTarget = null;
		kit.beamProgress = 0;
	}

	private static ItemStack tool(int power) {
		// Power 3 and up gives netherite, 2 gives diamond, and anything lower, including 0 or a
		// negative value, gives iron.
		var item = power >= 3 ? Items.NETHERITE_PICKAXE
			: power == 2 ? Items.DIAMOND_PICKAXE
			: Items.IRON_PICKAXE;
		return new ItemStack(item);
	}

	private static void spark(ServerLevel level, Vec3 at, int accent) {
		level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, accent, 0.9F),
			at.x, at.y, at.z, 3, 0.15, 0.15, 0.15, 0.08);
	}
}
