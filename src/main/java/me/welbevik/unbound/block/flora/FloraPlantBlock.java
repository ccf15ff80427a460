package me.welbevik.unbound.block.flora;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.registry.ModFlora;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/// The harvestable flora.
/// Plants use [VegetationBlock] to inherit a bit of its functionality and
/// overriding only a few methods.
///
/// @see ModFlora The registry of flora
public class FloraPlantBlock extends VegetationBlock {

  /// Plant represented by this block.
  private final ModFlora.Plant plant;
  /// Base shape for this plant.
  private final VoxelShape shape;

  /**
   * This block has no age, so the shape is fixed here from the plant's height at age 0.
   */
  public FloraPlantBlock(ModFlora.Plant plant, BlockBehaviour.Properties properties) {
    super(properties);
    this.plant = plant;

    // Flat plants cover the full block width
    shape = plant.flat() ?
        Block.column(16, 0, plant.height(0)) :
        Block.column(12, 0, plant.height(0));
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

  /// Returns the shape of the plant.
  ///
  /// @param state   Plant's state
  /// @param reader  Plant's space reader
  /// @param pos     Plant's position
  /// @param context Entity context
  /// @return Voxel shape, offset if necessary
  @Override protected VoxelShape getShape(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
    // Offset plants are drawn shifted per position, and the shape moves by the same offset so the
    // outline matches. Non-offset plants share the one precomputed shape.
    return plant.offset() ? shape.move(state.getOffset(pos)) : shape;
  }

  /// Returns the codec, which always decodes to this same instance.
  @Override protected MapCodec<? extends VegetationBlock> codec() { return MapCodec.unit(this); }
}
