package me.welbevik.unbound.machine.mail;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pneumatic mail tube. Tubes join stations into one {@link Mail} network; each reaches an arm out
 * to the tubes and stations beside it. Placing or removing one drops the level's cached routes.
 */
public class MailTubeBlock extends Block {

    /** One arm per side, set while a tube or a station lies on that side. */
    public static final Map<Direction, BooleanProperty> ARMS = new EnumMap<>(Direction.class);

    /**
     * In sixteenths: an 8 by 8 core and per side an arm of the same width out to that face. Indexed
     * by the bits of the arms present, bit n for the side with 3D data value n.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        for (Direction side : Direction.values()) {
            ARMS.put(side, BooleanProperty.create(side.getSerializedName()));
        }
        VoxelShape core = Block.box(4, 4, 4, 12, 12, 12);
        VoxelShape[] arm = new VoxelShape[6];
        arm[Direction.DOWN.get3DDataValue()] = Block.box(4, 0, 4, 12, 4, 12);
        arm[Direction.UP.get3DDataValue()] = Block.box(4, 12, 4, 12, 16, 12);
        arm[Direction.NORTH.get3DDataValue()] = Block.box(4, 4, 0, 12, 12, 4);
        arm[Direction.SOUTH.get3DDataValue()] = Block.box(4, 4, 12, 12, 12, 16);
        arm[Direction.WEST.get3DDataValue()] = Block.box(0, 4, 4, 4, 12, 12);
        arm[Direction.EAST.get3DDataValue()] = Block.box(12, 4, 4, 16, 12, 12);
        for (int bits = 0; bits < SHAPES.length; bits++) {
            VoxelShape shape = core;
            for (int i = 0; i < arm.length; i++) {
                if ((bits & 1 << i) != 0) shape = Shapes.or(shape, arm[i]);
            }
            SHAPES[bits] = shape;
        }
    }

    public MailTubeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = stateDefinition.any();
        for (BooleanProperty arm : ARMS.values()) {
            state = state.setValue(arm, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        ARMS.values().forEach(builder::add);
    }

    /** The network walks tubes and ends at stations, so those are what a tube joins. */
    private static boolean joins(BlockState neighbour) {
        return neighbour.getBlock() instanceof MailTubeBlock || neighbour.getBlock() instanceof MailStationBlock;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = defaultBlockState();
        for (Direction side : Direction.values()) {
            state = state.setValue(ARMS.get(side), joins(level.getBlockState(pos.relative(side))));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        return state.setValue(ARMS.get(direction), joins(neighborState));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int bits = 0;
        for (Direction side : Direction.values()) {
            if (state.getValue(ARMS.get(side))) bits |= 1 << side.get3DDataValue();
        }
        return SHAPES[bits];
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moved) {
        super.onPlace(state, level, pos, previous, moved);
        // An arm turning on or off is the same tube and changes no route; only a new tube does.
        if (level instanceof ServerLevel server && !previous.is(this)) {
            Mail.rewire(server);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        Mail.rewire(level);
    }
}
