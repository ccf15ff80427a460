package me.welbevik.unbound.block.focus;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/// The Focus-core altar.<br/>
/// Using the block while it is awake summons the STARLESS boss.
public final class FocusCoreBlock extends Block {

  /// Awake status; only an awake core can summon the boss.
  public static final BooleanProperty AWAKE = BooleanProperty.create("awake");

  /// Shadow clots required for a repeat summon.
  public static final int CLOTS = 8;
  /// Horizontal radius searched for a core block around an origin.
  private static final int SEARCH = 24;

  /// The boss creature ID.
  public static final String BOSS = "starless";

  /// Count of each other offering item required for a repeat summon.
  public static final int SUPPLY = 32;

  /// Arrival time of the boss, in ticks.
  public static final int ARRIVE = 60;

  /// The radius in which a living boss blocks another summon
  private static final double ARENA = 40.0;

  /**
   * A core starts asleep, and a summon is refused until AWAKE is set to true.
   */
  public FocusCoreBlock(BlockBehaviour.@NonNull Properties props) {
    super(props);
    registerDefaultState(stateDefinition.any().setValue(AWAKE, false));
  }

  /// Registers the block state for awake status.<br/>
  ///
  /// @param builder Builder from the parent class that must be filled
  @Override protected void createBlockStateDefinition(StateDefinition.@NonNull Builder<Block, BlockState> builder) {
    builder.add(AWAKE);
  }

  /// Using the core with an empty hand tries to summon the boss.
  ///
  /// @param state  Interacted block state
  /// @param level  Level
  /// @param pos    Focus Core Block's position
  /// @param player The player which interacted with the block
  /// @param hr     The hit result of the interaction
  @Override
  protected @NonNull InteractionResult useWithoutItem(@NonNull BlockState state, @NonNull Level level, @NonNull BlockPos pos, @NonNull Player player,
                                                      @NonNull BlockHitResult hr) {
    // Only the server runs the summon. The client still returns SUCCESS, so the hand swings
    // without a second summon.
    if (level instanceof ServerLevel server && player instanceof ServerPlayer trigger) {
      summon(server, pos, state, trigger);
    }
    return InteractionResult.SUCCESS;
  }

  /// Using the core with an item tries to summon the boss, unless the player is sneaking.
  ///
  /// @param item   The held item
  /// @param state  Interacted block state
  /// @param level  Level
  /// @param pos    Focus Core Block's position
  /// @param player The player which interacted with the block
  /// @param hand   The used hand
  /// @param hr     The hit result of the interaction
  @Override
  protected @NonNull InteractionResult useItemOn(@NonNull ItemStack item, @NonNull BlockState state, @NonNull Level level, @NonNull BlockPos pos,
                                          @NonNull Player player, @NonNull InteractionHand hand, @NonNull BlockHitResult hr) {
    // Sneaking with an item returns TRY_WITH_EMPTY_HAND and never summons from here.
    if (player.isSecondaryUseActive())
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    if (level instanceof ServerLevel server && player instanceof ServerPlayer trigger)
      summon(server, pos, state, trigger);
    return InteractionResult.SUCCESS;
  }


  /// Checks whether the player may summon the boss, takes the offering if needed and calls the boss.<br/>
  ///
  /// To summon the boss without these checks, use the [#call] method instead.
  ///
  /// @param level   Server's level
  /// @param pos     Block's position
  /// @param state   Block state which is used
  /// @param trigger The player which interacted with the block
  public static void summon(@NonNull ServerLevel level, @NonNull BlockPos pos, @NonNull BlockState state, @NonNull ServerPlayer trigger) {
    // Checks run in this order: awake, boss type, busy arena, progress, payment. Payment is last,
    // so nothing is taken when an earlier check fails.
    if (!state.getValue(AWAKE)) {
      Notice.send(trigger, Notice.Kind.HINT, Focus.text("core.asleep"));
      return;
    }
    // We find the creature object based on only the text ID.
    EntityType<?> type = ModEntities.creature(BOSS);
    // An unknown boss type ends the summon without any notice.
    if (type == null)
      return;
    // Only one living boss within the arena
    if (!level.getEntities(type, new AABB(pos).inflate(ARENA), Entity::isAlive).isEmpty()) {
      // The box is the core block grown by 40 on every side, 81 blocks across. Any living entity
      // of the boss type inside it blocks the summon.
      Notice.send(trigger, Notice.Kind.DENY, Focus.text("core.busy"));
      return;
    }
    Progress progress = ProgressManager.of(trigger);
    // The player must have reached the focus heart first
    if (!trigger.isCreative() && !progress.has("focus/heart")) {
      Notice.send(trigger, Notice.Kind.HINT, Focus.text("core.stranger"));
      return;
    }
    // Once the boss has been defeated, further summons cost an offering
    if (!trigger.isCreative() && progress.has("boss/starless") && !pay(level, pos, trigger)) {
      return;
    }
    call(level, pos, trigger);
  }

