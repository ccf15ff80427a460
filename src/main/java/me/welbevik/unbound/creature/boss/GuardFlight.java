package me.welbevik.unbound.creature.boss;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumSet;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One flying guard's routing: the waypoints it is flying, and the goal that carries it between them.
 *
 * A route is planned against the blocks as they are when it starts — straight when the air is clear,
 * up, over and down when it is not — and flown waypoint by waypoint. When progress stalls the route is
 * re-planned once, and after a second stall the guard is teleported.
 */
public final class GuardFlight {

    /** Ticks without progress toward a waypoint before the route counts as stuck. */
    private static final int STUCK = 60;
    /** Highest detour climb tried when the straight line is blocked. */
    private static final int CLIMB = 16;
    /** Ticks between stuck checks while fighting. */
    private static final int WATCH_EVERY = 20;
    /**
     * Held for use with the stuck checks; nothing in this class reads it.
     */
    private static final int WATCH_SPAN = 3;

    private final BossCreature boss;
    private final Guard guard;
    /** Waypoints still to fly, next first. */
    private final ArrayDeque<Vec3> points = new ArrayDeque<>();
    /** Why the current route exists. */
    private enum Order { NONE, LEAVE, HOME, ESCAPE }

    private Order order = Order.NONE;

    /** The closest he has come to the current waypoint. */
    private double best = Double.MAX_VALUE;
    /**
     * Ticks since he last got 0.2 blocks closer to the waypoint.
     */
    private int idle;
    /**
     * Stalls on the current route; 0 means the next stall re-plans instead of teleporting.
     */
    private int retries;
    /** Recent positions sampled by {@code watch()}, to tell whether he is stuck. */
    private final Vec3[] trail = new Vec3[4];
    /**
     * Samples taken since the last reset; modulo trail.length it is the ring slot.
     */
    private int watched;

    GuardFlight(BossCreature boss, Guard guard) {
        this.boss = boss;
        this.guard = guard;
    }

    boolean active() { return order != Order.NONE && !points.isEmpty(); }

    /**
     * Before home is known, the den is wherever he currently is.
     */
    private Vec3 den() {
        BlockPos home = guard.home();
        return home == null ? boss.position() : Vec3.atBottomCenterOf(home);
    }

    /** The lair's exit: {@code exitForward} along the home heading and {@code exitUp} above home. */
    Vec3 mouth() {
        // Zero pitch gives a horizontal unit vector: exitForward 6 and exitUp 3 put the mouth 6
        // blocks ahead and 3 up.
        Vec3 look = Vec3.directionFromRotation(0F, Float.isNaN(guard.homeYaw()) ? boss.getYRot() : guard.homeYaw());
        return den().add(look.scale(guard.exitForward())).add(0, guard.exitUp(), 0);
    }

    private boolean hasMouth() {
        // Offsets of 0.1 or less count as no exit.
        return Math.abs(guard.exitForward()) > 0.1 || Math.abs(guard.exitUp()) > 0.1;
    }

    /** Fly out through the mouth, then two blocks beyond it (or one up when the mouth lies straight above). */
    void leave() {
        clear();
        if (!hasMouth()) return; // Without a mouth there is no exit route to fly.
        Vec3 mouth = mouth();
        Vec3 outward = mouth.subtract(den());
        Vec3 horizontal = new Vec3(outward.x, 0, outward.z);
        // Goes 2 blocks further out horizontally. When the mouth is straight above (horizontal
        // length squared ≤ 0.01), it goes 1 block up instead.
        Vec3 beyond = horizontal.lengthSqr() > 0.01 ? mouth.add(horizontal.normalize().scale(2)) : mouth.add(0, 1, 0);
        points.add(mouth);
        points.add(beyond);
        start(Order.LEAVE);
    }

    /** Fly home, through the mouth when there is one. */
    void home() {
        // A keeper calling himself home every tick is a keeper that never gets there: one route at a time.
        if (order == Order.HOME && !points.isEmpty()) return;
        clear();
        plan(den());
        start(Order.HOME);
    }

    void clear() { points.clear(); order = Order.NONE; retries = 0; }

