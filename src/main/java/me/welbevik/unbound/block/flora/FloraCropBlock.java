package me.welbevik.unbound.block.flora;

import java.util.function.Supplier;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModFlora;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Crop-style plant.
/// This class extends [CropBlock] to grow a flora plant in four age stages.
/// It grows on random ticks, and faster when planted on a hydroponics block.
///
/// @see ModFlora The registry of flora
/// @see ModBlocks#HYDROPONICS The crop growth accelerator
public final class FloraCropBlock extends CropBlock {

  /// Crop's age.
  public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

  /// The base chance to grow every random tick.
  private static final int WILD_GROWTH = 8;
  /// The base chance to grow on hydroponics.
  private static final int HYDROPONIC_GROWTH = 3;

  /// Plant represented by this crop block.
  private final ModFlora.Plant plant;
  /// The thing being sown to get this crop planted.
  private final Supplier<? extends Item> produce;
  /// The shapes per the crop's age.
  private final VoxelShape[] shapes;

  public FloraCropBlock(ModFlora.Plant plant, Supplier<? extends Item> produce, BlockBehaviour.Properties props) {
    super(props);

    this.plant = plant;
    this.produce = produce;

    // One shape per age stage, so the array holds getMaxAge() + 1 = 4 entries indexed 0 to 3.
    // getMaxAge() returns a constant, so calling it here before the fields are set is fine.
    shapes = new VoxelShape[getMaxAge() + 1];
    // Each stage is a 14-wide column whose height the plant gives for that age.
    for (int age = 0; age <= getMaxAge(); ++age)
      shapes[age] = Block.column(14, 0, plant.height(age));
  }

  /// Returns the age property for crop's age.
  ///
  /// @return The [#AGE] property.
  protected IntegerProperty getAgeProperty() { return AGE; }

  /// Returns the crop's age up to which it can grow.
  ///
  /// @return The value of the last age stage.
  @Override public int getMaxAge() { return 3; }

  /// Checks if the crop can be planted on the given block, which supports it.<br/>
  ///
  /// Supported soil blocks and tags are specified in the [ModFlora.Plant] given in
  /// the constructor.
  ///
  /// @param state  Soil state
  /// @param reader Soil reader
  /// @param pos    Soil position
  /// @return True if soil is OK
  @Override protected boolean mayPlaceOn(BlockState state, BlockGetter reader, BlockPos pos) { return plant.soil(state); }

  /// Checks if the crop can survive at the position on its own.<br/>
  /// The logic here is checking if the crop wants to be planted on the block
  /// below.
  ///
  /// @param state  This block state
  /// @param reader The crop's level reader
  /// @param pos    The crop's position
  /// @return True if the block below is a fitting soil
  @Override protected boolean canSurvive(BlockState state, LevelReader reader, BlockPos pos) {
    // Survival depends only on the soil directly below; this override checks nothing else.
    BlockPos below = pos.below();
    return mayPlaceOn(reader.getBlockState(below), reader, below);
  }

  /// Rolls the growth on a random tick.<br/>
  /// Boosted by hydroponics.
  ///
  /// @param state  Crop state
  /// @param level  Server level
  /// @param pos    Crop position
  /// @param source Random source to roll on
  @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource source) {
    // A fully grown crop stops rolling, so growth never goes past stage 3.
    int age = getAge(state);
    if (age >= getMaxAge())
      return;

    BlockState below = level.getBlockState(pos.below());
    // The roll is 1 in N: 1 in 3 on hydroponics and 1 in 8 elsewhere, so hydroponics advances a
    // crop about 8/3 ≈ 2.7 times as often.
    int chance = below.is(ModBlocks.HYDROPONICS.get()) ? HYDROPONIC_GROWTH : WILD_GROWTH;

    // Advances exactly one stage per successful roll. Flag 2 sends the change to clients.
    if (source.nextInt(chance) == 0)
      level.setBlock(pos, getStateForAge(age + 1), Block.UPDATE_CLIENTS);
  }

  /// Crops must advance only a single age stage.<br/>
  ///
  /// @return Always 1
  @Override protected int getBonemealAgeIncrease(Level level) { return 1; }

  /// Item, used for planting the crop.
  ///
  /// @return The item as item-like from the given supplier
  @Override protected ItemLike getBaseSeedId() { return produce.get(); }

  /// Returns the crop's shape according to the crop's age.
  ///
  /// @param state   Crop's state
  /// @param reader  Crop's space reader
  /// @param pos     Crop's position
  /// @param context Entity context
  /// @return Voxel shape, precomputed in the constructor.
  @Override protected VoxelShape getShape(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
    // AGE only holds 0 to 3, which always matches the array length.
    return shapes[getAge(state)];
  }

  /// Registers the block state for age.<br/>
  ///
  /// @param builder Builder from the parent class that must be filled
  @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // super is not called, so AGE (0 to 3) is the only property. getAgeProperty must keep
    // returning this same property.
    builder.add(AGE);
  }
}
