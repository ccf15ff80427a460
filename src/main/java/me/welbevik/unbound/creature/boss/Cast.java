package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.mixin.BlockDisplayAccessor;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The boss's casting attack: molten streams poured from the ground under the boss along several
 * turning channels. Each channel follows the floor, stepping down small drops with a falling sheet of
 * molten block, and burns whoever stands in it. After the flow the streams cool into slag and fade.
 */
public final class Cast {

    private static final double REACH = 64.0;
    /** Ticks for a channel to run its full length. */
    private static final int RUN = 10;
    /** Ticks between re-laying the channels, and how far ahead they are laid. */
    private static final int STEP = 2;
    /** Ticks the cooled streams linger before the cast ends. */
    private static final int COOL = 10;
    /** Most runs a channel's path is split into. */
    private static final int RUNS = 3;
    /** Deepest step a channel follows down; a deeper drop ends it. */
    private static final double DROP = 1.25;
    /** Block the streams turn into when they cool; blackstone when it isn't registered. */
    private static final Identifier SLAG = ModCommon.id("gilded_slag");

    private final BossCreature boss;

    private @Nullable Mold mold;

    /**
     * One level stretch of a channel, from {@code from} to {@code to} along it, its floor {@code rise}
     * blocks above the cast's center.
     */
    private record Run(double from, double to, double rise) {}

    /** State of one running cast: its channels, their displays and the stone they are made of. */
    private static final class Mold {

        final Vec3 center;
        final BossAttack attack;
        final int count, warn, flow;
        final double length, half;
        final BlockState molten;
        final BossFx[][] grooves, streams, falls;
        /** The ground profile of each channel, refreshed whenever the channels are laid. */
        final List<List<Run>> paths = new ArrayList<>();
        float angle;
        int age;
        boolean cooled;

        Mold(BossAttack attack, Vec3 center, float angle, BlockState molten) {
            this.attack = attack;
            this.center = center;
            this.angle = angle;
            this.molten = molten;
            // Floors on the attack's values: at least 3 channels, length 4, half-width 0.4, 8
            // warning ticks and 20 flow ticks.
            this.count = Math.max(3, attack.count());
            this.length = Math.max(4.0, attack.range());
            this.half = Math.max(0.4, attack.radius());
            this.warn = Math.max(8, attack.delay());
            this.flow = Math.max(20, attack.duration());
            this.grooves = new BossFx[count][RUNS];
            this.streams = new BossFx[count][RUNS];
            // A fall sits between two runs, so each channel has one fewer fall than runs.
            this.falls = new BossFx[count][RUNS - 1];
            // Seeds a straight, level path so end() and floor() work before the first profile.
            for (int i = 0; i < count; i++) paths.add(List.of(new Run(0.0, length, 0.0)));
        }

        /** Bearing of channel {@code i}, turned ahead by {@code lead} ticks of spin. */
        float angle(int i, int lead) {
            // Channels are spread evenly, so 3 channels sit 0, 120 and 240 degrees apart. The lead
            // term adds the spin tick() will have applied by then, so a display laid STEP ticks
            // early arrives where its channel will be.
            return angle + (float) attack.speed() * lead + i * 360f / count;
        }

        /** Total ticks before the streams cool. */
        int span() {
            // Example: the minimum warn of 8 and flow of 20 give 38 ticks.
            return warn + RUN + flow;
        }

        /** How far the streams have run at a tick. */
        double reach(int age) {
            // Zero through the warning, then growing linearly to full length over RUN ticks.
            // Example: length 10, warn 8 and age 13 give 5.0.
            return age <= warn ? 0.0 : Math.min(length, length * (age - warn) / (double) RUN);
        }

        /** Where the path of channel {@code i} ends. */
        double end(int i) {
            // profile() always ends a path with a run and the constructor seeds one, so getLast
            // never meets an empty list.
            return paths.get(i).getLast().to();
        }

        /** The stream's reach at a tick, cut short where the channel's path ends. */
        double reach(int age, int i) {
            return Math.min(reach(age), end(i));
        }

        /** The floor's height at a distance along a channel. */
        double floor(int i, double dist) {
            return center.y + at(paths.get(i), dist).rise();
        }
    }

    public Cast(BossCreature boss) {
        this.boss = boss;
    }

