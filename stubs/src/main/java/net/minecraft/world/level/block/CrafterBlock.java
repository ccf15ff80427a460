// Stand-in for Minecraft's net.minecraft.world.level.block.CrafterBlock: the automatic crafter block, which crafts its grid's recipe when a redstone signal rises at it.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.Vec3;

public class CrafterBlock extends Block implements EntityBlock {
    /**
     * Minecraft's crafter stores an ORIENTATION (front and top) property and a CRAFTING flag; this
     * stub stores FACING instead and has no CRAFTING flag.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;

    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrafterBlockEntity(pos, state);
    }

    /** A signal rising at the crafter schedules its crafting; once it falls the crafter can be triggered again. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(TRIGGERED)) return;
        if (powered) level.scheduleTick(pos, this, 4);
        level.setBlock(pos, state.setValue(TRIGGERED, powered), 2);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        dispatchFrom(state, level, pos);
    }

    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(ServerLevel level, CraftingInput input) {
        return level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    /** The grid's result goes out in front and one of each grid item is used up; with no result the crafter only plays its fail event. */
    protected void dispatchFrom(BlockState state, ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        CraftingInput input = crafter.asCraftInput();
        ItemStack result = getPotentialResults(level, input).map(recipe -> recipe.value().assemble(input)).orElse(ItemStack.EMPTY);
        if (result.isEmpty()) {
            level.levelEvent(LevelEvent.SOUND_CRAFTER_FAIL, pos, 0);
            return;
        }
        // This stub always drops the result as an item at the centre of the block in front and
        // plays no craft sound. Minecraft first puts the result into a container there, if one
        // exists.
        Vec3 front = Vec3.atCenterOf(pos.relative(state.getValue(FACING)));
        level.addFreshEntity(new ItemEntity(level, front.x, front.y, front.z, result));
        // Each slot only loses one item here. Minecraft also gives back what the recipe leaves
        // behind, such as an empty bucket.
        crafter.getItems().forEach(stack -> stack.shrink(1));
        crafter.setChanged();
    }
}
