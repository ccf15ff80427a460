package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.space.station.StationLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The composed layout of one own station: its core part, the tier, ring and module parts mounted
 * onto it, the hull of all the pieces stitched into one voxel grid, and the air boxes, pads, rotors,
 * lights, beams and spots of every part.
 */
public final class OwnLayouts {

    /** Horizontal anchor of the merged shell -- the core sits centered in it. */
    private static final int HALF = 48;

    /** Edge of a merged hull cell, in blocks. */
    private static final int CELL = 4;

    /** The base module sockets on the core. */
    public static final List<String> SOCKETS = List.of("north", "east", "south", "west");

    /** Vertical distance between stacked tiers, in blocks. */
    public static final int TIER_STEP = 18;

    /** Most tiers a station stacks. */
    public static final int TIERS = 3;

    /** Part name of the upgrade ring. */
    public static final String RING = "ring";

    /** Every mount an upgrade level offers -- the base four plus one copy of each per stacked tier. */
    public static List<String> sockets(final int level) {
        final List<String> names = new ArrayList<>(SOCKETS);
        // Levels of 0 or below give only the base four; level 2 gives 12 names.
        for (int tier = 1; tier <= Math.min(level, TIERS); tier++) {
            for (final String side : SOCKETS) names.add(side + "_" + tier);
        }
        return names;
    }

    /** The part name a tier carries. */
    public static String tierPart(final int tier) { return "tier_" + tier; }

    /** The tier number of a tier part name, 0 for any other name. */
    public static int tierOf(final String socket) {
        // A non-numeric suffix makes parseInt throw.
        return socket.startsWith("tier_") ? Integer.parseInt(socket.substring(5)) : 0;
    }

    /** A part's mount on the core shell: a rigid placement plus yaw -- everything a model point,
     *  direction or block passes through to land on the built station. */
    public record Mount(Vec3i block, Rotation rotation) {

        /** A part that sits where it was authored -- the core itself. */
        static final Mount CORE = new Mount(Vec3i.ZERO, Rotation.NONE);

        /** Where a part-local block corner lands in the core shell. */
        public BlockPos block(final int x, final int y, final int z) {
            return switch (rotation) {
                case NONE -> new BlockPos(block.getX() + x, block.getY() + y, block.getZ() + z);
                case CLOCKWISE_90 -> new BlockPos(block.getX() - z, block.getY() + y, block.getZ() + x);
                case CLOCKWISE_180 -> new BlockPos(block.getX() - x, block.getY() + y, block.getZ() - z);
                case COUNTERCLOCKWISE_90 -> new BlockPos(block.getX() + z, block.getY() + y, block.getZ() - x);
            };
        }

        /** The same, for a point -- pads, spots, lights. */
        public Vec3 point(final double x, final double y, final double z) {
            return switch (rotation) {
                case NONE -> new Vec3(block.getX() + x, block.getY() + y, block.getZ() + z);
                // The point form adds 1.0 where block adds nothing, so a point stays inside its
                // rotated block. For example, with a clockwise quarter turn at the origin, (0.5,
                // 0, 0.25) maps to (0.75, 0, 0.5).
                case CLOCKWISE_90 -> new Vec3(block.getX() + 1.0 - z, block.getY() + y, block.getZ() + x);
                case CLOCKWISE_180 -> new Vec3(block.getX() + 1.0 - x, block.getY() + y, block.getZ() + 1.0 - z);
                case COUNTERCLOCKWISE_90 -> new Vec3(block.getX() + z, block.getY() + y, block.getZ() + 1.0 - x);
            };
        }

        public Vec3 point(final Vec3 local) {
            return point(local.x, local.y, local.z);
        }

        /** Directions (beams) rotate but never move. */
        public Vec3 direction(final Vec3 local) {
            return switch (rotation) {
                case NONE -> local;
                case CLOCKWISE_90 -> new Vec3(-local.z, local.y, local.x);
                case CLOCKWISE_180 -> new Vec3(-local.x, local.y, -local.z);
                case COUNTERCLOCKWISE_90 -> new Vec3(local.z, local.y, -local.x);
            };
        }

        /** Horizontal outward unit direction of a mount. */
        public Vec3i outward() {
            // Rotating local -z gives north for NONE, east for a clockwise quarter turn, south for
            // a half turn and west for a counterclockwise quarter turn, matching the side names in
            // mount().
            final BlockPos out = new Mount(Vec3i.ZERO, rotation).block(0, 0, -1);
            return new Vec3i(out.getX(), 0, out.getZ());
        }
    }

    public static String part(final String name) { return "own_" + name; }

    @Nullable
    public static StationLayout core() { return StationLayout.of(part("core")); }

