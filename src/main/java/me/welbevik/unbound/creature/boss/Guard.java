package me.welbevik.unbound.creature.boss;

import com.geckolib.animation.RawAnimation;

import me.welbevik.unbound.block.dungeon.Puzzles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A boss that guards a lair: he sleeps at his home spot, wakes when a player comes near,
 * fights within a leash around home, and walks (or flies) back to sleep once left alone.
 */
public final class Guard {

    /** Up and about. */
    public static final int AWAKE = 0;
    /** Laid down at his home spot. */
    public static final int ASLEEP = 1;
    /** Woken; shaking the dust off, mid-animation. */
    public static final int WAKING = 2;

    /** Radius around home within which the lair's puzzles are opened when he is beaten. */
    public static final int LAIR_REACH = 24;

    /** Ticks a target may stay out of sight before he drops it. */
    private static final int GRUDGE = 300;
    /** Longer out-of-sight allowance for a flyer whose target is still inside the leash. */
    private static final int SIEGE = 1200;
    /** Half-size of the cube cleared of light blocks around home; also the slack added to the leash. */
    private static final int GLOW_REACH = 4;
    /**
     * Public reach in blocks, held as a double; nothing in this class reads it.
     */
    public static final double BAR_REACH = 32;
    /** Ticks alone after which he heads home even while still inside the leash. */
    private static final int RETURN_AFTER = 160;
    /** Ticks alone on the way home, with no player near, after which he is put back to sleep. */
    private static final int GIVE_UP_AFTER = 900;
    /** A sleeping guard scans for intruders once every this many ticks. */
    private static final int LOOK_EVERY = 4;
    /** Settle ticks applied once the wake animation ends. */
    private static final int SETTLE = 30;
    /** Degrees per tick turned back toward the home heading. */
    private static final float TURN = 9;

    private final BossCreature boss;
    private final BossKind.Elite spec;
    /** The looping sleep clip. */
    private final RawAnimation sleep;
    private final RawAnimation wake;

    /** Where he rests; taken from his position on the first tick. {@code sleep()} snaps him back onto it if he has drifted. */
    private @Nullable BlockPos home;
    /** The heading he rests at, read on the first tick; NaN until then. */
    private float homeYaw = Float.NaN;
    /**
     * Blocks from home to the lair's exit along the home heading. Together with exitUp, both zero
     * means he has no exit, so he neither flies out nor is treated as airborne in patrol().
     */
    private float exitForward;
    /**
     * Blocks the lair's exit sits above home; see exitForward.
     */
    private float exitUp;
    /** The puzzle group opened around home when he is beaten; empty for none. */
    private String lair = "";
    /** Counts down while he shakes the sleep off. */
    private int wakeLeft;
    /** Ticks he has spent awake without a target. */
    private int alone;
    /** Ticks spent nudging onto the exact home spot; reset while he is still walking home. */
    private int nudge;
    /** Who stood over him when he went up, so the keeper that comes back down fights them too. */
    private @Nullable LivingEntity waker;
    /** Flight routing, only for airborne kinds. */
    private final @Nullable GuardFlight flight;

    Guard(BossCreature boss, BossKind.Elite spec) {
        this.boss = boss;
        this.spec = spec;
        this.flight = boss.kind().move().airborne() ? new GuardFlight(boss, this) : null;
        this.sleep = RawAnimation.begin().thenLoop(spec.sleep());
        this.wake = RawAnimation.begin().thenPlayAndHold(spec.wake());
    }

    /** The guard state, as stored on the boss. */
    public int state() { return boss.guardState(); }

    /** Whether he is laid down right now. */
    public boolean asleep() { return state() == ASLEEP; }

    /** Whether the wake animation is running. */
    public boolean waking() { return state() == WAKING; }

    /** Whether he is asleep or waking. */
    public boolean still() { return state() != AWAKE; }

    /** The animation to show this tick, or {@code null} while he is up and walking. */
    public @Nullable RawAnimation pose() {
        return switch (state()) {
            case ASLEEP -> sleep;
            case WAKING -> wake;
            default -> null;
        };
    }

