package me.welbevik.unbound.block.flora;

import me.welbevik.unbound.registry.ModFlora;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Two-block tall plant.
/// Planted on a soil, the tall plant occupies 2 block spaces.
///
/// @see FloraPlantBlock
/// @see ModFlora The registry of flora
public class FloraTallBlock extends DoublePlantBlock {

  /// Just a column 12 wide and 16 tall.
  private static final VoxelShape SHAPE = Block.column(12, 0, 16);

  /// Plant represented by this block.
  private final ModFlora.Plant plant;

  /**
   * The plant only supplies the soil rule and whether the outline is offset. Its height is not
   * used here.
   */
  public FloraTallBlock(ModFlora.Plant plant, BlockBehaviour.Properties properties) {
    super(properties);
    this.plant = plant;
  }

  /// Checks if the plant can be planted on the given block, which supports it.<br/>
  ///
  /// Supported blocks and tags are specified in the [ModFlora.Plant] given in
  /// the constructor.
  ///
  /// @param state  Soil state
  /// @param reader Soil reader
  /// @param pos    Soil position
  /// @return True if soil is OK
  @Override protected boolean mayPlaceOn(BlockState state, BlockGetter reader, BlockPos pos) { return plant.soil(state); }

  /// Returns the shape of the two-block plant.
  ///
  /// @param state   Plant's state
  /// @param reader  Plant's space reader
  /// @param pos     Plant's position
  /// @param context Entity context
  /// @return Voxel shape, offset if necessary
  @Override protected VoxelShape getShape(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
    // Both halves return the same 12-wide, full-height column, shifted by the per-position offset
    // when the plant is offset.
    return plant.offset() ? SHAPE.move(state.getOffset(pos)) : SHAPE;
  }
}
