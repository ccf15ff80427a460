/*
 * Registers the AI goals of a NativeCreature in priority order, from floating and holding still
 * for a talk partner down to idle looking around. Lower priority numbers are tried first, and a
 * running goal blocks lower ones that share its MOVE, LOOK or JUMP flags. Most goals here back off
 * while mob.partner() is set, so a conversation leaves StayWithPartner in control. homeTime ties
 * GoHome and Stroll to night for species that go home, and Panic and Flee wrap the vanilla goals
 * so the mob stays frightened while they run.
 */
package me.welbevik.unbound.natives;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The AI goals of each native. */
final class NativeGoals {

  private NativeGoals() {}

  static void register(NativeCreature mob, GoalSelector goals) {
    // Airborne movers get no FloatGoal, so only ground movers swim upward in water.
    if (!mob.kind().move().airborne())
      goals.addGoal(0, new FloatGoal(mob));
    goals.addGoal(1, new StayWithPartner(mob));
    goals.addGoal(2, new Panic(mob));
    // Players the mob holds a grudge against are fled within 12 blocks. Hostile Enemy mobs are
    // fled within 10 blocks, one priority lower.
    goals.addGoal(2, new Flee<>(mob, Player.class, mob::holdsGrudge, 12.0f, 1.1, 1.45));
    goals.addGoal(3, new Flee<>(mob, Mob.class, entity -> entity instanceof Enemy, 10.0f, 1.0, 1.4));
    goals.addGoal(4, new GoHome(mob));
    goals.addGoal(5, new Greet(mob));
    goals.addGoal(6, new Work(mob));
    goals.addGoal(7, new Stroll(mob));
    // Pulls the mob back inside its restriction area at speed 0.8 when nothing above it runs.
    goals.addGoal(8, new MoveTowardsRestrictionGoal(mob, 0.8));
    goals.addGoal(9, new LookAtPlayerGoal(mob, Player.class, 8.0f));
    goals.addGoal(10, new RandomLookAroundGoal(mob));
  }

  /** Walks back home at night. */
  static final class GoHome extends Goal {
    private final NativeCreature mob;
    /**
     * Countdown that throttles the distance check. It starts at 0, so the first eligible call
     * checks at once and resets it to 40. The next 39 eligible calls fail, so the check runs about
     * once per 40 calls.
     */
    private int retry;

    GoHome(NativeCreature mob) {
      this.mob = mob;
      setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
      BlockPos home = mob.home();
      if (home == null || mob.partner() != null || !homeTime(mob))
        return false;
      // The countdown only moves while a home exists, no partner is set and it is home time.
      if (--retry > 0)
        return false;
      retry = 40;
      // A squared distance over 4.0 means the mob is more than 2 blocks from the centre of the
      // home block.
      return home.distToCenterSqr(mob.position()) > 4.0;
    }

    @Override
    public void start() {
      BlockPos home = mob.home();
      if (home != null)
        mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.8);
    }