    private void start(Order why) {
        // An empty route leaves the order at NONE, so active() stays false.
        order = points.isEmpty() ? Order.NONE : why;
        best = Double.MAX_VALUE;
        idle = 0;
    }

    /**
     * Plans a route to {@code from}, via the mouth when there is one: straight if the way is clear,
     * otherwise up, across and down at the lowest clear height up to {@code CLIMB} blocks above.
     */
    private void plan(Vec3 from) {
        // Appends to points without clearing, so callers clear first.
        Vec3 here = boss.position();
        Vec3 dest = hasMouth() ? mouth() : from;
        if (clear(here, dest)) { points.add(dest); }
        else {
            boolean shortcut = false;
            // Tries heights 2, 4 … 16 above the higher end: from y 64 to y 70 that is 72 up to 86.
            for (int climb = 2; climb <= CLIMB && !shortcut; climb += 2) {
                double clearance = Math.max(here.y, dest.y) + climb;
                Vec3 up = new Vec3(here.x, clearance, here.z);
                Vec3 over = new Vec3(dest.x, clearance, dest.z);
                if (clear(here, up) && clear(up, over) && clear(over, dest)) {
                    points.add(up);
                    points.add(over);
                    points.add(dest);
                    shortcut = true;
                }
            }
            // No clear detour: fly straight and let the stall handling deal with it.
            if (!shortcut) { points.add(dest); }
        }
        // Continue from the mouth on to the actual target.
        if (dest.distanceToSqr(from) > 0.25) points.add(from);
    }

    /** Whether his bounding box can move from {@code a} to {@code b} without collision, checked once per block. */
    private boolean clear(Vec3 a, Vec3 b) {
        Vec3 step = b.subtract(a);
        // Checks one sample per block, at least one; 5.3 blocks gives 6. The start point itself is
        // not tested.
        int steps = Math.max(1, (int) Math.ceil(step.length()));
        // Shrunk slightly so grazing a wall does not count as blocked.
        AABB box = boss.getBoundingBox().deflate(0.1);
        for (int i = 1; i <= steps; i++) {
            Vec3 at = a.add(step.scale(i / (double) steps));
            // The box is moved by the offset from his current position, so each sample tests his
            // own box at that point.
            double dx = at.x - boss.getX(), dy = at.y - boss.getY(), dz = at.z - boss.getZ();
            if (!boss.level().noCollision(boss, box.move(dx, dy, dz))) return false;
        }
        return true;
    }

    /** Flies toward the next waypoint, dropping it once reached and unsticking when progress stalls. */
    void steer() {
        Vec3 goal = points.peekFirst();
        if (goal == null) { order = Order.NONE; return; }
        boolean finalPoint = points.size() == 1;
        double dist = boss.position().distanceTo(goal);
        // The last home point uses a tighter arrival radius and a slower speed, so he settles
        // rather than overshoots.
        if (dist < (finalPoint && order == Order.HOME ? 1.2 : 1.5)) {
            points.removeFirst();
            best = Double.MAX_VALUE;
            idle = 0;
            if (points.isEmpty()) { order = Order.NONE; retries = 0; }
            return;
        }
        double speed = finalPoint && order == Order.HOME ? 0.7 : 1.1;
        boss.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speed);
        // Look where we are going, unless there is a target and we are not going home: then the eyes stay on the target.
        LivingEntity focus = boss.getTarget();
        if (focus == null || order == Order.HOME) boss.getLookControl().setLookAt(goal.x, goal.y + boss.getBbHeight() * 0.5, goal.z, 10, 30);
        else boss.getLookControl().setLookAt(focus, 30, 30);

