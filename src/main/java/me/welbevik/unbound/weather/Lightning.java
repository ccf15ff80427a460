package me.welbevik.unbound.weather;

import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Visual lightning strikes near players, drawn to a surface lightning rod when one is in reach. */
public final class Lightning {
    /** Ticks in a minute. */
    private static final int TICKS_PER_MINUTE = 20 * 60;
    /** Blocks, nearest ring. */
    private static final float NEAREST = 3 * 8.0F;
    /** Blocks, farthest ring. */
    private static final float FARTHEST = 16 * 8.0F;

    /**
     * Blocks: radius of the rod search, 12 * 12 = 144.
     */
    private static final int ROD_REACH = 12 * 12;

    /** Blocks above the player that the rod search is centred on. */
    private static final int ROD_LIFT = 96;

    private Lightning() {
    }

    /** Each tick, every player rolls against the per-minute lightning rate at their position. */
    public static void tick(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            float rate = level.environmentAttributes().getValue(ModAttributes.LIGHTNING.get(), player.position());
            // The per-minute rate becomes a per-tick chance: a rate of 6 gives 6 / 1200 = 0.005. A
            // player gets at most one strike per tick, however high the rate.
            if (rate > 0 && level.getRandom().nextFloat() < rate / TICKS_PER_MINUTE) {
                strikeNear(level, player);
            }
        }
    }

    /** Strikes a rod in reach if there is one, else the surface of a random column in a ring around the player. */
    public static void strikeNear(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.getRandom();

        // A rod in reach draws the bolt onto itself.
        BlockPos rod = rod(level, player.blockPosition().above(ROD_LIFT), random);
        if (rod != null) {
            // One block above the rod, so the bolt lands on its top.
            strike(level, rod.above());
            return;
        }

        // Mth.TWO_PI is a full turn in radians.
        float angle = random.nextFloat() * Mth.TWO_PI;
        // The distance is uniform between 24 and 128 blocks rather than uniform over the ring's
        // area, so strikes land more densely near the inner edge.
        float distance = Mth.lerp(random.nextFloat(), NEAREST, FARTHEST);
        // floor keeps negative coordinates in the right block column.
        int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
        int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);

        // Columns in unloaded chunks get no strike.
        if (!Loaded.chunkAt(level, x, z)) {
            return;
        }

        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // A surface height of minY means no block in the column, and minY + 1 means only the
        // bottom layer; neither gets a strike.
        if (top <= level.getMinY() + 1) {
            return; // an empty column has nothing to strike
        }

        strike(level, new BlockPos(x, top, z));
    }

    private static void strike(ServerLevel level, BlockPos at) {
        // Visual only: no damage and no fire.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        // create may return null; then nothing is struck.
        if (bolt == null) {
            return;
        }

        // This sets the bottom centre of the block, so the bolt stands mid-block.
        bolt.snapTo(Vec3.atBottomCenterOf(at));
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /** A lightning rod in reach of {@code reference} that stands at the top of its column, or null. */
    private static @Nullable BlockPos rod(ServerLevel level, BlockPos reference, RandomSource random) {
        // Only rods with nothing above them count.
        List<BlockPos> rods = level.getPoiManager()
            .getInRange(poi -> poi.is(PoiTypes.LIGHTNING_ROD), reference, ROD_REACH, PoiManager.Occupancy.ANY)
            .map(PoiRecord::getPos)
            .filter(pos -> pos.getY() == level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) - 1)
            .toList();

        // With no rod standing at the top of its column, the caller falls back to the ring.
        if (rods.isEmpty()) {
            return null;
        }

        // Half the time the tallest rod, otherwise a random one.
        return random.nextBoolean()
            ? rods.stream().max(java.util.Comparator.comparingInt(BlockPos::getY)).orElseThrow()
            : rods.get(random.nextInt(rods.size()));
    }
}