    @Override
    public boolean canContinueToUse() {
      // Ends on arrival, when home time ends, or when a talk partner appears.
      return !mob.getNavigation().isDone() && homeTime(mob) && mob.partner() == null;
    }
  }

  /** Keeps with the agreed partner. */
  static final class StayWithPartner extends Goal {
    private final NativeCreature mob;

    StayWithPartner(NativeCreature mob) {
      this.mob = mob;
      // Taking MOVE, LOOK and JUMP keeps every lower goal that needs any of them from running
      // during a talk.
      setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
      Player partner = mob.partner();
      // Holds only within 8 blocks (64 squared) and outside water. Otherwise the partner does not
      // pin the mob in place.
      return partner != null && mob.isAlive() && !mob.isInWater()
          && mob.distanceToSqr(partner) < 8.0 * 8.0;
    }

    @Override
    public void start() {
      mob.getNavigation().stop();
    }

    @Override
    public void tick() {
      Player partner = mob.partner();
      if (partner != null)
        mob.getLookControl().setLookAt(partner, 30.0f, 30.0f);
      // Stopping again each tick cancels any path started meanwhile. requiresUpdateEveryTick makes
      // this run on every game tick.
      mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
      return true;
    }
  }

  /** Greets a nearby player it can see. */
  static final class Greet extends Goal {
    private final NativeCreature mob;
    /**
     * Set by canUse and cleared in stop, so tick and start always refer to the player that passed
     * the checks.
     */
    private @Nullable Player guest;

    Greet(NativeCreature mob) {
      this.mob = mob;
      setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
      // Cheap checks come first. The tickCount test limits the player search to every tenth tick.
      if (mob.partner() != null || mob.gesturing() || mob.hiding() || !mob.species().has("greet")
          || mob.tickCount % 10 != 0)
        return false;
      // Only the nearest player within 5 blocks is considered. A farther player is never greeted
      // while someone else is nearer.
      Player near = mob.level().getNearestPlayer(mob, 5.0);
      if (near == null || near.isSpectator() || mob.holdsGrudge(near)
          || !mob.wantsToGreet(near))
        return false;
      if (!mob.hasLineOfSight(near))
        return false;
      guest = near;
      return true;
    }

    @Override
    public void start() {
      mob.getNavigation().stop();
      // The greeting fires once, at start. The goal then lasts only while mob.gesturing() holds,
      // as checked in canContinueToUse.
      if (guest != null)
        mob.greet(guest);
    }

    @Override
    public void tick() {
      if (guest != null)
        mob.getLookControl().setLookAt(guest, 30.0f, 30.0f);
    }

    @Override
    public boolean canContinueToUse() {
      return guest != null && guest.isAlive() && mob.gesturing() && mob.partner() == null;
    }

    @Override
    public void stop() {
      guest = null;
    }
  }

  /** Does a chore at their spot while the day lasts. */
  static final class Work extends Goal {
    private final NativeCreature mob;
    /**
     * Ticks of work remaining, set in start and counted down in tick.
     */
    private int left;

    Work(NativeCreature mob) {
      this.mob = mob;
      setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
      // No work without a work motion for the job, while hiding, talking, gesturing, at night or
      // outside home bounds. The mob must also be on the ground unless it flies.
      if (mob.species().workMotion(mob.job()) == null || mob.working() || mob.hiding()
          || mob.partner() != null || mob.gesturing() || mob.night() || !mob.isWithinHome()
          || !(mob.onGround() || mob.kind().move().airborne()))
        return false;
      // A 1 in 200 chance per check keeps work starts rare and staggered between mobs.
      return mob.getRandom().nextInt(200) == 0;
    }

    @Override
    public void start() {
      // Work lasts 160 to 359 ticks.
      left = 160 + mob.getRandom().nextInt(200);
      mob.getNavigation().stop();
      mob.setWorking(true);
    }

    @Override
    public void tick() {
      // The sound plays whenever the decremented count is a multiple of 50. From 200 it plays at
      // 150, 100, 50 and 0. The pitch varies between 0.9 and 1.1.
      if (--left % 50 == 0)
        mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
            mob.workSound(), SoundSource.NEUTRAL, 0.5f,
            0.9f + mob.getRandom().nextFloat() * 0.2f);
    }

    @Override
    public boolean canContinueToUse() {
      return left > 0 && mob.working() && mob.partner() == null && !mob.night()
          && mob.getLastHurtByMob() == null;
    }

    @Override
    public void stop() {
      // Runs however the goal ends, so the working flag never outlives the goal.
      mob.setWorking(false);
    }
  }

  /** Random walk, paused while the native should be home. */
  static final class Stroll extends WaterAvoidingRandomStrollGoal {
    private final NativeCreature mob;

    Stroll(NativeCreature mob) {
      // Strolls at speed 0.7.
      super(mob, 0.7);
      this.mob = mob;
    }

    @Override
    public boolean canUse() {
      // Working blocks only the start. A stroll already underway is not cut short by work.
      return !homeTime(mob) && mob.partner() == null && !mob.working() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
      return !homeTime(mob) && mob.partner() == null && super.canContinueToUse();
    }

    @Override
    protected @Nullable Vec3 getPosition() {
      // Airborne species pick their targets through AirStroll.pick. Ground species use the
      // water-avoiding vanilla pick.
      return mob.kind().move().airborne() ? AirStroll.pick(mob) : super.getPosition();
    }
  }

  private static boolean homeTime(NativeCreature mob) {
    // Species whose nightHome flag is false are never sent home and keep strolling at night.
    return mob.species().nightHome() && mob.night();
  }

  /** Panics and stays frightened while it lasts. */
  static final class Panic extends PanicGoal {
    private final NativeCreature scared;

    Panic(NativeCreature scared) {
      // Flees at speed 1.5.
      super(scared, 1.5);
      this.scared = scared;
    }

    @Override
    public void start() {
      super.start();
      scared.frighten();
    }

    @Override
    public void tick() {
      // Refreshes the fright on every tick the panic runs.
      scared.frighten();
    }
  }

  /** Runs from matching entities and stays frightened while fleeing. */
  static final class Flee<T extends LivingEntity> extends AvoidEntityGoal<T> {
    private final NativeCreature scared;

    Flee(NativeCreature scared, Class<T> classToAvoid, Predicate<LivingEntity> avoidPredicate,
        float maxDist, double walkSpeedModifier, double sprintSpeedModifier) {
      // Spectators never count as something to avoid.
      super(scared, classToAvoid, avoidPredicate, maxDist, walkSpeedModifier,
          sprintSpeedModifier, EntitySelector.NO_SPECTATORS);
      this.scared = scared;
    }

    @Override
    public void start() {
      super.start();
      scared.frighten();
    }

    @Override
    public void tick() {
      super.tick();
      scared.frighten();
    }
  }
}
