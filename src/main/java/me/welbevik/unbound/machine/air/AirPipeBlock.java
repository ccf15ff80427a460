package me.welbevik.unbound.machine.air;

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
 * A pipe of the air network ({@link Pipes}): the oxygen pipe carries air, the fuel pipe every rocket
 * fuel. A pipe reaches an arm out to each neighbour on its own network, a pipe of the same kind or a
 * node of a fluid it carries; placing or removing one has the level's networks traced again.
 */
public class AirPipeBlock extends Block {

    /** One arm per side, set while that side joins the pipe to its network. */
    public static final Map<Direction, BooleanProperty> ARMS = new EnumMap<>(Direction.class);

    /**
     * In sixteenths: a 6 by 6 core in the middle of the block, and per side an arm of the same width
     * out to that face. Indexed by the bits of the arms present, bit n for the side with 3D data
     * value n.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        for (Direction side : Direction.values()) {
            ARMS.put(side, BooleanProperty.create(side.getSerializedName()));
        }
        VoxelShape core = Block.box(5, 5, 5, 11, 11, 11);
        VoxelShape[] arm = new VoxelShape[6];
        arm[Direction.DOWN.get3DDataValue()] = Block.box(5, 0, 5, 11, 5, 11);
        arm[Direction.UP.get3DDataValue()] = Block.box(5, 11, 5, 11, 16, 11);
        arm[Direction.NORTH.get3DDataValue()] = Block.box(5, 5, 0, 11, 11, 5);
        arm[Direction.SOUTH.get3DDataValue()] = Block.box(5, 5, 11, 11, 11, 16);
        arm[Direction.WEST.get3DDataValue()] = Block.box(0, 5, 5, 5, 11, 11);
        arm[Direction.EAST.get3DDataValue()] = Block.box(11, 5, 5, 16, 11, 11);
        for (int bits = 0; bits < SHAPES.length; bits++) {
            VoxelShape shape = core;
            for (int i = 0; i < arm.length; i++) {
                if ((bits & 1 << i) != 0) shape = Shapes.or(shape, arm[i]);
            }
            SHAPES[bits] = shape;
        }
    }

    /** True for the fuel pipe, false for the oxygen pipe. */
    private final boolean fuel;

    public AirPipeBlock(boolean fuel, BlockBehaviour.Properties properties) {
        super(properties);
        this.fuel = fuel;
        BlockState state = stateDefinition.any();
        for (BooleanProperty arm : ARMS.values()) {
            state = state.setValue(arm, false);
        }
        registerDefaultState(state);
    }

    /** Whether this pipe carries {@code fluid}: oxygen in the oxygen pipe, any fuel in the fuel pipe. */
    public boolean carries(Pipes.Fluid fluid) {
        return fluid.fuel() == fuel;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        ARMS.values().forEach(builder::add);
    }

    /** Whether the neighbour at {@code pos} is on this pipe's network. */
    private boolean joins(BlockGetter level, BlockPos pos, BlockState neighbour) {
        // An oxygen pipe and a fuel pipe side by side stay apart, as the trace keeps them apart.
        if (neighbour.getBlock() instanceof AirPipeBlock pipe) {
            return pipe.fuel == fuel;
        }
        return level.getBlockEntity(pos) instanceof AirNode node && node.fluid().fuel() == fuel;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = defaultBlockState();
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            state = state.setValue(ARMS.get(side), joins(level, next, level.getBlockState(next)));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        return state.setValue(ARMS.get(direction), joins(level, neighborPos, neighborState));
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
        // An arm turning on or off is the same pipe and changes no network; only a new pipe does.
        if (level instanceof ServerLevel server && !previous.is(this)) {
            Pipes.rewire(server);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        Pipes.rewire(level);
    }
}
