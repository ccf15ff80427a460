package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.mixin.BlockDisplayAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The ground pools a boss pours: flat stacks of block display layers that grow in steps up to
 * their max, then either shrink away or turn to slag, and fade out.
 */
public final class Pools {
    /**
     * Ticks per growth step: every STEP ticks each layer is sent to the next size, tweened over
     * the same STEP ticks.
     */
    private static final int STEP = 4;    // ticks between stairstep radius bumps
    private static final int COOL = 12;   // ticks to fade after the pool expires
    private static final int LAYERS = 3;  // stacked slabs per pool
    /**
     * Degrees each layer is turned past the one below, so the stacked squares don't line up.
     */
    private static final float TURN = 30f;
    private static final double HALF = 0.8;
    /**
     * Per-layer size cut: half(0)=0.8, half(1)=0.752, half(2)=0.704.
     */
    private static final double SHRINK = 0.06;
    private static final Identifier SLAG = ModCommon.id("gilded_slag");

    private final BossCreature boss;
    private final List<Pool> pools = new ArrayList<>();

    public Pools(BossCreature boss) {
        this.boss = boss;
    }

    /** Pour a pool at {@code target} from a pool {@link BossAttack}. */
    public void pour(ServerLevel level, Vec3 target, BossAttack attack) {
        String block = attack.block(boss.phase());
        if (block == null) return;
        Vec3 ground = ground(level, target);
        if (ground == null) return; // nothing under the air spot; drop it rather than float

        // A well-formed id that isn't registered falls back to gold; a malformed one makes
        // Identifier.parse throw.
        BlockState state = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(block))
            .map(Block::defaultBlockState).orElse(Blocks.GOLD_BLOCK.defaultBlockState());
        double radius = Math.max(1.0, attack.radius());
        double grow = Math.max(0.0, attack.speed());
        // Only a growing pool gets room to spread: radius 2 with speed > 0 caps at 5, with speed 0
        // stays at 2. Life is at least 40 ticks; spin is 0 to 90 degrees.
        Pool pool = new Pool(ground, radius, grow, radius * (grow > 0 ? 2.5 : 1.0),
            Math.max(40, attack.duration()), boss.getRandom().nextFloat() * 90f,
            attack.effect() == Ability.ACID || attack.effect() == null);

        for (int l = 0; l < LAYERS; l++) {
            // Each slab sits a hair above the ground and the slab below. It starts nearly
            // pointlike and outlives the pool's removal at life + COOL by a few ticks.
            pool.layers[l] = BossFx.spawn(level, ground.add(0, 0.012 + l * 0.008, 0), state,
                blot(0.05, pool.spin + l * TURN, 0.03f), pool.life + COOL + 4);
            // First step: open to size(STEP) over STEP ticks; tick() then takes over from age
            // STEP.
            pool.layers[l].move(blot(pool.size(STEP) * half(l), pool.spin + l * TURN, 0.03f), STEP);
        }
        pools.add(pool);
    }

    /** Grow running pools (stairstep) and fade expired ones. Call once a tick. */
    public void tick(ServerLevel level) {
        if (pools.isEmpty()) return;
        BlockState darken = null;
        Iterator<Pool> it = pools.iterator();
        while (it.hasNext()) {
            Pool pool = it.next();
            pool.age++;
            // Past the fade the pool is only dropped from the list; its displays end on their own
            // lifeLeft.
            if (pool.age > pool.life + COOL) { it.remove(); continue; }

            // Runs exactly once per pool. The slag state is looked up at most once per tick and
            // shared across pools.
            if (pool.age == pool.life) { // expired: settle to slag (or shrink away if it dries), then fade
                if (darken == null && !pool.dries)
                    darken = BuiltInRegistries.BLOCK.getOptional(SLAG)
                        .map(Block::defaultBlockState).orElse(Blocks.BLACKSTONE.defaultBlockState());
                for (int l = 0; l < LAYERS; l++) {
                    if (!pool.dries) ((me.welbevik.unbound.mixin.BlockDisplayAccessor) pool.layers[l]).unbound$setBlockState(darken);
                    // Drying pools shrink to 30% of their size, slag ones only to 85%, and both
                    // flatten to 0.004 thick.
                    pool.layers[l].move(blot(pool.size(pool.age) * half(l) * (pool.dries ? 0.3 : 0.85), pool.spin + l * TURN, 0.004f), COOL);
                    pool.layers[l].lifeLeft(COOL + 1);
                }
                continue;
            }
            if (pool.age >= pool.life) continue; // fading out
            // Aim at the size one step ahead, so the tween reaches it as the next step starts.
            // Radius 2, grow 0.1: at age 4 the target is size(8) = 2.8. Stops once the cap is
            // reached.
            if (pool.age % STEP == 0 && pool.grow > 0 && pool.size(pool.age) < pool.max)
                for (int l = 0; l < LAYERS; l++) pool.layers[l].move(blot(pool.size(pool.age + STEP) * half(l), pool.spin + l * TURN, 0.03f), STEP);
        }
    }

    /** Cut all pools short. */
    public void release() {
        // lifeLeft(1) ends each display right away instead of waiting out its fade.
        for (Pool pool : pools) for (BossFx layer : pool.layers) if (layer != null) layer.lifeLeft(1);
        pools.clear();
    }

    /** Per-layer half-size: each slab a touch smaller, so the silhouette is an uneven stack. */
    private static double half(int l) { return HALF * (1.0 - SHRINK * l); }

    /** A unit block blotted to a flat square of the given radius, spun, ready for {@code move}. */
    private static Transformation blot(double radius, float spin, float thickness) {
        // spin is in degrees.
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(spin));
        // pull it to origin so it scales and spins around its own centre, not a corner
        org.joml.Vector3f corner = new org.joml.Vector3f((float) -radius, 0, (float) -radius).rotate(rot);
        return new Transformation(corner, rot, new org.joml.Vector3f((float) radius * 2f, thickness, (float) radius * 2f), null);
    }

    /** Settle a point onto the topmost solid block. */
    private static @Nullable Vec3 ground(ServerLevel level, Vec3 from) {
        // Scan from 2 blocks above the target down 8 blocks for the first empty block over a
        // collidable one.
        BlockPos.MutableBlockPos p = BlockPos.containing(from.x, from.y + 2.0, from.z).mutable();
        for (int i = 0; i < 8; i++) {
            BlockPos below = p.below();
            BlockState b = level.getBlockState(below);
            if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && !b.getCollisionShape(level, below).isEmpty())
                return new Vec3(from.x, below.getY() + b.getCollisionShape(level, below).max(Direction.Axis.Y), from.z);
            p.move(0, -1, 0);
        }
        return null;
    }

    /** One growing pool: where/how it grows, and the display layers stacked to draw it. */
    private static final class Pool {
        final Vec3 at;
        final double radius, grow, max;
        final int life;     // ticks until the pool expires
        final float spin;
        final BossFx[] layers = new BossFx[LAYERS];
        final boolean dries; // acid or effectless pools shrink away instead of turning to slag
        int age;

        Pool(Vec3 at, double radius, double grow, double max, int life, float spin, boolean dries) {
            this.at = at; this.radius = radius; this.grow = grow; this.max = max; this.life = life; this.spin = spin; this.dries = dries;
        }

        /**
         * step is in ticks; growth is linear and capped at max.
         */
        double size(int step) { return Math.min(max, radius + grow * step); }
    }
}
