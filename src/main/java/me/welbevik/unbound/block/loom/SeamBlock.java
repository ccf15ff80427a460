/*
 * Defines one seam block whose MODE, FACING and SOLVED state properties decide its outline,
 * collision, rendering and ticking, with a SeamBlockEntity attached in every state. solid picks
 * the full-cube cases and is shared by the shape and collision methods. RIFT and SKY seams get a
 * server ticker that calls the entity's tickRift. Using an unsolved seam sends the player a hint
 * whose translation key is built from the mode's serialized name, with the entity's figure name as
 * the argument.
 */
package me.welbevik.unbound.block.loom;

import java.util.Locale;

import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A seam in the Loom. One block with several modes; the mode decides
 * its shape, whether it renders, and whether it ticks.
 */
public final class SeamBlock extends Block implements EntityBlock {

    /**
     * The serialized names are the lowercase constant names, used both as the blockstate value and
     * in the hint's translation key.
     */
    public enum Mode implements StringRepresentable {
        TEAR,
        SEW,
        RIFT,
        STARS,
        SKY;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing independent of the default locale, so RIFT always
            // becomes rift.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);
    /**
     * Reuses the horizontal facing property, so only the four horizontal directions are valid.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Set once the seam is solved: it stops being solid, stops rendering and gives no hint. */
    public static final BooleanProperty SOLVED = BooleanProperty.create("solved");

    /** Small outline for unsolved seams that are not solid. */
    private static final VoxelShape PICK = Block.box(4, 4, 4, 12, 12, 12);

    /**
     * Defaults to an unsolved TEAR facing north, which solid treats as a full solid cube.
     */
    public SeamBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(MODE, Mode.TEAR)
                .setValue(FACING, Direction.NORTH)
                .setValue(SOLVED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MODE, FACING, SOLVED);
    }

    /** STARS are always solid; a TEAR is solid until solved. */
    public static boolean solid(BlockState state) {
        // && binds tighter than ||, so STARS is solid whatever SOLVED says, while a TEAR depends
        // on it; SEW, RIFT and SKY are never solid.
        return state.getValue(MODE) == Mode.STARS
                || state.getValue(MODE) == Mode.TEAR && !state.getValue(SOLVED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // There are three cases: solid states get the full cube, solved non-solid ones get
        // nothing, and unsolved non-solid ones get the centered 8-pixel PICK box so they can still
        // be targeted. For example, an unsolved RIFT gets PICK and a solved TEAR gets an empty
        // outline.
        return solid(state) ? Shapes.block()
                : state.getValue(SOLVED) ? Shapes.empty() : PICK;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only solid states block movement, so an unsolved SEW or RIFT can be clicked through PICK
        // but walked through.
        return solid(state) ? Shapes.block() : Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // This check runs first, so STARS renders its model even when solved.
        if (state.getValue(MODE) == Mode.STARS) return RenderShape.MODEL;
        // The ternary applies to the whole || chain: RIFT and SKY are always invisible, and TEAR
        // or SEW turn invisible once solved.
        return state.getValue(MODE) == Mode.RIFT || state.getValue(MODE) == Mode.SKY
                || state.getValue(SOLVED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SeamBlockEntity(pos, state);
    }

    /** Only RIFT and SKY seams tick, and only on the server. */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null means no ticker, which covers every other mode and every client level.
        if (state.getValue(MODE) != Mode.RIFT && state.getValue(MODE) != Mode.SKY || level.isClientSide()) return null;
        return (l, pos, s, entity) -> {
            // The instanceof checks guard the cast, since the ticker is typed for any block
            // entity.
            if (entity instanceof SeamBlockEntity rift && l instanceof ServerLevel server) rift.tickRift(server);
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Solved seams give no hint, and the client side sends nothing.
        if (!level.isClientSide() && !state.getValue(SOLVED)) {
            // The hint for the mode, with the block entity's figure name as its argument.
            Component name = level.getBlockEntity(pos) instanceof SeamBlockEntity seam
                    ? seam.figureName() : Component.empty();
            // The key is loom.unbound.seam. plus the mode name, such as loom.unbound.seam.sew. A
            // missing entity gives an empty argument.
            Notice.send(player, Notice.Kind.HINT,
                    Component.translatable("loom.unbound.seam." + state.getValue(MODE).getSerializedName(), name));
        }
        // SUCCESS is returned on both sides and even when the seam is solved, so the use is
        // consumed rather than passed on.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation of the facing and applied through the
        // state's rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

}
