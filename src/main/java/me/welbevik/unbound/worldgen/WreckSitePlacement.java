/*
 * Turns the wreck sites chosen for a chunk into placement positions for one variant. The world
 * seed is turned into a field seed, Wrecks lists the sites of the origin's chunk, and each site of
 * this variant is emitted at its stored position.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.wreck.Wrecks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/** Places a variant's feature at the wreck sites that fell into this chunk, as chosen by {@link Wrecks}. */
public record WreckSitePlacement(int variant) implements PlacementModifier {
  /**
   * The variant is required.
   */
  public static final MapCodec<WreckSitePlacement> CODEC = RecordCodecBuilder.mapCodec(
      i -> i.group(Codec.INT.fieldOf("variant").forGetter(WreckSitePlacement::variant)).apply(i, WreckSitePlacement::new));

  @Override
  public void modify(final PlacementContext context, final RandomSource random, final BlockPos origin, final Consumer<BlockPos> placer) {
    // Only the origin's chunk coordinates are used, so the sites come from the seed and chunk
    // alone.
    for (final var site : Wrecks.inChunk(
        AsteroidField.seedOf(context.getLevel().getSeed()),
        SectionPos.blockToSectionCoord(origin.getX()),
        SectionPos.blockToSectionCoord(origin.getZ()))) {
      // Sites of other variants are left for their own placement.
      if (site.variant() == this.variant) {
        placer.accept(new BlockPos(site.x(), site.y(), site.z()));
      }
    }
  }

  @Override
  public MapCodec<WreckSitePlacement> codec() {
    return CODEC;
  }
}
