package me.welbevik.unbound.space.belt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComets;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModOres;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The rocks of the belts: spawns {@link DriftRock} entities around players in and near an
 * {@link AsteroidField.Field}, shapes their block grids, and handles their contact with ships. */
public final class DriftRocks {
    /** Rocks allowed around a player in an ordinary field. */
    private static final int CAP = 18;

    /** Rocks allowed around a player in a cluster field. */
    private static final int CLUSTER_CAP = 30;

    /** Spawn distance band around the player. */
    private static final double NEAR = 70.0;
    private static final double FAR = 130;

    private static final RandomSource RANDOM = RandomSource.create();

    private DriftRocks() {}

    /** Keep the area around a player who is in or near a field stocked with drifting rocks. */
    static void around(ServerPlayer player, ServerLevel level, AsteroidField.Field field) {
        // Only inside the field, or within a little past its radius.
        if (field.weight(player.getX(), player.getY(), player.getZ()) <= 0.0
                && distance(player, field) > field.radius() * 1.2) return;
        // 170 blocks covers the whole 70–130 spawn band plus room for rocks that have drifted
        // outward.
        AABB reach = player.getBoundingBox().inflate(FAR + 40.0);
        int cap = field.zone() == AsteroidField.Zone.CLUSTER ? CLUSTER_CAP : CAP;
        // The cap counts every rock in reach, whatever field it came from.
        int waiting = level.getEntities(ModEntities.DRIFT_ROCK.get(), reach,
                rock -> true).size();
        if (waiting >= cap) return;
        // Up to six tries at a free, loaded spot in the band around the player, away from stations.
        Vec3 spawn = null;
        for (int attempt = 0; attempt < 6 && spawn == null; attempt++) {
            Vec3 direction = new Vec3(
                    RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.35, RANDOM.nextGaussian()).normalize();
            Vec3 at = player.position().add(direction.scale(NEAR + RANDOM.nextDouble() * (FAR - NEAR)));
            // Keeps rocks 12 blocks clear of the world's bottom and top.
            if (at.y < level.getMinY() + 12 || at.y > level.getMaxY() - 12) continue;
            if (!Loaded.chunkAt(level, BlockPos.containing(at))) continue;
            // Keep rocks away from stations.
            if (Stations.near(level.dimension(), at, 160.0) != null) continue;
            // The rock needs a clear 6 × 5 × 6 box starting at its base.
            if (!level.noCollision(new AABB(
                    at.x - 3.0, at.y, at.z - 3.0, at.x + 3.0, at.y + 5.0, at.z + 3.0)))
                continue;
            spawn = at;
        }
        if (spawn == null) return;

        // A herd rather than a single rock, drifting with the field.
        flock(level, spawn,
                new Vec3(field.driftX(), field.driftY(), field.driftZ()).scale((1.5 + RANDOM.nextDouble() * 0.5) / 20.0),
                field.main(),
                Math.min(cap - waiting, field.zone() == AsteroidField.Zone.CLUSTER ? 8 : 6));
    }

    /** Spawn a formation: one core with a few smaller rocks strewn around it, drifting together.
     * Returns how many rocks were spawned. */
    public static int flock(
            ServerLevel level, Vec3 center, Vec3 drift, AsteroidField.Kind kind, int budget) {
        int spent = 0;
        // The core.
        if (budget > 0 && spawn(level, center, drift, kind, true)) spent++;
        // Three to six smaller rocks around the core, within what is left of the budget.
        int fragments = Math.min(budget - spent, 3 + RANDOM.nextInt(4));
        for (int i = 0; i < fragments; i++) {
            Vec3 at = center.add(new Vec3(
                    RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian())
                    .normalize().scale(5.0 + RANDOM.nextDouble() * 9.0));
            // Fragments that land out of bounds or in blocks are dropped without a retry, so fewer
            // than the budget may spawn.
            if (at.y < level.getMinY() + 6 || at.y > level.getMaxY() - 6) continue;
            if (!level.noCollision(new AABB(at.x - 1.5, at.y, at.z - 1.5, at.x + 1.5, at.y + 3.0, at.z + 1.5)))
                continue;
            if (spawn(level, at, drift, kind, false)) spent++;
        }
        return spent;
    }

