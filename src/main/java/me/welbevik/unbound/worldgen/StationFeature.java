/*
 * Builds every station of the current dimension into the chunk being generated. The feature entry
 * point turns the origin into a chunk box and keeps only stations whose padded square footprint
 * reaches that box. The static place method then walks the station's layout tiles, maps each
 * tile's local corners to world space through the station, and drops tiles that miss the box. It
 * loads each remaining tile template and places it rotated with the station and clipped to the
 * box, so each chunk writes only its own share of a station.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/** Places the stations of a dimension in each chunk they touch. Each part is far bigger than a chunk, so it is built from tile templates, each placed clipped to the chunk and rotated
 * the way the station is. */
public record StationFeature() implements Feature {
  /**
   * The record has no fields, so the unit codec decodes every configuration to the same instance.
   */
  public static final MapCodec<StationFeature> CODEC = MapCodec.unit(StationFeature::new);

  @Override
  public MapCodec<StationFeature> codec() {
    return CODEC;
  }

  @Override
  public boolean place(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random, final BlockPos origin) {
    // With no stations in this dimension, nothing is placed and the feature reports no change.
    final var belt = Stations.in(level.getLevel().dimension());
    if (belt.isEmpty()) {
      return false;
    }
    // The origin is reduced to its chunk and shifted back by 4 bits to the chunk's minimum block,
    // e.g. x = -5 gives chunk -1 and minX = -16.
    final int chunkX = SectionPos.blockToSectionCoord(origin.getX());
    final int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
    final int minX = chunkX << 4;
    final int minZ = chunkZ << 4;
    boolean changed = false;
    for (int index = 0; index < belt.size(); ++index) {
      final var station = belt.get(index);
      // The 2-block pad widens the reach test beyond the station's radius.
      final double radius = station.radius() + 2.0;
      // Square-against-span test: with center x 100 and padded radius 30 the square spans 68..132,
      // so a chunk at minX 128 passes and one at 144 is skipped.
      if (minX + 16 < station.center().x - radius
          || minX > station.center().x + radius
          || minZ + 16 < station.center().z - radius
          || minZ > station.center().z + radius) {
        continue;
      }
      // Full world height but only this chunk's 16 by 16 columns, so templates are cut to this
      // chunk and neighbouring chunks add their own parts.
      final var chunk = new BoundingBox(minX, level.getMinY(), minZ, minX + 15, level.getMaxY(), minZ + 15);
      // The |= keeps changed true once any station placed at least one tile.
      changed |= place(level, level.getLevel(), station, chunk, random, 2) > 0;
    }
    return changed;
  }

  /** Places the station from its tile templates, touching only the tiles that reach into the given box. Returns how many tiles were placed. */
  public static int place(
      final ServerLevelAccessor level,
      final ServerLevel serverLevel,
      final Station station,
      final BoundingBox chunk,
      final RandomSource random,
      final int flags) {
    // A station without a layout places nothing and counts zero tiles.
    final var layout = station.layout();
    if (layout == null) {
      return 0;
    }
    final var structures = serverLevel.getServer().getStructureTemplateManager();
    final int[] anchor = layout.anchor();
    final int[] size = layout.size();
    final int tileSize = layout.tile();
    int placed = 0;
    for (final int[] tile : layout.tiles()) {
      // Local tile bounds are the tile index times the tile size minus the anchor, and the far
      // edge is cut at the layout size. With tile 48, size 100, anchor 50 and tile index 2, x runs
      // 46..49.
      final int minTileX = tile[0] * tileSize - anchor[0];
      final int minTileZ = tile[1] * tileSize - anchor[2];
      final int maxTileX = Math.min(size[0], (tile[0] + 1) * tileSize) - 1 - anchor[0];
      final int maxTileZ = Math.min(size[2], (tile[1] + 1) * tileSize) - 1 - anchor[2];
      final BlockPos minCorner = station.toWorldBlock(minTileX, -anchor[1], minTileZ);
      final BlockPos maxCorner = station.toWorldBlock(maxTileX, size[1] - 1 - anchor[1], maxTileZ);
      // The station's rotation can put either corner lower on an axis, so the bounds are re-sorted
      // per axis.
      final int minX = Math.min(minCorner.getX(), maxCorner.getX());
      final int maxX = Math.max(minCorner.getX(), maxCorner.getX());
      final int minZ = Math.min(minCorner.getZ(), maxCorner.getZ());
      final int maxZ = Math.max(minCorner.getZ(), maxCorner.getZ());
      if (maxX < chunk.minX() || minX > chunk.maxX() || maxZ < chunk.minZ() || minZ > chunk.maxZ()) {
        continue;  // The tile is outside the box.
      }
      // A missing template is logged and skipped without being counted.
      final var template = structures.get(Stations.tile(station, tile[0], tile[1]));
      if (template.isEmpty()) {
        ModCommon.LOGGER.warn("Station {} has no template tile {}_{}", station.id(), tile[0], tile[1]);
        continue;
      }
      // The bounding box keeps writes inside the chunk; entities are kept and finalized.
      final var settings = new StructurePlaceSettings()
          .setRotation(station.rotation())
          .setBoundingBox(chunk)
          .setIgnoreEntities(false)
          .setFinalizeEntities(true)
          .setKnownShape(true);
      // The rotated corner serves as both position and pivot, so the template turns about the
      // point the station already mapped it to.
      template
          .get()
          .placeInWorld(level, minCorner, minCorner, settings, random, flags);
      // Only tiles actually placed are counted; the feature checks this count against zero.
      ++placed;
    }
    return placed;
  }
}