    /** Starts a cast from the ground under the boss, aimed at the foe or along the boss's facing. */
    public void pour(ServerLevel level, BossAttack attack, @Nullable LivingEntity foe) {
        // A new cast first expires any displays left from the previous one.
        release();
        Vec3 stance = ground(level, boss.position());
        if (stance == null) stance = boss.position();
        // Yaw is turned by 90 degrees into along()'s convention, where 0 points along +X. The
        // atan2 of the offset to the foe is already in that convention.
        float heading = foe == null
                ? boss.getYRot() + 90f
                : (float) Math.toDegrees(Math.atan2(foe.getZ() - stance.z, foe.getX() - stance.x));
        mold = new Mold(attack, stance, heading, block(attack, boss.phase()));
        // Lays the displays now so they exist before the first tick.
        place(level, mold, STEP);
        boss.playSound(ModSounds.of("act.boss.cast"), 2.2f, 0.5f);
        boss.playSound(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.2f, 0.7f);
    }

    /** Advances the cast one tick: warn, pour, hold, then cool. */
    public void tick(ServerLevel level) {
        Mold mold = this.mold;
        if (mold == null) return;
        mold.age++;
        int color = color();
        /* The channels keep turning at the attack's speed. */
        mold.angle += (float) mold.attack.speed();
        // Cooling runs once on reaching span, and the mold is dropped COOL ticks later.
        if (mold.age >= mold.span()) {
            if (!mold.cooled) cool(level, mold, color);
            if (mold.age >= mold.span() + COOL) this.mold = null;
            return;
        }
        // Laying continues through the warning, ahead of its early return.
        if (mold.age % STEP == 0) place(level, mold, STEP);
        if (mold.age <= mold.warn) {
            warn(level, mold, color);
            return;
        }
        if (mold.age == mold.warn + 1) {
            boss.level().playSound(null, mold.center.x, mold.center.y, mold.center.z,
                    ModSounds.layer(SoundEvents.BUCKET_EMPTY_LAVA), boss.getSoundSource(), 2.0f, 0.6f);
            boss.level().playSound(null, mold.center.x, mold.center.y, mold.center.z,
                    ModSounds.layer(SoundEvents.LAVA_AMBIENT), boss.getSoundSource(), 2.0f, 0.8f);
        }
        if (mold.age <= mold.warn + RUN) front(level, mold, color);
        else stand(level, mold, color);
        // Burns on the first pour tick and every RUN ticks after, such as warn+1, warn+11 and
        // warn+21. The first burn covers only the first tenth of each channel.
        if ((mold.age - mold.warn) % RUN == 1) burn(level, mold);
    }

    /** Ends the current cast at once, letting all its displays expire on the next tick. */
    public void release() {
        Mold mold = this.mold;
        this.mold = null;
        if (mold == null) return;
        for (int i = 0; i < mold.count; i++)
            for (int j = 0; j < RUNS; j++) {
                if (mold.grooves[i][j] != null) mold.grooves[i][j].lifeLeft(1);
                if (mold.streams[i][j] != null) mold.streams[i][j].lifeLeft(1);
                // falls has one column fewer than the other arrays.
                if (j < RUNS - 1 && mold.falls[i][j] != null) mold.falls[i][j].lifeLeft(1);
            }
    }

