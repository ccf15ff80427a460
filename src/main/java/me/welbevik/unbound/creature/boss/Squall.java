/*
 * Runs a boss wind attack in which one or two walls of wind sweep along the ground, leaving a calm
 * gap to stand in and a lee behind thin obstacles. warn takes windup ticks and lays out each Front
 * by sampling blocks into a grid of open, sheltered and blocked cells, then shows the corridor,
 * the lee and gathering gusts as particles. cast launches the attack, and tick then advances each
 * front by its speed, draws its leading edge and hurts foes it passes on open cells. The prepared
 * attack, the list of fronts, the launched flag and the recorded phase are shared across these
 * calls, and each grid is built once and only read afterwards. Death, a phase change or every
 * front reaching its end leads to release, which clears that state.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Squall {
    /**
     * Particles go only to players within this many blocks of the spawn point; send compares
     * squared distances against 64 * 64 = 4096.
     */
    private static final double REACH = 64;
    /**
     * Colour given to the calm markers: corridor edges, the gap's rune and star, and lee dots.
     */
    private static final int CALM = 0xFFD07A;

    /**
     * Furthest sideways distance, in blocks, that extent probes each way from the origin line, so
     * a front is at most 36 blocks wide.
     */
    private static final double HALF = 18;
    /**
     * Grid spacing in blocks, both across and along a front; every sampling loop and the cell
     * lookup use it.
     */
    private static final double STEP = 0.5;
    /**
     * Length of the lee, in blocks, that a thin obstacle shelters behind it.
     */
    private static final double SHADOW = 5;
    /**
     * Height of the wind wall above the floor; foes standing higher are missed and gusts are
     * spread below it.
     */
    private static final double WALL = 3.2;
    /**
     * Consecutive obstacle or groundless samples, 1.5 blocks at STEP, that count as a thick wall
     * or a drop.
     */
    private static final int THICK = 3;

    // Cell states of a front's grid: open to the wind, sheltered behind an obstacle, or blocked.
    private static final byte WIND = 0;
    private static final byte LEE = 1;
    private static final byte DEAD = 2;

    private final BossCreature boss;

    /**
     * Attack the fronts were laid out for; null while idle, and tick does nothing then.
     */
    private @Nullable BossAttack attack;
    private final List<Front> fronts = new ArrayList<>();
    /**
     * Set by cast; until then tick leaves the fronts still, so the windup only shows the warning.
     */
    private boolean launched;
    /**
     * Boss phase at layout time; tick cancels the attack as soon as the boss's phase differs.
     */
    private int phase;

    public Squall(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Takes the windup tick, counting from 1; lays out the fronts on tick 1 or when a different
     * attack arrives, then paces the warning: gathering gusts on the first front every second
     * tick, corridor lines on every front every third tick, lee dots on ticks 1, 6, 11 and so on,
     * plus two sounds.
     */
    public void warn(ServerLevel world, BossAttack attack, @Nullable LivingEntity target, int tick) {
        if (tick == 1 || this.attack != attack) {
            prepare(world, attack, target);
        }
        if (fronts.isEmpty()) {
            return;
        }
        // Fraction of the windup elapsed, for example tick 15 of 30 gives 0.5; max(1, …) keeps a
        // zero windup from dividing by zero.
        double charge = (double) tick / Math.max(1, attack.windup());
        Front first = fronts.get(0);

        if (tick % 2 == 0) {
            gather(world, first, charge);
        }
        if (tick % 3 == 0) {
            for (Front front : fronts) {
                corridor(world, front, 0);
            }
        }
        if (tick % 5 == 1) {
            for (Front front : fronts) {
                lee(world, front);
            }
        }

        if (tick == 1) {
            boss.playSound(ModSounds.of("act.boss.squall.warn"), 3, 0.45f);
            boss.playSound(ModSounds.layer(SoundEvents.ELYTRA_FLYING), 1.2f, 0.5f);
        }
        // Inhale cue eight ticks before the windup ends, but never earlier than tick 2, so it does
        // not land on the tick-1 sounds.
        if (tick == Math.max(2, attack.windup() - 8)) {
            boss.playSound(ModSounds.layer(SoundEvents.BREEZE_INHALE), 2.5f, 0.6f);
        }
    }

    /**
     * Resets the shared state and builds the first front, and a second when the attack's count is
     * two or more; if the ground leaves too little width the list stays empty.
     */
    private void prepare(ServerLevel world, BossAttack attack, @Nullable LivingEntity target) {
        this.attack = attack;
        this.phase = boss.phase();
        this.fronts.clear();
        this.launched = false;

        // Without a target, aims six blocks ahead along the boss's look direction.
        Vec3 aim = target != null ? target.position() : boss.position().add(boss.getLookAngle().scale(6));
        // The whole front runs at the height of the ground found near the aim; if none is found
        // the aim's own height is used.
        Vec3 spot = ground(world, aim.x, aim.y + 1, aim.z);
        double floor = spot != null ? spot.y : aim.y;

        // Only the horizontal direction from boss to aim matters; the wind never tilts.
        Vec3 wind = new Vec3(aim.x - boss.getX(), 0, aim.z - boss.getZ());
        // An aim within 0.1 block of the boss gives no direction, so the look direction is used,
        // and if that is nearly vertical the wind falls back to +Z.
        if (wind.lengthSqr() < 0.01) {
            wind = new Vec3(boss.getLookAngle().x, 0, boss.getLookAngle().z);
        }
        Vec3 facing = wind.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : wind.normalize();

        // Starting one block behind the boss lets the first row cover the boss's own position.
        Vec3 origin = new Vec3(boss.getX(), floor, boss.getZ()).subtract(facing.scale(1));
        double breadth = Math.max(1, attack.radius());
        double length = Math.max(6, attack.range());
        // Blocks per tick; a non-positive speed becomes 0.45 and anything under 0.15 is raised to
        // it, so a front of length 20 at 0.45 takes 45 ticks.
        double speed = Math.max(0.15, attack.speed() > 0 ? attack.speed() : 0.45);

        Front front = front(world, origin, facing, length, speed, breadth, aim, Double.NaN, 0);
        if (front == null) {
            return;
        }
        fronts.add(front);

        if (attack.count() >= 2) {
            // A second, delayed front blows back from the far end, with its gap kept apart from the first one's.
            double room = clear(world, front);
            double push = Math.max(4, room);
            Vec3 second = origin.add(facing.scale(push));
            Vec3 snap = front.at(front.gap, 0);
            Front back = front(world, second, facing.scale(-1), push, speed, breadth, aim, -1,
                    Math.max(20, attack.delay()));
            if (back != null) {
                // The first gap's position on the second front's sideways axis; since back.side
                // points the opposite way, a first gap at +5 reads as -5 here.
                double seen = snap.subtract(second).dot(back.side);
                // If the gaps lie within two gap half-widths plus one of each other, the second
                // gap moves to -seen, the mirror about the shared centre line, clamped inside its
                // walls; the rebuilt Front keeps everything else, including its wait.
                if (Math.abs(back.gap - seen) < breadth * 2 + 1) {
                    double pick = clampGap(back, -seen);
                    back = new Front(back.origin, back.dir, back.left, back.right, pick, breadth, back.length, speed,
                            back.cells, back.wait);
                }
                fronts.add(back);
            }
        }
    }

    /**
     * Builds one front, or returns null when the space is too narrow: measures how far the floor
     * runs each way sideways, samples a grid over that width and the length, and places the gap
     * near the aim. prefer only steers which side of the aim the gap tries first; wait is the
     * ticks the front holds before moving.
     */
    private @Nullable Front front(ServerLevel world, Vec3 origin, Vec3 dir, double length, double speed, double breadth,
            Vec3 aim, double prefer, int wait) {
        // Perpendicular to dir in the horizontal plane; positive offsets along it are right,
        // negative ones left.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double right = extent(world, origin, dir, side, 1);
        double left = -extent(world, origin, dir, side, -1);
        // The open width must hold the gap plus a block each side; a gap half-width of 2 needs at
        // least 6 blocks.
        if (right - left < breadth * 2 + 2) {
            return null;
        }

        // One column per half block with both edges included; left -10 and right 12 give 45
        // columns, and a length of 20 gives 41 rows.
        int cols = (int) Math.round((right - left) / STEP) + 1;
        int rows = (int) Math.ceil(length / STEP) + 1;
        byte[][] cells = new byte[cols][rows];

        // Walk each column along the wind; thin obstacles cast a lee behind them, thick walls block the rest.
        for (int i = 0; i < cols; i++) {
            double across = left + i * STEP;
            // Distance along the wind up to which open cells are sheltered; -1 means no shelter
            // yet in this column.
            double lee = -1;
            int run = 0;
            boolean dead = false;
            for (int j = 0; j < rows; j++) {
                if (dead) {
                    cells[i][j] = DEAD;
                    continue;
                }
                // Each row is sampled at its middle, so row j covers distances from j * STEP up to
                // (j + 1) * STEP, matching the floor in Front.cell.
                double far = j * STEP + STEP * 0.5;
                Vec3 point = origin.add(side.scale(across)).add(dir.scale(far));
                // An obstacle cell is always blocked; a run of three seals the rest of the column,
                // while a shorter run sets a lee, for example an obstacle sampled at 2.25 shelters
                // open cells up to 7.25.
                if (obstacle(world, point)) {
                    run++;
                    if (run >= THICK) {
                        dead = true;
                        cells[i][j] = DEAD;
                    } else {
                        cells[i][j] = DEAD;
                        lee = far + SHADOW;
                    }
                } else {
                    run = 0;
                    // Open cells reset the run, so two separate thin obstacles each cast their own
                    // lee.
                    cells[i][j] = far <= lee ? LEE : WIND;
                }
            }
        }

        // The aim's sideways offset from this front's origin decides where the gap goes.
        double gap = target(left, right, breadth, aim.subtract(origin).dot(side), prefer);
        return new Front(origin, dir, left, right, gap, breadth, length, speed, cells, wait);
    }

    // Widest sideways offset before a wall or a drop without ground stops the front.
    private static double extent(ServerLevel world, Vec3 origin, Vec3 dir, Vec3 side, double way) {
        // Samples half a step ahead of the origin at each half-block offset up to HALF, stopping
        // at three obstacle samples in a row or three with nothing solid one and two blocks down.
        // The result is the last non-obstacle offset, so it can include up to two samples over a
        // drop.
        double reach = 0;
        int run = 0;
        int air = 0;
        for (double far = 0; far <= HALF; far += STEP) {
            Vec3 point = origin.add(side.scale(far * way)).add(dir.scale(STEP * 0.5));
            boolean hit = obstacle(world, point);
            boolean edge = !solid(world, point.x, point.y - 0.5, point.z)
                    && !solid(world, point.x, point.y - 1.5, point.z);
            run = hit ? run + 1 : 0;
            air = edge ? air + 1 : 0;
            if (run >= THICK || air >= THICK) {
                break;
            }
            if (!hit) {
                reach = far;
            }
        }
        return reach;
    }

    /**
     * Picks the gap centre by trying offsets of 3 to 7 blocks either side of the aim's position
     * toward, keeping the gap plus half a block inside the walls. With left -10, right 12 and
     * half-width 2 the range is -7.5 to 9.5, so toward 1 gives 5, and toward 8 tries 12, which
     * fails, then 4.
     */
    private static double target(double left, double right, double gap, double toward, double prefer) {
        double low = left + gap + STEP;
        double high = right - gap - STEP;
        double[] spots = { 4, -4, 5.5, -5.5, 3, -3, 7, -7 };
        // A negative prefer, used by the second front, tries the negative side first; NaN keeps
        // the positive-first order.
        if (!Double.isNaN(prefer) && prefer < 0) {
            spots = new double[] { -4, 4, -5.5, 5.5, -3, 3, -7, 7 };
        }
        for (double spot : spots) {
            double edge = toward + spot;
            if (edge >= low && edge <= high) {
                return edge;
            }
        }
        // When no candidate fits, the middle of the width is clamped into range; front has already
        // ensured low is below high.
        return Math.max(low, Math.min(high, (left + right) * 0.5));
    }

    /**
     * Bounds a gap centre the same way target does, for a front that already exists.
     */
    private static double clampGap(Front front, double gap) {
        return Math.max(front.left + front.gapHalf + STEP, Math.min(front.right - front.gapHalf - STEP, gap));
    }

    /**
     * Walks the front's origin line; at a run of three obstacle samples it returns that distance
     * minus 2.5, so a wall first hit at 8 completes its run at 9 and yields 6.5. Without such a
     * wall the full length is returned.
     */
    private static double clear(ServerLevel world, Front front) {
        int run = 0;
        for (double far = STEP; far <= front.length; far += STEP) {
            run = obstacle(world, front.at(0, far)) ? run + 1 : 0;
            if (run >= THICK) {
                return far - 1.5 - 1;
            }
        }
        return front.length;
    }

    /**
     * Launches the attack: lays the fronts out again if warn did not, releases at once if none
     * fit, and otherwise sets launched so tick starts moving them, with a gust burst along the
     * first front's starting row.
     */
    public void cast(ServerLevel world, BossAttack attack, @Nullable LivingEntity target) {
        if (this.attack != attack || fronts.isEmpty()) {
            prepare(world, attack, target);
        }
        if (fronts.isEmpty()) {
            release();
            return;
        }

        this.launched = true;
        boss.playSound(ModSounds.of("act.boss.squall"), 3, 0.45f);
        boss.playSound(ModSounds.layer(SoundEvents.ELYTRA_FLYING), 2, 0.7f);

        Front front = fronts.get(0);
        int color = color();
        for (double across = front.left; across <= front.right; across += 1) {
            if (front.inGap(across) || front.cell(across, 0) == DEAD) {
                continue;
            }
            Vec3 point = front.at(across, STEP * 0.6);
            send(world, new BossParticle(BossParticle.Kind.GUST, color, 1.6f), point.x, point.y + 1, point.z,
                    2, 0.2, 0.8, 0.2, 0.05);
        }
    }

    /**
     * Does nothing while idle, cancels with a fade on death or phase change, and once launched
     * advances every front, dropping those that finished and releasing when none remain.
     */
    public void tick(ServerLevel world) {
        BossAttack current = attack;
        if (current == null) {
            return;
        }
        if (!boss.isAlive() || boss.phase() != phase) {
            fade(world);
            release();
            return;
        }
        if (!launched) {
            return;
        }

        // advance returns true once a front has run its full length, so removeIf drops finished
        // fronts while others keep going.
        fronts.removeIf(front -> advance(world, current, front));
        if (fronts.isEmpty()) {
            release();
        }
    }

    /**
     * Moves one front by one tick and returns whether it has finished. With wait left it only
     * counts down and shows its own warning, with sounds at 10 ticks left and at 0; afterwards it
     * advances by speed, draws its edge, hits foes in the band just crossed and leaves a final
     * gust at its length.
     */
    private boolean advance(ServerLevel world, BossAttack attack, Front front) {
        if (front.wait > 0) {
            front.wait--;
            if (front.wait % 3 == 0) {
                corridor(world, front, 0);
            }
            if (front.wait % 2 == 0) {
                // Charge rises from near 0 to 1 as wait counts down from its start, which prepare
                // sets to the same max(20, delay).
                gather(world, front, 1 - (double) front.wait / Math.max(20, attack.delay()));
            }
            if (front.wait % 5 == 0) {
                lee(world, front);
            }
            if (front.wait == 10) {
                world.playSound(null, front.origin.x, front.origin.y, front.origin.z,
                        ModSounds.layer(SoundEvents.BREEZE_INHALE), boss.getSoundSource(), 2.5f, 0.5f);
            }
            if (front.wait == 0) {
                world.playSound(null, front.origin.x, front.origin.y, front.origin.z,
                        ModSounds.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST), boss.getSoundSource(), 3f, 0.5f);
            }
            return false;
        }

        double before = front.travelled;
        // Clamped so the last step ends exactly at length and the check below ends the front.
        front.travelled = Math.min(front.length, front.travelled + front.speed);
        draw(world, front);
        if (boss.tickCount % 3 == 0) {
            corridor(world, front, front.travelled);
        }
        // before is passed so hits cover the whole band swept this tick, not just the new edge.
        strike(world, attack, front, before);

        if (boss.tickCount % 10 == 0) {
            Vec3 at = front.at(front.gap, front.travelled);
            world.playSound(null, at.x, at.y + 1, at.z, ModSounds.layer(SoundEvents.ELYTRA_FLYING),
                    boss.getSoundSource(), 0.9f, 0.8f + boss.getRandom().nextFloat() * 0.2f);
        }

        if (front.travelled >= front.length) {
            int color = color();
            for (double across = front.left; across <= front.right; across += 1.5) {
                if (front.inGap(across)) {
                    continue;
                }
                Vec3 point = front.at(across, front.length - STEP);
                send(world, new BossParticle(BossParticle.Kind.GUST, color, 1.2f), point.x, point.y + 1, point.z,
                        1, 0.3, 0.8, 0.3, 0.04);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws a front's leading edge at its current distance, only on open cells outside the gap,
     * plus calm markers on the gap's two edges.
     */
    private void draw(ServerLevel world, Front front) {
        int color = color();
        BossParticle gale = new BossParticle(BossParticle.Kind.GUST, color, 1.7f);
        BossParticle leaves = new BossParticle(BossParticle.Kind.GEM, 0x6C7CB8, 1.1f);
        double reach = front.travelled;
        // On even boss ticks columns start at left, on odd ticks half a block further, so stepping
        // a block at a time covers every grid column over two ticks.
        int shift = boss.tickCount % 2 == 0 ? 1 : 0;

        for (double across = front.left + (shift != 0 ? 0 : STEP); across <= front.right; across += 1) {
            if (front.inGap(across) || front.cell(across, reach) != WIND) {
                continue;
            }
            Vec3 at = front.at(across, reach);
            // Gusts are spread from 0.15 to just under WALL - 0.15 high and drift along the wind
            // at 90 to 120 percent of the front's speed.
            double up = 0.15 + boss.getRandom().nextDouble() * (WALL - 0.3);
            Vec3 flow = front.dir.scale(front.speed * (0.9 + boss.getRandom().nextDouble() * 0.3))
                    .add(0, (boss.getRandom().nextDouble() - 0.4) * 0.04, 0);

            fling(world, gale, at.add(0, up, 0), flow);
            if (boss.getRandom().nextInt(4) == 0) {
                fling(world, gale, at.add(0, 0.2 + boss.getRandom().nextDouble() * 0.6, 0), flow.scale(1.1));
            }
            if (boss.getRandom().nextInt(7) == 0) {
                fling(world, leaves, at.add(0, 0.4 + boss.getRandom().nextDouble() * 2.2, 0),
                        flow.add(0, 0.06, 0));
            }
        }

        BossParticle edge = new BossParticle(BossParticle.Kind.MOTE, CALM, 1.4f);
        for (double celled : new double[] { front.gap - front.gapHalf, front.gap + front.gapHalf }) {
            if (front.cell(celled, reach) != WIND) {
                continue;
            }
            Vec3 at = front.at(celled, reach);
            // Four markers per edge, at heights 0.3, 1.2, 2.1 and 3.0, outline the calm gap.
            for (double level = 0.3; level < WALL; level += 0.9) {
                send(world, edge, at.x, at.y + level, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Hurts and shoves foes in the band from behind to the current distance, once per front each.
     * A box around the band's corners finds candidates; each is then tested in the front's own
     * axes for depth, width, gap, height and its cell, so entities in the gap, in a lee or behind
     * a wall are missed.
     */
    private void strike(ServerLevel world, BossAttack attack, Front front, double behind) {
        double minX = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (double across : new double[] { front.left - 1, front.right + 1 }) {
            for (double far : new double[] { behind - 1, front.travelled + 1 }) {
                Vec3 corner = front.at(across, far);
                minX = Math.min(minX, corner.x);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxZ = Math.max(maxZ, corner.z);
            }
        }
        AABB reach = new AABB(minX, front.origin.y - 1, minZ, maxX, front.origin.y + WALL + 1, maxZ)
                .inflate(1, 0, 1);

        // Damage is the boss's attack damage scaled by the attack's multiplier.
        double real = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        for (LivingEntity living : world.getEntitiesOfClass(LivingEntity.class, reach, this::foe)) {
            if (front.struck.contains(living.getUUID())) {
                continue;
            }
            Vec3 from = living.position().subtract(front.origin);
            double depth = from.dot(front.dir);
            double wide = from.dot(front.side);
            double half = living.getBbWidth() * 0.5;
            // Half the entity's width widens the band ahead and behind, with 0.6 more behind and
            // 0.6 on each side.
            if (depth > front.travelled + half
                    || depth < behind - half - 0.6
                    || wide < front.left - 0.6
                    || wide > front.right + 0.6) {
                continue;
            }
            if (front.inGap(wide)) {
                continue;
            }
            if (living.getY() > front.origin.y + WALL) {
                continue;
            }
            if (living.getY() + living.getBbHeight() < front.origin.y - 0.5) {
                continue;
            }
            // The cell under the entity must be open wind; depth is floored at 0 because negative
            // distances map to a blocked cell.
            if (front.cell(wide, Math.max(0, depth)) != WIND) {
                continue;
            }

            // Marked before damage, so an entity whose hurt fails is still shoved and not tested
            // again by this front.
            front.struck.add(living.getUUID());
            // The attack's effect is applied only when the damage went through.
            if (living.hurtServer(world, boss.damageSources().mobAttack(boss), (float) real)
                    && attack.effect() != null) {
                boss.strike(living, EnumSet.of(attack.effect()));
            }

            // Adds a push along the wind of 1.1, or 0.55 when crouching, plus 0.3 upward.
            double shove = living.isCrouching() ? 0.55 : 1.1;
            living.setDeltaMovement(living.getDeltaMovement().add(front.dir.x * shove, 0.3, front.dir.z * shove));
            // Flags the changed velocity to be sent, and for players their own velocity too, since
            // clients move players themselves.
            living.needsSync = true;
            if (living instanceof ServerPlayer player) {
                player.syncVelocity = true;
            }
            Ledge.hold(living);

            Vec3 pos = living.position();
            // The struck entity is left out of its own hit particles.
            sendAway(world, new BossParticle(BossParticle.Kind.GEM, 0x6C7CB8, 1.3f), pos.x, pos.y + 1, pos.z,
                    6, 0.3, 0.5, 0.3, 0.15, living);
            sendAway(world, new BossParticle(BossParticle.Kind.GUST, color(), 1.5f), pos.x, pos.y + 1, pos.z,
                    5, 0.4, 0.6, 0.4, 0.2, living);
            world.playSound(null, pos.x, pos.y, pos.z, ModSounds.of("act.boss.squall.strike"),
                    boss.getSoundSource(), 1.2f, 0.9f);
        }
    }

    /**
     * Shows wind gathering at a front's starting row; charge, from 0 to 1, scales particle size
     * and rise and the number of tries, 2 at 0, 5 at 0.5 and 8 at 1, and tries landing in the gap
     * or on blocked cells are skipped.
     */
    private void gather(ServerLevel world, Front front, double charge) {
        int color = color();
        BossParticle dust = new BossParticle(BossParticle.Kind.GUST, color, (float) (1.1 + charge * 0.6));
        int n = 2 + (int) Math.round(charge * 6);
        for (int i = 0; i < n; i++) {
            double across = front.left + boss.getRandom().nextDouble() * (front.right - front.left);
            if (front.inGap(across) || front.cell(across, 0) == DEAD) {
                continue;
            }
            Vec3 at = front.at(across, 0.4);
            Vec3 rise = front.dir.scale(0.05).add(0, 0.06 + charge * 0.08, 0);
            fling(world, dust, at.add(0, 0.2 + boss.getRandom().nextDouble() * 1.4, 0), rise);
        }
        // Every fourth boss tick, a row of rings marks each open block along the start.
        if (boss.tickCount % 4 == 0) {
            BossParticle rings = new BossParticle(BossParticle.Kind.MOTE, color, 1.1f);
            for (double across = front.left; across <= front.right; across += 1) {
                if (front.inGap(across) || front.cell(across, 0) == DEAD) {
                    continue;
                }
                Vec3 at = front.at(across, 0.6);
                send(world, rings, at.x, at.y + 0.1, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Marks the calm gap with dotted lines along both edges from behind, or half a block, to the
     * far end, skipping blocked cells, plus a rising star near the gap centre and a rune every
     * sixth boss tick. Passing the travelled distance draws only the part still ahead.
     */
    private void corridor(ServerLevel world, Front front, double behind) {
        BossParticle line = new BossParticle(BossParticle.Kind.MOTE, CALM, 1.25f);
        for (double far = Math.max(STEP, behind); far <= front.length; far += 1) {
            for (double celled : new double[] { front.gap - front.gapHalf, front.gap + front.gapHalf }) {
                if (front.cell(celled, far) == DEAD) {
                    continue;
                }
                Vec3 at = front.at(celled, far);
                send(world, line, at.x, at.y + 0.08, at.z, 1, 0, 0, 0, 0);
            }
        }

        Vec3 gap = front.at(front.gap, Math.max(STEP, behind) + STEP);
        if (front.cell(front.gap, Math.max(STEP, behind) + STEP) != DEAD) {
            BossParticle star = new BossParticle(BossParticle.Kind.MOTE, CALM, 1.1f);
            fling(world, star, gap.add((boss.getRandom().nextDouble() - 0.5) * front.gapHalf, 0.2, 0), new Vec3(0, 0.16, 0));
        }
        if (boss.tickCount % 6 == 0) {
            send(world, new BossParticle(BossParticle.Kind.RUNE, CALM, 1.8f), gap.x, gap.y + 0.25, gap.z,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * Dots sheltered cells one block apart both ways, taking every second column and every second
     * row from row 1.
     */
    private void lee(ServerLevel world, Front front) {
        BossParticle quiet = new BossParticle(BossParticle.Kind.MOTE, CALM, 1.0f);
        for (int i = 0; i < front.cells.length; i += 2) {
            byte[] column = front.cells[i];
            for (int j = 1; j < column.length; j += 2) {
                if (column[j] != LEE) {
                    continue;
                }
                Vec3 at = front.at(front.left + i * STEP, j * STEP + STEP * 0.5);
                send(world, quiet, at.x, at.y + 0.08, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Leaves a last gust along each moving front's edge when the attack is cancelled; waiting
     * fronts and unlaunched attacks show nothing.
     */
    private void fade(ServerLevel world) {
        if (!launched) {
            return;
        }
        int color = color();
        for (Front front : fronts) {
            if (front.wait > 0) {
                continue;
            }
            for (double across = front.left; across <= front.right; across += 2) {
                if (front.cell(across, front.travelled) != WIND) {
                    continue;
                }
                Vec3 at = front.at(across, front.travelled);
                send(world, new BossParticle(BossParticle.Kind.GUST, color, 1.1f), at.x, at.y + 1.2, at.z,
                        1, 0.3, 0.6, 0.3, 0.02);
            }
        }
    }

    /**
     * Returns to idle; a repeated call has no further effect.
     */
    public void release() {
        this.attack = null;
        this.fronts.clear();
        this.launched = false;
    }

    /**
     * Colour of the boss's current phase, so gusts shift colour with the phase.
     */
    private int color() {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    /**
     * Targets for strike: living, non-spectator entities other than the boss, without creative
     * players; anything else passes, other mobs included.
     */
    private boolean foe(LivingEntity living) {
        if (living == boss || !living.isAlive() || living.isSpectator()) {
            return false;
        }
        if (living instanceof Player player && player.isCreative()) {
            return false;
        }
        // Hostile creatures of the boss's own world are spared.
        if (living instanceof Creature creature
                && creature.kind().world().equals(boss.kind().world()) && creature.kind().hostile()) {
            return false;
        }
        return true;
    }

    /**
     * A point blocks the wind only if the blocks about 0.6 and 1.6 above it both collide, so a
     * lone step or overhang does not count.
     */
    private static boolean obstacle(ServerLevel world, Vec3 point) {
        return solid(world, point.x, point.y + 0.6, point.z) && solid(world, point.x, point.y + 1.6, point.z);
    }

    /**
     * Any non-empty collision shape counts, so partial blocks such as slabs and fences are solid
     * here.
     */
    private static boolean solid(ServerLevel world, double x, double y, double z) {
        BlockPos at = BlockPos.containing(x, y, z);
        return !world.getBlockState(at).getCollisionShape(world, at).isEmpty();
    }

    /**
     * Searches down from three blocks above y, ten positions at most, for an open block resting on
     * a colliding one, and returns the top of that block's collision shape, for example half a
     * block up on a bottom slab; null if none is found.
     */
    private static @Nullable Vec3 ground(ServerLevel world, double x, double y, double z) {
        BlockPos.MutableBlockPos at = BlockPos.containing(x, y + 3, z).mutable();
        for (int i = 0; i < 10; i++) {
            BlockPos below = at.below();
            BlockState state = world.getBlockState(below);
            if (world.getBlockState(at).getCollisionShape(world, at).isEmpty()
                    && !state.getCollisionShape(world, below).isEmpty()) {
                return new Vec3(x, below.getY() + state.getCollisionShape(world, below).max(Direction.Axis.Y), z);
            }
            at.move(0, -1, 0);
        }
        return null;
    }

    /**
     * With count 0 the offsets are taken as the particle's velocity and the last argument scales
     * it, so flow moves a single particle.
     */
    private static void fling(ServerLevel world, ParticleOptions particle, Vec3 point, Vec3 flow) {
        send(world, particle, point.x, point.y, point.z, 0, flow.x, flow.y, flow.z, 1);
    }

    /**
     * Sends to each nearby player separately instead of to the whole level.
     */
    private static void send(ServerLevel world, ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : world.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                world.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Same as send, but skips the given entity when it is a player.
     */
    private static void sendAway(ServerLevel world, ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed, LivingEntity hide) {
        for (ServerPlayer player : world.players()) {
            if (player != hide && player.distanceToSqr(x, y, z) <= REACH * REACH) {
                world.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * One sweeping wall of wind; its geometry and grid are fixed at construction, and only wait,
     * travelled and the struck set change as it moves.
     */
    private final static class Front {
        final Vec3 origin;
        final Vec3 dir;
        final Vec3 side;
        final double left;
        final double right;
        final double gap;
        final double gapHalf;
        final double length;
        final double speed;
        final byte[][] cells;
        /**
         * Entities already hit by this front, so each is damaged at most once per front.
         */
        final Set<UUID> struck = new HashSet<>();
        /**
         * Ticks left before this front starts moving; 0 for the first front.
         */
        int wait;
        /**
         * Distance the leading edge has moved from the origin, between 0 and length.
         */
        double travelled;

        Front(Vec3 origin, Vec3 dir, double left, double right, double gap, double gapHalf, double length, double speed,
                byte[][] cells, int wait) {
            this.origin = origin;
            this.dir = dir;
            this.side = new Vec3(-dir.z, 0, dir.x);
            this.left = left;
            this.right = right;
            this.gap = gap;
            this.gapHalf = gapHalf;
            this.length = length;
            this.speed = speed;
            this.cells = cells;
            this.wait = wait;
        }

        /**
         * World position at a sideways offset and a distance along the wind, at the origin's
         * height.
         */
        Vec3 at(double across, double far) {
            return origin.add(side.scale(across)).add(dir.scale(far));
        }

        // Anything outside the grid counts as blocked.
        byte cell(double across, double far) {
            // Columns round to the nearest, rows floor to the one containing far; with left -10,
            // across -4.8 and far 3.3 give column 10 and row 6.
            int i = (int) Math.round((across - left) / STEP);
            int j = (int) Math.floor(far / STEP);
            if (i < 0 || i >= cells.length || j < 0) {
                return DEAD;
            }
            return j >= cells[i].length ? DEAD : cells[i][j];
        }

        /**
         * Inclusive, so points exactly on a gap edge count as calm.
         */
        boolean inGap(double across) {
            return Math.abs(across - gap) <= gapHalf;
        }
    }
}
