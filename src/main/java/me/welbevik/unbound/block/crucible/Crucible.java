package me.welbevik.unbound.block.crucible;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.life.ClimatePlaces;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.depths.DepthsPlaces;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Constants, entry cost and area shared by the crucible's blocks. */
public final class Crucible {
  /** Progress needed to enter: the heartbeat anomaly tracked. */
  public static final String TRACKED = "anomaly/heartbeat/tracked";

  /** Progress needed to enter: the hearth tablet. */
  public static final String TABLET = "ringwright/hearth";

  public static final String AWAKE = "crucible/awake";

  public static final String WELL = "crucible_well";

  public static final String BOSS = "last_giant";

  public static final String JACKET = "crucible_jacket";

  /** Molten amber. */
  public static final int COLOUR = 0xFFB040;

  /** Lowest heat the climate reports inside the crucible. */
  public static final float HEAT = 6.0f;

  /** Horizontal reach of the area around the threshold, per axis. */
  private static final double REACH = 96;

  /** Upper bound of the area's height band. */
  private static final double TOP = 36;

  /** Lower bound of the area's height band. */
  private static final double BOTTOM = -128;

  private Crucible() {}

  /** A translatable in this mechanics namespace. */
  public static Component text(String key, Object... args) {
    // For example, text("cast.done") gives the key "crucible.unbound.cast.done".
    return Component.translatable("crucible.unbound." + key, args);
  }

  /** The stacks spent together on entering the crucible. */
  public static List<ItemStack> price() {
    // Fresh stacks are built on each call, so one caller's changes never reach another.
    return List.of(
        stack("deep_ember", 128), stack("suncoal", 16), stack("fire_rose", 8));
  }

  private static ItemStack stack(String name, int count) {
    return new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id(name)), count);
  }

  /** Whether the player's progress allows entry; infinite materials always do. */
  public static boolean worthy(ServerPlayer player) {
    // Infinite materials skip both progress checks.
    if (player.hasInfiniteMaterials()) return true;
    Progress progress = ProgressManager.of(player);
    return progress.has(TRACKED) && progress.has(TABLET);
  }

  /** The two prerequisites, then each part of the price with how much of it the player holds. */
  public static List<GateRules.Need> needs(ServerPlayer player) {
    Progress progress = ProgressManager.of(player);
    List<GateRules.Need> needs = new ArrayList<>();
    needs.add(new GateRules.Need(
        Crucible.text("need.heartbeat"), progress.has(TRACKED), ItemStack.EMPTY, 0));
    needs.add(new GateRules.Need(
        Crucible.text("need.tablet"), progress.has(TABLET), ItemStack.EMPTY, 0));
    // A part counts as met when enough is held or the player has infinite materials. The held
    // count is reported either way.
    for (var cost : Crucible.price()) {
      int in = GateRules.count(player, cost.getItem());
      needs.add(new GateRules.Need(cost.getHoverName(),
          in >= cost.getCount() || player.hasInfiniteMaterials(), cost, in));
    }
    return needs;
  }

  /**
   * Takes the price out of the inventory, or names the first thing it was short of.
   * All or nothing: a short inventory keeps everything. {@code null} means paid; a player with
   * infinite materials spends nothing.
   */
  static @Nullable ItemStack take(Player player, List<ItemStack> cost) {
    if (player.hasInfiniteMaterials()) return null;
    // The first pass only counts: nothing is removed until every part is known to be covered.
    // Holding 100 of 128 deep_ember returns a stack of 28.
    for (var part : cost) {
      int have = 0;
      for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
        var slot = player.getInventory().getItem(i);
        if (slot.is(part.getItem())) have += slot.getCount();
      }
      if (have < part.getCount()) return new ItemStack(part.getItem(), part.getCount() - have);
    }
    for (var part : cost) {
      int left = part.getCount();
      // Items are taken from the lowest slots first, stopping as soon as the part is covered.
      for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
        var slot = player.getInventory().getItem(i);
        if (slot.is(part.getItem())) {
          int take = Math.min(left, slot.getCount());
          slot.shrink(take);
          left -= take;
        }
      }
    }
    return null;
  }

  /** Whether a point lies in the box around {@link DepthsPlaces#THRESHOLD}. */
  public static boolean inside(double x, double y, double z) {
    double tx = DepthsPlaces.THRESHOLD.x, tz = DepthsPlaces.THRESHOLD.z;
    // Bounds are inclusive: 193 blocks across on each axis, with y from -128 to 36.
    return Math.abs(x - tx) <= REACH && Math.abs(z - tz) <= REACH && y <= TOP && y >= BOTTOM;
  }

  /** The crucible's local climate for a player inside it, at least {@link #HEAT}. */
  public static ClimatePlaces.@Nullable Local climate(ServerPlayer player, float band) {
    // The height test uses the eye, not the feet.
    if (!inside(player.getX(), player.getEyeY(), player.getZ())) return null;
    // Heat is raised to at least 6: a band of 3 reports 6, while a band of 9 stays 9.
    return new ClimatePlaces.Local(Math.max(band, HEAT), 1.0f);
  }
}