    /** Lays every channel as it will be at {@code age + lead}, so the displays move into place. */
    private void place(ServerLevel level, Mold mold, int lead) {
        int age = mold.age + lead;
        float wide = (float) mold.half * 2f;
        BlockState groove = Blocks.BLACKSTONE.defaultBlockState();
        for (int i = 0; i < mold.count; i++) {
            float off = mold.angle(i, lead);
            List<Run> path = profile(level, mold.center, off, mold.length);
            mold.paths.set(i, path);
            // The groove grows a quarter of the length per tick from the cast's start, so with
            // warn at least 8 it is fully laid before any stream moves.
            double flowLen = Math.min(mold.end(i), mold.length * age / 4.0);
            double reach = mold.reach(age, i);
            for (int k = 0; k < RUNS; k++) {
                Run run = k < path.size() ? path.get(k) : null;
                /* The groove runs out ahead of the stream; before the stream starts, a small stub
                 * marks the first run of each channel. */
                Transformation trough = null;
                if (run != null && flowLen > run.from()) {
                    trough = ray(run.from(), Math.min(run.to(), flowLen), run.rise(),
                            wide * 0.8f, 0.02f, off);
                }
                Transformation stream = null;
                if (run != null && reach > run.from()) {
                    stream = ray(run.from(), Math.min(run.to(), reach), run.rise(), wide, 0.07f, off);
                } else if (k == 0 && reach <= 0) {
                    stream = ray(0, 0.05, 0, wide * 0.3f, 0.02f, off);
                }
                double x = run == null ? 0 : run.from(), y = run == null ? 0 : run.rise();
                // The different lifts keep the groove's and the stream's faces out of one plane.
                mold.grooves[i][k] = show(level, mold, mold.grooves[i][k], groove, 0.012, trough, x, y, off, lead);
                mold.streams[i][k] = show(level, mold, mold.streams[i][k], mold.molten, 0.02, stream, x, y, off, lead);
                if (k < RUNS - 1) {
                    /* A falling sheet at the start of the next run, as tall as the step down to it. */
                    Run fallFrom = k + 1 < path.size() ? path.get(k + 1) : null;
                    Transformation fall = null;
                    if (run != null && fallFrom != null && reach > fallFrom.from()
                            && run.rise() - fallFrom.rise() > 0.05) {
                        fall = ray(fallFrom.from() - 0.05, fallFrom.from() + 0.12, fallFrom.rise(),
                                wide, (float) (run.rise() - fallFrom.rise()) + 0.07f, off);
                    }
                    // Without a lower run, the hidden sheet parks at its own run.
                    double fx = fallFrom == null ? x : fallFrom.from();
                    double fy = fallFrom == null ? y : fallFrom.rise();
                    mold.falls[i][k] = show(level, mold, mold.falls[i][k], mold.molten, 0.02, fall, fx, fy, off, lead);
                }
            }
        }
    }

    /**
     * Moves a display to its transformation, spawning it on first use; without one it shrinks to a
     * speck at the run's start.
     */
    private @Nullable BossFx show(ServerLevel level, Mold mold, @Nullable BossFx fx, BlockState state,
                                  double y, @Nullable Transformation at, double x, double rise, float off, int lead) {
        if (at == null) {
            // A missing shape shrinks the display to a speck instead of removing it, so the same
            // display is reused when its run reappears.
            if (fx != null) fx.move(ray(x, x + 0.001, rise, 0.001f, 0.001f, off), lead);
            return fx;
        }
        if (fx == null) {
            // The display outlives the cast by 12 ticks; for example, a span of 38 at age 0 gives
            // 60. cool() and release() cut it short.
            int life = mold.span() + COOL + 12 - mold.age;
            fx = BossFx.spawn(level, mold.center.add(0, y, 0), state,
                    ray(x, x + 0.001, rise, 0.001f, 0.001f, off), life);
        }
        fx.move(at, lead);
        return fx;
    }

    /**
     * Walks the ground along a bearing and splits it into runs at each small step down; a wall, a
     * deep drop or liquid ends the path.
     */
    private static List<Run> profile(ServerLevel level, Vec3 center, float off, double length) {
        Vec3 dir = along(off);
        List<Run> path = new ArrayList<>(RUNS);
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        double from = 0.0, rise = 0.0;
        // Samples every 0.25 blocks, starting 0.75 out.
        for (double d = 0.75; d < length; d += 0.25) {
            double x = center.x + dir.x * d, z = center.z + dir.z * d, test = center.y + rise;
            // The sample half a block above the current floor level tests for a wall; the sample
            // half a block below tests that the floor continues.
            mut.set(x, test + 0.5, z);
            if (solid(level, mut)) {
                // A wall ends the path just short of the blocked sample. The first run is kept at
                // least 0.75 long, and later runs never end before they start.
                path.add(new Run(from, Math.max(path.isEmpty() ? 0.75 : from, d - 0.1), rise));
                return path;
            }
            mut.set(x, test - 0.5, z);
            if (!solid(level, mut)) {
                // Stepping down is only allowed while fewer than RUNS - 1 runs exist. With the run
                // added below and the final one, a path never holds more than RUNS runs, which
                // matches the display arrays. Liquid below also ends the path.
                Double drop = path.size() < RUNS - 1 && level.getFluidState(mut).isEmpty()
                        ? step(level, mut, test) : null;
                path.add(new Run(from, Math.max(path.isEmpty() ? 0.75 : from, d), rise));
                if (drop == null) return path;
                from = d;
                // The next run starts here, at the new floor's height measured from the cast's
                // center.
                rise = drop - center.y;
            }
        }
        path.add(new Run(from, length, rise));
        return path;
    }

