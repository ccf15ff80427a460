package me.welbevik.unbound.block.crucible;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The crucible's casting puzzle: a spout floods molten metal through chutes and open gates into
 * the moulds. If the flood reaches a drain, the pour is spoiled and no mould fills.
 */
public final class Casting {
    /** Set on every chute, gate and drain the molten flow currently reaches. */
    public static final BooleanProperty MOLTEN = BooleanProperty.create("molten");

    /** Gate leaf position. An open gate carries the flow; a closed one blocks it. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** A mould the flow has filled. */
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");

    /** Horizontal facing of spouts and gates. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Most blocks a single flood may reach. */
    private static final int LIMIT = 320;

    /** How far from a changed block the spouts are looked for. */
    private static final int SPOUTS = 24;

    /** Horizontal half-width of the box around a spout that is cooled and searched for moulds. */
    private static final int FORM = 20;

    private Casting() {}

    /** Called on every gate swing: every spout in reach re-floods its network at once. */
    static void changed(ServerLevel level, BlockPos pos, @Nullable ServerPlayer by) {
        // Each spout in reach runs its own flood in turn, so one swing can send the player one
        // notice per spout.
        for (CruciblePuzzleBlockEntity spout : spouts(level, pos)) flow(level, spout, by);
    }

    private static List<CruciblePuzzleBlockEntity> spouts(ServerLevel level, BlockPos around) {
        List<CruciblePuzzleBlockEntity> out = new ArrayList<>();
        // These are the chunk columns covering the square of half-width SPOUTS. The shift floors
        // negatives too, so x = 10 spans chunks -1 to 2 and x = -30 spans -4 to -1.
        for (int cx = (around.getX() - SPOUTS) >> 4; cx <= (around.getX() + SPOUTS) >> 4; cx++)
            for (int cz = (around.getZ() - SPOUTS) >> 4; cz <= (around.getZ() + SPOUTS) >> 4; cz++) {
                // Only chunks already loaded are searched. An unloaded chunk is skipped, not
                // loaded.
                var chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Only block entities under a Spout block count. The distance test is strict
                // (under 24 blocks), and the height must be within 3 either way.
                for (var be : chunk.getBlockEntities().values())
                    if (be instanceof CruciblePuzzleBlockEntity spout
                            && spout.getBlockState().getBlock() instanceof Spout
                            && spout.getBlockPos().closerThan(around, SPOUTS)
                            && Math.abs(spout.getBlockPos().getY() - around.getY()) <= 3) out.add(spout);
            }
        return out;
    }

