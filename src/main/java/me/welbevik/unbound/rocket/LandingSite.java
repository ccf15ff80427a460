package me.welbevik.unbound.rocket;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * Finds and checks places for a rocket to land on and launch from.
 */
public final class LandingSite {
    /** How far to search to either side of the anchor for flat ground. */
    private static final int SEARCH = 24;

    /** How far down to look for lava under a vent pad. */
    private static final int LAVA_REACH = 8;

    /** Biomes where rockets may not land. */
    public static final TagKey<Biome> NO_LANDING = TagKey.create(Registries.BIOME, ModCommon.id("no_landing"));

    /** Spacing of the rings walked when leaving a barred biome. */
    private static final int RING_STEP = 12;

    /** Largest ring radius tried when leaving a barred biome. */
    private static final int RING_REACH = 384;

    /** How far past the first allowed ring point the landing is placed. */
    private static final int PAST_EDGE = 28;

    private LandingSite() {
    }

    /**
     * The place this hull should set down. With {@code pad} set, the anchor itself is kept
     * when the hull fits there and stands on ground or on a pad. Under a ceiling a small box
     * around the anchor is searched; elsewhere the surface around it.
     */
    public static BlockPos choose(ServerLevel level, BlockPos anchor, RocketStructure rocket, boolean pad) {
        // The anchor is kept only when the hull fits there and either the block below holds it or
        // the pad check at cabin height passes. Otherwise a search follows.
        if (pad && fits(level, anchor, rocket)
                && (grounded(level, anchor) || rocket.padded(level, anchor.above(rocket.cabin())))) {
            return anchor;
        }

        // Under a ceiling the surface heightmap would read the roof, so a nearby box is searched
        // instead.
        if (level.dimensionType().hasCeiling()) {
            return nearby(level, anchor, rocket);
        }
        /* Look for flat, safe ground near the anchor with room to stand beside the hull,
         * preferring close, even spots. */
        BlockPos best = null;
        int bestCost = Integer.MAX_VALUE;
        // Every second column is tried, with offsets from -24 to 24: 25 by 25, or 625 columns in
        // all.
        for (int dx = -SEARCH; dx <= SEARCH; dx += 2) {
            for (int dz = -SEARCH; dz <= SEARCH; dz += 2) {
                int x = anchor.getX() + dx;
                int z = anchor.getZ() + dz;
                /* Skip uneven columns. */
                if (roughness(level, x, z, 1) > 1) {
                    continue;
                }
                int floor = surface(level, x, z);
                BlockPos at = new BlockPos(x, floor, z);
                if (!fits(level, at, rocket) || !safeGround(level, at)) {
                    continue;
                }
                /* Distance, wider unevenness and how far the rim rises above the centre. */
                int cost = dx * dx + dz * dz + roughness(level, x, z, 4) * 30
                        + (highest(level, x, z, 1) - floor) * 40;
                // Rim height weighs more than spread. For example, offset (4, 2) costs 20, a
                // spread of 2 at radius 4 adds 60 and a rim one above the floor adds 40, for 120.
                // The standing search runs only for a new lower cost, after the cheaper checks,
                // and the first column of equal cost is kept.
                if (cost < bestCost && stand(level, at, Direction.NORTH, 1, 8) != null) {
                    bestCost = cost;
                    best = at;
                }
            }
        }
        if (best != null) {
            return best;
        }
        /* Nothing suitable: start at the highest surface around the anchor and climb
         * until the hull fits or the build limit is near. */
        int floor = level.getMinY();
        // The floor starts at the lowest build height so the max picks the tallest of the nine
        // surfaces.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                floor = Math.max(floor, surface(level, anchor.getX() + dx, anchor.getZ() + dz));
            }
        }
        BlockPos at = new BlockPos(anchor.getX(), floor, anchor.getZ());
        // The climb stops height plus two below the build limit, so the returned position may
        // still not fit.
        while (!fits(level, at, rocket) && at.getY() < level.getMaxY() - rocket.height() - 2) {
            at = at.above();
        }
        return at;
    }

    /**
     * Moves a landing out of a barred biome: walks rings outward until a point outside the
     * barred biomes is found and returns a position a little past it. The position is kept
     * when it is not barred or no allowed point is found.
     */
    public static BlockPos clear(ServerLevel level, BlockPos anchor) {
        // Biomes come from the generator's biome source for this level, so they show what would
        // generate there, not what the loaded chunks hold.
        BiomeResolver resolver = level.getChunkSource().getGenerator().getBiomeSource()
                .createUncachedResolver(level.getChunkSource().getGeneratorState().randomState());
        if (!barred(resolver, anchor.getX(), anchor.getZ())) {
            return anchor;
        }
        // There are 32 rings, from 12 to 384 blocks. Each ring is tried all round before the next,
        // so the nearest allowed ring wins.
        for (int radius = RING_STEP; radius <= RING_REACH; radius += RING_STEP) {
            // This gives about one point per 12 blocks of circumference, at least 8. Radius 12
            // gives 8 points and radius 120 gives 63.
            int points = Math.max(8, Mth.ceil(Mth.TWO_PI * radius / RING_STEP));
            for (int point = 0; point < points; point++) {
                float angle = Mth.TWO_PI * point / points;
                float cos = Mth.cos(angle);
                float sin = Mth.sin(angle);
                if (!barred(resolver, anchor.getX() + Math.round(cos * radius),
                        anchor.getZ() + Math.round(sin * radius))) {
                    // The result lies 28 blocks further along the same bearing, at the anchor's
                    // height. That point itself is not checked against the tag.
                    return new BlockPos(anchor.getX() + Math.round(cos * (radius + PAST_EDGE)), anchor.getY(),
                            anchor.getZ() + Math.round(sin * (radius + PAST_EDGE)));
                }
            }
        }
        // With no allowed point within 384 blocks, the barred anchor is returned.
        return anchor;
    }

    public static boolean barred(ServerLevel level, BlockPos at) {
        return barred(level.getChunkSource().getGenerator().getBiomeSource()
                .createUncachedResolver(level.getChunkSource().getGeneratorState().randomState()), at.getX(),
                at.getZ());
    }

    /** Whether the generated biome of the column, sampled at y 64, is barred from landings. */
    private static boolean barred(BiomeResolver resolver, int x, int z) {
        // Biomes are stored per 4-block quart. The fixed height 64 means biomes found only at
        // other depths are not seen.
        return resolver.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z))
                .is(NO_LANDING);
    }

    /** The closest place around the anchor where the hull fits, preferring ones on ground. */
    private static BlockPos nearby(ServerLevel level, BlockPos anchor, RocketStructure rocket) {
        BlockPos best = null;
        int bestCost = Integer.MAX_VALUE;
        // This is a 25 x 13 x 25 box. The farthest corner has squared distance 324, below the 400
        // penalty, so any grounded spot beats any ungrounded one.
        for (BlockPos at : BlockPos.betweenClosed(anchor.offset(-12, -6, -12), anchor.offset(12, 6, 12))) {
            if (!fits(level, at, rocket)) {
                continue;
            }
            int cost = (int) at.distSqr(anchor) + (grounded(level, at) ? 0 : 400);
            if (cost < bestCost) {
                bestCost = cost;
                // The iterated position is reused between steps, so a copy is stored.
                best = at.immutable();
            }
        }
        // The anchor is returned when nothing in the box fits.
        return best != null ? best : anchor;
    }

    /**
     * The first free block above the column's surface. On worlds with clouds the cloud layer
     * counts as surface; a column with no blocks reads as 128.
     */
    public static int surface(ServerLevel level, int x, int z) {
        World world = Worlds.of(level.dimension());
        Heightmap.Types heightmap = world != null && world.clouds()
                ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        // The heightmap gives the top block, so one is added for the free block above it.
        int floor = level.getChunk(x >> 4, z >> 4).getHeight(heightmap, x, z) + 1;
        // A height at the bottom means the column holds no blocks, and 128 is used then.
        return floor <= level.getMinY() + 1 ? 128 : floor;
    }

    /**
     * Where feet stand in a column. Without a ceiling this is the surface; under one, the
     * first air block over a solid floor from three above to six below {@code altitude},
     * or {@code altitude} itself when there is none.
     */
    public static int feet(ServerLevel level, int x, int z, int altitude) {
        if (!level.dimensionType().hasCeiling()) {
            return surface(level, x, z);
        }
        // Ten heights are scanned top down, so the highest match in the window wins.
        for (int y = altitude + 3; y >= altitude - 6; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (level.getBlockState(at).isAir()
                    && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty()) {
                return y;
            }
        }
        return altitude;
    }

    /**
     * A place {@code minDist..maxDist} blocks from {@code anchor} in one of the four
     * directions, with a floor, two blocks of room and nothing harmful, favouring
     * {@code facing}, small height changes and short distances. Null when there is none.
     */
    public static @Nullable BlockPos stand(ServerLevel level, BlockPos anchor, Direction facing, int minDist, int maxDist) {
        BlockPos best = null;
        int bestCost = Integer.MAX_VALUE;
        // A distance below 1 is raised to 1, so the anchor's own column is never chosen.
        for (int dist = Math.max(1, minDist); dist <= maxDist; dist++) {
            // On a tie the earlier direction keeps the spot, since only a lower cost replaces it.
            for (Direction dir : new Direction[]{facing, facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite()}) {
                BlockPos rim = anchor.relative(dir, dist);
                // Under a ceiling the anchor's height is the altitude searched around.
                BlockPos feet = new BlockPos(rim.getX(), feet(level, rim.getX(), rim.getZ(), anchor.getY()), rim.getZ());
                BlockState floor = level.getBlockState(feet.below());
                // This rejects a blocked body or head block, an air or harmful floor, and any
                // fluid at the feet.
                if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                        || floor.isAir() || harmful(level, floor) || !level.getFluidState(feet).isEmpty()) {
                    continue;
                }
                // Each block of height change costs 4 and a turn off facing costs 2. A side spot
                // one block up at distance 3 costs 4 + 3 + 2 = 9.
                int cost = Math.abs(feet.getY() - anchor.getY()) * 4 + dist + (dir == facing ? 0 : 2);
                if (cost < bestCost) {
                    bestCost = cost;
                    best = feet;
                }
            }
        }
        return best;
    }

    private static int highest(ServerLevel level, int centerX, int centerZ, int radius) {
        int high = Integer.MIN_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                high = Math.max(high, surface(level, centerX + dx, centerZ + dz));
            }
        }
        return high;
    }

    /** The spread of surface heights over the corners, edge midpoints and centre of a square. */
    private static int roughness(ServerLevel level, int centerX, int centerZ, int radius) {
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // Stepping by the radius samples -r, 0 and r on each axis, nine points in all. The radius
        // must be at least 1 or the loops never advance.
        for (int dx = -radius; dx <= radius; dx += radius) {
            for (int dz = -radius; dz <= radius; dz += radius) {
                int floor = surface(level, centerX + dx, centerZ + dz);
                low = Math.min(low, floor);
                high = Math.max(high, floor);
            }
        }
        return high - low;
    }

    /** Whether none of the nine blocks under the feet is harmful. */
    private static boolean safeGround(ServerLevel level, BlockPos feet) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (harmful(level, level.getBlockState(feet.offset(dx, -1, dz)))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean harmful(ServerLevel level, BlockState state) {
        // Any fluid counts, water as well as lava.
        return state.is(Blocks.MAGMA_BLOCK) || state.is(BlockTags.FIRE) || state.is(Blocks.CACTUS)
                || state.is(Blocks.POWDER_SNOW) || !state.getFluidState().isEmpty();
    }

    /** Whether the block below is a launch pad, a cloud, or has a collision shape. */
    private static boolean grounded(ServerLevel level, BlockPos pad) {
        BlockState floor = level.getBlockState(pad.below());
        // A launch pad or a cloud counts as ground whatever its collision shape.
        return floor.is(ModBlocks.LAUNCH_PAD.get())
                || floor.getBlock() instanceof CloudBlock
                || !floor.getCollisionShape(level, pad.below()).isEmpty();
    }

    /**
     * Whether the hull can leave from {@code pad}: a vent rocket in the hub needs lava below,
     * any other needs a clear sky above.
     */
    public static boolean pathClear(ServerLevel level, BlockPos pad, RocketStructure rocket, RocketTier tier) {
        World world = Worlds.of(level.dimension());
        // Only vent rockets in the hub take the lava route. A vent rocket elsewhere needs clear
        // sky like any other.
        if (tier.route() == Route.VENT && world != null && world.hub()) {
            return lavaBelow(level, pad);
        }
        return skyClear(level, pad, rocket);
    }

    /** Lava within reach straight below through air, filling the whole 3x3 at that depth. */
    public static boolean lavaBelow(ServerLevel level, BlockPos pad) {
        for (int depth = 1; depth <= LAVA_REACH; depth++) {
            BlockPos at = pad.below(depth);
            // Lava is tested before air because the walk stops at the first non-air block.
            if (lava(level, at)) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (!lava(level, at.offset(dx, 0, dz))) {
                            return false;
                        }
                    }
                }
                return true;
            }
            // Any other block between the pad and the lava ends the search.
            if (!level.getBlockState(at).isAir()) {
                return false;
            }
        }
        return false;
    }

    private static boolean lava(ServerLevel level, BlockPos at) {
        return level.getFluidState(at).is(Fluids.LAVA);
    }

    /** Whether each column of the 3x3 is free from above the hull's own pieces up to the build limit. */
    public static boolean skyClear(ServerLevel level, BlockPos pad, RocketStructure rocket) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int from = pad.getY() + 1;
                for (RocketStructure.Piece piece : rocket.pieces()) {
                    // Pad pieces are skipped. A column's scan starts above the highest non-pad
                    // piece in it, with offsets counted from the cabin.
                    if (!piece.pad() && piece.offset().getX() == dx && piece.offset().getZ() == dz) {
                        from = Math.max(from, pad.getY() + rocket.cabin() + piece.offset().getY() + 1);
                    }
                }
                /* The centre column starts above the cabin at least. */
                if (dx == 0 && dz == 0) {
                    from = Math.max(from, pad.getY() + rocket.cabin() + 1);
                }
                // The scan runs to the build limit inclusive, one check per block.
                for (int y = from; y <= level.getMaxY(); y++) {
                    if (!free(level, new BlockPos(pad.getX() + dx, y, pad.getZ() + dz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Whether {@code rocket} fits on {@code launchPad}: it stays below the build limit and
     * its cabin and every non-pad piece are in free space.
     */
    public static boolean fits(ServerLevel level, BlockPos launchPad, RocketStructure rocket) {
        // The top of the hull must end below the build limit.
        if (launchPad.getY() + rocket.height() >= level.getMaxY()) {
            return false;
        }
        // Piece offsets are measured from the cabin, which sits this many blocks above the pad.
        BlockPos above = launchPad.above(rocket.cabin());
        if (!free(level, above)) {
            return false;
        }
        for (RocketStructure.Piece piece : rocket.pieces()) {
            // Pad pieces lie on the pad itself and are not checked for room.
            if (piece.pad()) {
                continue;
            }
            if (!free(level, above.offset(piece.offset()))) {
                return false;
            }
        }
        return true;
    }

    /** Air, cloud, or a replaceable block without fluid. */
    private static boolean free(ServerLevel level, BlockPos at) {
        BlockState state = level.getBlockState(at);
        // && binds tighter than ||, so the fluid test applies only to replaceable blocks. Air and
        // clouds are always free.
        return state.isAir() || state.getBlock() instanceof CloudBlock
                || state.canBeReplaced() && state.getFluidState().isEmpty();
    }
}