    /**
     * The top of the floor below an open spot if it lies a small step down from {@code test}, or null
     * where there is no such floor.
     */
    private static @Nullable Double step(ServerLevel level, BlockPos mut, double test) {
        BlockPos min = mut.below();
        VoxelShape shape = level.getBlockState(min).getCollisionShape(level, min);
        if (shape.isEmpty() || !level.getFluidState(min).isEmpty()) return null;
        double top = min.getY() + shape.max(Direction.Axis.Y);
        // The drop must be over 0.05 and at most DROP. Example: test is 64.0 over an open block at
        // 63. A full block at 62 gives a top of 63.0, a drop of 1.0, which is accepted. A bottom
        // slab there gives 62.5, a drop of 1.5, and the path ends.
        return test - top > 0.05 && test - top <= DROP ? top : null;
    }

    /** Whether a block has any collision shape. */
    private static boolean solid(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** The run that holds a distance along a channel. */
    private static Run at(List<Run> path, double dist) {
        // Returns the first run whose end is at or past the distance; beyond the path, the last
        // run is used.
        for (Run run : path) if (dist <= run.to()) return run;
        return path.getLast();
    }

    /** Motes along each channel and a rune at its end before the pour. */
    private void warn(ServerLevel level, Mold mold, int color) {
        // Motes every other tick, runes every sixth tick and the sound every tenth.
        if (mold.age % 2 != 0) return;
        BossParticle motes = new BossParticle(BossParticle.Kind.MOTE, color, 1.2f);
        BossParticle runes = new BossParticle(BossParticle.Kind.RUNE, color, 1.6f);
        for (int i = 0; i < mold.count; i++) {
            Vec3 dir = along(mold.angle(i, 0));
            double end = mold.end(i);
            /* Along the channel's own ground, not a straight line. */
            for (int k = 0; k < 2; k++) {
                // A random distance from 0.5 toward the path's end, over a span of at least 0.1.
                double d = 0.5 + boss.getRandom().nextDouble() * Math.max(0.1, end - 0.5);
                send(level, motes, mold.center.x + dir.x * d, mold.floor(i, d) + 0.1, mold.center.z + dir.z * d,
                        1, 0, 0, 0, 0);
            }
            if (mold.age % 6 == 0) {
                send(level, runes, mold.center.x + dir.x * end, mold.floor(i, end) + 0.3,
                        mold.center.z + dir.z * end, 1, 0, 0, 0, 0);
            }
        }
        if (mold.age % 10 == 0) {
            boss.level().playSound(null, mold.center.x, mold.center.y, mold.center.z,
                    ModSounds.layer(SoundEvents.LAVA_POP), boss.getSoundSource(), 1.5f, 0.6f);
        }
    }

    /** Sparks, scales and embers at each stream's front while it runs out. */
    private void front(ServerLevel level, Mold mold, int color) {
        BossParticle sparks = new BossParticle(BossParticle.Kind.SPARK, color, 1.4f);
        BossParticle scales = new BossParticle(BossParticle.Kind.SCALE, color, 1.2f);
        BossParticle embers = new BossParticle(BossParticle.Kind.EMBER, color, 1.2f);
        for (int i = 0; i < mold.count; i++) {
            Vec3 dir = along(mold.angle(i, 0));
            double reach = mold.reach(mold.age, i);
            double fx = mold.center.x + dir.x * reach, fz = mold.center.z + dir.z * reach;
            double floor = mold.floor(i, reach);
            send(level, sparks, fx, floor + 0.3, fz, 2, 0.2, 0.15, 0.2, 0.08);
            send(level, scales, fx, floor + 0.4, fz, 1, 0.15, 0.1, 0.15, 0.15);
            send(level, embers, fx, floor + 0.2, fz, 1, 0.2, 0.1, 0.2, 0.02);
        }
    }

    /** The streams standing at full length: an ember along each channel and motes at its edges. */
    private void stand(ServerLevel level, Mold mold, int color) {
        // Every fourth tick.
        if (mold.age % 4 != 0) return;
        BossParticle embers = new BossParticle(BossParticle.Kind.EMBER, color, 1.1f);
        BossParticle motes = new BossParticle(BossParticle.Kind.MOTE, color, 1.1f);
        for (int i = 0; i < mold.count; i++) {
            Vec3 dir = along(mold.angle(i, 0)), side = new Vec3(-dir.z, 0, dir.x);
            double d = 0.5 + boss.getRandom().nextDouble() * Math.max(0.1, mold.end(i) - 0.5);
            double s = boss.getRandom().nextBoolean() ? mold.half : -mold.half;
            double floor = mold.floor(i, d);
            send(level, embers, mold.center.x + dir.x * d, floor + 0.2, mold.center.z + dir.z * d,
                    1, 0.1, 0.05, 0.1, 0.01);
            send(level, motes, mold.center.x + dir.x * d + side.x * s, floor + 0.12,
                    mold.center.z + dir.z * d + side.z * s, 1, 0, 0, 0, 0);
        }
        // The sound plays every 2 * RUN ticks of the pour.
        if ((mold.age - mold.warn) % (RUN * 2) == 0) {
            boss.level().playSound(null, mold.center.x, mold.center.y, mold.center.z,
                    ModSounds.layer(SoundEvents.LAVA_AMBIENT), boss.getSoundSource(), 1.6f, 0.7f);
        }
    }

    /**
     * Hurts every foe standing in a stream, using the stream's current {@link Mold#reach(int, int)}
     * and the floor's height there, and pushes it sideways out of the channel.
     */
    private void burn(ServerLevel level, Mold mold) {
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * mold.attack.damage();
        Ability effect = mold.attack.effect();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(mold.center, mold.center).inflate(mold.length + 1, 3, mold.length + 1), this::foe)) {
            double dx = victim.getX() - mold.center.x, dz = victim.getZ() - mold.center.z;
            for (int i = 0; i < mold.count; i++) {
                Vec3 dir = along(mold.angle(i, 0));
                double along = dx * dir.x + dz * dir.z, side = dx * -dir.z + dz * dir.x;
                // Foes up to 0.3 behind the center or past the stream's front still count, and the
                // width allows for half the foe's hitbox.
                if (along < -0.3 || along > mold.reach(mold.age, i) + 0.3
                        || Math.abs(side) > mold.half + victim.getBbWidth() * 0.5) continue;
                // Clamped so a foe just behind the center is tested against the first run.
                double floor = mold.floor(i, Math.max(0.0, along));
                // Feet must be between 1 block above and 0.6 below the floor at that point.
                if (victim.getY() > floor + 1.0 || victim.getY() < floor - 0.6) continue;
                // The ability applies only when the hurt lands.
                if (victim.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage) && effect != null) {
                    boss.strike(victim, EnumSet.of(effect));
                }
                double sign = side >= 0 ? 1 : -1;
                // Pushes the foe away from the channel's axis, on the side it stands, 0.5 sideways
                // and 0.25 up.
                victim.setDeltaMovement(victim.getDeltaMovement().add(-dir.z * sign * 0.5, 0.25, dir.x * sign * 0.5));
                if (victim instanceof ServerPlayer player) {
                    // Flags the player's velocity for sending, so the client receives the push.
                    player.needsSync = true;
                    player.syncVelocity = true;
                }
                Ledge.hold(victim);
                // One hit per foe per burn, even where channels overlap near the center.
                break;
            }
        }
    }

    /**
     * The flow ends: streams and falls turn to slag, grooves shrink away, everything expires after
     * {@link #COOL} ticks, and steam rises along each channel.
     */
    private void cool(ServerLevel level, Mold mold, int color) {
        // Set first so cooling runs only once.
        mold.cooled = true;
        BlockState slag = BuiltInRegistries.BLOCK.getOptional(SLAG).map(Block::defaultBlockState)
                .orElse(Blocks.BLACKSTONE.defaultBlockState());
        float wide = (float) mold.half * 2f;
        BossParticle steam = new BossParticle(BossParticle.Kind.STEAM, color, 1.1f);
        for (int i = 0; i < mold.count; i++) {
            float off = mold.angle(i, 0);
            // These are the paths last laid, which were laid STEP ticks ahead.
            List<Run> path = mold.paths.get(i);
            for (int k = 0; k < RUNS; k++) {
                Run run = k < path.size() ? path.get(k) : null;
                BossFx stream = mold.streams[i][k];
                if (stream != null) {
                    ((BlockDisplayAccessor) stream).unbound$setBlockState(slag);
                    if (run != null) stream.move(ray(run.from(), run.to(), run.rise(), wide * 0.9f, 0.005f, off), RUN);
                    // COOL + 1 lets the displays outlast the mold, which is dropped COOL ticks
                    // after cooling.
                    stream.lifeLeft(COOL + 1);
                }
                BossFx groove = mold.grooves[i][k];
                if (groove != null) {
                    // Grooves shrink to nothing across their width while the slag stretches over
                    // the full run.
                    if (run != null) groove.move(ray(run.from(), run.to(), run.rise(), 0.001f, 0.005f, off), RUN);
                    groove.lifeLeft(COOL + 1);
                }
                BossFx fall = k < RUNS - 1 ? mold.falls[i][k] : null;
                if (fall != null) {
                    ((BlockDisplayAccessor) fall).unbound$setBlockState(slag);
                    Run fallFrom = k + 1 < path.size() ? path.get(k + 1) : null;
                    if (fallFrom != null) {
                        fall.move(ray(fallFrom.from() - 0.05, fallFrom.from() + 0.12, fallFrom.rise(),
                                wide * 0.9f, 0.005f, off), RUN);
                    }
                    fall.lifeLeft(COOL + 1);
                }
            }
            Vec3 dir = along(off);
            double end = mold.end(i);
            for (int k = 0; k < 2; k++) {
                double d = 0.5 + boss.getRandom().nextDouble() * Math.max(0.1, end - 0.5);
                send(level, steam, mold.center.x + dir.x * d, mold.floor(i, d) + 0.3, mold.center.z + dir.z * d,
                        1, 0.1, 0.05, 0.1, 0.02);
            }
        }
        boss.level().playSound(null, mold.center.x, mold.center.y, mold.center.z,
                ModSounds.of("act.boss.cast.cool"), boss.getSoundSource(), 2.0f, 0.7f);
    }

    /** A flat box from {@code from} to {@code to} along a bearing, {@code rise} up, centered across its width. */
    private static Transformation ray(double from, double to, double rise, float wide, float thick, float off) {
        // With the angle negated, JOML's Y rotation carries +X to (cos off, 0, sin off), the same
        // bearing along() gives, so the displays line up with the channels used for damage and
        // particles.
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-off));
        /* Shift half the width sideways before rotating so the box is centered on the bearing. */
        Vector3f origin = new Vector3f((float) from, (float) rise, -wide / 2f).rotate(rot);
        // The box's length never falls below 0.001, so a zero-length run stays a speck.
        return new Transformation(origin, rot, new Vector3f((float) Math.max(0.001, to - from), thick, wide), null);
    }

    private static Vec3 along(float deg) {
        double rad = Math.toRadians(deg);
        return new Vec3(Math.cos(rad), 0, Math.sin(rad));
    }

    private int color() {
        BossKind kind = boss.kind().boss();
        return kind == null ? 0xFFB040 : kind.phase(boss.phase()).color();
    }

    /** The attack's block for the phase, gold when none is named or it isn't registered. */
    private static BlockState block(BossAttack attack, int phase) {
        String named = attack.block(phase);
        if (named == null) return Blocks.GOLD_BLOCK.defaultBlockState();
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(named))
                .map(Block::defaultBlockState).orElse(Blocks.GOLD_BLOCK.defaultBlockState());
    }

    /** The top of the first floor found scanning down from two blocks above a point, or null. */
    private static @Nullable Vec3 ground(ServerLevel level, Vec3 at) {
        // Scans eight positions down from two blocks above the point, looking for an open block
        // over one with collision. For example, a boss at y 64.0 on a full block finds a top of
        // 64.0.
        BlockPos.MutableBlockPos mut = BlockPos.containing(at.x, at.y + 2, at.z).mutable();
        for (int i = 0; i < 8; i++) {
            BlockPos below = mut.below();
            BlockState floor = level.getBlockState(below);
            if (level.getBlockState(mut).getCollisionShape(level, mut).isEmpty()
                    && !floor.getCollisionShape(level, below).isEmpty()) {
                // Uses the top of the collision shape, so a slab gives a half-block height.
                return new Vec3(at.x, below.getY() + floor.getCollisionShape(level, below).max(Direction.Axis.Y), at.z);
            }
            mut.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Whether an entity can be burned: any living, non-spectating entity other than the boss, except
     * hostile creatures of the boss's own world.
     */
    private boolean foe(LivingEntity entity) {
        if (entity == boss || !entity.isAlive() || entity.isSpectator()) return false;
        // Hostile creatures of the boss's own world are spared; other creatures and players are
        // not.
        return !(entity instanceof Creature c && c.kind().world().equals(boss.kind().world()) && c.kind().hostile());
    }

    private static void send(ServerLevel level, ParticleOptions particle,
                             double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            // Compared as a squared distance, so this means within 64 blocks.
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
