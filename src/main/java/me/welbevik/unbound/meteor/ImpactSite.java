package me.welbevik.unbound.meteor;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Finds where a meteor may fall: loaded, ticking wilderness, away from players, structures and settlements.
 */
public final class ImpactSite {
    /** Blocks a meteor may fall on. */
    public static final TagKey<Block> WILD = TagKey.create(Registries.BLOCK, ModCommon.id("wild"));

    /** Blocks out from the centre that must be clear for an impact. */
    public static final int CLEAR = 9;

    /** Distance kept from players, and from the edge of the simulation distance. */
    private static final double KEEP_AWAY = 40;
    /** Radius searched for points of interest. */
    private static final int SETTLEMENT = 48;
    /**
     * Tries per crater search; the stone search gets half, 8.
     */
    private static final int ATTEMPTS = 16;

    /** The ring around the player a candidate may sit in. */
    private static final float NEAREST = 56;
    private static final float FARTHEST = 120;

    // The same bounds for a falling stone, which needs much less room.
    private static final double STONE_KEEP_AWAY = 14;
    private static final float STONE_NEAREST = 20;
    private static final float STONE_FARTHEST = 60;
    private static final int STONE_CLEAR = 3;

    private ImpactSite() {}

    /**
     * A safe spot in a ring around the player, or null when the simulation distance is too small or none of
     * the tries finds one.
     */
    public static @Nullable BlockPos find(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Outer edge of the ring: min(120, simulation distance × 16 − 40). Distance 10 gives 120;
        // distance 5 gives 40, below NEAREST, so no search. Distance 6 (56) is the least that
        // works.
        float far = Math.min(FARTHEST, level.getServer().getPlayerList().getSimulationDistance() * 16 - (float) KEEP_AWAY);
        // The simulation distance leaves no room for the ring.
        if (far < NEAREST) return null;
        for (int i = 0; i < ATTEMPTS; i++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            float distance = Mth.lerp(random.nextFloat(), NEAREST, far);
            int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);
            // A column in an unloaded chunk still uses up one of the tries.
            if (!Loaded.chunkAt(level, x, z)) continue;

            // The heightmap gives the first block above the ground, ignoring leaves, so the spot
            // sits where the surface meets the open air.
            BlockPos at = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (safe(level, at)) return at;
        }
        return null;
    }

    /**
     * Where a stone may fall: a loaded spot on the ground with nothing in its way. Null when the simulation
     * distance is too small or none of the tries finds one.
     */
    public static @Nullable BlockPos findStone(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Stones keep the same 40-block margin from the simulation edge: distance 4 gives 24,
        // distance 3 gives 8 and no search.
        float far = Math.min(STONE_FARTHEST, level.getServer().getPlayerList().getSimulationDistance() * 16 - (float) KEEP_AWAY);
        if (far < STONE_NEAREST) return null;
        // Fewer tries than the crater.
        for (int attempt = 0; attempt < ATTEMPTS / 2; attempt++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            float distance = Mth.lerp(random.nextFloat(), STONE_NEAREST, far);
            int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);
            if (!Loaded.chunkAt(level, x, z)) continue;
            BlockPos at = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (stoneObstacle(level, at) == null) return at;
        }
        return null;
    }

    /**
     * What is in the way of a stone falling here, as a readable reason; null when the place is clear.
     */
    public static @Nullable String stoneObstacle(ServerLevel level, BlockPos at) {
        // At least 4 blocks above the world floor, 16 below the build limit, and in a position
        // that ticks entities.
        if (at.getY() <= level.getMinY() + STONE_CLEAR || at.getY() >= level.getMaxY() - 16 || !level.isPositionEntityTicking(at)) {
            return "the place is outside the living world";
        }
        for (ServerPlayer nearby : level.players()) {
            // Squared distances: 14 blocks, the value of STONE_KEEP_AWAY.
            if (nearby.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5) < STONE_KEEP_AWAY * STONE_KEEP_AWAY) return "a player is near";
        }
        if (!level.structureManager().getAllStructuresAt(at).isEmpty()) return "a structure";
        // Any point of interest, occupied or not, within 24 blocks.
        if (level.getPoiManager().getCountInRange(entry -> true, at, 24, PoiManager.Occupancy.ANY) > 0) return "a settlement";
        // Every block around the spot must be air, bedrock, or wild without fluid or block entity.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -STONE_CLEAR; dx <= STONE_CLEAR; dx++) {
            for (int dz = -STONE_CLEAR; dz <= STONE_CLEAR; dz++) {
                // Probe box of 7 × 7 columns from 3 below to 6 above the spot: 490 blocks.
                for (int dy = -3; dy <= 6; dy++) {
                    probe.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    BlockState state = level.getBlockState(probe);
                    if (!state.isAir() && !state.is(Blocks.BEDROCK) && !(state.is(WILD) && state.getFluidState().isEmpty() && !state.hasBlockEntity())) {
                        return state.getBlock().getName().getString() + " at " + probe.toShortString();
                    }
                }
            }
        }
        return null;
    }

    public static boolean safe(ServerLevel level, BlockPos at) {
        return obstacle(level, at) == null;
    }

    /**
     * Why a crater would not fit here, as a readable reason; null when it is all clear.
     */
    public static @Nullable String obstacle(ServerLevel level, BlockPos at) {
        if (at.getY() <= level.getMinY() + 3 || at.getY() >= level.getMaxY() - 16 || !level.isPositionEntityTicking(at)) {
            return "the place is outside the living world";
        }
        for (ServerPlayer nearby : level.players()) {
            // Squared distances: 40 blocks, the value of KEEP_AWAY.
            if (nearby.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5) < KEEP_AWAY * KEEP_AWAY) return "a player is near";
        }
        // Structures are checked across the whole footprint, not just at the centre.
        for (int dx = -9; dx <= 9; dx += 9) {
            for (int dz = -9; dz <= 9; dz += 9) {
                if (!level.structureManager().getAllStructuresAt(at.offset(dx, 0, dz)).isEmpty()) return "a structure";
            }
        }
        if (level.getPoiManager().getCountInRange(entry -> true, at, SETTLEMENT, PoiManager.Occupancy.ANY) > 0) return "a settlement";

        // The ground must be nearly level.
        int floor = Integer.MAX_VALUE;
        int roof = Integer.MIN_VALUE;
        // CLEAR / 2 is 4 with integer division, so heights come from nine columns at −4, 0 and 4.
        for (int dx = -CLEAR / 2; dx <= CLEAR / 2; dx += CLEAR / 2) {
            for (int dz = -CLEAR / 2; dz <= CLEAR / 2; dz += CLEAR / 2) {
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX() + dx, at.getZ() + dz);
                floor = Math.min(floor, ground);
                roof = Math.max(roof, ground);
            }
        }
        // More than 4 blocks between the lowest and highest of those columns rejects the spot.
        if (roof - floor > 4) return "a slope";

        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -CLEAR; dx <= CLEAR; dx++) {
            for (int dz = -CLEAR; dz <= CLEAR; dz++) {
                // Box of 19 × 19 columns from 5 below to 14 above the spot: 7220 blocks.
                for (int dy = -CLEAR + 4; dy <= CLEAR + 5; dy++) {
                    probe.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    BlockState state = level.getBlockState(probe);
                    if (state.isAir() || state.is(Blocks.BEDROCK)) continue;
                    // Wild blocks without fluid or block entity are fine to fall on; everything else is not.
                    if (state.is(WILD) && state.getFluidState().isEmpty() && !state.hasBlockEntity()) continue;
                    return state.getBlock().getName().getString() + " at " + probe.toShortString();
                }
            }
        }
        return null;
    }
}