    public @Nullable BlockPos home() { return home; }

    /** The puzzle group this guard's lair opens. */
    public String lair() { return lair; }

    /** The heading he rests at, or NaN before his first tick. */
    public float homeYaw() { return homeYaw; }

    float exitForward() { return exitForward; }
    float exitUp() { return exitUp; }
    @Nullable GuardFlight flight() { return flight; }

    /** Whether an entity is inside the leash around home, plus some slack. */
    boolean within(LivingEntity entity) {
        // Before the first tick there is no home, so every entity counts as inside.
        if (home == null) return true;
        // Compared squared, so there is no square root: a leash of 20 gives 24, checked against
        // 576.
        double leash = spec.leash() + GLOW_REACH;
        return entity.distanceToSqr(Vec3.atBottomCenterOf(home)) <= leash * leash;
    }

    /**
     * Runs every tick; returns true while he is asleep or waking, so his other AI should hold still.
     * Home and heading are taken from where he stands on the first tick.
     */
    boolean tick(ServerLevel level) {
        // Kept if load() already restored them; otherwise captured once and never moved.
        if (home == null) home = boss.blockPosition();
        if (Float.isNaN(homeYaw)) homeYaw = boss.getYRot();

        // A no-AI boss still finishes a wake already in progress.
        if (boss.isNoAi() && state() != WAKING) return state() == ASLEEP;

        switch (state()) {
            case ASLEEP -> {
                hold(homeYaw);
                // Staggered per entity so not every sleeper scans on the same tick.
                if ((boss.tickCount + boss.getId()) % LOOK_EVERY == 0) {
                    Player intruder = intruder(level, spec.reach());
                    if (intruder != null) wake(level, intruder);
                }
                return true;
            }
            case WAKING -> {
                hold(homeYaw);
                // wake() sets this to at least 1, so the WAKING state always lasts at least one
                // tick.
                if (--wakeLeft <= 0) {
                    boss.setGuardState(AWAKE);
                    alone = 0;
                    boss.settle(SETTLE);
                    if (flight != null) flight.leave();
                    // Prefers whoever woke him while they are still a valid target. Otherwise he
                    // takes the nearest visible player within the leash.
                    LivingEntity quarry = waker != null && waker.isAlive() && boss.canAttack(waker)
                        ? waker : intruder(level, spec.leash());
                    if (quarry != null) boss.setTarget(quarry);
                    waker = null;
                }
                return true;
            }
            default -> {
                patrol(level);
                return false;
            }
        }
    }

    /** Starts the wake animation; {@code who} is targeted once it ends. */
    public void wake(ServerLevel level, @Nullable LivingEntity who) {
        // Only a sleeper can be woken, so repeated calls during the animation don't restart it.
        if (state() != ASLEEP) return;
        boss.setGuardState(WAKING);
        wakeLeft = Math.max(1, spec.wakeTicks());
        waker = who;
        boss.awaken(level);
    }

    /** Forces him fully awake, skipping the wake animation. */
    void rouse(ServerLevel level) {
        // Goes through wake() for its side effects on the boss, then cuts the countdown short.
        if (state() == ASLEEP) wake(level, null);
        // Skip the rest of the wake.
        if (state() == WAKING) {
            wakeLeft = 0;
            boss.setGuardState(AWAKE);
        }
        alone = 0;
    }

    /** Puts him to sleep at home. */
    public void sleep(ServerLevel level) {
        // Snap him back home if he has drifted off it.
        if (home != null && boss.blockPosition().distSqr(home) > GLOW_REACH) {
            // The drift test compares squared block distance with GLOW_REACH: an offset of (2,0,1)
            // gives 5 and snaps him back; (2,0,0) gives 4 and leaves him.
            Vec3 seat = Vec3.atBottomCenterOf(home);
            boss.snapTo(seat.x, seat.y, seat.z, homeYaw, 0F);
        }
        boss.rest();
        if (flight != null) flight.clear();
        boss.setGuardState(ASLEEP);
        alone = 0;
        waker = null;
        // A laid-down keeper watches nothing; a new arrival is a new vigil.
        quarry = null;
        unseen = 0;
        // Before the first tick the heading is unknown, so he is left facing as he is.
        if (!Float.isNaN(homeYaw)) hold(homeYaw);
    }