  /// Takes the offering: 8 shadow clots and 32 each of stardust, void shards and deep embers.<br/>
  ///
  /// If not enough offerings are found, makes a deny sound and a notice with [me.welbevik.unbound.notice.Notice.Kind]#DENY.
  ///
  /// @param level     Server's level
  /// @param pos       Focus Core Block's position
  /// @param trigger   The player which interacted with the block
  /// @return True if the offering was taken
  private static boolean pay(@NonNull ServerLevel level, @NonNull BlockPos pos, @NonNull ServerPlayer trigger) {
    // The order of this list fixes the index used in need, have and the notice arguments.
    List<Item> items = List.of(
        BuiltInRegistries.ITEM.getValue(ModCommon.id("shadow_clot")),
        ModItems.STARDUST.get(),
        ModItems.VOID_SHARD.get(),
        ModItems.DEEP_EMBER.get()
    );
    int[] need = {CLOTS, SUPPLY, SUPPLY, SUPPLY};
    int[] have = new int[items.size()];
    boolean lacking = false;
    for (int i = 0; i < items.size(); ++i) {
      Item item = items.get(i);
      // Max count 0 with the simulate flag set only counts matching items and removes none.
      have[i] = ContainerHelper.clearOrCountMatchingItems(trigger.getInventory(), stack -> stack.is(item), 0, true);
      // All four items are counted before deciding, so the notice can report every count.
      lacking |= have[i] < need[i];
    }
    if (lacking) {
      Notice.send(trigger, Notice.Kind.DENY, Focus.text("core.offering", CLOTS, SUPPLY, have[0], have[1], have[2], have[3]));
      level.playSound(null, pos, ModSounds.of("act.focus.core.deny"), SoundSource.BLOCKS, 1.6f, 0.4f);
      return false;
    }
    // Items are removed only after every count has passed, so a short inventory loses nothing.
    // Exactly need[i] of each item is taken.
    for (int i = 0; i < items.size(); ++i) {
      Item item = items.get(i);
      ContainerHelper.clearOrCountMatchingItems(trigger.getInventory(), stack -> stack.is(item), need[i], false);
    }
    return true;
  }

  /// Spawns the boss on top of the core without any checks or payment.
  ///
  /// @param level   Server's level
  /// @param pos     Focus Core Block's position
  /// @param trigger The player which interacted with the block, may be null
  public static void call(@NonNull ServerLevel level, @NonNull BlockPos pos, @Nullable ServerPlayer trigger) {
    // The type is resolved again because call can be used directly, without summon.
    EntityType<?> type = ModEntities.creature(BOSS);
    if (type == null)
      return;
    Creature starless = (Creature) type.create(level, EntitySpawnReason.TRIGGERED);
    if (starless == null)
      return;
    // Spawn centered on top of the core block
    double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5, sy = pos.getY() + 1.0;
    float facing = 0f;
    // Face the player; if they stand too close, push them out so the boss doesn't spawn on top of them.
    if (trigger != null && trigger.isAlive() && trigger.level() == level) {
      // atan2 gives the angle from +X, and subtracting 90 turns it into yaw. A player due +Z gives
      // atan2(1, 0) = 90°, which is yaw 0, facing +Z toward them.
      facing = (float) (Math.toDegrees(Math.atan2(trigger.getZ() - cz, trigger.getX() - cx)) - 90);
      double rx = trigger.getX() - cx, rz = trigger.getZ() - cz, dist = Math.hypot(rx, rz);
      // For a boss 2 blocks wide, want = 1 + 2.5 = 3.5 blocks from the core centre.
      double want = starless.getBbWidth() * 0.5 + 2.5;
      if (dist < want) {
        // Within 0.1 of the centre the direction is undefined, so the player is pushed toward +Z.
        double dx = dist < 0.1 ? 0 : rx / dist, dz = dist < 0.1 ? 1 : rz / dist;
        // Only the horizontal position changes; the player keeps their Y.
        trigger.teleportTo(cx + dx * want, trigger.getY(), cz + dz * want);
        // Facing is recomputed from the push direction so the boss still faces the moved player.
        facing = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
      }
    }
    starless.snapTo(cx, sy, cz, facing, 0);
    starless.setYHeadRot(facing);
    starless.setYBodyRot(facing);
    if (starless instanceof BossCreature bc) {
      // Binding and arrival are set before addFreshEntity, so the boss enters the world already
      // bound and arriving.
      bc.bindAltar(pos, BOSS);
      bc.arrive(ARRIVE);
    }
    // Creative players are never targeted.
    if (trigger != null && trigger.isAlive() && trigger.level() == level && !trigger.isCreative()) {
      starless.setTarget(trigger);
    }
    level.addFreshEntity(starless);
    // A creature that is not a BossCreature falls back to a fixed colour.
    int row = starless instanceof BossCreature b ? b.phaseColor() : 0x8A7CFF;
    // The moment lasts ARRIVE + 16 = 76 ticks.
    Moments.play(level, "starless/rise", new Vec3(cx, sy, cz), row, facing, starless, trigger, ARRIVE + 16);
    level.playSound(null, pos, ModSounds.layer(SoundEvents.WARDEN_EMERGE), SoundSource.HOSTILE, 3.0f, 0.5f);
    if (trigger != null) {
      final Entity hunter = trigger;
      // After ARRIVE + 10 = 70 ticks, the player is turned toward the boss if both are alive,
      // share a level and are within 48 blocks (squared 2304).
      GearTasks.later(level, ARRIVE + 10, () -> {
        if (hunter.isAlive() && starless.isAlive() && hunter.level() == starless.level()
            && hunter.distanceToSqr(starless) < 48 * 48)
          hunter.lookAt(EntityAnchorArgument.Anchor.EYES, starless.getBoundingBox().getCenter());
      });
    }
  }

