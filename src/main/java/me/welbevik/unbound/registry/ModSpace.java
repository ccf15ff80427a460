/*
 * Registers this mod's worldgen codecs in three registrars: one for material conditions, one for
 * placement modifiers and one for feature types. All five entries are added in the static block,
 * which runs when the class is first initialized.
 */
package me.welbevik.unbound.registry;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.worldgen.CloudOreFeature;
import me.welbevik.unbound.worldgen.DensityCondition;
import me.welbevik.unbound.worldgen.ExpeditionCachePlacement;
import me.welbevik.unbound.worldgen.StationFeature;
import me.welbevik.unbound.worldgen.WreckSitePlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.material.condition.MaterialCondition;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/** Worldgen codecs: material conditions, placement modifiers and features. */
public final class ModSpace {
  /**
   * Each name registered below becomes the type name that selects a codec; for example, "density"
   * selects DensityCondition.CODEC.
   */
  public static final Registrar<MapCodec<? extends MaterialCondition>> CONDITIONS =
          new Registrar<>(Registries.MATERIAL_CONDITION_TYPE);
  public static final Registrar<MapCodec<? extends PlacementModifier>> PLACEMENTS =
          new Registrar<>(Registries.PLACEMENT_MODIFIER_TYPE);
  public static final Registrar<MapCodec<? extends Feature>> FEATURES =
          new Registrar<>(Registries.FEATURE_TYPE);

  static {
    // Each factory ignores the key it receives and returns a codec that already exists as a static
    // field of its class.
    CONDITIONS.register("density", k -> DensityCondition.CODEC);
    PLACEMENTS.register("expedition_cache", k -> ExpeditionCachePlacement.CODEC);
    PLACEMENTS.register("wreck_site", k -> WreckSitePlacement.CODEC);
    FEATURES.register("station", k -> StationFeature.CODEC);
    FEATURES.register("cloud_ore", k -> CloudOreFeature.CODEC);
  }

  private ModSpace() {}
}