    /**
     * Let a spout's heat into its network: melt everything it reaches, cool what it no longer
     * reaches, fill the reached moulds unless a drain was hit, and solve the puzzle once every
     * mould in range is filled.
     */
    static void flow(ServerLevel level, CruciblePuzzleBlockEntity spout, @Nullable ServerPlayer by) {
        BlockPos root = spout.getBlockPos();
        Set<BlockPos> reached = new HashSet<>();
        boolean drained = flood(level, root, false, reached);

        // Every mould in range, reached or not.
        List<BlockPos> known = new ArrayList<>();
        // The box is 41 by 41 across, from two below to one above the spout. betweenClosed reuses
        // one mutable position, hence immutable() before keeping it.
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-FORM, -2, -FORM), root.offset(FORM, 1, FORM)))
            if (level.getBlockState(pos).getBlock() instanceof Mold) known.add(pos.immutable());

        // Moulds and spouts have no MOLTEN and are skipped, and unchanged states are not
        // rewritten. Flag 3 updates neighbours and clients.
        for (BlockPos pos : reached) {
            BlockState present = level.getBlockState(pos);
            if (present.hasProperty(MOLTEN) && !present.getValue(MOLTEN))
                level.setBlock(pos, present.setValue(MOLTEN, true), Block.UPDATE_ALL);
        }
        // Any chute, gate or drain in this spout's box that is joined to its runnels, through open
        // or closed gates, and that this pass did not reach is cooled. Separate runnels are left.
        Set<BlockPos> linked = new HashSet<>();
        flood(level, root, true, linked);
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-FORM, -2, -FORM), root.offset(FORM, 1, FORM))) {
            if (reached.contains(pos) || !linked.contains(pos)) continue;
            BlockState present = level.getBlockState(pos);
            if (present.hasProperty(MOLTEN) && present.getValue(MOLTEN)
                    && (present.getBlock() instanceof Chute || present.getBlock() instanceof Gate
                            || present.getBlock() instanceof Drain))
                level.setBlock(pos, present.setValue(MOLTEN, false), Block.UPDATE_ALL);
        }

        // Fill state is recomputed for every known mould joined to this spout, so a drained pour
        // or a cut-off mould empties moulds filled earlier. Other moulds count as they stand.
        int filled = 0;
        for (BlockPos mould : known) {
            BlockState present = level.getBlockState(mould);
            if (!linked.contains(mould)) {
                if (present.getValue(FILLED)) filled++;
                continue;
            }
            // With a drain hit, full is false for every joined mould, reached or not.
            boolean full = reached.contains(mould) && !drained;
            if (present.getValue(FILLED) != full) {
                level.setBlock(mould, present.setValue(FILLED, full), Block.UPDATE_ALL);
                if (full) {
                    // The ring plays only on a mould that turns full this pass, not on one already
                    // full.
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFD25A, 1.4f),
                            mould.getX() + 0.5, mould.getY() + 1.05, mould.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            if (full) filled++;
        }

        // This plays on every pour, even one that reaches nothing, at a lower pitch when drained.
        level.playSound(null, root,
                drained
                        ? ModSounds.of("act.crucible.cast.drain")
                        : ModSounds.of("act.crucible.cast.flow"),
                SoundSource.BLOCKS, 1.0f, drained ? 0.6f : 0.9f);
        if (by != null) {
            if (drained) {
                Notice.send(by, Notice.Kind.DENY, Crucible.text("cast.drained"));
            } else {
                // The bar shows filled out of known, for example 2 of 3.
                Notice.progress(by, Crucible.text("cast.filled", filled, known.size()), filled, known.size());
            }
        }
        // At least one mould must be in range, so a spout with no moulds near it never solves.
        // solved() makes the reward run once, and nothing here unsolves a spout when its moulds
        // later empty.
        if (!known.isEmpty() && filled == known.size() && !spout.solved()) {
            spout.solve();
            // A spout with an empty group solves without opening anything.
            if (!spout.group().isEmpty()) Puzzles.open(level, root, spout.group());
            level.playSound(null, root, ModSounds.of("act.crucible.cast.done"), SoundSource.BLOCKS, 1.8f, 0.8f);
            level.playSound(null, root, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE), SoundSource.BLOCKS,
                    1.4f, 0.9f);
            for (BlockPos mould : known) {
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFF0B0, 1.6f),
                        mould.getX() + 0.5, mould.getY() + 1.2, mould.getZ() + 0.5, 12, 0.4, 0.3, 0.4, 0.1);
            }
            // A solve with no player sends no notice and grants no progress.
            if (by != null) {
                Notice.send(by, Notice.Kind.DONE, Crucible.text("cast.done"));
                ProgressManager.grant(by, "crucible/cast");
            }
        }
    }

    /** Chutes, moulds, drains and open gates pass the flow on. */
    private static boolean carries(BlockState state) {
        Block block = state.getBlock();
        // && binds tighter than ||, so only a gate needs OPEN, and OPEN is read only from gates,
        // the one block here that has it.
        return block instanceof Chute || block instanceof Mold || block instanceof Drain
                || block instanceof Gate && state.getValue(OPEN);
    }

    /**
     * Floods from the runnels beside a spout into reached, and tells whether a drain was hit. With
     * anyGate, closed gates pass the flow too: everything the flow could reach if every gate were open.
     */
    private static boolean flood(ServerLevel level, BlockPos root, boolean anyGate, Set<BlockPos> reached) {
        // Positions go into reached when queued, not when visited, so it doubles as the visited
        // set and nothing is queued twice.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Predicate<BlockState> passes = anyGate
                ? state -> carries(state) || state.getBlock() instanceof Gate : Casting::carries;

        // Seed from the runnels beside the spout, level with it or one block below.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // dy 0 and 1 mean level with the spout and one below. A runnel two below, or any
            // above, is never fed.
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos neighbor = root.relative(d).below(dy);
                if (passes.test(level.getBlockState(neighbor))) if (reached.add(neighbor)) queue.add(neighbor);
            }
        }
        boolean drained = false;
        // The cap counts recorded positions, not visited ones. Once 320 are recorded the flood
        // stops growing, and those still queued stay in reached and are melted but never expanded.
        while (!queue.isEmpty() && reached.size() < LIMIT) {
            BlockPos pos = queue.poll();
            BlockState here = level.getBlockState(pos);
            // A drain ends only its own branch; the flood carries on elsewhere, and the drain
            // itself is melted.
            if (here.getBlock() instanceof Drain) {
                drained = true;
                continue;
            }
            // A mould passes the flow on only to neighbouring moulds.
            if (here.getBlock() instanceof Mold) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos next = pos.relative(d);
                    if (!reached.contains(next) && level.getBlockState(next).getBlock() instanceof Mold) {
                        reached.add(next);
                        queue.add(next);
                    }
                }
                // A chain of moulds therefore never leads back into chutes or on to a drain.
                continue;
            }
            // Spreading is horizontal only, so after the seed step the flow never changes height.
            // Closed gates fail carries and stop it, unless anyGate.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(d);
                if (!reached.contains(next) && passes.test(level.getBlockState(next))) {
                    reached.add(next);
                    queue.add(next);
                }
            }
        }
        return drained;
    }

    /** Molten runnels burn living entities that do not sneak across them. */
    private static void scorch(Level level, BlockState state, Entity entity) {
        // Sneaking, fire-immune and non-living entities are spared. Damage is dealt on the server
        // only, 1 point per stepOn call. Drains never call this, so only molten chutes and gates
        // burn.
        if (state.hasProperty(MOLTEN) && state.getValue(MOLTEN)
                && !entity.isSteppingCarefully() && entity instanceof LivingEntity living
                && !living.fireImmune() && level instanceof ServerLevel server) {
            living.hurtServer(server, level.damageSources().hotFloor(), 1.0f);
        }
    }

    public static final class Spout extends Block implements EntityBlock, CrucibleProbe {
        public Spout(BlockBehaviour.Properties properties) {
            super(properties);
            // Spouts carry no MOLTEN, so the melt and cool passes skip them.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new CruciblePuzzleBlockEntity(pos, state);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            if (level instanceof ServerLevel server
                    && level.getBlockEntity(pos) instanceof CruciblePuzzleBlockEntity spout) {
                // A direct click re-floods only this spout, whereas a gate swing re-floods every
                // spout near the gate.
                flow(server, spout, player instanceof ServerPlayer sp ? sp : null);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text("cast.probe.spout"));
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Mirroring is applied as the rotation the mirror implies for the current facing.
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }
    }

    public static final class Chute extends Block implements CrucibleProbe {
        public Chute(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(MOLTEN, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(MOLTEN);
        }

        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            scorch(level, state, entity);
            super.stepOn(level, pos, state, entity);
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text(state.getValue(MOLTEN) ? "cast.probe.molten" : "cast.probe.cold"));
        }
    }

    public static final class Gate extends Block implements CrucibleProbe {
        public Gate(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any()
                    .setValue(OPEN, false)
                    .setValue(MOLTEN, false)
                    .setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(OPEN, MOLTEN, FACING);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            if (level instanceof ServerLevel server) {
                boolean open = !state.getValue(OPEN);
                // Every swing clears MOLTEN on the gate. The re-flood below melts it again if it
                // is still reached.
                server.setBlock(pos, state.setValue(OPEN, open).setValue(MOLTEN, false), Block.UPDATE_ALL);
                server.playSound(null, pos,
                        open ? ModSounds.of("act.crucible.gate.open") : ModSounds.of("act.crucible.gate.close"),
                        SoundSource.BLOCKS, 1.0f, 0.6f);
                DungeonFx.emit(server, new BossParticle(BossParticle.Kind.SLAG, 0xFFB040, 1.0f),
                        pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 4, 0.2, 0.1, 0.2, 0.08);
                // This must follow setBlock so that the floods read the new OPEN value.
                changed(server, pos, player instanceof ServerPlayer sp ? sp : null);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            scorch(level, state, entity);
            super.stepOn(level, pos, state, entity);
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text(state.getValue(OPEN) ? "cast.probe.open" : "cast.probe.shut"));
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }
    }

    public static final class Mold extends Block implements CrucibleProbe {
        public Mold(BlockBehaviour.Properties properties) {
            super(properties);
            // Moulds have FILLED but no MOLTEN, so they never show molten and are never cooled.
            registerDefaultState(stateDefinition.any().setValue(FILLED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FILLED);
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text(state.getValue(FILLED) ? "cast.probe.full" : "cast.probe.empty"));
        }
    }

    public static final class Drain extends Block implements CrucibleProbe {
        public Drain(BlockBehaviour.Properties properties) {
            super(properties);
            // A drain holds MOLTEN so it shows when the flood reaches it. It has no stepOn, so it
            // never burns.
            registerDefaultState(stateDefinition.any().setValue(MOLTEN, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(MOLTEN);
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text("cast.probe.drain"));
        }
    }
}