        // Progress must beat the best distance by 0.2 to count; 60 ticks without that is a stall.
        if (dist < best - 0.2) { best = dist; idle = 0; }
        else if (++idle > STUCK && boss.level() instanceof ServerLevel level) unstick(level);
    }

    /** The first stall re-plans the route with the same order; the second teleports him to the mouth or home. */
    private void unstick(ServerLevel level) {
        idle = 0;
        best = Double.MAX_VALUE;
        if (retries++ == 0) {
            Order why = order;
            Vec3 last = points.peekLast();
            points.clear();
            // A homeward route is re-planned to the den; any other route is re-planned toward its
            // last waypoint.
            if (why == Order.HOME || last == null) plan(den()); else plan(last);
            order = points.isEmpty() ? Order.NONE : why;
            return;
        }

        // The second stall teleports him. A homeward route keeps only the final leg to the den;
        // other routes are dropped.
        reform(level, hasMouth() ? mouth() : den());
        retries = 0;
        if (order == Order.HOME) {
            points.clear();
            points.add(den());
        } else {
            clear();
        }
    }

    /** Teleports him to {@code dest} with a particle puff at both ends. */
    private void reform(ServerLevel level, Vec3 dest) {
        // The puff takes its colour and particle from the current phase.
        int color = boss.kind().boss().phase(boss.phase()).color();
        BossParticle.Kind ring = boss.kind().boss().phase(boss.phase()).particle();
        puff(level, boss.position(), color, ring);
        boss.teleportTo(dest.x, dest.y, dest.z);
        boss.setDeltaMovement(Vec3.ZERO);
        puff(level, dest, color, ring);
        boss.playSound(ModSounds.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST), 2.0F, 0.5F);
    }

    private void puff(ServerLevel level, Vec3 at, int color, BossParticle.Kind ring) {
        double h = at.y + boss.getBbHeight() * 0.5;
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, color, boss.getBbWidth() * 1.2F), at.x, h, at.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(ring, color, 1.5F), at.x, h, at.z, 26, boss.getBbWidth() * 0.5, boss.getBbHeight() * 0.4, boss.getBbWidth() * 0.5, 0.12);
    }

    /**
     * Called while fighting. Drops a route home, and when he has barely moved over the sampled span,
     * is hemmed in by blocks and is not close to the target, starts an escape upward or out the mouth.
     */
    void watch(LivingEntity quarry) {
        // Fighting cancels any route home.
        if (order == Order.HOME) clear();
        // Samples only every 20 ticks, so with 4 slots each comparison spans 80 ticks.
        if (active() || boss.busy() || boss.tickCount % WATCH_EVERY != 0) return;
        Vec3 here = boss.position();
        Vec3 last = trail[watched % trail.length];
        trail[watched % trail.length] = here;
        watched++;
        // The first 4 samples only fill the ring; nothing is compared until the fifth.
        if (last == null || watched <= trail.length) return;
        // Half of both widths plus 3: widths 3 and 0.6 give 4.8.
        double near = boss.getBbWidth() * 0.5 + quarry.getBbWidth() * 0.5 + 3;
        boolean cramped = boss.horizontalCollision || boss.verticalCollision
            || !boss.level().noCollision(boss, boss.getBoundingBox().deflate(0.05));
        // Escapes only when he moved at most 0.75 blocks, is not close to the target, and touches
        // blocks.
        if (here.distanceTo(last) > 0.75 || boss.distanceTo(quarry) < near || !cramped) return;

        points.clear();
        // Four blocks straight up if clear, else out through the mouth.
        Vec3 spot = here.add(0, 4, 0);
        if (clear(here, spot)) points.add(spot);
        else if (hasMouth()) plan(mouth());
        else points.add(spot);
        start(Order.ESCAPE);
        // Clearing the ring means the next escape needs a fresh 80 ticks of samples.
        Arrays.fill(trail, null);
        watched = 0;
    }

    /** Goal that flies the active route. */
    static final class Steer extends Goal {
        private final BossCreature boss;
        Steer(BossCreature boss) {
            this.boss = boss;
            // Claiming MOVE and LOOK keeps other goals using those from running alongside.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Bosses without a guard, or with a grounded guard, get no flight.
         */
        private @Nullable GuardFlight flight() { Guard guard = boss.guard(); return guard == null ? null : guard.flight(); }

        @Override public boolean canUse() {
            GuardFlight flight = flight();
            return flight != null && flight.active() && !boss.isDeadOrDying();
        }

        /**
         * Steering updates position and look each tick, so it cannot skip ticks.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() { GuardFlight flight = flight(); if (flight != null) flight.steer(); }
    }
}
