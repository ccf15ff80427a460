/*
 * Flies the boss around its target in a circle, swapping direction now and then, and from time to
 * time swoops in for a melee hit. A countdown sets when the next swoop starts, and swoop holds the
 * tick a swoop began, or −1 when none is running. Whenever the boss is busy with another action,
 * the goal cancels any swoop and slows the boss down.
 */
package me.welbevik.unbound.creature.boss;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Hover extends Goal
{
	private static final double	ORBIT = 4.5D, LIFT = 1.0D, LEAD = 2.0D, PACE = 0.06D;
	/**
	 * FIRST is both the lowest swoop delay and the period for direction flips. SPREAD adds random
	 * extra delay, and SWOOP is both the swoop timeout and the retry delay.
	 */
	private static final int	FIRST = 140, SPREAD = 100, SWOOP = 40;
	private static final double	BRAKE = 0.55D;
	
	private final BossCreature	boss;
	private int turn = 1, ticks, bite, swoop = -1;
	
	public Hover(final BossCreature boss)
	{
		this.boss = boss;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}
	
	@Override
	public boolean canUse()
	{
		final LivingEntity target = this.boss.getTarget();
		return target != null && target.isAlive();
	}
	
	@Override
	public boolean requiresUpdateEveryTick() { return true; }
	
	@Override
	public void start()
	{
		// The first swoop comes 140 to 239 ticks after the goal starts.
		this.bite = FIRST + this.boss.getRandom().nextInt(SPREAD);
		this.swoop = -1;
	}
	
	@Override
	public void tick()
	{
		final LivingEntity target = this.boss.getTarget();
		if (target == null)
			return;
		this.boss.getLookControl().setLookAt(target, 30.0F, 30.0F);
		
		if (this.boss.busy())
		{
			this.swoop = -1;
			if (!this.boss.rushing())
				this.boss.setDeltaMovement(this.boss.getDeltaMovement().scale(BRAKE));
			return;
		}
		++this.ticks;
		// close is the distance between the two centres at which their hitboxes are one block plus
		// swoopGap apart.
		final double close = this.boss.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D + 1.0D + this.boss.swoopGap();
		
		final Vec3 flat = new Vec3(target.getX() - this.boss.getX(), 0.0D, target.getZ() - this.boss.getZ());
		final double gap = flat.length();
		
		if (this.swoop >= 0)
		{
			// inward points from the boss to the target, so the aim point sits stand blocks short
			// of the target on the boss's side.
			final Vec3 inward = gap < 0.001D ? Vec3.ZERO : flat.scale(1.0D / gap);
			final double stand = Math.max(0.0D, close - 0.4D);
			this.boss.getMoveControl().setWantedPosition(target.getX() - inward.x * stand, target.getY() + 0.4D,
				target.getZ() - inward.z * stand, 1.2D);
			
			if (gap <= close + 0.5D && Math.abs(target.getY() - this.boss.getY()) < 3.0D
				&& this.boss.level() instanceof final ServerLevel level)
			{
				this.boss.doHurtTarget(level, target);
				endSwoop();
			} else if (this.ticks - this.swoop > SWOOP)
				endSwoop();
			return;
		}
		
		if (--this.bite <= 0)
		{
			// Swoops when the boss is almost on top of the target (or gap is not a number), or
			// when there is ground behind the target. If there is a drop there, it waits SWOOP
			// ticks and checks again.
			if (!(gap > 0.1D) || !edgeBehind(target, flat.scale(1.0D / gap)))
			{
				this.swoop = this.ticks;
				return;
			}
			this.bite = SWOOP;
		}
		if (this.ticks % FIRST == 0 && this.boss.getRandom().nextInt(3) == 0)
			this.turn = -this.turn;
		
		final double ring = ORBIT + this.boss.getBbWidth() * 0.5D;
		final double now = Math.atan2(this.boss.getZ() - target.getZ(), this.boss.getX() - target.getX());
		// Aims LEAD blocks of arc ahead along the circle; a ring of 5.5 gives 2 / 5.5 ≈ 0.36 rad.
		final double next = now + this.turn * LEAD / ring;
		
		final double goalX = target.getX() + Math.cos(next) * ring;
		final double goalZ = target.getZ() + Math.sin(next) * ring;
		
		double height = target.getY() + LIFT;
		final AABB at = this.boss.getBoundingBox().move(goalX - this.boss.getX(), height - this.boss.getY(),
			goalZ - this.boss.getZ());
		
		// If the boss would collide at the goal point, it reverses its orbit and aims 1.5 blocks
		// higher.
		if (!this.boss.level().noCollision(this.boss, at))
		{
			this.turn = -this.turn;
			height += 1.5D;
		}
		// Scales the move speed so that flying speed × 0.5 × over is about PACE × ring, capped at
		// 1. Ring 5.5 with flying speed 0.6 gives 0.33 / 0.3, capped to 1. A boss more than two
		// rings away uses 1.3 instead.
		final double over = Math.min(1.0D, PACE * ring / Math.max(0.01D,
			this.boss.getAttributeValue(Attributes.FLYING_SPEED) * 0.5D));
		
		this.boss.getMoveControl().setWantedPosition(goalX, height, goalZ, gap > ring * 2.0D ? 1.3D : over);
	}
	
	private void endSwoop()
	{
		this.swoop = -1;
		this.bite = FIRST + this.boss.getRandom().nextInt(SPREAD);
	}
	
	private boolean edgeBehind(final LivingEntity target, final Vec3 inward)
	{
		// Checks the ground 1.5 and 3 blocks past the target along the boss-to-target line. It
		// returns true if either column has no collision shape in the four blocks below the
		// target's feet.
		for (final double ahead : new double[] { 1.5D, 3.0D })
		{
			final BlockPos ground = BlockPos.containing(target.getX() + inward.x * ahead, target.getY() - 0.5D,
				target.getZ() + inward.z * ahead);
			boolean solid = false;
			
			for (int i = 0; i < 4 && !solid; ++i)
			{
				final BlockPos spot = ground.below(i);
				solid = !this.boss.level().getBlockState(spot).getCollisionShape(this.boss.level(), spot).isEmpty();
			}
			if (!solid)
				return true;
		}
		return false;
	}
}
