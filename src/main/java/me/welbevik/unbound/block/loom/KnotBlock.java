/*
 * Runs a sequence puzzle in which the knots sharing a group string must be pressed in ascending
 * order. Each press collects the group from loaded chunks near the pressed knot and sorts it by
 * order. It then counts how many knots are lit. If the pressed knot's order equals that count, it
 * lights and links to the highest lit knot. The last knot in the group solves the puzzle. A wrong
 * press puts out every lit knot in the group, at most once per 20 ticks for that knot.
 */
package me.welbevik.unbound.block.loom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Один узел головоломки. Нажатие зажигает узел, только если его порядковый
 * номер равен числу уже зажжённых узлов группы; иначе вся группа гаснет.
 */
public final class KnotBlock extends Block implements EntityBlock {

    /**
     * Shared with KnotBlockEntity.lit() and Loom.probe, which read the lit state from the block
     * state rather than the entity.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Радиус поиска узлов группы, в блоках. */
    public static final int REACH = 26;

    /**
     * A 12-pixel cube inset by 2 pixels on every side.
     */
    private static final VoxelShape SHAPE = Block.box(2, 2, 2, 14, 14, 14);

    public KnotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KnotBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The puzzle runs only on the server and ignores spectators, but SUCCESS is returned on
        // both sides so the client still treats the click as handled.
        if (level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof KnotBlockEntity knot
                && !player.isSpectator()) {
            // The solver is null for a non-ServerPlayer, and solved() then skips the progress
            // grant.
            press(server, knot, player instanceof ServerPlayer online ? online : null);
        }
        return InteractionResult.SUCCESS;
    }

    /** Узлы группы возле, по порядку. */
    public static List<KnotBlockEntity> group(ServerLevel level, BlockPos near, String group) {
        // The chunks within ±2 of near's chunk cover at least 32 blocks in every direction from
        // any position in that chunk. That is more than REACH, so the squared-distance test is the
        // real bound.
        List<KnotBlockEntity> found = new ArrayList<>();
        for (int cx = (near.getX() >> 4) - 2; cx <= (near.getX() >> 4) + 2; cx++) {
            for (int cz = (near.getZ() >> 4) - 2; cz <= (near.getZ() >> 4) + 2; cz++) {
                var chunk = level.getChunkSource().getChunkNow(cx, cz);
                // Unloaded chunks are skipped, so knots in them are neither counted nor reset.
                if (chunk == null) continue;
                for (var tile : chunk.getBlockEntities().values()) {
                    // The pressed knot itself passes at distance 0, so the result includes it
                    // whenever its group matches.
                    if (tile instanceof KnotBlockEntity knot && group.equals(knot.group())
                            && tile.getBlockPos().distSqr(near) <= REACH * REACH) {
                        found.add(knot);
                    }
                }
            }
        }
        // Knots with equal order keep chunk-scan order because List.sort is stable.
        found.sort(Comparator.comparingInt(KnotBlockEntity::order));
        return found;
    }

    static void press(ServerLevel level, KnotBlockEntity knot, @Nullable ServerPlayer solver) {
        BlockPos pos = knot.getBlockPos();
        // Pressing a lit knot only plays a soft click. It neither advances nor resets the chain.
        if (knot.lit()) {
            level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_STEP), SoundSource.BLOCKS, 0.6F, 1.4F);
            return;
        }
        List<KnotBlockEntity> group = group(level, pos, knot.group());
        // Counts the lit knots and tracks the highest-order one as head, the place the new thread
        // starts from.
        int lit = 0;
        KnotBlockEntity head = null;
        for (KnotBlockEntity other : group) {
            if (other.lit()) {
                lit++;
                if (head == null || other.order() > head.order()) head = other;
            }
        }
        // Orders are expected to start at 0. With orders 0,1,2 and knots 0 and 1 lit, lit is 2, so
        // only pressing order 2 succeeds, and head is order 1.
        if (knot.order() == lit) {
            // Следующий по порядку: нить тянется от последнего зажжённого узла.
            knot.light(level, head == null ? null : head.getBlockPos());
            Vec3 here = Vec3.atCenterOf(pos);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, Loom.COLOUR, 1.4F),
                    here.x, here.y, here.z, 1, 0, 0, 0, 0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, Loom.COLOUR, 1.0F),
                    here.x, here.y, here.z, 6, 0.2, 0.2, 0.2, 0.06);
            if (head != null) {
                Vec3 from = Vec3.atCenterOf(head.getBlockPos());
                // Draws 7 motes at fractions 1/8 to 7/8 between the two knot centres, leaving out
                // both endpoints.
                for (int i = 1; i < 8; i++) {
                    Vec3 point = from.lerp(here, i / 8.0);
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.MOTE, Loom.COLOUR, 0.8F),
                            point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0);
                }
            }
            // The pitch rises with progress: with lit 2 it is 0.6 + 0.24 = 0.84.
            level.playSound(null, pos, ModSounds.of("act.loom.knot"), SoundSource.BLOCKS, 1.2F, 0.6F + 0.12F * lit);
            // With 3 knots and 2 already lit, lit + 1 is 3 >= 3, so this press solves the group.
            if (lit + 1 >= group.size()) solved(level, knot, group, solver);
            return;
        }
        // Не тот узел: зажжённые гаснут, не чаще раза в 20 тиков.
        long now = level.getGameTime();
        // The throttle is stored on the pressed knot, so wrong presses on different knots are
        // timed separately.
        if (now < knot.lastFail + 20) return;
        knot.lastFail = now;
        // Records whether anything was put out, so the snap sound can be told apart from a plain
        // wrong-press sound.
        boolean any = false;
        for (KnotBlockEntity other : group) {
            if (!other.lit()) continue;
            any = true;
            Vec3 at = Vec3.atCenterOf(other.getBlockPos());
            if (other.link() != null) {
                // Нить распускается от связанного узла.
                Vec3 to = Vec3.atCenterOf(other.link());
                for (int i = 1; i < 6; i++) {
                    Vec3 point = to.lerp(at, i / 6.0);
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.STRAND, Loom.VOID, 0.9F),
                            point.x, point.y, point.z, 1, 0.1, 0.1, 0.1, 0.03);
                }
            }
            // Dousing also clears the link, so the strand is drawn before this call.
            other.douse(level);
        }
        if (any) {
            level.playSound(null, pos, ModSounds.of("act.loom.knot.snap"), SoundSource.BLOCKS, 1.4F, 0.5F);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), SoundSource.BLOCKS, 1.0F, 0.6F);
        } else {
            level.playSound(null, pos, ModSounds.of("act.loom.knot.wrong"), SoundSource.BLOCKS, 0.8F, 0.6F);
        }
    }

    /**
     * Called once the final knot lights. It sparks every knot in the group, opens the puzzle at
     * the last knot, and credits the solver if known.
     */
    private static void solved(ServerLevel level, KnotBlockEntity last, List<KnotBlockEntity> group,
                               @Nullable ServerPlayer solver) {
        for (KnotBlockEntity knot : group) {
            Vec3 at = Vec3.atCenterOf(knot.getBlockPos());
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.2F),
                    at.x, at.y, at.z, 8, 0.3, 0.3, 0.3, 0.08);
        }
        level.playSound(null, last.getBlockPos(), ModSounds.of("act.loom.knot.solved"), SoundSource.BLOCKS, 1.6F, 0.7F);
        level.playSound(null, last.getBlockPos(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 2.0F, 0.5F);
        // Opened with the last knot's position and group.
        Puzzles.open(level, last.getBlockPos(), last.group());
        if (solver != null) ProgressManager.grant(solver, "loom/knots");
    }
}
