package me.welbevik.unbound.block.dungeon;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**                 Fragile Floor
 *   Stand on it and it begins to crack. Shortly after it collapses and drops you to whatever is below.
 *
 *   Tick phases:
 *     stage 0 — solid floor, waiting to be stepped on
 *     stage 1 — cracks spreading (a wave ripples outward from the step)
 *     stage 2 — about to fall
 *     stage 3 — gone (invisible, non-colliding).
 */
public final class FragileFloorBlock extends Block {

    /** Stage — in which phase the plate is: 0..3. */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 3);

    /** Ticks between phases. 9 ticks ≈ 0.45s. */
    private static final int STEP   = 9;
    /** How many blocks the crumbling "wave" spreads ahead of time. */
    private static final int SPREAD = 5;
    /** Limit on how many plates a single wave can wake up. */
    private static final int MOST   = 40;

    public FragileFloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every plate starts solid; only the scheduled ticks below move it through stages 1 to 3.
        this.registerDefaultState(this.stateDefinition.any().setValue(STAGE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(STAGE); }

    /**
     * Shape. Stage 0-2 — solid; stage 3 — doesn't exist at all (empty shape, both for collision and for outline).
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        // An empty outline at stage 3 also means the fallen plate can no longer be targeted or
        // highlighted.
        return s.getValue(STAGE) == 3 ? Shapes.empty() : Shapes.block();
    }

    @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return s.getValue(STAGE) == 3 ? Shapes.empty() : Shapes.block();
    }

    @Override protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(STAGE) == 3 ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** Stepping on triggers a wake-up wave across the connected plates nearby. */
    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only a non-creative, non-spectator player on the server starts a wave, and only from a
        // plate still at stage 0, so standing on a cracking plate does not restart it.
        if (level instanceof ServerLevel sl
                && state.getValue(STAGE) == 0
                && entity instanceof Player pl
                && !pl.isCreative() && !pl.isSpectator()) {
            wake(sl, pos);
        }
        super.stepOn(level, pos, state, entity);
    }

    /** Wave: starting from pos, scheduleTick all stage==0 plates within the radius. */
    public void wake(ServerLevel level, BlockPos start) {
        // Breadth-first search: dist is both the visited set and the hop count from start. The
        // start plate itself is added without any block or stage check.
        Map<BlockPos, Integer> dist = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        dist.put(start, 0);
        queue.add(start);
        // The cap is checked only before each dequeue, and one dequeue can add up to four plates,
        // so the map can end up to three entries past MOST.
        while (!queue.isEmpty() && dist.size() < MOST) {
            BlockPos cur = queue.poll();
            int d = dist.get(cur);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = cur.relative(dir);
                // Plates more than SPREAD hops away along connected plates are never reached.
                if (dist.containsKey(next) || d + 1 > SPREAD) continue;
                // Only horizontally adjacent plates of this same block carry the wave; any other
                // block in between stops it.
                if (!level.getBlockState(next).is(this)) continue;
                if (level.getBlockState(next).getValue(STAGE) != 0) continue;
                dist.put(next, d + 1);
                queue.add(next);
            }
        }
        // Schedule: the farther the plate is, the later it wakes — a "ripple" effect.
        for (Map.Entry<BlockPos, Integer> e : dist.entrySet())
            level.scheduleTick(e.getKey(), this, 1 + e.getValue() * 3);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        // Each tick advances one stage. From the step, a plate d hops away reaches stage 1 at 1 +
        // 3d ticks, stage 2 at 10 + 3d and falls at 19 + 3d: 19 for the start plate, 34 at d = 5.
        int s = state.getValue(STAGE);
        // Stage 3 is final; nothing here reschedules or resets it.
        if (s >= 3) return;
        level.setBlock(pos, state.setValue(STAGE, s + 1), Block.UPDATE_ALL);

        // The 1.02 offset puts the silt just above the top face rather than inside the block.
        double cx = pos.getX() + 0.5, cy = pos.getY() + 1.02, cz = pos.getZ() + 0.5;
        if (s < 2) {
            // Still cracking: a small fall of silt from the edge, then the next stage.
            level.playSound(null, pos, ModSounds.of("act.dungeon.floor.crack"),
                    SoundSource.BLOCKS, 0.5f, 1.3f + rand.nextFloat() * 0.3f);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SILT, 0xBEB8AE, 1.2f),
                    cx, cy, cz, 6, 0.35, 0.02, 0.35, 0.02);
            // This chained reschedule drives stages 1 and 2. The 2-to-3 branch schedules nothing.
            level.scheduleTick(pos, this, STEP);
        } else {
            // Phase 2→3: gone. A muffled roar and a shaft of debris.
            level.playSound(null, pos, ModSounds.of("act.dungeon.floor.fall"),
                    SoundSource.BLOCKS, 1.0f, 0.7f);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BASALT_BREAK),
                    SoundSource.BLOCKS, 0.8f, 0.6f);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GRIT, 0x9C9AA8, 1.3f),
                    cx, pos.getY() + 0.5, cz, 8, 0.3, 0.2, 0.3, 0.05);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.DUST, 0xA6A29A, 1.0f),
                    cx, pos.getY() + 0.4, cz, 2, 0.3, 0.2, 0.3, 0.01);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rand) {
        int s = state.getValue(STAGE);
        // Client-only drizzle, shown only while the plate is cracking.
        if (s != 1 && s != 2) return;
        // Drizzle under the edges — where the plate has cracked and silt is slowly slipping through. More frequently at stage 2.
        for (int i = 0; i < 2 + s; i++) {
            // Three particles at stage 1 and four at stage 2, spread over the whole footprint just
            // under the bottom face and drifting down, plus one rising from the top.
            double ox = pos.getX() + rand.nextDouble();
            double oz = pos.getZ() + rand.nextDouble();
            level.addParticle(new BossParticle(BossParticle.Kind.SILT, 0xBEB8AE, 1.1f),
                    false, false, ox, pos.getY() - 0.05, oz, 0.0, -0.02, 0.0);
        }
        level.addParticle(new BossParticle(BossParticle.Kind.SILT, 0xBEB8AE, 1.0f),
                false, false, pos.getX() + rand.nextDouble(), pos.getY() + 1.02,
                pos.getZ() + rand.nextDouble(), 0.0, 0.05, 0.0);
    }
}
