package me.welbevik.unbound.block.script;

import me.welbevik.unbound.script.marks.RoadMarks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A cell of a road mark, a knot in the underweave or a hallmark in the underdeep. The state
 * says which mark of its track it belongs to and which carved form the cell shows; using any
 * cell reads the mark.
 */
public final class RoadMarkBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The mark's place in its track's catalogue, 0 to 4. */
    public static final IntegerProperty RECORD = IntegerProperty.create("record", 0, 4);
    /**
     * The carving the cell shows: a knot's number forms and its plain cord, or a hallmark's four
     * stamps and its blank.
     */
    public static final IntegerProperty FORM = IntegerProperty.create("form", 0, 7);

    private final RoadMarks.Kind kind;

    public RoadMarkBlock(RoadMarks.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RECORD, 0)
                .setValue(FORM, 0));
    }

    public RoadMarks.Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RECORD, FORM);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // RoadMarks checks the lens and the site's gate before opening the phrase.
        if (player instanceof ServerPlayer server) RoadMarks.use(server, pos, state);
        return InteractionResult.SUCCESS;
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