    /** Spawn a single slab of hull plating near a spot, unless {@code count} rocks already drift
     * around it. */
    public static void fragments(ServerLevel level, Vec3 center, int count, boolean wrecked) {
        AABB nearby = new AABB(center, center).inflate(40.0);
        // Any drift rock within 40 blocks counts, not only plating.
        if (level.getEntities(ModEntities.DRIFT_ROCK.get(), nearby, r -> true).size() >= count) return;
        Vec3 at = center.add(new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.5, RANDOM.nextGaussian())
                .normalize().scale(14.0 + RANDOM.nextDouble() * 12.0));
        if (at.y < level.getMinY() + 6 || at.y > level.getMaxY() - 6) return;
        if (!Loaded.chunkAt(level, BlockPos.containing(at))) return;
        if (!level.noCollision(new AABB(at.x - 2.0, at.y, at.z - 2.0, at.x + 2.0, at.y + 4.0, at.z + 2.0))) return;
        DriftRock fragment = ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT);
        if (fragment == null) return;
        // A one-cell-thick slab of plating with one corner missing.
        int sx = 2 + RANDOM.nextInt(2), sz = 2 + RANDOM.nextInt(2);
        List<BlockState> palette = List.of(
                (wrecked ? ModComets.HAULER_PLATING : ModComets.STARSHIP_PLATING).get().defaultBlockState(),
                ModComets.CHARRED_PLATING.get().defaultBlockState(),
                ModComets.HULL_RIB.get().defaultBlockState());
        byte[] cells = new byte[sx * sz];
        for (int i = 0; i < cells.length; i++)
            cells[i] = (byte) (RANDOM.nextFloat() < 0.2F ? 2 : (RANDOM.nextFloat() < 0.12F ? 3 : 1));
        // Exactly one corner of the 2–3 by 2–3 slab is left empty.
        cells[RANDOM.nextBoolean() ? 0 : cells.length - 1] = 0;
        fragment.setShape(sx, 1, sz, palette, cells);
        fragment.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        // A slow random drift and a random spin.
        Vec3 heave = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.4, RANDOM.nextGaussian())
                .scale(0.0015);
        fragment.launch(at, heave,
                new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()),
                (RANDOM.nextBoolean() ? 1.0 : -1.0) * (0.008 + RANDOM.nextDouble() * 0.014));
        level.addFreshEntity(fragment);
    }

    /** Push a ship out of any voxel body it overlaps, cancel the velocity closing on the body, and
     * nudge drift rocks back the other way. */
    public static void fend(ServerLevel level, ShipEntity ship) {
        // A perched ship is left alone.
        if (Perch.perched(ship)) return;
        // Only in the solar system, and every other tick per ship.
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                || (level.getGameTime() + ship.getId()) % 2 != 0) return;
        Vec3 at = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        double reach = Math.max(1.2, ship.form().width() * 0.42);
        long time = level.getGameTime();
        // The search box reaches 20 blocks past the ship's reach, so every voxel body positioned
        // within that margin gets a push test.
        for (var entity : level.getEntities(ship, new AABB(at, at).inflate(reach + 20.0),
                e -> e instanceof VoxelBody && !e.isRemoved())) {
            VoxelBody body = (VoxelBody) entity;
            Vec3 out = body.push(at, reach, time);
            if (out == null) continue;
            ship.setPos(ship.position().add(out));
            // Cancel only the part of the relative velocity that points into the body.
            Vec3 n = out.normalize();
            // Closing speed is the ship's velocity relative to the body's drift, measured into the
            // body along the push normal. Scaling by 1.1 removes slightly more than that, so the
            // two end up separating.
            double closing = -ship.getDeltaMovement().subtract(body.drift(time)).dot(n);
            if (closing > 0.0)
                ship.setDeltaMovement(ship.getDeltaMovement().add(n.scale(closing * 1.1)));
            // The rock gets a small push the opposite way.
            if (entity instanceof DriftRock rock)
                rock.shove(n.scale(-Math.min(0.2, 0.05 + closing * 0.3)));
            // The ship has just moved, so later bodies are tested from its new centre.
            at = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        }
    }

    /** Shove the drift rocks a player's ship is running into along its way, in proportion to the
     * relative speed. */
    public static void struck(ServerPlayer player, float strength) {
        if (!(player.getVehicle() instanceof ShipEntity ship) || !(ship.level() instanceof ServerLevel level)) return;
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return;
        Vec3 at = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        double reach = Math.max(1.2, ship.form().width() * 0.42) + 1.5;
        Vec3 ahead = ShipUpkeep.way(ship);
        long time = level.getGameTime();
        for (DriftRock rock : level.getEntities(
                ModEntities.DRIFT_ROCK.get(), new AABB(at, at.add(ahead)).inflate(reach + 6.0), r -> !r.isRemoved())) {
            if (!ShipUpkeep.met(rock, at, ahead, reach, time)) continue;
            // Only rocks the ship is actually closing on.
            Vec3 approach = ahead.subtract(rock.drift(time));
            // Rocks the relative motion is not heading toward are skipped, so a rock being passed
            // or left behind is not dragged along.
            if (approach.dot(rock.middle(time).subtract(at)) <= 0.0001) continue;
            // Big rocks take less of the push; the push is capped at 0.6.
            Vec3 push = approach.scale(rock.big() ? 0.12 : 0.45);
            double cap = 0.6;
            // Comparing squared lengths avoids a square root. Big rocks take 0.12 of the approach
            // speed and others 0.45.
            if (push.lengthSqr() > cap * cap) push = push.normalize().scale(cap);
            rock.shove(push);
        }
    }

    /** Place a single still metal rock tagged {@code act} at a spot, replacing any tagged rock
     * within 400 blocks. */
    public static void place(ServerLevel level, Vec3 footprint, boolean big) {
        // Clearing every tagged rock within 400 blocks first leaves this new rock as the only
        // tagged one in that range.
        for (DriftRock old : level.getEntities(
                ModEntities.DRIFT_ROCK.get(), new AABB(footprint, footprint).inflate(400.0),
                other -> other.entityTags().contains("act")))
            old.discard();
        DriftRock rock = ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT);
        if (rock == null) return;
        shape(rock, AsteroidField.Kind.METAL, big);
        rock.snapTo(footprint.x, footprint.y, footprint.z, 0.0F, 0.0F);
        // No drift and no spin.
        rock.launch(footprint, Vec3.ZERO, new Vec3(0.0, 1.0, 0.0), 0.0);
        rock.addTag("act");
        level.addFreshEntity(rock);
    }

    /** One line describing the tagged rock near a spot: its distance, drift speed, spin per tick
     * and size, or {@code none}. */
    public static String state(ServerLevel level, Vec3 footprint) {
        long time = level.getGameTime();
        // Only the first tagged rock found is reported.
        for (DriftRock rock : level.getEntities(
                ModEntities.DRIFT_ROCK.get(), new AABB(footprint, footprint).inflate(400.0),
                other -> other.entityTags().contains("act"))) {
            // Spin per tick is the angle change over one tick, with the sign dropped.
            double sink = Math.abs(rock.angle(time + 1.0) - rock.angle(time));
            // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
            return "gap=" + String.format(Locale.ROOT, "%.1f", rock.middle(time).distanceTo(footprint))
                    + " drift=" + String.format(Locale.ROOT, "%.4f", rock.drift(time).length())
                    + " spin=" + String.format(Locale.ROOT, "%.4f", sink)
                    + " big=" + rock.big();
        }
        return "none";
    }

    private static boolean spawn(
            ServerLevel level, Vec3 at, Vec3 drift, AsteroidField.Kind kind, boolean core) {
        DriftRock rock = ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT);
        if (rock == null) return false;
        shape(rock, kind, core);
        rock.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        // Each rock gets a small jitter on top of the shared drift, with less in y, so the herd
        // spreads out slowly.
        Vec3 shove = drift.add(
                RANDOM.nextGaussian() * 0.012, RANDOM.nextGaussian() * 0.004, RANDOM.nextGaussian() * 0.012);
        // Cores spin slowly, 0.0035 to 0.0075 per tick; smaller rocks spin at 0.012 to 0.052.
        double spin = core
                ? 0.0035 + RANDOM.nextDouble() * 0.004
                : 0.012 + RANDOM.nextDouble() * 0.04;
        rock.launch(at, shove,
                new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()),
                RANDOM.nextBoolean() ? spin : -spin);
        level.addFreshEntity(rock);
        return true;
    }

    private static double distance(ServerPlayer player, AsteroidField.Field field) {
        return Math.sqrt(Mth.square(player.getX() - field.x())
                + Mth.square(player.getY() - field.y())
                + Mth.square(player.getZ() - field.z()));
    }

    /**
     * Give a rock a big irregular body made of its kind's palette.
     */
    public static void shape(DriftRock rock, AsteroidField.Kind kind) { shape(rock, kind, true); }

    /** Give a rock an irregular ellipsoid body: big rocks are 4-6 by 3-4 by 4-6 cells, small ones
     * 2-3 cells on each side. */
    public static void shape(DriftRock rock, AsteroidField.Kind kind, boolean big) {
        int sx = big ? 4 + RANDOM.nextInt(3) : 2 + RANDOM.nextInt(2);
        int sy = big ? 3 + RANDOM.nextInt(2) : 2 + RANDOM.nextInt(2);
        int sz = big ? 4 + RANDOM.nextInt(3) : 2 + RANDOM.nextInt(2);

        List<BlockState> palette = new ArrayList<>();
        for (var entry : palette(kind)) palette.add(entry.get().defaultBlockState());

        byte[] cells = new byte[sx * sy * sz];
        double cx = (sx - 1) / 2.0, cy = (sy - 1) / 2.0, cz = (sz - 1) / 2.0;
        // Radii fall just short of half the size, so edge cells land near the surface threshold.
        // For sx = 4, cx = 1.5 and rx = 1.8, so x = 0 gives u² ≈ 0.69.
        double rx = sx / 2.0 - 0.2, ry = sy / 2.0 - 0.1, rz = sz / 2.0 - 0.2;
        // Lobes that add cells around the middle height.
        int lobeCount = big ? 2 + RANDOM.nextInt(2) : 1;
        // Dents that carve cells away.
        int satCount = big ? 1 + RANDOM.nextInt(2) : (sx * sy * sz > 12 ? 1 : 0);
        // Four doubles per sphere: centre x, y, z and radius. Lobes are listed first, then dents.
        double[] lobes = new double[(lobeCount + satCount) * 4];
        for (int i = 0; i < lobeCount + satCount; i++) {
            lobes[i * 4] = RANDOM.nextDouble() * (sx - 1);
            // Lobe centres stay within a quarter of the height above or below the middle, while
            // dents may sit at any height.
            lobes[i * 4 + 1] = i < lobeCount ? cy + (RANDOM.nextDouble() - 0.5) * sy * 0.5 : RANDOM.nextDouble() * (sy - 1);
            lobes[i * 4 + 2] = RANDOM.nextDouble() * (sz - 1);
            // Lobe radii run 1.1 to 1.9 cells and dent radii 0.9 to 1.7, so lobes tend to add more
            // than dents remove.
            lobes[i * 4 + 3] = (i < lobeCount ? 1.1 : 0.9) + RANDOM.nextDouble() * 0.8;
        }
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    double u = (x - cx) / rx, v = (y - cy) / ry, w = (z - cz) / rz;
                    double dist = u * u + v * v + w * w;
                    // The threshold is redrawn for every cell, between 0.85 and 1.15, which
                    // roughens the surface.
                    boolean occupied = dist <= 0.85 + RANDOM.nextDouble() * 0.3;
                    for (int i = 0; i < lobeCount + satCount; i++) {
                        double du = x - lobes[i * 4], dv = y - lobes[i * 4 + 1], dw = z - lobes[i * 4 + 2];
                        // Spheres are tested in order and each hit overwrites the last, so a dent,
                        // which comes after every lobe, wins where it overlaps a lobe.
                        if (Math.sqrt(du * du + dv * dv + dw * dw) < lobes[i * 4 + 3])
                            occupied = i < lobeCount;
                    }
                    if (occupied) {
                        // Cells near the middle sometimes get the third palette block.
                        byte material = 1;
                        // Value 3 is only written when the palette has a third entry.
                        if (palette.size() > 2 && dist < 0.45 && RANDOM.nextFloat() < 0.35F) material = 3;
                        // Cells are laid out x fastest, then z, then y: index (y * sz + z) * sx +
                        // x. A cell of 0 stays empty; any other value is at most the palette size.
                        cells[(y * sz + z) * sx + x] = material;
                    }
                }
            }
        }

        if (!big) {
            // Small rocks lose two corner cells, sometimes with a neighbour along x, so they look chipped.
            for (int pass = 0; pass < 2; pass++) {
                int gx = RANDOM.nextBoolean() ? 0 : sx - 1;
                int gy = RANDOM.nextBoolean() ? 0 : sy - 1;
                int gz = RANDOM.nextBoolean() ? 0 : sz - 1;
                cells[(gy * sz + gz) * sx + gx] = 0;
                if (sx > 2 && RANDOM.nextBoolean())
                    cells[(gy * sz + gz) * sx + (gx == 0 ? 1 : sx - 2)] = 0;
            }
        }

        // The center cell is always solid.
        int centerIndex = ((int) Math.round(cy) * sz + (int) Math.round(cz)) * sx + (int) Math.round(cx);
        if (cells[centerIndex] == 0) cells[centerIndex] = 1;
        // Exposed cells, with nothing directly above them, may turn into the second palette block.
        float bidChance = big ? 0.6F : 0.3F;
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            int i = (y * sz + z) * sx + x;
            // Testing y == sy - 1 first keeps the y + 1 lookup inside the array.
            boolean exposed = y == sy - 1 || cells[((y + 1) * sz + z) * sx + x] == 0;
            if (cells[i] == 1 && exposed && RANDOM.nextFloat() < bidChance)
                cells[i] = (byte) Math.min(2, palette.size());
        }
        rock.setShape(sx, sy, sz, palette, cells);
    }

    /**
     * The blocks a field's rocks are made of: body, surface and inner material.
     */
    private static List<Supplier<Block>> palette(AsteroidField.Kind kind) {
        // Kinds not listed here fall back to plain chondrite.
        return switch (kind) {
            // Chondrite with a regolith surface and nickel-iron inside.
            default -> List.of(ModBlocks.CHONDRITE, ModBlocks.ASTEROID_REGOLITH, ModBlocks.NICKEL_IRON);
            // Body and surface are the same block here, so exposed cells look the same either way.
            case CARBON -> List.of(ModBlocks.CARBONACEOUS_CHONDRITE, ModBlocks.CARBONACEOUS_CHONDRITE,
                    ModBlocks.COMET_ICE);
            // Pallasite with a regolith surface and olivine ore inside.
            case PALLASITE -> List.of(ModBlocks.PALLASITE, ModBlocks.ASTEROID_REGOLITH,
                    ore("pallasite_olivine_ore"));
            case TROJAN -> List.of(ModBlocks.CARBONACEOUS_CHONDRITE, ModBlocks.TROJAN_REGOLITH,
                    ore("osmiridium_ore"));
            // Comet ice with a tholin crust and nitrogen ice inside.
            case ICE -> List.of(ModBlocks.COMET_ICE, ModBlocks.THOLIN_CRUST, ModBlocks.NITROGEN_ICE);
            case METAL -> List.of(ModBlocks.NICKEL_IRON, ModBlocks.ASTEROID_REGOLITH,
                    ore("tetrataenite_ore"));
        };
    }

    private static Supplier<Block> ore(String path) {
        // The ore block is only looked up when the supplier is called, during shaping.
        return () -> ModOres.block(path);
    }
}