  /// Finds the closest Focus Core block around the origin.
  ///
  /// The search covers [#SEARCH] blocks horizontally, 6 below and 10 above the origin.
  ///
  /// @param level  Server's level
  /// @param origin Origin position
  /// @return Closest core block position, or null if none
  public static @Nullable BlockPos find(@NonNull ServerLevel level, @NonNull BlockPos origin) {
    BlockPos best = null;
    double near = Double.MAX_VALUE;
    // Visits 49 × 17 × 49 = 40,817 positions. Ties keep the first position found because the
    // comparison is strict.
    for (BlockPos block : BlockPos.betweenClosed(origin.offset(-SEARCH, -6, -SEARCH), origin.offset(SEARCH, 10, SEARCH))) {
      if (!(level.getBlockState(block).getBlock() instanceof FocusCoreBlock))
        continue;
      double sq = block.distSqr(origin);
      if (sq < near) {
        near = sq;
        // The iterated position is mutable and reused, so a copy is kept.
        best = block.immutable();
      }
    }
    return best;
  }

  /// Spawns client-side particles around the core, more of them while awake.
  ///
  /// @param state  State
  /// @param level  Client-side level
  /// @param pos    Position
  /// @param source Random source
  @Override public void animateTick(@NonNull BlockState state, @NonNull Level level, @NonNull BlockPos pos, @NonNull RandomSource source) {
    boolean lit = state.getValue(AWAKE);
    if (lit) {
      // Gleams drawn in toward the core
      double angle = source.nextDouble() * Math.PI * 2, radius = 2.5 + source.nextDouble() * 2.0;
      // Picks one of the first three roads for the gleam colour.
      int color = Focus.color(Focus.ROADS.get(source.nextInt(3)));
      double x = pos.getX() + 0.5 + Math.cos(angle) * radius, z = pos.getZ() + 0.5 + Math.sin(angle) * radius, y =
          pos.getY() + 1 + source.nextDouble() * 3;
      // Velocity is 6% of the offset toward a point 1.2 above the core's base.
      level.addParticle(
          new BossParticle(BossParticle.Kind.GLEAM, color, 0.6f), x, y, z, (pos.getX() + 0.5 - x) * 0.06,
          (pos.getY() + 1.2 - y) * 0.06, (pos.getZ() + 0.5 - z) * 0.06);
    }
    // Motes appear 1 tick in 2 while awake and 1 in 6 while asleep.
    if (source.nextInt(lit ? 2 : 6) == 0) {
      // Motes rising above the core
      level.addParticle(
          new BossParticle(BossParticle.Kind.MOTE, 0x1A1024, 0.8f), pos.getX() + 0.3 + source.nextDouble() * 0.4,
          pos.getY() + 1.1, pos.getZ() + 0.3 + source.nextDouble() * 0.4, 0, 0.03, 0);

    }
  }
}
