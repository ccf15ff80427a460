package me.welbevik.unbound.block.focus;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.focus.SewnRoads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Road dock. The first press by a player with this road's dock progress opens it, and later
 * presses hand over to the sewn roads.
 */
public final class FocusDockBlock extends Block {

  /// The road this dock belongs to, shared with [FocusLensBlock#ROAD].
  public static final EnumProperty<FocusRoad> ROAD = FocusLensBlock.ROAD;
  /**
   * Horizontal facing, set from placement and kept through rotate and mirror.
   */
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  /**
   * Open state is stored on the block, so one player's opening counts for everyone. Nothing here
   * sets it back to false.
   */
  public static final BooleanProperty OPEN = BooleanProperty.create("open");

  public FocusDockBlock(BlockBehaviour.@NonNull Properties props) {
    super(props);
    // Placement never changes ROAD, so a placed dock is STAR unless its state is set otherwise.
    registerDefaultState(stateDefinition.any().setValue(ROAD, FocusRoad.STAR).setValue(FACING, Direction.NORTH).setValue(OPEN, false));
  }
  
  @Override protected void createBlockStateDefinition(StateDefinition.@NonNull Builder<Block, BlockState> builder) {
    builder.add(ROAD, FACING, OPEN);
  }
  
  @Override public @Nullable BlockState getStateForPlacement(@NonNull BlockPlaceContext ctx) {
    // The dock faces back toward the placer.
    return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
  }

  /// Using the dock with an empty hand presses it.
  ///
  /// @param state  Dock's state
  /// @param level  Level
  /// @param pos    Dock position
  /// @param player The player which interacted with the block
  /// @param hr     The hit result of the interaction
  @Override protected @NonNull InteractionResult useWithoutItem(@NonNull BlockState state, @NonNull Level level, @NonNull BlockPos pos, @NonNull Player player, @NonNull BlockHitResult hr) {
    // Only the server presses. The client just returns SUCCESS.
    if (level instanceof ServerLevel server && player instanceof ServerPlayer trigger)
      press(server, pos, state, trigger);

    return InteractionResult.SUCCESS;
  }

  /// Using the dock with an item presses it, unless the player is sneaking.
  ///
  /// @param item   The held item
  /// @param state  Dock's state
  /// @param level  Level
  /// @param pos    Dock position
  /// @param player The player which interacted with the block
  /// @param hand   The used hand
  /// @param hr     The hit result of the interaction
  @Override protected @NonNull InteractionResult useItemOn(@NonNull ItemStack item, @NonNull BlockState state, @NonNull Level level, @NonNull BlockPos pos,
                                                           @NonNull Player player, @NonNull InteractionHand hand, @NonNull BlockHitResult hr) {
    // Sneaking with an item returns TRY_WITH_EMPTY_HAND and never presses from here.
    if (player.isSecondaryUseActive())
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    if (level instanceof ServerLevel server && player instanceof ServerPlayer trigger)
      press(server, pos, state, trigger);
    return InteractionResult.SUCCESS;
  }
  
  /// Opens the dock's wing, or hands over to the sewn roads once it is open.
  ///
  /// @param level     Server's level
  /// @param pos       Dock position
  /// @param state     Dock's state
  /// @param trigger   The player which interacted with the block
  public static void press(@NonNull ServerLevel level, @NonNull BlockPos pos, @NonNull BlockState state, @NonNull ServerPlayer trigger) {
    // The road id builds the progress key, the notice keys and the puzzle name.
    String id = state.getValue(ROAD).id();
    // Only players with this road's dock progress may use it
    if (!trigger.isCreative() && !ProgressManager.of(trigger).has(Focus.dockKey(id))) {
      Notice.send(trigger, Notice.Kind.DENY, Focus.text("dock.foreign." + id));
      level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.BLOCKS, 1.0f, 0.6f);
      return;
    }
    if (!state.getValue(OPEN)) {
      // OPEN is set before the effects with UPDATE_ALL. Only a closed dock reaches this branch.
      level.setBlock(pos, state.setValue(OPEN, true), Block.UPDATE_ALL);
      // The puzzle name is "wing_" followed by the road id.
      Puzzles.open(level, pos, "wing_" + id);
      int color = state.getValue(ROAD).color();
      Vec3 center = Vec3.atCenterOf(pos);
      // One large ring plus a burst of 12 runes, both in the road's colour.
      DungeonFx.emit(
          level, new BossParticle(BossParticle.Kind.RING, color, 2.4f), center.x, center.y + 0.6, center.z, 1, 0, 0, 0, 0);
      DungeonFx.emit(
          level, new BossParticle(BossParticle.Kind.RUNE, color, 1.0f), center.x, center.y + 0.8, center.z, 12, 0.5, 0.6, 0.5, 0.04);
      level.playSound(null, pos, ModSounds.of("act.focus.dock"), SoundSource.BLOCKS, 2.0f, 0.8f);
      level.playSound(null, pos, ModSounds.layer(SoundEvents.END_PORTAL_FRAME_FILL), SoundSource.BLOCKS, 1.6f, 0.6f);
      Notice.send(trigger, Notice.Kind.PROGRESS, Focus.text("dock.welcome." + id));
      // Returning here keeps the opening press from also handing over to the sewn roads.
      return;
    }
    // Already open: hand over to the sewn roads if they are open for the player
    if (SewnRoads.open(trigger))
      SewnRoads.press(level, pos, trigger);
    else
      Notice.send(trigger, Notice.Kind.HINT, Focus.text("dock.open"));
  }

  /// By default the Dock block has a small number of particles that rise.
  @Override public void animateTick(@NonNull BlockState state, @NonNull Level level, @NonNull BlockPos pos, @NonNull RandomSource random) {
    // Particles spawn on about one tick in three.
    if (random.nextInt(3) != 0) return;
    level.addParticle(
        new BossParticle(BossParticle.Kind.MOTE, state.getValue(ROAD).color(), 0.5f), pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 1.05,
        pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.02, 0);
  }

  @Override protected @NonNull BlockState rotate(@NonNull BlockState state, @NonNull Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }
  /**
   * Mirroring is done as the rotation the mirror implies for the current facing.
   */
  @Override protected @NonNull BlockState mirror(@NonNull BlockState state, @NonNull Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }
}