    /** The guard is beaten: opens the lair's puzzles and removes the light blocks around home. */
    void open(ServerLevel level) {
        // Both a named lair and a known home are required to open puzzles; the light blocks are
        // removed either way.
        if (!lair.isEmpty() && home != null) {
            Puzzles.openWithin(level, home, lair, LAIR_REACH);
        }
        douse(level);
    }

    /** Removes the light blocks around home. */
    private void douse(ServerLevel level) {
        if (home == null) return;
        // Scans a 9×9×9 cube, which is 729 blocks.
        BlockPos.betweenClosed(home.offset(-GLOW_REACH, -GLOW_REACH, -GLOW_REACH), home.offset(GLOW_REACH, GLOW_REACH, GLOW_REACH))
            .forEach(p -> {
                if (level.getBlockState(p).is(Blocks.LIGHT)) {
                    level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                }
            });
    }

    /** A flyer's remembered target, chased even while it is out of sight. */
    private @Nullable LivingEntity quarry;
    /** Ticks the current target has gone unseen. */
    private int unseen;

    private void patrol(ServerLevel level) {
        if (home == null) return;
        Vec3 seat = Vec3.atBottomCenterOf(home);
        double dist = Math.sqrt(boss.distanceToSqr(seat));

        // This local shadows the quarry field; this.quarry is the remembered target.
        LivingEntity quarry = boss.getTarget();
        // The leash test uses his own distance from home, not the target's.
        if (quarry != null && (!quarry.isAlive() || !boss.canAttack(quarry)
                || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(quarry) || dist > spec.leash())) {
            boss.setTarget(null);
            quarry = null;
        }

        // Requires a flight and a non-zero exit, so a flyer without an exit behaves as grounded
        // here.
        boolean airborne = flight != null && (exitForward != 0 || exitUp != 0);
        if (quarry != null) {
            // A flyer with a mouth remembers its target so it can keep chasing it.
            if (airborne) this.quarry = quarry;
            // Sampled every 10 ticks and counted in steps of 10, so the count stays in ticks:
            // GRUDGE is 30 blind samples.
            if (boss.tickCount % 10 == 0) unseen = boss.hasLineOfSight(quarry) ? 0 : unseen + 10;
            // Only an airborne guard whose target is still inside the leash gets the longer SIEGE
            // allowance.
            if (unseen >= ((!airborne || !within(quarry)) ? GRUDGE : SIEGE)) {
                boss.setTarget(null);
                quarry = null;
                this.quarry = null;
                unseen = 0;
            }
        } else if (!airborne) {
            // Grounded and alone: nothing to keep, nothing to clock.
            unseen = 0;
        } else if (this.quarry != null) {
            // Keep chasing the remembered target while it is still valid and the clock allows.
            if (unseen >= (within(this.quarry) ? SIEGE : GRUDGE) || !this.quarry.isAlive()
                    || !boss.canAttack(this.quarry) || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(this.quarry)
                    || !within(this.quarry) || dist > spec.leash()) {
                this.quarry = null;
                unseen = 0;
            } else {
                // Here the clock runs every tick, because the remembered target is kept even
                // without a sight check.
                unseen++;
                boss.setTarget(this.quarry);
                quarry = this.quarry;
            }
        }

        if (quarry != null) {
            alone = 0;
            // Lets the flight notice when he is stuck during the fight.
            if (flight != null) flight.watch(quarry);
            return;
        }

        alone++;
        // He lingers inside the leash for up to RETURN_AFTER ticks alone before heading home.
        if (alone < RETURN_AFTER && dist <= spec.leash()) return;

        // Close enough to home: settle onto the spot and turn to the home heading.
        if (dist <= (boss.kind().move().airborne() ? 1.5 : Math.max(1.5, 1.1 + boss.getBbWidth()))) {
            // Walkers arrive within 1.1 plus their width, never under 1.5: a width of 2 gives 3.1.
            // Flyers arrive within 1.5.
            boss.getNavigation().stop();
            // Nudge him onto the exact spot, for a limited time.
            if (dist > 0.3 && nudge++ < 60) {
                boss.getMoveControl().setWantedPosition(seat.x, seat.y, seat.z, 0.6);
                return;
            }
            // At most 9 degrees per tick, so a half turn takes 20 ticks.
            float turned = Mth.approachDegrees(boss.getYRot(), homeYaw, TURN);
            hold(turned);
            // Only sleep once facing home and with no player in reach.
            if (Math.abs(Mth.wrapDegrees(turned - homeYaw)) < 1 && intruder(level, spec.reach() + GLOW_REACH) == null) {
                // Sleep needs no player within reach plus 4, wider than the wake check, so a
                // player near the edge does not wake him straight away.
                sleep(level);
            }
            return;
        }

        // Still travelling, so the nudge budget starts fresh for the next arrival.
        nudge = 0;
        Vec3 goal = seat;
        if (boss.kind().move().airborne()) {
            if (flight != null) {
                flight.home();
            } else {
                boss.getMoveControl().setWantedPosition(goal.x, goal.y + 0.2, goal.z, 1);
            }
        } else if (alone % 20 == 0 || boss.getNavigation().isDone()) {
            boss.getNavigation().moveTo(seat.x, seat.y, seat.z, 1);
        }
        // Give up and sleep if the walk home takes too long and no player is near.
        if (alone > GIVE_UP_AFTER && level.getNearestPlayer(boss, GLOW_REACH * 12.0) == null) {
            // The give-up check looks for any player within 48 blocks, sight or not.
            sleep(level);
        }
    }

