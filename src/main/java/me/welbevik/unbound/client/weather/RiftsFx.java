/*
 * Spawns client-side ambient particles for the mod's rift weathers around the local player and
 * supplies a camera shake offset for saccade jolts. `tick` is the per-tick entry: it resets the
 * cached scans when the level changes, draws jolt streaks, then runs each weather effect whose
 * strength is above zero. Pillar motes and St. Elmo flames come from position lists that are
 * rebuilt at most once every `SCAN` ticks and reused on the ticks between rebuilds. `shake` is
 * read separately with a partial tick and returns an offset only during the 14 ticks after a jolt
 * lands.
 */
package me.welbevik.unbound.client.weather;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.event.hook.rifts.Saccade;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class RiftsFx {
    /**
     * Minimum number of ticks between two rebuilds of the same list.
     */
    private static final int SCAN = 40;
    /**
     * Cap on the positions `scan` keeps, and the base of the pillar reach before quality scaling.
     */
    private static final int MOST = 12;

    /**
     * Air spots above or beside light vein and lumen ore blocks, nearest first, rebuilt by `scan`.
     */
    private static final List<BlockPos> PILLARS = new ArrayList<>();
    /**
     * Conductor spots from `scan` followed by terrain crests from `peaks`, rebuilt together.
     */
    private static final List<BlockPos> TUFTS = new ArrayList<>();
    /**
     * The level the two lists were built in, compared by identity so a world change clears them.
     */
    private static @Nullable ClientLevel scanned;

    /**
     * Lies far in the past, so `time - NEVER >= SCAN` holds on the first call and a rebuild runs
     * at once, including right after a level change.
     */
    private static final long NEVER = -1_000_000_000L;
    private static long pillarScan = NEVER;
    private static long tuftScan = NEVER;

    /**
     * Size in blocks of the thermal lift grid, where each cell has one fixed plume centre.
     */
    private static final int PLUME_CELL = 14;

    private RiftsFx() {
    }

    public static void tick(ClientLevel level) {
        LocalPlayer player = Minecraft.getInstance().player;
        // All effects are placed around the player, so nothing runs while the player is missing or
        // is in another level.
        if (player == null || player.level() != level) {
            return;
        }
        // Without this reset, positions found in the previous level would keep emitting particles
        // in the new one.
        if (scanned != level) {
            scanned = level;
            PILLARS.clear();
            TUFTS.clear();
            pillarScan = tuftScan = NEVER;
        }

        RandomSource random = level.getRandom();
        long time = level.getGameTime();
        saccade(level, player, time, random);

        float pillars = Weathers.strength(level, "light_pillars");
        if (pillars > 0.0F) {
            pillars(level, player, time, pillars, random);
        }
        float elmo = Weathers.strength(level, "st_elmo_fire");
        if (elmo > 0.0F) {
            elmo(level, player, time, elmo, random);
        }
        float lift = Weathers.strength(level, "thermal_lift");
        if (lift > 0.0F) {
            lift(level, player, random, lift);
        }
        float warm = Weathers.strength(level, "warm_draft");
        if (warm > 0.0F) {
            // Strength 1 gives a mean of 7 motes per tick before quality scaling, and a floor of 0
            // puts them on the ground surface within 16 blocks.
            rising(level, player, random, warm * 7.0F, "amber_mote", 16, 0.0D, 0.0D, 0.02D, -0.0004D);
        }
    }

    private static void saccade(ClientLevel level, LocalPlayer player, long time, RandomSource random) {
        Saccade.Jolt jolt = Saccade.current(level);
        if (jolt == null) {
            return;
        }
        // `left` is the number of ticks until the jolt, and streaks are drawn only when it is from
        // 1 to 50.
        long left = jolt.at() - time;
        if (left <= 0L || left > 50L) {
            return;
        }
        WeatherLooks.Look look = WeatherLooks.get("saccade_streak");
        if (look == null) {
            return;
        }

        Vec3 toward = jolt.direction();
        // The count grows as the jolt nears: left 50 gives 2 streaks, left 26 gives 2 + 4 = 6, and
        // left 1 gives 2 + 8 = 10.
        int streaks = 2 + (int) ((50L - left) / 6L);
        for (int i = 0; i < streaks; i++) {
            // Streaks start in a 32-block square that is shifted 6 blocks against the jolt
            // direction, so they run toward and past the player.
            double sx = player.getX() + (random.nextDouble() - 0.5D) * 32.0D - toward.x * 6.0D;
            double sz = player.getZ() + (random.nextDouble() - 0.5D) * 32.0D - toward.z * 6.0D;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(sx), Mth.floor(sz));
            // Surface points more than 10 blocks above or below the player are skipped.
            if (Math.abs(top - player.getY()) > 10.0D) {
                continue;
            }
            DriftParticle streak = new DriftParticle(level, sx, top + 0.08D + random.nextDouble() * 0.5D, sz, look, WorldEvent.Drift.Motion.WIND, 1.0F);
            streak.stream(toward.scale(0.45D + random.nextDouble() * 0.35D));
            Minecraft.getInstance().particleEngine.add(streak);
        }
    }

    public static @Nullable Vec2 shake(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Saccade.Jolt jolt = Saccade.current(level);
        if (jolt == null) {
            return null;
        }
        // Counting in partial ticks from the jolt makes the offset change smoothly between ticks.
        float t = level.getGameTime() - jolt.at() + partialTick;
        if (t < 0.0F || t >= 14.0F) {
            return null;
        }

        // The amplitude falls off with the square of the remaining time: at t = 7, fade is 0.5 and
        // amp is 3.2 × 0.25 = 0.8.
        float fade = 1.0F - t / 14.0F;
        float amp = 3.2F * fade * fade;
        // The two axes use different frequencies, so the offset does not trace a fixed line, and
        // the vertical swing is 70% of the horizontal.
        return new Vec2(amp * Mth.sin(t * 1.9F), amp * 0.7F * Mth.cos(t * 2.6F));
    }

    private static void pillars(ClientLevel level, LocalPlayer player, long time, float strength, RandomSource random) {
        if (time - pillarScan >= SCAN) {
            pillarScan = time;
            Block vein = block("light_vein");
            Block ore = block("lumen_ore");
            // Either block may be missing from the registry, so each test checks for null first;
            // side spots are allowed and the search covers 3 chunks in each direction.
            scan(level, player, PILLARS, state -> vein != null && state.is(vein) || ore != null && state.is(ore), true, 3);
        }

        WeatherLooks.Look look = WeatherLooks.get("pillar_glint");
        if (look == null) {
            return;
        }
        // `motes` is a mean per pillar, and its fraction becomes one extra mote by chance:
        // strength 1 gives 2 motes plus a third 20% of the time.
        float motes = 2.2F * strength;
        // PILLARS is sorted nearest first, so the sub-list keeps the closest `reach` pillars, and
        // `Math.min` keeps it within the list when fewer were found.
        int reach = Math.round(MOST * Quality.distance());
        int whole = Mth.floor(motes);

        List<BlockPos> near = PILLARS.subList(0, Math.min(PILLARS.size(), reach));
        for (BlockPos pillar : near) {
            int due = whole + (random.nextFloat() < motes - whole ? 1 : 0);
            for (int i = 0; i < due; i++) {
                double x = pillar.getX() + 0.5D + (random.nextDouble() - 0.5D) * 0.6D;
                double z = pillar.getZ() + 0.5D + (random.nextDouble() - 0.5D) * 0.6D;
                DriftParticle mote = new DriftParticle(level, x, pillar.getY() + random.nextDouble() * 1.5D, z, look, WorldEvent.Drift.Motion.FLOAT, 1.0F);
                // Starts each mote rising at 0.12 to 0.18 per tick.
                mote.toss(0.0D, 0.12D + random.nextDouble() * 0.06D, 0.0D, -0.0024F);
                Minecraft.getInstance().particleEngine.add(mote);
            }
        }
    }

    private static void elmo(ClientLevel level, LocalPlayer player, long time, float strength, RandomSource random) {
        if (time - tuftScan >= SCAN) {
            tuftScan = time;
            Block fulgurite = block("fulgurite");
            scan(level, player, TUFTS,
                    state -> fulgurite != null && state.is(fulgurite)
                            || state.is(BlockTags.LIGHTNING_RODS) || state.is(Blocks.END_ROD) || state.is(Blocks.IRON_BARS),
                    false, 2);
            // `scan` clears the list and fills it with up to `MOST` conductors, then `peaks`
            // appends terrain crests up to `TUFTS_TOTAL`.
            peaks(level, player, TUFTS);
        }

        WeatherLooks.Look flicker = WeatherLooks.get("elmo_flame");
        if (flicker == null) {
            return;
        }

        for (BlockPos lightning : TUFTS) {
            // Each tuft gets a flame this tick with chance 0.7 × strength × cue quality.
            if (random.nextFloat() < 0.7F * strength * Quality.cues()) {
                flame(level, flicker,
                        lightning.getX() + 0.5D + (random.nextDouble() - 0.5D) * 0.3D,
                        lightning.getY() + 0.05D,
                        lightning.getZ() + 0.5D + (random.nextDouble() - 0.5D) * 0.3D, random);
            }
        }

        // Flames on entities are only tried on even ticks.
        if (time % 2L != 0L) {
            return;
        }
        boolean thirdPerson = Minecraft.getInstance().options.getCameraType() != CameraType.FIRST_PERSON;
        for (LivingEntity alive : level.getEntitiesOfClass(
                LivingEntity.class, player.getBoundingBox().inflate(16.0D), LivingEntity::isAlive)) {
            // The player's own flame is hidden in first person, and every other living entity
            // within 16 blocks of the player's box rolls 0.8 × strength × cue quality.
            if (alive == player && !thirdPerson || random.nextFloat() >= 0.8F * strength * Quality.cues()) {
                continue;
            }
            // Skips entities whose column has a motion-blocking top above eye level, such as under
            // a roof.
            if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, alive.getBlockX(), alive.getBlockZ()) > alive.getEyeY()) {
                continue;
            }

            AABB box = alive.getBoundingBox();
            flame(level, flicker, alive.getX() + (random.nextDouble() - 0.5D) * 0.3D, box.maxY + 0.05D,
                    alive.getZ() + (random.nextDouble() - 0.5D) * 0.3D, random);
        }
    }

    /**
     * Scans the 45 × 45 columns centred on the player for surface crests and appends the nearest
     * qualifying ones to `out`.
     */
    private static void peaks(ClientLevel level, LocalPlayer player, List<BlockPos> out) {
        int cx = player.getBlockX();
        int cz = player.getBlockZ();
        List<BlockPos> found = new ArrayList<>();

        for (int x = cx - 22; x <= cx + 22; x++) {
            for (int z = cz - 22; z <= cz + 22; z++) {
                // Columns in unloaded chunks are skipped so that no height is read from them.
                if (!Loaded.chunkAt(level, x, z)) {
                    continue;
                }
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Only surfaces within 16 blocks of the player's height count.
                if (Math.abs(y - player.getY()) > 16.0D) {
                    continue;
                }

                // A crest has no taller neighbour and at least five lower ones.
                boolean crest = true;
                // A single taller neighbour stops the search; for example, eight neighbours of
                // which three are level and five are lower still make a crest.
                int below = 0;
                search:
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        int near = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
                        if (near > y) {
                            crest = false;
                            break search;
                        }
                        if (near < y) {
                            below++;
                        }
                    }
                }

                BlockPos pos = new BlockPos(x, y, z);
                // Crests are kept at least 3 blocks from both the conductor spots already in `out`
                // and the crests found so far, and only where `Pelting.open` allows.
                if (crest && below >= 5 && spaced(out, pos) && spaced(found, pos) && Pelting.open(level, pos)) {
                    found.add(pos);
                }
            }
        }

        // Sorting nearest first makes the cap below keep the closest crests.
        found.sort(Comparator.comparingDouble(pos -> pos.distToCenterSqr(player.position())));
        // After at most `MOST` conductors, at least 14 crests still fit under the cap of 26.
        for (int i = 0; i < found.size() && out.size() < TUFTS_TOTAL; i++) {
            out.add(found.get(i));
        }
    }

    private static final int TUFTS_TOTAL = 26;

    /**
     * Spawns one flame particle with a tiny sideways drift and a slow rise of 0.012 to 0.022 per
     * tick.
     */
    private static void flame(ClientLevel level, WeatherLooks.Look look, double x, double y, double z, RandomSource random) {
        DriftParticle tongue = new DriftParticle(level, x, y, z, look, WorldEvent.Drift.Motion.FLOAT, 1.0F);
        tongue.toss((random.nextDouble() - 0.5D) * 0.004D, 0.012D + random.nextDouble() * 0.01D, (random.nextDouble() - 0.5D) * 0.004D, 0.0F);
        Minecraft.getInstance().particleEngine.add(tongue);
    }

    private static void lift(ClientLevel level, LocalPlayer player, RandomSource random, float strength) {
        WeatherLooks.Look steam = WeatherLooks.get("rising_vapour");
        WeatherLooks.Look streak = WeatherLooks.get("lift_streak");
        // Both looks are needed, because one pool uses each.
        if (steam == null || streak == null) {
            return;
        }
        float density = strength * Quality.particles();
        // Pool 0 draws floating vapour with a mean of 3 per density unit, and pool 1 draws rising
        // wind streaks with a mean of 2.2.
        for (int pool = 0; pool < 2; pool++) {
            boolean over = pool == 0;
            float mean = density * (over ? 3.0F : 2.2F);
            int n = Mth.floor(mean) + (random.nextFloat() < mean - Mth.floor(mean) ? 1 : 0);
            for (int i = 0; i < n; i++) {
                // Picks a random cell within two cells of the player's cell, which is a 5 × 5
                // block of cells 70 blocks wide.
                int gx = Math.floorDiv(Mth.floor(player.getX()), PLUME_CELL) + random.nextInt(5) - 2;
                int gz = Math.floorDiv(Mth.floor(player.getZ()), PLUME_CELL) + random.nextInt(5) - 2;
                // The seed depends only on the cell, so each plume centre stays fixed; 8-bit
                // slices of it put the centre 0.2 to 0.8 across the cell, for example gx = 3 with
                // a slice of 255 gives (3 + 0.8) × 14 = 53.2.
                long seed = Mth.getSeed(gx, 71, gz);
                double jitter = over ? 1.1D : 2.0D;
                double x = (gx + 0.2D + 0.6D * ((seed >>> 8 & 0xFFL) / 255.0D)) * PLUME_CELL
                        + random.nextGaussian() * jitter;
                double z = (gz + 0.2D + 0.6D * ((seed >>> 20 & 0xFFL) / 255.0D)) * PLUME_CELL
                        + random.nextGaussian() * jitter;
                // Heights run from 14 below the player up to 8 blocks above for vapour or 12 for
                // streaks.
                double y = player.getY() - 14.0D + random.nextDouble() * (over ? 22.0D : 26.0D);

                BlockPos pos = BlockPos.containing(x, y, z);
                // A particle is drawn only in air that has a sky light of 8 or more.
                if (!level.getBlockState(pos).isAir() || level.getBrightness(LightLayer.SKY, pos) < 8) {
                    continue;
                }

                DriftParticle wisp = new DriftParticle(level, x, y, z, over ? steam : streak,
                        over ? WorldEvent.Drift.Motion.FLOAT : WorldEvent.Drift.Motion.WIND, 1.0F);
                if (over) {
                    wisp.toss((random.nextDouble() - 0.5D) * 0.01D, 0.04D + random.nextDouble() * 0.04D,
                            (random.nextDouble() - 0.5D) * 0.01D, -0.0012F);
                } else {
                    // Streaks rise at 0.3 to 0.5.
                    wisp.soar(new Vec3(0.0D, 0.3D + random.nextDouble() * 0.2D, 0.0D), 0.004F);
                }
                Minecraft.getInstance().particleEngine.add(wisp);
            }
        }
    }

    /**
     * `spread` is the horizontal half-width, a `floor` of 0 selects surface placement and any
     * other value is a height offset above the player, `height` is the random range above that
     * offset, and `lift` and `sink` shape the motion.
     */
    private static void rising(ClientLevel level, LocalPlayer player, RandomSource random, float strength, String id, int spread, double floor, double height, double lift, double sink) {
        WeatherLooks.Look look = WeatherLooks.get(id);
        if (look == null) {
            return;
        }

        float density = strength * Quality.particles();
        // The fractional part of the density becomes one extra particle by chance.
        int n = Mth.floor(density) + (random.nextFloat() < density - Mth.floor(density) ? 1 : 0);
        for (int i = 0; i < n; i++) {
            double x = player.getX() + (random.nextDouble() * 2.0D - 1.0D) * spread;
            double z = player.getZ() + (random.nextDouble() * 2.0D - 1.0D) * spread;
            double y;
            if (floor == 0.0D) {
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
                // In surface mode, columns whose top is more than 12 blocks from the player are
                // skipped.
                if (Math.abs(top - player.getY()) > 12.0D) {
                    continue;
                }
                y = top + 0.1D + random.nextDouble() * 0.6D;
            } else {
                y = player.getY() + floor + random.nextDouble() * height;
            }

            BlockPos pos = BlockPos.containing(x, y, z);
            // A spot counts as open when it is air or when its collision shape is not a full
            // block, such as a slab or plants.
            boolean open = level.getBlockState(pos).isAir()
                    || !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
            // Surface mode also requires `Pelting.open`, and offset mode requires a sky light of 8
            // or more.
            if (!open || (floor == 0.0D ? !Pelting.open(level, pos) : level.getBrightness(LightLayer.SKY, pos) < 8)) {
                continue;
            }

            DriftParticle rise = new DriftParticle(level, x, y, z, look, WorldEvent.Drift.Motion.FLOAT, 1.0F);
            // Vertical speed is `lift` times 0.7 to 1.3.
            rise.toss((random.nextDouble() - 0.5D) * 0.01D, lift * (0.7D + random.nextDouble() * 0.6D),
                    (random.nextDouble() - 0.5D) * 0.01D, (float) sink);
            Minecraft.getInstance().particleEngine.add(rise);
        }
    }

    /**
     * Fills `out` with open spots next to matching blocks in chunks within `reach` of the player's
     * chunk, then keeps the nearest `MOST` of them.
     */
    private static void scan(ClientLevel level, LocalPlayer player, List<BlockPos> out, Predicate<BlockState> wanted, boolean lower, int reach) {
        // Clearing first makes each call replace the whole list instead of adding to it.
        out.clear();
        int cx = player.getBlockX() >> 4;
        int cz = player.getBlockZ() >> 4;
        int cy = player.getBlockY() >> 4;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                if (!level.hasChunk(x, z)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(x, z);
                // Looks at five section layers: the player's own and two above and two below it.
                for (int y = cy - 2; y <= cy + 2; y++) {
                    int index = level.getSectionIndexFromSectionY(y);
                    // Layers past the bottom or top of the world have no section and are skipped.
                    if (index < 0 || index >= chunk.getSectionsCount()) {
                        continue;
                    }
                    LevelChunkSection section = chunk.getSection(index);
                    // `maybeHas` skips sections whose palette cannot contain a matching state,
                    // which avoids testing all 4096 blocks.
                    if (section.hasOnlyAir() || !section.maybeHas(wanted)) {
                        continue;
                    }

                    for (int ly = 0; ly < 16; ly++) {
                        for (int lz = 0; lz < 16; lz++) {
                            for (int lx = 0; lx < 16; lx++) {
                                if (!wanted.test(section.getBlockState(lx, ly, lz))) {
                                    continue;
                                }
                                cursor.set((x << 4) + lx, (y << 4) + ly, (z << 4) + lz);
                                BlockPos at = open(level, cursor, lower);
                                // The first spot found within 3 blocks of another wins, so
                                // iteration order decides which of two close blocks is kept.
                                if (at != null && spaced(out, at)) {
                                    out.add(at);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The list is sorted nearest first, then the furthest spots are trimmed until at most
        // `MOST` remain.
        out.sort(Comparator.comparingDouble(pos -> pos.distToCenterSqr(player.position())));
        while (out.size() > MOST) {
            out.removeLast();
        }
    }

    /**
     * Returns the air spot above `hit` if it is open, otherwise, when `lower` is set, the first
     * open horizontal neighbour; `immutable()` keeps the stored position apart from the mutable
     * cursor passed in by `scan`.
     */
    private static @Nullable BlockPos open(ClientLevel level, BlockPos hit, boolean lower) {
        BlockPos over = hit.above();
        if (level.getBlockState(over).isAir() && Pelting.open(level, over)) {
            return over.immutable();
        }
        if (lower) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos beside = hit.relative(side);
                if (level.getBlockState(beside).isAir() && Pelting.open(level, beside)) {
                    return beside.immutable();
                }
            }
        }
        return null;
    }

    private static boolean spaced(List<BlockPos> placed, BlockPos at) {
        for (BlockPos other : placed) {
            // A squared distance below 9 means closer than 3 blocks: (0,0,0) and (2,2,0) give 8
            // and are rejected, while (3,0,0) gives 9 and is kept.
            if (other.distSqr(at) < 9.0D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the mod block is not registered, and callers check for that.
     */
    private static @Nullable Block block(String path) {
        return BuiltInRegistries.BLOCK.getOptional(ModCommon.id(path)).orElse(null);
    }
}
