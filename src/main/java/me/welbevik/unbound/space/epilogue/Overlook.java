/*
 * Moves players into and out of the overlook dimension through prism threshold gates, and builds
 * the overlook platform. A player who has the light and comes near a prism earns the prism and
 * starts the platform build. Standing on a threshold (tread, then step) sends them into the
 * overlook and stores a Return on the player through OverlookHolder. Stepping on a threshold
 * inside the overlook sends them back to that Return. build pastes the platform template in six Z
 * bands, either one per tick through raise or all at once on entry, and tracks its progress in
 * RAISED. Weak, synchronized maps keyed by player or level hold cooldowns, chunk memos and build
 * progress.
 */
package me.welbevik.unbound.space.epilogue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.epilogue.PrismThresholdBlock;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEpilogue;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.stellar.StarPlace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Overlook {
  public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, ModCommon.id("overlook"));

  public static final StarPlace PLACE = new StarPlace(
      "overlook",
      0,
      0f,
      3,
      "",
      0xCFE0FF,
      new Vec3(0, 0, -1),
      0f,
      Vec3.ZERO,
      Vec3.ZERO,
      96.0
  );

  /**
   * Minimum corner where the platform template is pasted; the bands are measured in Z from here.
   */
  private static final BlockPos ORIGIN = new BlockPos(-17, 54, -20);
  /**
   * Where the platform holds the light basin; build treats a light basin block here as proof that
   * the platform is finished.
   */
  public static final BlockPos BASIN = new BlockPos(0, 66, 0);

  private static final Vec3 ARRIVAL = new Vec3(0.5, 65.0, 8.5);
  /**
   * guard sends anyone in the overlook who is below this Y back to ARRIVAL.
   */
  private static final double FALL = 40.0;
  /**
   * Radius in blocks around a prism within which near grants progress; it is compared squared.
   */
  private static final double NEAR = 24.0;
  /**
   * Ticks during which a player's threshold use is ignored after a trip.
   */
  private static final int COOLDOWN = 60;
  /**
   * A longer cooldown after the closed hint, so the hint does not repeat while the player keeps
   * standing on the gate.
   */
  private static final int CLOSED_HINT = 200;
  /**
   * Radius handed to TransferTick around the platform centre at x 0.5, z 0.5.
   */
  private static final double PLATFORM = 21.0;

  private static final int FACET = 0xFF9CCC;

  private static final ResourceKey<Structure> GATE = ResourceKey.create(Registries.STRUCTURE,
      ModCommon.id("facet_prism_gate"));
  private static final ResourceKey<Level> FACET_WORLD = ResourceKey.create(Registries.DIMENSION,
      ModCommon.id("facet"));
  /**
   * Centre of the threshold in the gate template's own coordinates, before rotation.
   */
  private static final BlockPos SILL = new BlockPos(8, 1, 7);
  /**
   * Chunk radius scanned around the player; 2 gives a 5 by 5 area.
   */
  private static final int SILL_REACH = 2;

  /**
   * Where a player is put back on leaving the overlook, and which way they face; yaw defaults to 0
   * when it is absent from saved data.
   */
  public record Return(ResourceKey<Level> dimension, Vec3 spot, float yaw) {
    public static final Codec<Return> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Return::dimension),
        Vec3.CODEC.fieldOf("spot").forGetter(Return::spot),
        Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(Return::yaw)).apply(instance, Return::new));
  }

  /**
   * Game tick until which each player's threshold use is ignored; a missing entry means not
   * cooling.
   */
  private static final Map<ServerPlayer, Long> COOL =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Packed chunk where this player's last complete gate scan ran, so the scan is skipped until
   * they move to another chunk.
   */
  private static final Map<ServerPlayer, Long> SOUGHT =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Packed start chunks of gates already handled in each level.
   */
  private static final Map<ServerLevel, LongSet> SILLS =
      Collections.synchronizedMap(new WeakHashMap<>());

  private static final int BANDS = 6;
  /**
   * The presence of a level here means a build is in progress; the value is the next band counter,
   * not the band itself.
   */
  private static final Map<ServerLevel, Integer> RAISED =
      Collections.synchronizedMap(new WeakHashMap<>());

  private Overlook() {
  }

  public static boolean is(@Nullable ResourceKey<Level> key) {
    return DIMENSION.equals(key);
  }

  private static Component message(String name, Object... args) {
    return Component.translatable("message.unbound.epilogue." + name, args);
  }

  private static boolean cooling(ServerPlayer player) {
    var until = COOL.get(player);
    return until != null && player.level().getGameTime() < until;
  }

  private static void cool(ServerPlayer player) {
    COOL.put(player, player.level().getGameTime() + COOLDOWN);
  }

  /**
   * Adds thresholds to prism gates near a player in the facet world, only scanning again after the
   * player changes chunk.
   */
  static void sill(ServerPlayer player) {
    ServerLevel level = player.level();
    if (!FACET_WORLD.equals(level.dimension()))
      return;
    int cx = player.getBlockX() >> 4;
    int cz = player.getBlockZ() >> 4;
    long at = ChunkPos.pack(cx, cz);
    Long sought = SOUGHT.get(player);
    if (sought != null && sought == at)
      return;
    var gate = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(GATE);
    // With no gate structure registered, the chunk is still marked, so the lookup is not retried
    // while the player stays here.
    if (gate == null) {
      SOUGHT.put(player, at);
      return;
    }
    LongSet done = SILLS.computeIfAbsent(level, any -> new LongOpenHashSet());
    boolean complete = true;
    for (int x = -SILL_REACH; x <= SILL_REACH; x++) {
      for (int z = -SILL_REACH; z <= SILL_REACH; z++) {
        // getChunkNow does not load chunks; unloaded neighbours are skipped and do not stop the
        // scan from completing.
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx + x, cz + z);
        if (chunk == null)
          continue;
        // References hold the packed start chunks of gates that touch this chunk.
        for (long origin : chunk.getReferencesForStructure(gate).toLongArray()) {
          if (done.contains(origin))
            continue;
          LevelChunk chunkNow = level.getChunkSource().getChunkNow(ChunkPos.getX(origin),
              ChunkPos.getZ(origin));
          var start = chunkNow == null ? null : chunkNow.getStartForStructure(gate);
          // An unloaded start chunk, or a gate whose strip is not loaded yet, leaves the scan
          // incomplete so it is retried; a missing or invalid start is marked done.
          if (chunkNow == null || start != null && start.isValid() && !sill(level, start)) {
            complete = false;
            continue;
          }
          done.add(origin);
        }
      }
    }
    if (complete)
      SOUGHT.put(player, at);
  }

  // Places the threshold into a gate piece that lacks it; false while its chunks are not loaded.
  private static boolean sill(ServerLevel level, StructureStart start) {
    // Only the first pool element piece is handled, since each path below returns; a start with no
    // such piece counts as done.
    for (StructurePiece piece : start.getPieces()) {
      if (!(piece instanceof PoolElementStructurePiece pool))
        continue;
      var rotation = pool.getRotation();
      // SILL is rotated with the piece and added to the piece position, giving the threshold
      // centre in the world.
      BlockPos base = pool.getPosition()
          .offset(StructureTemplate.transform(SILL, Mirror.NONE, rotation, BlockPos.ZERO));
      // The strip runs along X for unrotated or half-turned gates, and along Z for quarter turns.
      var axis = rotation == Rotation.NONE || rotation == Rotation.CLOCKWISE_180 ? Direction.Axis.X
          : Direction.Axis.Z;
      // Checking -2, 0 and 2 covers every chunk the five-block strip can touch, so setBlock stays
      // in loaded chunks.
      for (int along = -2; along <= 2; along += 2) {
        if (!level.isLoaded(base.relative(axis, along)))
          return false;
      }
      if (level.getBlockState(base).is(ModEpilogue.PRISM_THRESHOLD.get()))
        return true;
      BlockState block = ModEpilogue.PRISM_THRESHOLD.get().defaultBlockState()
          .setValue(PrismThresholdBlock.AXIS, axis);
      for (int i = -2; i <= 2; i++) {
        BlockPos at = base.relative(axis, i);
        // A block entity is destroyed with drops before being overwritten, so its contents are not
        // lost.
        if (level.getBlockEntity(at) != null)
          level.destroyBlock(at, true);
        // Only the centre block, at i 0, gets CORE true.
        level.setBlock(at, block.setValue(PrismThresholdBlock.CORE, i == 0), Block.UPDATE_ALL);
      }
      ModCommon.LOGGER.debug(
          "Prism gate at {} had no threshold (chunks older than the epilogue): set, {}", base,
          rotation);
      return true;
    }
    return true;
  }

  /**
   * Rewards players near a prism outside the overlook who already have the light.
   */
  public static void near(ServerLevel level, BlockPos pos) {
    if (is(level.dimension()))
      return;
    for (ServerPlayer player : level.players()) {
      if (player.isSpectator()
          || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) > NEAR * NEAR)
        continue;
      if (!ProgressManager.of(player).has("epilogue/light"))
        continue;
      // Only a true result from grant leads on to the moment, the notice and the build start.
      if (!ProgressManager.grant(player, "epilogue/prism"))
        continue;
      Moments.playTo(player, "epilogue/prism",
          new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), 0, player.getYRot(), true,
          130);
      Notice.send(player, Notice.Kind.DONE, message("prism"));
      ServerLevel overlook = level.getServer().getLevel(DIMENSION);
      // putIfAbsent starts raise at most once while a build is pending.
      if (overlook != null && RAISED.putIfAbsent(overlook, 0) == null)
        raise(overlook, 0);
    }
  }

  /**
   * While TransferTick.hold returns true, waits in 2-tick steps up to 60 ticks; then it places one
   * band per tick until build succeeds or RAISED is cleared.
   */
  private static void raise(ServerLevel level, int waited) {
    if (waited < 60 && TransferTick.hold(level, 0.5, 0.5, PLATFORM)) {
      GearTasks.later(level, 2, () -> raise(level, waited + 2));
      return;
    }
    if (!build(level, false) && RAISED.containsKey(level))
      GearTasks.later(level, 1, () -> raise(level, waited));
  }

  /**
   * Finds players standing on the five-block strip centred on pos and defers each one's step to a
   * server task.
   */
  public static void tread(ServerLevel level, BlockPos pos, BlockState state) {
    boolean along = !state.hasProperty(PrismThresholdBlock.AXIS)
        || state.getValue(PrismThresholdBlock.AXIS) == Direction.Axis.X;
    double deck = pos.getY() + 1.0;
    List<ServerPlayer> aboard = null;
    for (ServerPlayer player : level.players()) {
      double width = player.getX() - (pos.getX() + 0.5);
      double length = player.getZ() - (pos.getZ() + 0.5);
      // For an X strip a player must be within 0.5 in Z and 2.5 in X. For example, offsets x 2.0
      // and z 0.3 count as aboard.
      if (Math.abs(along ? length : width) > 0.5
          || Math.abs(along ? width : length) > 2.5)
        continue;
      // Feet must be between 0.1 below and 0.6 above the top of the block.
      if (player.getY() < deck - 0.1 || player.getY() > deck + 0.6)
        continue;
      (aboard == null ? aboard = new ArrayList<>(1) : aboard).add(player);
    }
    if (aboard == null)
      return;
    for (ServerPlayer player : aboard) {
      BlockPos spot = BlockPos.containing(player.getX(), pos.getY(), player.getZ());
      MinecraftServer server = level.getServer();
      // The task re-checks that the player is still present and in this level before stepping.
      server.schedule(new TickTask(server.getTickCount(), () -> {
        if (player.isRemoved() || player.level() != level)
          return;
        step(level, spot, state, player);
      }));
    }
  }

  public static void step(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
    // Checks run in this order: unable or cooling players are ignored, the overlook side always
    // exits, and elsewhere the prism is required.
    if (player.isSpectator() || player.isPassenger() || cooling(player)
        || TransferTick.waiting(player))
      return;
    if (is(level.dimension())) {
      leave(player);
      return;
    }
    if (!ProgressManager.of(player).has("epilogue/prism")) {
      COOL.put(player, player.level().getGameTime() + CLOSED_HINT);
      Notice.send(player, Notice.Kind.HINT, message("closed"));
      return;
    }
    enter(level, pos, state, player);
  }

  private static void enter(ServerLevel level, BlockPos pos, BlockState state,
      ServerPlayer player) {
    ServerLevel overlook = level.getServer().getLevel(DIMENSION);
    if (overlook == null) {
      ModCommon.LOGGER.error("No overlook dimension {}", DIMENSION.identifier());
      return;
    }
    ResourceKey<Level> from = level.dimension();
    // A true result defers the trip; again retries it from this gate later, and the cooldown stops
    // repeats meanwhile.
    if (TransferTick.await(player, overlook, 0.5, 0.5, PLATFORM,
        who -> again(from, pos, who))) {
      cool(player);
      return;
    }
    // Places every remaining band now and gives up if the basin is still missing.
    if (!build(overlook, true))
      return;
    float outward = Mth.wrapDegrees(player.getYRot());
    boolean along = !state.hasProperty(PrismThresholdBlock.AXIS)
        || state.getValue(PrismThresholdBlock.AXIS) == Direction.Axis.X;
    double deck = pos.getY() + 1.0;
    Vec3 spot;
    float yaw;
    // The return spot lies 2.5 blocks behind the player's facing, turned away from the gate. For
    // example, yaw 170 on an X strip gives z + 3.0 and yaw 0.
    if (along) {
      boolean south = Math.abs(outward) > 90.0f;
      spot = new Vec3(player.getX(), deck, pos.getZ() + 0.5 + (south ? 2.5 : -2.5));
      yaw = south ? 0f : 180f;
    } else {
      boolean east = outward > 0.0f;
      spot = new Vec3(pos.getX() + 0.5 + (east ? 2.5 : -2.5), deck, player.getZ());
      yaw = east ? -90f : 90f;
    }
    ((OverlookHolder) player).unbound$setOverlookReturn(new Return(level.dimension(), spot, yaw));
    cool(player);
    Moments.play(level, "gate_pass/rift", player.position(), FACET, 0f, null, null, 0);
    player.teleport(new TeleportTransition(overlook, ARRIVAL, Vec3.ZERO, 180f, 0f,
        TeleportTransition.DO_NOTHING));
    // first is grant's result; it selects the 190-tick form of the arrival moment.
    boolean first = ProgressManager.grant(player, "epilogue/overlook");
    GearTasks.later(overlook, 12, () -> {
      if (player.isRemoved() || !is(player.level().dimension()))
        return;
      Moments.playTo(player, "epilogue/overlook", new Vec3(0.5, 65.0, 0.5), 0, 180f, first,
          first ? 190 : 0);
    });
  }

  /**
   * Retries a deferred entry only if the player is in the same dimension with the gate loaded,
   * within 3 blocks of its centre (squared 9), and the block is still a threshold.
   */
  private static void again(ResourceKey<Level> level, BlockPos pos, ServerPlayer player) {
    ServerLevel now = player.level();
    if (player.isRemoved() || !now.dimension().equals(level) || !now.isLoaded(pos)
        || player.distanceToSqr(Vec3.atCenterOf(pos)) > 9.0)
      return;
    BlockState state = now.getBlockState(pos);
    if (state.getBlock() instanceof PrismThresholdBlock) {
      // The cooldown set during the deferral is cleared so that step is not ignored.
      COOL.remove(player);
      step(now, pos, state, player);
    }
  }

  private static void leave(ServerPlayer player) {
    Return home = ((OverlookHolder) player).unbound$overlookReturn();
    // Cooling first stops the threshold from firing again while the exit is pending or just done.
    cool(player);
    ServerLevel level = home == null ? null
        : player.level().getServer().getLevel(home.dimension());
    Consumer<ServerPlayer> again = who -> {
      if (who.isRemoved() || !is(who.level().dimension()))
        return;
      leave(who);
    };
    // With no stored return, or its level gone, the exit waits through awaitHome, or else clears
    // the return and uses the player's respawn point.
    if (level == null) {
      if (TransferTick.awaitHome(player, again))
        return;
      ((OverlookHolder) player).unbound$setOverlookReturn(null);
      player.teleport(player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING));
      return;
    }
    if (TransferTick.await(player, level, home.spot().x, home.spot().z, again))
      return;
    ((OverlookHolder) player).unbound$setOverlookReturn(null);
    player.teleport(new TeleportTransition(level, home.spot(), Vec3.ZERO, home.yaw(), 0f,
        TeleportTransition.DO_NOTHING));
    Moments.play(level, "gate_pass/rift", home.spot(), FACET, 0f, null, null, 0);
  }

  /**
   * Catches players who fall off the platform in the overlook.
   */
  static void guard(ServerPlayer player) {
    if (!is(player.level().dimension()) || player.getY() >= FALL)
      return;
    player.teleport(new TeleportTransition(player.level(), ARRIVAL, Vec3.ZERO, 180f, 0f,
        TeleportTransition.DO_NOTHING));
    player.resetFallDistance();
    Notice.send(player, Notice.Kind.HINT, message("caught"));
  }

  /**
   * Pastes the platform template; demand places every remaining band, otherwise one band. Returns
   * true once the basin exists.
   */
  private static boolean build(ServerLevel level, boolean demand) {
    long from = System.nanoTime();
    if (level.getBlockState(BASIN).is(ModEpilogue.LIGHT_BASIN.get())) {
      RAISED.remove(level);
      return true;
    }
    var found = level.getServer().getStructureTemplateManager()
        .get(ModCommon.id("overlook/platform"));
    if (found.isEmpty()) {
      ModCommon.LOGGER.error("No overlook platform template");
      RAISED.remove(level);
      return false;
    }
    Vec3i size = found.get().getSize();
    int awaited = 0;
    // Loads every chunk under the template through getChunk, counting those that were not already
    // loaded for the log.
    for (int cx = ORIGIN.getX() >> 4; cx <= ORIGIN.getX() + size.getX() >> 4; cx++) {
      for (int cz = ORIGIN.getZ() >> 4; cz <= ORIGIN.getZ() + size.getZ() >> 4; cz++) {
        if (level.getChunkSource().getChunkNow(cx, cz) == null) {
          awaited++;
          level.getChunk(cx, cz);
        }
      }
    }
    // Band depth rounded up; for example, a template 41 deep gives (41 + 5) / 6 = 7.
    int thick = Math.max(1, (size.getZ() + BANDS - 1) / BANDS);
    // Band that holds BASIN; with ORIGIN z -20 and thick 7, that is (0 + 20) / 7 = 2.
    int bandz = Mth.clamp((BASIN.getZ() - ORIGIN.getZ()) / thick, 0, BANDS - 1);
    int was = Mth.clamp(RAISED.getOrDefault(level, 0), 0, BANDS - 1);
    int band = was;
    // The counter maps to bands that skip bandz, which comes at counter 5; with bandz 2 the order
    // is 0, 1, 3, 4, 5, 2.
    do {
      // The band holding the basin is placed last.
      int band2;
      if (band == BANDS - 1)
        band2 = bandz;
      else
        band2 = band < bandz ? band : band + 1;
      int from2 = ORIGIN.getZ() + band2 * thick;
      // The bounding box clips the paste to this band's Z slab.
      StructurePlaceSettings settings = new StructurePlaceSettings().setBoundingBox(
          new BoundingBox(ORIGIN.getX(), ORIGIN.getY(), from2, ORIGIN.getX() + size.getX() - 1,
              ORIGIN.getY() + size.getY() - 1, from2 + thick - 1));
      found.get().placeInWorld(level, ORIGIN, ORIGIN, settings, level.getRandom(), 2);
      band++;
    } while (demand && band < BANDS);
    ModCommon.LOGGER.debug(
        "Overlook platform: band {} of {} in {} ms (chunks awaited in the tick {})",
        was + 1 == band ? (Object) band : (was + 1) + "-" + band, BANDS,
        String.format(Locale.ROOT, "%.1f", (System.nanoTime() - from) / 1_000_000.0), awaited);
    // Saves the next counter, so raise or a later entry resumes from here.
    if (band < BANDS) {
      RAISED.put(level, band);
      return false;
    }
    RAISED.remove(level);
    ModCommon.LOGGER.debug("Overlook platform built at {} (template {})", ORIGIN, size);
    // Success depends on the template actually placing the basin block.
    return level.getBlockState(BASIN).is(ModEpilogue.LIGHT_BASIN.get());
  }

  /**
   * The basin gives the keepsake once to players who beat the starless boss or have infinite
   * materials, and otherwise reports path counts.
   */
  public static void basin(ServerPlayer player, BlockPos pos) {
    ServerLevel level = player.level();
    Progress progress = ProgressManager.of(player);
    if (!progress.has("boss/starless") && !player.hasInfiniteMaterials()) {
      Notice.send(player, Notice.Kind.DENY, message("basin.dark"));
      return;
    }
    double hx = pos.getX() + 0.5;
    double hy = pos.getY() + 1.1;
    double hz = pos.getZ() + 0.5;
    if (ProgressManager.grant(player, "epilogue/keepsake")) {
      player.getInventory().placeItemBackInInventory(new ItemStack(ModEpilogue.WHOLE_LIGHT.get()),
          Prediction.SERVER_ONLY);
      Notice.send(player, Notice.Kind.DONE, message("keepsake"));
      level.playSound(null, pos, ModSounds.of("act.epilogue.keepsake"), SoundSource.BLOCKS, 1.2f,
          1.4f);
      level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
          SoundSource.BLOCKS, 1.6f, 0.8f);
      DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFF0C8, 2.0f), hx, hy, hz,
          1, 0.0, 0.0, 0.0, 0.0);
      DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.2f), hx, hy, hz,
          18, 0.35, 0.3, 0.35, 0.08);
      Moments.playTo(player, "mystery/niche", new Vec3(hx, pos.getY() - 1.0, hz), 0xFFE6A8, 0f,
          false, 0);
      return;
    }
    int ringwright = 0;
    int bosses = 0;
    int threads = 0;
    int hunts = 0;
    int doors = 0;
    // Each entry counts toward at most one category, by its first matching prefix; anomaly entries
    // count only when they end in "/studied".
    for (String entry : progress.all()) {
      if (entry.startsWith("ringwright/"))
        ringwright++;
      else if (entry.startsWith("boss/"))
        bosses++;
      else if (entry.startsWith("interstellar/"))
        threads++;
      else if (entry.startsWith("anomaly/") && entry.endsWith("/studied"))
        hunts++;
      else if (entry.startsWith("epilogue/gate/"))
        doors++;
    }
    Notice.send(player, Notice.Kind.HINT,
        message("path", ringwright, bosses, threads, hunts, doors));
    level.playSound(null, pos, ModSounds.of("act.epilogue.path"), SoundSource.BLOCKS, 1.0f, 1.2f);
    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFF0C8, 0.9f), hx, hy, hz, 6,
        0.3, 0.2, 0.3, 0.04);
  }
}