    /** The nearest living, visible, non-creative, non-spectator player within {@code reach}. */
    private @Nullable Player intruder(ServerLevel level, double reach) {
        Player nearest = null;
        // Starting at reach squared admits only players within reach. Each closer hit then
        // tightens the bound.
        double best = reach * reach;
        for (Player player : level.players()) {
            if (!player.isAlive() || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)) continue;
            double dist = player.distanceToSqr(boss);
            // The cheap distance test comes first; the line-of-sight check only runs for closer
            // candidates.
            if (dist > best || !boss.hasLineOfSight(player)) continue;
            nearest = player;
            best = dist;
        }
        return nearest;
    }

    /** Pins every facing to one heading — body, head, pitch. */
    private void hold(float yaw) {
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
        boss.setXRot(0F);
    }

    void save(ValueOutput out) {
        // WAKING is stored as dormant, so a reload mid-wake puts him back to sleep.
        out.putBoolean("dormant", state() != AWAKE);
        out.storeNullable("home", BlockPos.CODEC, home);
        // A NaN heading is left out, and load() falls back to NaN, so the heading is re-read on
        // the first tick.
        if (!Float.isNaN(homeYaw)) out.putFloat("homeYaw", homeYaw);
        if (!lair.isEmpty()) out.putString("lair", lair);
        // A zero exit is left out; load() defaults both values to 0.
        if (exitForward != 0 || exitUp != 0) {
            out.putFloat("exitForward", exitForward);
            out.putFloat("exitUp", exitUp);
        }
    }

    void load(ValueInput in) {
        boss.setGuardState(in.getBooleanOr("dormant", false) ? ASLEEP : AWAKE);
        home = in.read("home", BlockPos.CODEC).orElse(null);
        homeYaw = in.getFloatOr("homeYaw", Float.NaN);
        lair = in.getStringOr("lair", "");
        exitForward = in.getFloatOr("exitForward", 0F);
        exitUp = in.getFloatOr("exitUp", 0F);
    }
}