    /**
     * A module's mount on the core -- taken from the core's own socket spots; a core without the
     * socket has no mount.
     */
    @Nullable
    public static Mount mount(final String socket) {
        final StationLayout core = core();
        final int underscore = socket.indexOf('_');
        final String side = underscore < 0 ? socket : socket.substring(0, underscore);
        // For example, "north_2" yields side north and tier 2, which puts the spot 36 blocks
        // lower. A suffix that is not a number throws before the core is checked.
        final int tier = underscore < 0 ? 0 : Integer.parseInt(socket.substring(underscore + 1));
        if (core == null || !core.spots().containsKey("socket_" + side)) return null;
        final Vec3 spot = core.spot("socket_" + side).add(0, -TIER_STEP * tier, 0);
        final Rotation rotation = switch (side) {
            case "east" -> Rotation.CLOCKWISE_90;
            case "south" -> Rotation.CLOCKWISE_180;
            case "west" -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return new Mount(new Vec3i(Mth.floor(spot.x), Mth.floor(spot.y), Mth.floor(spot.z)), rotation);
    }

    /** The station as it stands -- core, tiers, ring and modules merged; null without its core. */
    @Nullable
    public static StationLayout compose(final OwnStation station) {
        final StationLayout core = core();
        if (core == null) return null;
        // Tiers hang below the core, so the shell grows by their height. Raising the anchor by the
        // same amount leaves room underneath, e.g. 36 blocks at level 2.
        final int top = TIER_STEP * Math.min(station.level(), TIERS);
        final int[] size = {2 * HALF, core.size()[1] + top, 2 * HALF};
        final int[] anchor = {HALF, core.anchor()[1] + top, HALF};
        final Merge merge = new Merge(anchor, size);
        // The core is merged first so it keeps contested hull cells and spot names. Its rotors are
        // skipped here because build() re-adds them unmoved.
        merge.add(core, Mount.CORE, true);
        // The tier layout is loaded once and placed at every level.
        final StationLayout tier = station.level() > 0 ? StationLayout.of(part("tier")) : null;
        for (int level = 1; tier != null && level <= Math.min(station.level(), TIERS); level++)
            merge.add(tier, OwnLayouts.tier(level), false);
        // The ring only appears once all TIERS tiers are stacked.
        final StationLayout ring = station.level() >= TIERS ? StationLayout.of(part("ring")) : null;
        if (ring != null) merge.add(ring, RING_MOUNT, false);
        // Only sockets the level offers are read, so modules filed under other sockets are
        // ignored.
        for (final String socket : sockets(station.level())) {
            final String id = station.modules().get(socket);
            final StationLayout module = id == null ? null : StationLayout.of(part(id));
            final Mount mounted = id == null ? null : mount(socket);
            // A missing module layout or core socket skips that module silently.
            if (module != null && mounted != null) merge.add(module, mounted, false);
        }
        return merge.build(core);
    }

    /** Stitches parts into one part -- hull cells re-gridded into 4-block cells, and every other
     *  layout fact moved onto the merged grid. */
    private static final class Merge {

        private final int[] anchor;
        private final int[] size;
        private final List<AABB> air = new ArrayList<>();
        private final List<StationLayout.Pad> pads = new ArrayList<>();
        private final Map<String, Vec3> spots = new LinkedHashMap<>();
        private final List<StationLayout.Light> lights = new ArrayList<>();
        private final List<StationLayout.Beam> beams = new ArrayList<>();
        private final List<StationLayout.Rotor> rotors = new ArrayList<>();
        private final Map<Integer, Integer> plain = new LinkedHashMap<>();
        private final Map<Integer, Integer> glowing = new LinkedHashMap<>();
        private final Map<Integer, int[]> cells = new LinkedHashMap<>();
        private double reach;
        private double low;
        private double high;

        Merge(final int[] anchor, final int[] size) {
            this.anchor = anchor;
            this.size = size;
        }

        void add(final StationLayout part, final Mount mount, final boolean skipRotors) {
            for (final AABB air : part.air()) {
                // The two corners swap order under rotation; AABB takes the min and max of each
                // axis, so the box stays valid.
                final Vec3 a = mount.point(air.minX, air.minY, air.minZ);
                final Vec3 b = mount.point(air.maxX, air.maxY, air.maxZ);
                this.air.add(new AABB(a, b));
            }
            for (final StationLayout.Pad pad : part.pads()) this.pads.add(new StationLayout.Pad(mount.point(pad.center()), pad.radius()));
            // The first part to name a spot keeps it; the core goes first, so its spots win.
            part.spots().forEach((name, spot) -> this.spots.putIfAbsent(name, mount.point(spot)));
            for (final StationLayout.Light light : part.lights())
                this.lights.add(new StationLayout.Light(mount.point(light.pos()), light.color(), light.kind(), light.size()));
            for (final StationLayout.Beam beam : part.beams())
                this.beams.add(new StationLayout.Beam(mount.point(beam.pos()), mount.direction(beam.direction()),
                        beam.color(), beam.kind(), beam.length(), beam.width()));
            // Only Y-axis rotors carry over. A rotor's rotation axis is not turned, so other axes
            // would be wrong after a yaw.
            if (!skipRotors) for (final StationLayout.Rotor rotor : part.rotors()) if (rotor.axis() == 'y')
                this.rotors.add(new StationLayout.Rotor(rotor.name(), mount.point(rotor.pivot()), 'y',
                        rotor.period(), rotor.size(), rotor.palette(), rotor.cells(), rotor.hull(), rotor.scale()));
            // Hull: every cell's center re-grids onto the merged 4-block cell raster.
            final StationLayout.Hull hull = part.hull();
            final int step = hull.cell();
            final int[] source = part.anchor();
            for (final int voxel : hull.cells()) {
                // Voxels pack x, y and z into the low three bytes and the palette slot into the
                // top byte; the unsigned shift keeps the slot in 0..255.
                final int slot = voxel >>> 24;
                if (slot >= hull.colors().length) continue;
                // Source cell center relative to the part's own anchor. For example, with step 2,
                // x index 3 and anchor x 8, this gives 3*2 + 1 - 8 = -1.
                final Vec3 center = mount.point((voxel & 0xFF) * step + step * 0.5d - source[0],
                        ((voxel >> 8) & 0xFF) * step + step * 0.5d - source[1],
                        ((voxel >> 16) & 0xFF) * step + step * 0.5d - source[2]);
                // Merged cell index from the merged anchor. For example, a center x of -1 with
                // anchor 48 gives floor(47 / 4) = 11.
                final int x = Mth.floor((center.x + anchor[0]) / 4.0d);
                final int y = Mth.floor((center.y + anchor[1]) / 4.0d);
                final int z = Mth.floor((center.z + anchor[2]) / 4.0d);
                // Indices must fit one byte each for the packed key and lie inside the merged
                // size; cells outside are dropped.
                if (x < 0 || y < 0 || z < 0 || x > 255 || y > 255 || z > 255
                        || x * 4 >= size[0] || y * 4 >= size[1] || z * 4 >= size[2]) continue;
                // First part to claim a cell keeps its block.
                this.cells.putIfAbsent(x | (y << 8) | (z << 16), new int[]{hull.colors()[slot], slot >= hull.glow() ? 1 : 0});
            }
            final Vec3 tip = mount.point(0.5, 0, 0.5);
            // Reach is the horizontal distance of the mount column's center plus the part's own
            // reach. It starts at 0.
            this.reach = Math.max(this.reach, Math.sqrt(tip.x * tip.x + tip.z * tip.z) + part.reach());
            // Low and high start at 0, so the merged range always includes 0. Only the mount's Y
            // offset applies, since yaw leaves heights alone.
            this.low = Math.min(this.low, mount.block().getY() + part.low());
            this.high = Math.max(this.high, mount.block().getY() + part.high());
        }

        StationLayout build(final StationLayout core) {
            // Hull palette: plain slots first, glowing slots after.
            cells.values().forEach(cell -> {
                final Map<Integer, Integer> palette = cell[1] == 1 ? glowing : plain;
                // Slots are numbered in first-seen order within each palette.
                palette.putIfAbsent(cell[0], palette.size());
            });
            final int[] colors = new int[plain.size() + glowing.size()];
            plain.forEach((block, slot) -> colors[slot] = block);
            glowing.forEach((block, slot) -> colors[plain.size() + slot] = block);
            final int[] filled = new int[cells.size()];
            int index = 0;
            for (final Map.Entry<Integer, int[]> cell : cells.entrySet()) {
                final int[] info = cell.getValue();
                // Glowing slots sit after all plain slots, so plain.size() is the glow boundary
                // that add() tests with slot >= hull.glow().
                final int slot = info[1] == 1 ? plain.size() + glowing.get(info[0]) : plain.get(info[0]);
                // Slots above 255 are clamped so they still fit the top byte.
                filled[index++] = cell.getKey() | (Math.min(255, slot) << 24);
            }
            final StationLayout.Hull hull = new StationLayout.Hull(4, plain.size(), colors, filled);
            // Rotors: the core's own rotors plus the Y-axis rotors of every other part.
            final List<StationLayout.Rotor> allRotors = new ArrayList<>(core.rotors());
            allRotors.addAll(rotors);
            return new StationLayout(size, anchor, core.tile(), List.of(), reach, low, high,
                    List.copyOf(air), List.copyOf(pads), new LinkedHashMap<>(spots), List.copyOf(lights),
                    List.copyOf(beams), List.of(), List.copyOf(allRotors), hull, null);
        }
    }

    /** Where the ring sits on the core shell. */
    public static final Mount RING_MOUNT = new Mount(new Vec3i(0, 6, 0), Rotation.NONE);

    /** Where tier {@code level} sits on the core shell: centered, {@link #TIER_STEP} blocks below
     *  the tier before it. */
    public static Mount tier(final int level) {
        return new Mount(new Vec3i(0, -TIER_STEP * level, 0), Rotation.NONE);
    }

    private OwnLayouts() {}
}
