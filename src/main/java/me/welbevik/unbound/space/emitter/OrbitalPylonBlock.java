package me.welbevik.unbound.space.emitter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * One block of an emitter pylon. Stacked pylons join into one mast: the lowest shows the base,
 * the highest the tip and any between the shaft. The tips light while the emitter is linked.
 */
public final class OrbitalPylonBlock extends Block {

    /** Which piece of the mast a block shows. */
    public enum Part implements StringRepresentable {
        BASE("base"),
        SHAFT("shaft"),
        TIP("tip");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /**
     * The shared vanilla LIT property, the same one the plate uses, so
     * {@link EmitterStructure#light} sets both kinds through one property.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public OrbitalPylonBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, Part.BASE).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        return defaultBlockState().setValue(PART, part(context.getLevel(), pos));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        // Only the blocks above and below decide the piece.
        return direction.getAxis() == Direction.Axis.Y ? state.setValue(PART, part(level, pos)) : state;
    }

    /**
     * A pylon on no pylon is the base, even alone; one on a pylon is the tip unless another
     * stands on it. So the emitter's three-high stack reads base, shaft, tip.
     */
    private static Part part(BlockGetter level, BlockPos pos) {
        if (!(level.getBlockState(pos.below()).getBlock() instanceof OrbitalPylonBlock)) {
            return Part.BASE;
        }
        return level.getBlockState(pos.above()).getBlock() instanceof OrbitalPylonBlock ? Part.SHAFT : Part.TIP;
    }
}
