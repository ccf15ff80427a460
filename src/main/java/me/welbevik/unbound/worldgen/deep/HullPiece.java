/*
 * Places the stone that surrounds one dungeon's rooms, one column at a time, over the part of the
 * piece's bounding box that falls inside the chunk being generated. postProcess sends each column
 * down one of three paths: plug fills air around a buried hull, column builds a grounded tower
 * (island rock, then tiers or interior, crown and facades), and skyColumn builds a floating island
 * whose look is picked by the shape string. The chained setters tiers, crown, flooded and sky add
 * state after construction, and every field except the lazily built caches is written to and read
 * back from the piece's NBT tag. Block choices go through state(index) over the fixed slot order
 * built by names, and the fill loops ask room() so the shell leaves each cell's room heights
 * empty. Random choices come from Hashing.mix keyed by the seed and block coordinates.
 */
package me.welbevik.unbound.worldgen.deep;

import java.util.Arrays;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.registry.ModStructures;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The stone around one dungeon: either a plug filling the air around a hull, or for towers the
 * island rock beneath, the facades, tiers and crown above it, and the sky-island shapes.
 */
public final class HullPiece extends StructurePiece {
    /**
     * Amplitude of the ragged island edge: the margin is shifted by (noise - 0.5) * RAGGED * 2, so
     * it varies by up to 5 blocks either way.
     */
    private static final int RAGGED = 5;
    /**
     * A corner turret covers columns 1 to 3 blocks past the footprint corner on both axes; facade
     * and tierFacade stop drawing it beyond this.
     */
    private static final int TURRET = 3;
    /**
     * How far past the footprint the plug reaches; plug skips columns whose Chebyshev distance
     * outside is larger than this.
     */
    public static final int PLUG_MARGIN = 3;
    /** Switch for the plug pass, checked once per column. */
    public static volatile boolean plugging = true;

    /**
     * World x of the footprint's low corner; every method works in dx = x - originX, so dx 0 is
     * the footprint's first column.
     */
    private final int originX;
    private final int originZ;
    /**
     * Side length of one cell in blocks; the footprint is width by depth cells, and a column's
     * cell index is (dx / cell) * depth + dz / cell.
     */
    private final int cell;
    private final int width;
    private final int depth;
    /**
     * Floor height of the dungeon; tower rock and storeys are measured from it, and storey k
     * starts at floor0 + k * spacing.
     */
    private final int floor0;
    /**
     * Lower bound used by the sky paths: their underside deck sits at low - 2.
     */
    private final int low;
    /**
     * Roof height; tower fills run up to it and roof details, crowns and spires stand on top + 1
     * and above.
     */
    private final int top;
    /**
     * Storey height in blocks, shared by tier counts, cornices and ledge rows.
     */
    private final int spacing;
    private final long seed;
    // Internal room spans into the shell - {cell, fromY, toY} - so the shell leaves the rooms' air alone.
    private final int[] spans;
    /**
     * Selects the tower paths in postProcess; when false the piece only plugs air around the hull.
     */
    private final boolean tower;
    /**
     * Depth of the underside rock below the floor or deck at its deepest point.
     */
    private final int isleDepth;
    /**
     * How far the grounded island rock spreads past the footprint before the ragged edge is added.
     */
    private final int isleMargin;
    /**
     * Block ids by slot: 0 hull, 1 cracked, 2 trim, 3 pillar, 4 spike, 5 rod, 6 crust, 7 body, 8
     * streak, 9 to 11 accents and 12 a loot table name; state() and furnish index into this order
     * as built by names().
     */
    private final String[] names;
    /**
     * Set only by sky(); together with tower it routes every column to skyColumn.
     */
    private boolean sinks;
    /**
     * When set, plug also fills fluid blocks that have no collision shape, not just air.
     */
    private boolean flood;
    /**
     * Sky island variant: "crucible", "loom", "dome", "ice" and "wreck" each change the path, any
     * other value gets the default island.
     */
    private String shape = "";
    /**
     * Cell indices of the sky island whose underside is left off; their fill starts at the lowest
     * room instead of the deck.
     */
    private int[] open = new int[0];
    /**
     * Cell that gets the belfry in crown and is kept free of shelves; -1 means none.
     */
    private int vaultCell = -1;
    // Per-tier face insets in cells, four per tier: {west, north, east, south}.
    private int[] insets = new int[0];
    /**
     * Cached needle seat in blocks relative to the origin; not saved, so it is rebuilt from
     * crest() and the rooms after loading.
     */
    private transient int[] needle;
    /**
     * Cached lowest room start per cell, built on first use by cellLow().
     */
    private transient int[] cellLow;
    // The block states are resolved once per piece instead of once per column.
    private transient volatile BlockState[] states;
    /**
     * Room spans regrouped per cell as flat {from, to} pairs, built on the first room() call.
     */
    private transient int[][] byCell;

    /**
     * Reach of the seam buttresses on the lowest storey; it also bounds which outside columns get
     * facade or tierFacade work.
     */
    private static final int FIN = 7;
    /**
     * Buttress reach lost per storey, so reaches go 7, 5, 3 and the loop stops once the column is
     * beyond them.
     */
    private static final int FIN_STEP = 2;
    private static final float NEEDLE = 13.0F;
    private static final int DRUM = 8;
    /**
     * Upper bound on needle height above the roof; crown lowers it to fit under the world's top
     * and skips the crown if fewer than 24 blocks remain.
     */
    public static final int NEEDLE_RISE = 96;

    /**
     * Builds a fresh piece of the deep hull type at generation depth 0; the optional parts are
     * added afterwards through the chained setters.
     */
    public HullPiece(final BoundingBox box, final int originX, final int originZ, final int cell, final int width,
            final int depth, final int floor0, final int low, final int top, final int spacing, final long seed,
            final int[] spans, final boolean tower, final int isleDepth, final int isleMargin, final String[] names) {
        super(ModStructures.DEEP_HULL.get(), 0, box);
        this.originX = originX;
        this.originZ = originZ;
        this.cell = cell;
        this.width = width;
        this.depth = depth;
        this.floor0 = floor0;
        this.low = low;
        this.top = top;
        this.spacing = spacing;
        this.seed = seed;
        this.spans = spans;
        this.tower = tower;
        this.isleDepth = isleDepth;
        this.isleMargin = isleMargin;
        this.names = names;
    }

    /**
     * Restores a saved piece from the keys written by addAdditionalSaveData, with defaults for
     * absent keys (cell 15, spacing 14, vault -1, empty arrays). An absent "Blocks" string splits
     * into a one-element array, which state() then uses for every slot.
     */
    public HullPiece(final CompoundTag tag) {
        super(ModStructures.DEEP_HULL.get(), tag);
        this.originX = tag.getIntOr("OriginX", 0);
        this.originZ = tag.getIntOr("OriginZ", 0);
        this.cell = tag.getIntOr("Cell", 15);
        this.width = tag.getIntOr("Width", 1);
        this.depth = tag.getIntOr("Depth", 1);
        this.floor0 = tag.getIntOr("Floor0", 0);
        this.low = tag.getIntOr("Low", 0);
        this.top = tag.getIntOr("Top", 0);
        this.spacing = tag.getIntOr("Spacing", 14);
        this.seed = tag.getLongOr("Seed", 0L);
        this.spans = tag.getIntArray("Spans").orElse(new int[0]);
        this.tower = tag.getBooleanOr("Tower", false);
        this.isleDepth = tag.getIntOr("IsleDepth", 0);
        this.isleMargin = tag.getIntOr("IsleMargin", 0);
        this.names = tag.getStringOr("Blocks", "").split(",");
        this.sinks = tag.getBooleanOr("Sinks", false);
        this.flood = tag.getBooleanOr("Flood", false);
        this.shape = tag.getStringOr("Shape", "");
        this.open = tag.getIntArray("Open").orElse(new int[0]);
        this.vaultCell = tag.getIntOr("Vault", -1);
        this.insets = tag.getIntArray("Insets").orElse(new int[0]);
    }

    /**
     * Turns the tower into a step pyramid: a non-empty insets array sends column() to tiered(),
     * makes crest() use the top tier and disables the crown shelves.
     */
    public HullPiece tiers(final int[] insets) {
        this.insets = insets;
        return this;
    }

    /**
     * Picks the cell for the belfry; step() also keeps shelves off this cell.
     */
    public HullPiece crown(final int vaultCell) {
        this.vaultCell = vaultCell;
        return this;
    }

    public HullPiece flooded() {
        this.flood = true;
        return this;
    }

    /**
     * Marks the piece as a sky island: sinks routes tower columns to skyColumn, shape chooses the
     * variant and open lists cells left without underside.
     */
    public HullPiece sky(final String shape, final int[] open) {
        this.sinks = true;
        this.shape = shape;
        this.open = open;
        return this;
    }

    /**
     * Builds the 13-slot name array in the order the rest of the class indexes; slots 9 to 11 come
     * from the '|'-separated accent string and slot 12 from its fourth field.
     */
    public static String[] names(final Layout.Tower tower) {
        return new String[]{tower.hull(), tower.cracked(), tower.trim(), tower.pillar(), tower.spike(), tower.rod(),
                tower.crust(), tower.body(), tower.streak(), accent(tower, 0), accent(tower, 1), accent(tower, 2),
                loot(tower)};
    }

    private static String loot(final Layout.Tower tower) {
        // The fourth field, when present, names the loot table; an empty result makes furnish
        // place no chest.
        final String[] parts = tower.accent().split("\\|");
        return parts.length > 3 ? parts[3] : "";
    }

    /**
     * Returns accent field index, falling back to the trim block when the field is absent or
     * empty; for accent "a||c", index 1 gives the trim.
     */
    private static String accent(final Layout.Tower tower, final int index) {
        final String[] parts = tower.accent().split("\\|");
        return index < parts.length && !parts[index].isEmpty() ? parts[index] : tower.trim();
    }

    /**
     * Writes every persistent field under the same keys the tag constructor reads; the names are
     * joined with commas and the caches are left out.
     */
    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.originX);
        tag.putInt("OriginZ", this.originZ);
        tag.putInt("Cell", this.cell);
        tag.putInt("Width", this.width);
        tag.putInt("Depth", this.depth);
        tag.putInt("Floor0", this.floor0);
        tag.putInt("Low", this.low);
        tag.putInt("Top", this.top);
        tag.putInt("Spacing", this.spacing);
        tag.putLong("Seed", this.seed);
        tag.putIntArray("Spans", this.spans);
        tag.putBoolean("Tower", this.tower);
        tag.putInt("IsleDepth", this.isleDepth);
        tag.putInt("IsleMargin", this.isleMargin);
        tag.putString("Blocks", String.join(",", this.names));
        tag.putBoolean("Sinks", this.sinks);
        tag.putBoolean("Flood", this.flood);
        tag.putString("Shape", this.shape);
        tag.putIntArray("Open", this.open);
        tag.putInt("Vault", this.vaultCell);
        tag.putIntArray("Insets", this.insets);
    }

    /**
     * Resolves all names on the first call; an id that fails to parse or is not registered becomes
     * stone. The index is clamped to the last entry, so a short array repeats its final block for
     * higher slots.
     */
    private BlockState state(final int index) {
        if (this.states == null) {
            final BlockState[] resolved = new BlockState[this.names.length];
            for (int i = 0; i < this.names.length; i++) {
                final var id = Identifier.tryParse(this.names[i]);
                resolved[i] = id == null ? Blocks.STONE.defaultBlockState()
                        : BuiltInRegistries.BLOCK.getOptional(id).map(Block::defaultBlockState).orElse(Blocks.STONE.defaultBlockState());
            }
            // The array is filled before it is published through the volatile field, so a thread
            // reading it sees either null or a complete table.
            this.states = resolved;
        }
        return this.states[Math.min(index, this.states.length - 1)];
    }

    /**
     * On first use, counts spans per cell, sizes each cell's row to two ints per span and copies
     * the {from, to} pairs in order; a trailing incomplete triple is ignored. The check is
     * inclusive at both ends: spans {3, 10, 14, 3, 20, 25} give cell 3 the pairs {10, 14, 20, 25},
     * so y 14 is a room and y 17 is not.
     */
    private boolean room(final int cellIndex, final int y) {
        if (this.byCell == null) {
            final int[] counts = new int[this.width * this.depth];
            for (int j = 0; j + 2 < this.spans.length; j += 3) {
                counts[this.spans[j]]++;
            }
            final int[][] table = new int[this.width * this.depth][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new int[counts[i] * 2];
            }
            final int[] fill = new int[this.width * this.depth];
            for (int j = 0; j + 2 < this.spans.length; j += 3) {
                final int c = this.spans[j];
                table[c][fill[c]++] = this.spans[j + 1];
                table[c][fill[c]++] = this.spans[j + 2];
            }
            this.byCell = table;
        }
        // The cell index must be within 0 to width * depth - 1; callers pass -1 only where they
        // skip this lookup.
        final int[] spans = this.byCell[cellIndex];
        for (int i = 0; i < spans.length; i += 2) {
            if (y >= spans[i] && y <= spans[i + 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clips the piece box to the chunk in x and z and runs one column method per block column; the
     * y range is decided by each column method, and the time spent is added to RoomPiece.PLACING.
     */
    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structures, final ChunkGenerator chunks,
            final RandomSource random, final BoundingBox chunk, final ChunkPos chunkPos, final BlockPos center) {
        final long began = System.nanoTime();
        final BoundingBox box = this.getBoundingBox();
        // When the piece and the chunk do not overlap, x0 exceeds x1 (or z0 exceeds z1) and the
        // loops do nothing.
        final int x0 = Math.max(box.minX(), chunk.minX());
        final int x1 = Math.min(box.maxX(), chunk.maxX());
        final int z0 = Math.max(box.minZ(), chunk.minZ());
        final int z1 = Math.min(box.maxZ(), chunk.maxZ());
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (this.tower && this.sinks) {
                    this.skyColumn(level, at, x, z);
                } else if (this.tower) {
                    this.column(level, at, x, z);
                } else {
                    this.plug(level, at, x, z);
                }
            }
        }
        RoomPiece.PLACING.addAndGet(System.nanoTime() - began);
    }

    /**
     * Fills air (and, when flooded, fluid without collision) around and inside the footprint with
     * the shell block, leaving the rooms alone and thinning out over the margin.
     */
    private void plug(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z) {
        if (!plugging) return;
        // Footprint size in blocks; dx runs 0 to spanX - 1 inside it.
        final int spanX = this.width * this.cell;
        final int spanZ = this.depth * this.cell;
        final int dx = x - this.originX;
        final int dz = z - this.originZ;
        // Chebyshev distance outside the footprint, 0 inside: with spanX 30, dx 32 gives 32 - 30 +
        // 1 = 3 and dx -2 gives 2.
        final int out = Math.max(dx < 0 ? -dx : dx >= spanX ? dx - spanX + 1 : 0,
                dz < 0 ? -dz : dz >= spanZ ? dz - spanZ + 1 : 0);
        if (out > PLUG_MARGIN) return;
        // Only inside columns get a cell index; for cell 15 and depth 2, dx 20 and dz 5 give 1 * 2
        // + 0 = 2. Outside columns use -1 and never ask room().
        final int cellIndex = out > 0 ? -1 : dx / this.cell * this.depth + dz / this.cell;
        final BlockState shell = this.state(0);
        final BoundingBox box = this.getBoundingBox();
        // The fill stops at the block just under the WORLD_SURFACE_WG height, or at the box top if
        // lower, so nothing is placed into open sky above the terrain.
        final int ground = Math.min(box.maxY(), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1);
        // Starts one above the world's minimum height, or at the box bottom if higher.
        for (int y = Math.max(box.minY(), level.getMinY() + 1); y <= ground; y++) {
            if (cellIndex >= 0 && this.room(cellIndex, y)) continue;
            // Thins the outer margin: at distance 2 a column height is skipped when its roll
            // exceeds 0.75, at distance 3 when it exceeds 0.4; distances 0 and 1 are filled solid.
            // Mixing y * 31 into the seed gives each height its own roll.
            if (out > 1 && unit(Hashing.mix(this.seed + y * 31L, x, z)) > (out == 2 ? 0.75F : 0.4F)) continue;
            at.set(x, y, z);
            final var current = level.getBlockState(at);
            // Only air is replaced, or, when flooded, a block holding fluid with an empty
            // collision shape; anything else already there stays.
            if (current.isAir() || this.flood && !current.getFluidState().isEmpty()
                    && current.getCollisionShape(level, at).isEmpty()) {
                // UPDATE_CLIENTS alone sends the change to clients without neighbour updates;
                // every placement in this class uses the same flag.
                level.setBlock(at, shell, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** The tower's island rock, then its tiers, or its interior, crown and facades. */
    private void column(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z) {
        final int spanX = this.width * this.cell;
        final int spanZ = this.depth * this.cell;
        final int dx = x - this.originX;
        final int dz = z - this.originZ;
        // Per-axis distances outside the footprint; ox and oz are both positive only in the corner
        // regions.
        final int ox = dx < 0 ? -dx : dx >= spanX ? dx - spanX + 1 : 0;
        final int oz = dz < 0 ? -dz : dz >= spanZ ? dz - spanZ + 1 : 0;
        final int out = Math.max(ox, oz);
        // Per-column hash from which the drip, streak and speckle rolls below are derived.
        final long mix = Hashing.mix(this.seed, x, z);
        final float roll = unit(mix);
        final float shape = noise(x, z, 9);
        // A column outside the footprint belongs to the island when its Euclidean distance is
        // within isleMargin plus up to 5 blocks of noise: with margin 12 and noise 0.8 the limit
        // is 12 + 0.3 * 10 = 15, so ox 9, oz 9 (about 12.7) is inside.
        final boolean isle = Math.sqrt((double) ox * ox + (double) oz * oz) <= this.isleMargin + (shape - 0.5F) * RAGGED * 2.0F;
        // Columns past the ragged edge get nothing, not even facades, since the facade calls below
        // are only reached from here.
        if (out > 0 && !isle) {
            return;
        }
        // Normalised offsets from the footprint centre, reaching 1 at the footprint edge plus the
        // margin; radial is clamped to 1 beyond that.
        final double nx = (dx - spanX / 2.0) / (spanX / 2.0 + this.isleMargin);
        final double nz = (dz - spanZ / 2.0) / (spanZ / 2.0 + this.isleMargin);
        final double radial = Math.min(1.0, Math.sqrt(nx * nx + nz * nz));
        // Rock depth under the floor: 3 at the rim, growing toward the centre by (isleDepth - 3)
        // scaled by 0.7 to 1.3 of noise. With isleDepth 20, radial 0.5 and noise 0.5: 17 * 0.75 *
        // 1.0 = 12.75, so keel 12 + 3 = 15.
        final int keel = 3 + (int) ((this.isleDepth - 3) * (1.0 - radial * radial) * (0.7F + 0.6F * noise(x, z, 17)));
        final int bottom = this.floor0 - keel;
        // About 1.4% of columns hang a drip of 4 to 14 extra blocks under the rock, drawn with the
        // streak block.
        final int drip = roll < 0.014F ? 4 + (int) (unit(Hashing.mix(mix, 7, 0)) * 11.0F) : 0;
        // About 5% of columns are drawn in the streak block from bottom to top.
        final boolean streaked = unit(Hashing.mix(mix, 3, 0)) < 0.05F;
        final var main = this.state(0);
        final var body = this.state(7);
        final var streak = this.state(8);
        final int cellIndex = out == 0 ? dx / this.cell * this.depth + dz / this.cell : -1;
        // Inside the footprint the rock stops at floor0 - 1 because inside() and tiered() fill
        // from floor0; outside it reaches floor0.
        final int ceiling = out == 0 ? this.floor0 - 1 : this.floor0;
        for (int y = bottom - drip; y <= ceiling; y++) {
            if (out == 0 && this.room(cellIndex, y)) {
                continue;
            }
            final BlockState block;
            if (y >= bottom && !streaked) {
                // The top four blocks under the floor are hull inside the footprint, the top three
                // outside are crust, and the rest is body.
                if (out == 0 && y >= this.floor0 - 4) {
                    block = main;
                } else if (out > 0 && y >= this.floor0 - 2) {
                    block = this.state(6);
                } else {
                    block = body;
                }
            } else {
                block = streak;
            }
            level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
        }

        // Tiered towers send inside and outside columns alike to tiered(); otherwise inside
        // columns get interior and crown, and outside columns within 7 blocks get facades.
        if (this.insets.length > 0) {
            this.tiered(level, at, x, z, dx, dz, cellIndex, mix);
        } else if (out == 0) {
            this.inside(level, at, x, z, dx, dz, cellIndex, mix);
            this.crown(level, at, x, z, dx, dz, cellIndex, mix);
        } else if (out <= Math.max(TURRET, FIN)) {
            this.facade(level, at, x, z, dx, dz, ox, oz, out);
        }
    }

    // The tiers, each block narrowing inward by its insets into a step pyramid.
    private int tierCount() {
        // Storeys from floor0 to top inclusive: top = floor0 + 40 with spacing 14 gives 40 / 14 +
        // 1 = 3.
        return (this.top - this.floor0) / this.spacing + 1;
    }

    /**
     * Distance outside tier t in x: insets are in cells, so with width 6, cell 15, west inset 1
     * and east inset 2 the tier spans dx 15 to 59; dx 10 gives 5 and dx 62 gives 3.
     */
    private int tierOutX(final int tier, final int dx) {
        final int lo = this.insets[tier * 4] * this.cell;
        final int hi = (this.width - this.insets[tier * 4 + 2]) * this.cell;
        return dx < lo ? lo - dx : dx >= hi ? dx - hi + 1 : 0;
    }

    /**
     * Same as tierOutX on the z axis, using the north and south insets.
     */
    private int tierOutZ(final int tier, final int dz) {
        final int lo = this.insets[tier * 4 + 1] * this.cell;
        final int hi = (this.depth - this.insets[tier * 4 + 3]) * this.cell;
        return dz < lo ? lo - dz : dz >= hi ? dz - hi + 1 : 0;
    }

    /**
     * Tier indices out of range count as not covering, so t + 1 above the top and t - 1 below zero
     * both read false.
     */
    private boolean tierHolds(final int tier, final int dx, final int dz) {
        return tier >= 0 && tier < this.tierCount() && this.tierOutX(tier, dx) == 0 && this.tierOutZ(tier, dz) == 0;
    }

    private void tiered(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final int dx, final int dz, final int cellIndex, final long mix) {
        final var main = this.state(0);
        final var speckle = this.state(1);
        final var ledge = this.state(2);
        final int tiers = this.tierCount();
        for (int t = 0; t < tiers; t++) {
            final int tx = this.tierOutX(t, dx);
            final int tz = this.tierOutZ(t, dz);
            final int hit = Math.max(tx, tz);
            // Storey t spans low to up; the last storey runs to top. With floor0 64 and spacing
            // 14, tier 1 spans 78 to 91.
            final int low = this.floor0 + t * this.spacing;
            final int up = t == tiers - 1 ? this.top : low + this.spacing - 1;
            if (hit > 0) {
                // Columns outside the tier get facade work only up to FIN blocks out.
                if (hit <= FIN) this.tierFacade(level, at, x, z, dx, dz, t, tx, tz, low, up);
            } else {
                for (int y = low; y <= up; y++) {
                    if (this.room(cellIndex, y)) continue;
                    // Each height rolls its own 7% chance of the cracked block.
                    level.setBlock(at.set(x, y, z), unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main, Block.UPDATE_CLIENTS);
                }
                // A column still covered by the next tier is capped by that tier instead.
                if (this.tierHolds(t + 1, dx, dz)) continue;
                // This column is the top of its tier; its edge is where a neighbour drops out of it.
                final boolean overhang = !this.tierHolds(t, dx - 1, dz) || !this.tierHolds(t, dx + 1, dz)
                        || !this.tierHolds(t, dx, dz - 1) || !this.tierHolds(t, dx, dz + 1);
                // On the top tier the roof and crown take the place of the step cap.
                if (t == tiers - 1) {
                    this.roof(level, at, x, z, dx, dz, cellIndex, mix, overhang);
                    this.crown(level, at, x, z, dx, dz, cellIndex, mix);
                } else {
                    final int y = up + 1;
                    // The step's floor gets a trim line on every fifth row and column of the
                    // footprint grid.
                    level.setBlock(at.set(x, y, z), Math.floorMod(dx, 5) == 0 || Math.floorMod(dz, 5) == 0 ? ledge : main, Block.UPDATE_CLIENTS);
                    // Edge columns of the step get a trim parapet with a hull crenel on every
                    // other column; inner columns get furniture instead.
                    if (overhang) {
                        level.setBlock(at.set(x, y + 1, z), ledge, Block.UPDATE_CLIENTS);
                        if ((dx + dz & 1) == 0) {
                            level.setBlock(at.set(x, y + 2, z), main, Block.UPDATE_CLIENTS);
                        }
                    } else {
                        this.furnish(level, at, x, z, dx, dz, t, y + 1);
                    }
                }
            }
        }
    }

    /**
     * Builds a state from a block id and name/value property pairs; an unknown id gives air,
     * unknown properties or unparsable values are skipped, and an odd last name is ignored.
     * with("minecraft:stone_brick_stairs", "facing", "east") gives east-facing stairs.
     */
    private static BlockState with(final String name, final String... properties) {
        final var id = Identifier.tryParse(name);
        final Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR);
        BlockState state = block.defaultBlockState();
        for (int i = 0; i + 1 < properties.length; i += 2) {
            final Property<?> property = block.getStateDefinition().getProperty(properties[i]);
            if (property != null) {
                state = set(state, property, properties[i + 1]);
            }
        }
        return state;
    }

    /**
     * Generic helper so the parsed value and the property share one type T; an unparsable value
     * returns the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState set(final BlockState state, final Property<T> property, final String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    /** What stands on a tier's step ring: the loot chest on the corner, and benches, lamps and posts along the faces. */
    private void furnish(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
                         final int dx, final int dz, final int t, final int y) {
        // Distances from the next tier's faces; the furniture layout is measured from the wall the
        // step ring backs onto.
        final int outX = this.tierOutX(t + 1, dx);
        final int outZ = this.tierOutZ(t + 1, dz);
        // Both positive means the corner square of the ring. The only corner item is the chest: on
        // the second-highest tier, exactly 8 out on both axes and only when a loot name is set,
        // placed on a trim block with its roll seeded from the position.
        if (outX > 0 && outZ > 0) {
            if (t == this.tierCount() - 2 && outX == 8 && outZ == 8 && this.names.length > 12 && !this.names[12].isEmpty()) {
                level.setBlock(at.set(x, y, z), this.state(2), Block.UPDATE_CLIENTS);
                this.createChest(level, this.getBoundingBox(), RandomSource.create(Hashing.mix(this.seed, x, z)),
                        new BlockPos(x, y + 1, z),
                        ResourceKey.create(Registries.LOOT_TABLE,
                                Identifier.fromNamespaceAndPath("unbound", "chests/structure/" + this.names[12])), null);
            }
            return;
        }
        // xSide is true on the west and east stretches of the ring, where the furniture runs along
        // z.
        final boolean xSide = outX > 0;
        final int toward = Math.max(outX, outZ);
        final int along = xSide ? dz : dx;
        final int phase = Math.floorMod(along, this.cell);
        // Whether the column lies on the low side (west or north) of the next tier; wall names
        // that side and face the opposite direction, back toward the tier.
        final boolean low = xSide ? dx < this.insets[(t + 1) * 4] * this.cell : dz < this.insets[(t + 1) * 4 + 1] * this.cell;
        final String wall = xSide ? (low ? "west" : "east") : (low ? "north" : "south");
        final String face = xSide ? (low ? "east" : "west") : (low ? "south" : "north");
        // Picks one of four furniture kinds, 0 to 3, per cell-long bay of each side and tier, so
        // all columns of one bay agree.
        final int offset = (int) (unit(Hashing.mix(this.seed ^ 0x7e44aceL, Math.floorDiv(along, this.cell) * 31 + t, wall.hashCode())) * 4.0F);
        final var pillar = this.state(3);

        // Posts stand 13 out on every cell seam, whatever the bay's kind: two wall blocks topped
        // with the third accent.
        if (toward == 13 && phase == 0) {
            final var post = with("minecraft:stone_brick_wall");
            level.setBlock(at.set(x, y, z), post, Block.UPDATE_CLIENTS);
            level.setBlock(at.set(x, y + 1, z), post, Block.UPDATE_CLIENTS);
            level.setBlock(at.set(x, y + 2, z), this.state(11), Block.UPDATE_CLIENTS);
        } else if (offset == 0 && toward == 11 && phase >= 6 && phase <= 8) {
            level.setBlock(at.set(x, y, z), with("minecraft:stone_brick_stairs",
                    "facing", face), Block.UPDATE_CLIENTS);
        } else if (offset == 1 && toward == 10 && phase >= 5 && phase <= 9) {
            if (phase == 5 || phase == 9) {
                for (int k = 0; k < 3; k++) {
                    level.setBlock(at.set(x, y + k, z), pillar, Block.UPDATE_CLIENTS);
                }
            }
            level.setBlock(at.set(x, y + 3, z), this.state(2), Block.UPDATE_CLIENTS);
            if (phase == 7) {
                level.setBlock(at.set(x, y + 2, z), with(this.names[10],
                        "hanging", "true"), Block.UPDATE_CLIENTS);
            }
        } else if (offset == 2 && toward == 9 && (phase == 4 || phase == 7 || phase == 10)) {
            if (phase == 7) {
                level.setBlock(at.set(x, y + 2, z), with(
                        "unbound:dungeon_ambience", "mood", "sparks"), Block.UPDATE_CLIENTS);
            } else {
                level.setBlock(at.set(x, y, z), pillar, Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, y + 1, z), pillar, Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, y + 2, z), this.state(5), Block.UPDATE_CLIENTS);
            }
        } else if (offset == 3 && toward == 13 && phase == 7) {
            level.setBlock(at.set(x, y, z), with("minecraft:stone_brick_wall"), Block.UPDATE_CLIENTS);
            level.setBlock(at.set(x, y + 1, z), with(this.names[5],
                    "facing", wall), Block.UPDATE_CLIENTS);
        }
    }

    private void tierFacade(final WorldGenLevel level, final BlockPos.MutableBlockPos at,
                            final int x, final int z, final int dx, final int dz, final int t,
                            final int tx, final int tz, final int low, final int up) {
        final var main = this.state(0);
        final var ledge = this.state(2);
        final var pillar = this.state(3);
        final var spike = this.state(4);
        final var rod = this.state(5);
        final int out = Math.max(tx, tz);
        // True when the tier below covers this column, so this facade stands on the lower tier's
        // step.
        final boolean supported = this.tierHolds(t - 1, dx, dz);
        // Supported columns and the lowest tier start one above low, leaving the step cap or the
        // ground rock in place; unsupported upper columns have nothing below and start at low.
        final int runFrom = t != 0 && !supported ? low : low + 1;
        // True when the next tier has the same offsets here, so this face rises straight into the
        // next storey and finials are left off.
        final boolean continues = t + 1 < this.tierCount() && this.tierOutX(t + 1, dx) == tx
                && this.tierOutZ(t + 1, dz) == tz;
        if (tx > 0 && tz > 0) {
            if (t == 0) {
                // A corner turret on the lowest tier.
                if (out > TURRET) return;
                // Quadrant bits, 1 for east of the west inset and 2 for south of the north inset,
                // so each turret draws its own height; the rise 12 to 30 becomes 14 to 26.
                final int q = (dx < this.insets[0] * this.cell ? 0 : 1) | (dz < this.insets[1] * this.cell ? 0 : 2);
                final int rise = this.turretRise(q) * 2 / 3 + 6;
                // The turret is 3 by 3: its centre (2, 2) is the tall spine, its four corners get
                // a crenel above the cap and the edge middles stop at the cap.
                final boolean spine = tx == 2 && tz == 2;
                final boolean diagonal = (tx == 1 || tx == 3) && (tz == 1 || tz == 3);
                // With up 91 and rise 20, the cap is at 104 and the spine runs to 111 before its
                // spikes.
                final int capY = up + rise * 2 / 3;
                for (int y = runFrom; y <= (spine ? up + rise : capY); y++) {
                    // Ledges at the storey top and at the cap; above up every fifth block is a
                    // pillar course.
                    final boolean seat = y == up || y == capY;
                    level.setBlock(at.set(x, y, z), seat ? ledge
                            : (y > up && (y - up) % 5 == 0 ? pillar : main),
                            Block.UPDATE_CLIENTS);
                }
                if (diagonal) level.setBlock(at.set(x, capY + 1, z), main, Block.UPDATE_CLIENTS);
                else if (spine) {
                    for (int y = up + rise + 1; y <= up + rise + 7; y++) {
                        level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                    }
                    level.setBlock(at.set(x, up + rise + 8, z), rod, Block.UPDATE_CLIENTS);
                }
            } else if (out <= 2) {
                for (int y = runFrom; y <= up + 1; y++) {
                    level.setBlock(at.set(x, y, z), y == up ? ledge : pillar, Block.UPDATE_CLIENTS);
                }
                if (!continues && tx == 1 && tz == 1) {
                    for (int y = up + 2; y <= up + 5; y++) level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                    level.setBlock(at.set(x, up + 6, z), rod, Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        // Position along the face within its cell; the first and last blocks of each cell are the
        // seams.
        final int axis = Math.floorMod(tx > 0 ? dz : dx, this.cell);
        final boolean plumb = axis == 0 || axis == this.cell - 1;
        if (out == 1) {
            // Seam columns are pillars up to up + 1; where the face ends, seam 0 gets a pillar,
            // three spikes and a rod, and the other seam a pillar and one spike.
            if (plumb) {
                for (int y = runFrom; y <= up + 1; y++) level.setBlock(at.set(x, y, z), pillar, Block.UPDATE_CLIENTS);
                if (!continues) {
                    final int h = axis == 0 ? 4 : 2;
                    for (int y = up + 2; y <= up + 1 + h; y++) {
                        level.setBlock(at.set(x, y, z), y <= up + 2 ? pillar : spike, Block.UPDATE_CLIENTS);
                    }
                    if (axis == 0) level.setBlock(at.set(x, up + 2 + h, z), rod, Block.UPDATE_CLIENTS);
                }
                return;
            }
            final long mix = Hashing.mix(this.seed ^ 0x51A7L, (tx > 0 ? dz : dx) + t * 977,
                    (tx > 0 ? 1 : 0) + (dx >= 0 && dz >= 0 ? 0 : 2));
            // Between seams the face column carries only a two-block plinth and a ledge at up,
            // plus the trims below; the wall itself is the tier fill one block in.
            for (int y = runFrom; y <= runFrom + 1; y++) {
                level.setBlock(at.set(x, y, z), main, Block.UPDATE_CLIENTS);
            }
            level.setBlock(at.set(x, up, z), ledge, Block.UPDATE_CLIENTS);
            // Columns 3 and cell - 4 get a window each storey: a ledge at low + 3, five blocks of
            // light blue stained glass, and a ledge at low + 9; the glass falls back to the hull
            // if the id is absent.
            if (axis == 3 || axis == this.cell - 4) {
                // A glazed window on every storey.
                final var glass = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace("light_blue_stained_glass"))
                        .map(Block::defaultBlockState).orElse(main);
                level.setBlock(at.set(x, low + 3, z), ledge, Block.UPDATE_CLIENTS);
                for (int y = low + 4; y <= low + 8; y++) {
                    level.setBlock(at.set(x, y, z), glass, Block.UPDATE_CLIENTS);
                }
                level.setBlock(at.set(x, low + 9, z), ledge, Block.UPDATE_CLIENTS);
            } else if ((axis == 1 || axis == this.cell - 2) && unit(Hashing.mix(mix, t, 9)) < 0.45F) {
                level.setBlock(at.set(x, low + 5, z), ledge, Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, low + 6, z), this.state(10), Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, low + 8, z), ledge, Block.UPDATE_CLIENTS);
            } else if ((axis == 4 || axis == this.cell - 5) && unit(mix) < 0.4F) {
                // Columns 4 and cell - 5 have a 40% chance of a streak running down from up - 1
                // for 4 plus a share of up - low - 6 blocks, stopping above the plinth; with
                // spacing 14 that is 4 to 10 blocks.
                final int len = 4 + (int) (unit(Hashing.mix(mix, 5, 1)) * (up - low - 6));
                for (int y = up - 1; y > up - 1 - len && y > runFrom + 1; y--) {
                    level.setBlock(at.set(x, y, z), this.state(8), Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        // Away from the seams, columns two out get a ledge lip at up only where the face continues
        // upward.
        if (!plumb) {
            if (out == 2 && continues) {
                level.setBlock(at.set(x, up, z), ledge, Block.UPDATE_CLIENTS);
            }
            return;
        }
        // Buttresses on the cell seams, stepping down as they reach outward.
        final int limit = t == 0 ? 7 : 4;
        // Buttresses reach 7 out on the lowest tier and 4 on upper tiers.
        if (out > limit) return;
        // The buttress top steps down two blocks per block beyond 3: out 4 stops at up - 2, out 7
        // at up - 8.
        final int capY = up - Math.max(0, out - 3) * 2;
        for (int y = runFrom; y <= capY; y++) {
            // On the lowest tier columns 3 to 5 out leave the bottom five blocks open, an arch
            // through the buttress.
            if (t == 0 && out >= 3 && out <= 5 && y <= low + 4) continue;
            // On a supported tier the inner columns leave out their lower blocks, more the nearer
            // they are to the face: limit 4 and out 2 leave everything up to low + 6 open.
            if (supported && out < limit && y <= low + 4 + (limit - out)) continue;
            level.setBlock(at.set(x, y, z), out == limit ? pillar
                    : (y == capY ? ledge : main), Block.UPDATE_CLIENTS);
        }
        // The outermost buttress column gets spikes, and a rod on seam 0; on the lowest tier only
        // where the face does not continue.
        if (out == limit && (!continues || t != 0)) {
            final int h = axis == 0 ? 4 : 2;
            for (int y = capY + 1; y <= capY + h; y++) level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
            if (axis == 0) level.setBlock(at.set(x, capY + h + 1, z), rod, Block.UPDATE_CLIENTS);
        }
    }

    private void roof(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final int dx, final int dz, final int cellIndex, final long mix, final boolean overhang) {
        // Edge columns of the roof get a trim parapet with hull crenels on even dx + dz, unless a
        // room reaches those heights.
        if (overhang && !this.room(cellIndex, this.top + 1)) {
            level.setBlock(at.set(x, this.top + 1, z), this.state(2), Block.UPDATE_CLIENTS);
            if ((dx + dz & 1) == 0 && !this.room(cellIndex, this.top + 2)) {
                level.setBlock(at.set(x, this.top + 2, z), this.state(0), Block.UPDATE_CLIENTS);
            }
        }
        if (!this.room(cellIndex, this.top + 1)) {
            // One spike per cell, seeded off the cell, offset a little from its centre.
            final long bay = Hashing.mix(this.seed ^ 0x5deece66dL, dx / this.cell, dz / this.cell);
            if (unit(bay) < 0.8F) {
                final int sx = Math.floorMod(dx, this.cell) - this.cell / 2 - (int) (unit(Hashing.mix(bay, 1, 0)) * 5.0F) + 2;
                final int sz = Math.floorMod(dz, this.cell) - this.cell / 2 - (int) (unit(Hashing.mix(bay, 2, 0)) * 5.0F) + 2;
                // Rise 6 to 16; the centre column gets the full rise and a rod on top, its four
                // neighbours a third of it plus 0 or 1, diagonal neighbours 1, and all others
                // none. With rise 12 the neighbours stand 4 or 5 high.
                final int rise = 6 + (int) (unit(Hashing.mix(bay, 3, 0)) * 11.0F);
                final int manhattan = Math.abs(sx) + Math.abs(sz);
                final int height = manhattan == 0 ? rise
                        : manhattan == 1 ? rise / 3 + (int) (unit(Hashing.mix(mix, 9, 0)) * 2.0F)
                        : Math.abs(sx) == 1 && Math.abs(sz) == 1 ? 1 : 0;
                for (int y = this.top + 1; y <= this.top + height; y++) {
                    level.setBlock(at.set(x, y, z), this.state(4), Block.UPDATE_CLIENTS);
                }
                if (manhattan == 0) {
                    level.setBlock(at.set(x, this.top + rise + 1, z), this.state(5), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Fills the interior from floor0 to top around the rooms with 7% cracked blocks, then adds the
     * perimeter parapet and the same per-cell roof spikes as roof().
     */
    private void inside(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final int dx, final int dz, final int cellIndex, final long mix) {
        final var main = this.state(0);
        final var speckle = this.state(1);
        for (int y = this.floor0; y <= this.top; y++) {
            if (!this.room(cellIndex, y)) {
                level.setBlock(at.set(x, y, z), unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main, Block.UPDATE_CLIENTS);
            }
        }
        // Perimeter columns of the whole footprint, not of each cell.
        final boolean edge = dx == 0 || dz == 0 || dx == this.width * this.cell - 1 || dz == this.depth * this.cell - 1;
        if (edge && !this.room(cellIndex, this.top + 1)) {
            level.setBlock(at.set(x, this.top + 1, z), this.state(2), Block.UPDATE_CLIENTS);
            if ((dx + dz & 1) == 0 && !this.room(cellIndex, this.top + 2)) {
                level.setBlock(at.set(x, this.top + 2, z), main, Block.UPDATE_CLIENTS);
            }
        }
        if (!this.room(cellIndex, this.top + 1)) {
            final long bay = Hashing.mix(this.seed ^ 0x5deece66dL, dx / this.cell, dz / this.cell);
            if (unit(bay) < 0.8F) {
                final int sx = Math.floorMod(dx, this.cell) - this.cell / 2 - (int) (unit(Hashing.mix(bay, 1, 0)) * 5.0F) + 2;
                final int sz = Math.floorMod(dz, this.cell) - this.cell / 2 - (int) (unit(Hashing.mix(bay, 2, 0)) * 5.0F) + 2;
                final int rise = 6 + (int) (unit(Hashing.mix(bay, 3, 0)) * 11.0F);
                final int manhattan = Math.abs(sx) + Math.abs(sz);
                final int height = manhattan == 0 ? rise
                        : manhattan == 1 ? rise / 3 + (int) (unit(Hashing.mix(mix, 9, 0)) * 2.0F)
                        : Math.abs(sx) == 1 && Math.abs(sz) == 1 ? 1 : 0;
                for (int y = this.top + 1; y <= this.top + height; y++) {
                    level.setBlock(at.set(x, y, z), this.state(4), Block.UPDATE_CLIENTS);
                }
                if (manhattan == 0) {
                    level.setBlock(at.set(x, this.top + rise + 1, z), this.state(5), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    // Shelf half-extents around the needle, one per ring.
    private static final int[] STEP_HALF = {31, 22};
    /** Block rise between shelves. */
    private static final int STEP_RISE = 12;
    /**
     * Shelves keep at least 5 blocks in from the footprint edges.
     */
    private static final int STEP_MARGIN = 5;
    /**
     * Ring distance from the vault cell's centre at which the belfry wall stands.
     */
    private static final int BELFRY = 4;
    /**
     * Belfry height above the vault cell's highest room.
     */
    private static final int BELFRY_RISE = 24;
    public static final int SKY_CROWN = 64;
    /**
     * Bastion centres sit 4 blocks beyond each footprint corner on both axes.
     */
    private static final int BASTION_OUT = 4;
    /**
     * Bastion radius around its centre; ice islands use 6.6 instead.
     */
    private static final float BASTION = 8.2F;
    /**
     * Bastion height above the roof; ice islands use 18.
     */
    private static final int BASTION_RISE = 12;
    private static final int DOME = 31;
    /**
     * The dome island's ring spans radii 66 to 78 from the footprint centre.
     */
    private static final int RING_IN = 66;
    private static final int RING_OUT = 78;
    private static final int SHIP_BOW = 40;
    private static final int SHIP_STERN = 22;
    private static final int SHIP_SIDE = 6;
    private static final int SHIP_CLEAR = 6;
    /**
     * The loom curtain hangs at oz 4, beyond the corner posts' inner edge.
     */
    private static final int LOOM_CURTAIN = 4;
    /**
     * Loom corner posts fill ox and oz 1 to 4 beyond each corner.
     */
    private static final int LOOM_POST = 4;
    /**
     * Loom strands start 23 to 34 blocks below the deck.
     */
    private static final int LOOM_HANG = 34;
    /**
     * Loom posts start 40 blocks below the deck.
     */
    private static final int LOOM_POST_DROP = 40;
    /**
     * The crucible wall radius grows by 20 from its base to the roof.
     */
    private static final int CRUCIBLE_FLARE = 20;
    /**
     * The crucible base radius is half the footprint diagonal plus 1.
     */
    private static final int CRUCIBLE_BASE = 1;
    /**
     * The crucible rim extends 3 past the flare above the roof.
     */
    private static final int CRUCIBLE_LIP = 3;
    /**
     * Crucible ribs and skin get a band every 9 blocks above the deck.
     */
    private static final int CRUCIBLE_BAND = 9;
    /**
     * Number of ribs around the crucible.
     */
    private static final int CRUCIBLE_RIBS = 16;

    private int turretRise(final int quadrant) {
        // Turret height 12 to 30 from the seed and quadrant alone, so every column of one turret
        // agrees, and crown can start a rib at the same cap height.
        return 12 + (int) (unit(Hashing.mix(this.seed ^ 0x9e3779b97f4aL, quadrant * 7 + 1, 3)) * 19.0F);
    }

    /** Exterior walls: corner turrets, seam pillars, and side walls stepping inward storey by storey. */
    private void facade(final WorldGenLevel level, final BlockPos.MutableBlockPos at,
            final int x, final int z, final int dx, final int dz, final int ox, final int oz, final int out) {
        // Reached only for outside columns on the island within 7 blocks, on towers without tiers.
        final var main = this.state(0);
        final var ledge = this.state(2);
        final var pillar = this.state(3);
        final var spike = this.state(4);
        final var rod = this.state(5);

        // Corner regions hold only the 3 by 3 turret; columns farther out get nothing.
        if (ox > 0 && oz > 0) {
            if (out > TURRET) return;
            // Quadrant bits, 1 east and 2 south, match the corner bits crown uses for its ribs.
            final int rise = this.turretRise((dx < 0 ? 0 : 1) | (dz < 0 ? 0 : 2));
            final boolean spine = ox == 2 && oz == 2;
            final boolean corner = (ox == 1 || ox == 3) && (oz == 1 || oz == 3);
            // With rise 21, the cap is at top + 14 and the spine reaches top + 21 before its seven
            // spikes and rod.
            final int capY = this.top + rise * 2 / 3;
            for (int y = this.floor0 + 1; y <= (spine ? this.top + rise : capY); y++) {
                // Ledges at every cornice row and at the cap, pillar courses every fifth block
                // above the roof.
                final boolean seat = this.cornice(y) || y == capY;
                level.setBlock(at.set(x, y, z), seat ? ledge
                        : (y > this.top && (y - this.top) % 5 == 0 ? pillar : main),
                        Block.UPDATE_CLIENTS);
            }
            if (corner) {
                level.setBlock(at.set(x, capY + 1, z), main, Block.UPDATE_CLIENTS);
            } else if (spine) {
                for (int y = this.top + rise + 1; y <= this.top + rise + 7; y++) {
                    level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                }
                level.setBlock(at.set(x, this.top + rise + 8, z), rod, Block.UPDATE_CLIENTS);
            }
            return;
        }

        final int phase = Math.floorMod(ox > 0 ? dz : dx, this.cell);
        final boolean plumb = phase == 0 || phase == this.cell - 1;
        // Storey count, computed like tierCount().
        final int count = (this.top - this.floor0) / this.spacing + 1;

        // The face column right next to the footprint: seams are solid pillars to top + 1, others
        // carry cornice ledges and a two-block plinth.
        if (out == 1) {
            for (int y = this.floor0 + 1; y <= this.top + 1; y++) {
                if (plumb) level.setBlock(at.set(x, y, z), pillar, Block.UPDATE_CLIENTS);
                else if (this.cornice(y)) level.setBlock(at.set(x, y, z), ledge, Block.UPDATE_CLIENTS);
                else if (y <= this.floor0 + 2) level.setBlock(at.set(x, y, z), main, Block.UPDATE_CLIENTS);
            }
            if (plumb) {
                // Seam finials: seam 0 gets a pillar, three spikes and a rod; the other seam a
                // pillar and one spike.
                final int h = phase == 0 ? 4 : 2;
                for (int y = this.top + 2; y <= this.top + 1 + h; y++) {
                    level.setBlock(at.set(x, y, z), y <= this.top + 2 ? pillar : spike, Block.UPDATE_CLIENTS);
                }
                if (phase == 0) level.setBlock(at.set(x, this.top + 2 + h, z), rod, Block.UPDATE_CLIENTS);
            } else {
                // Per-face-column hash, shared by the streak and accent rolls below.
                final long face = Hashing.mix(this.seed ^ 0x51A7L, ox > 0 ? dz : dx,
                        (ox > 0 ? 1 : 0) + (dx >= 0 && dz >= 0 ? 0 : 2));
                // Columns 3 and cell - 4 have a 45% chance of a streak 5 to 30 blocks down from
                // the roof, stopping above floor0 + 3 and leaving cornice rows intact.
                if ((phase == 3 || phase == this.cell - 4) && unit(face) < 0.45F) {
                    final int len = 5 + (int) (unit(Hashing.mix(face, 5, 1)) * 26.0F);
                    for (int y = this.top; y > this.top - len && y > this.floor0 + 3; y--) {
                        if (!this.cornice(y)) {
                            level.setBlock(at.set(x, y, z), this.state(8), Block.UPDATE_CLIENTS);
                        }
                    }
                }
                // Columns 2 and cell - 3 roll 35% per storey for the second accent on a ledge 6
                // blocks above that storey's floor.
                if (phase == 2 || phase == this.cell - 3) {
                    for (int k = 0; k < count; k++) {
                        if (unit(Hashing.mix(face, k, 9)) < 0.35F) {
                            final int y = this.floor0 + k * this.spacing + 6;
                            level.setBlock(at.set(x, y, z), ledge, Block.UPDATE_CLIENTS);
                            level.setBlock(at.set(x, y + 1, z), this.state(10), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }

        if (!plumb) {
            // Storey ledges between the seams, narrowing with height.
            for (int k = 1; k < count; k++) {
                // Ledge reach per storey is 3, 2, then 1; since only columns 2 or more out get
                // ledges, storeys from the third up add none.
                final int reach = Math.max(1, 4 - k);
                final int y = this.floor0 + k * this.spacing - 1;
                // The outermost ledge column carries a hull crenel on even phases.
                if (out > 1 && out <= reach) {
                    level.setBlock(at.set(x, y, z), ledge, Block.UPDATE_CLIENTS);
                    if (out == reach && (phase & 1) == 0) {
                        level.setBlock(at.set(x, y + 1, z), main, Block.UPDATE_CLIENTS);
                    }
                }
            }
            return;
        }

        // Seam buttresses, stepping inward two blocks per storey.
        for (int k = 0; k < count; k++) {
            // Reach per storey 7, 5, 3, 1; the loop ends at the first storey whose reach the
            // column is beyond, and columns one out are handled above.
            final int reach = FIN - k * FIN_STEP;
            if (out > reach || out < 2) {
                break;
            }
            // Storey 0 starts one above floor0 to leave the ground rock; storey k otherwise starts
            // at its floor.
            final int start = Math.max(this.floor0 + 1, this.floor0 + k * this.spacing);
            // The storey's top row, cut off at the roof.
            final int run = Math.min(this.top, this.floor0 + (k + 1) * this.spacing - 1);
            for (int y = start; y <= run; y++) {
                // On storey 0 columns 3 to 5 out leave their lowest blocks open, an arch through
                // the buttress.
                if (k != 0 || out < 3 || out > 5 || y > this.floor0 + 4) {
                    level.setBlock(at.set(x, y, z), out == reach ? pillar
                            : (this.cornice(y) ? ledge : main), Block.UPDATE_CLIENTS);
                }
            }
            // The two outermost columns of each step, and every column on the last storey, get a
            // ledge cap; the outermost also gets spikes and, on seam 0, a rod.
            if (out > reach - 2 || k == count - 1) {
                level.setBlock(at.set(x, run + 1, z), ledge, Block.UPDATE_CLIENTS);
                if (out == reach) {
                    final int h = phase == 0 ? 4 : 2;
                    for (int y = run + 2; y <= run + 1 + h; y++) {
                        level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                    }
                    if (phase == 0) level.setBlock(at.set(x, run + 2 + h, z), rod, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** The needle's seat in blocks: the cell corner nearest the crest centre whose four cells are clear above the roof. */
    private int[] needle() {
        // Searches the inner cell corners of the crest for one whose four touching cells have no
        // room at top + 1, taking the nearest to the crest centre by Manhattan distance. With
        // crest {0, 0, 4, 4} the corners 1 to 3 are tried and (2, 2) wins if clear; if none is
        // clear, the rounded-down centre is used. insets must be set before the first call, since
        // the result is cached.
        if (this.needle == null) {
            final int[] k = this.crest();
            int bx = (k[0] + k[2]) / 2;
            int bz = (k[1] + k[3]) / 2;
            double best = Double.MAX_VALUE;
            for (int ix = k[0] + 1; ix < k[2]; ix++) {
                for (int iz = k[1] + 1; iz < k[3]; iz++) {
                    final boolean open = !this.room((ix - 1) * this.depth + iz - 1, this.top + 1)
                            && !this.room((ix - 1) * this.depth + iz, this.top + 1)
                            && !this.room(ix * this.depth + iz - 1, this.top + 1)
                            && !this.room(ix * this.depth + iz, this.top + 1);
                    final double d = Math.abs(ix - (k[0] + k[2]) / 2.0) + Math.abs(iz - (k[1] + k[3]) / 2.0);
                    if (open && d < best) {
                        best = d;
                        bx = ix;
                        bz = iz;
                    }
                }
            }
            // Stored in blocks relative to the origin, on a cell corner.
            this.needle = new int[]{bx * this.cell, bz * this.cell};
        }
        return this.needle;
    }

    private boolean step(final int ring, final int dx, final int dz) {
        // Tiered towers have no shelves.
        if (this.insets.length > 0) return false;
        final int[] seat = this.needle();
        final int half = STEP_HALF[ring];
        // Shelf s covers the square of half-width STEP_HALF[s] around the seat, clipped to stay 5
        // blocks inside the footprint; with the seat at (30, 30) and ring 0, dx runs from 5 to
        // below min(spanX - 5, 61).
        if (dx >= Math.max(STEP_MARGIN, seat[0] - half) && dx < Math.min(this.width * this.cell - STEP_MARGIN, seat[0] + half)
                && dz >= Math.max(STEP_MARGIN, seat[1] - half) && dz < Math.min(this.depth * this.cell - STEP_MARGIN, seat[1] + half)) {
            // A shelf only stands over a cell whose rooms stay below the roof.
            final int cellIndex = dx / this.cell * this.depth + dz / this.cell;
            // Cells without rooms report Integer.MIN_VALUE and so always pass the height test.
            return cellIndex != this.vaultCell && this.cellHigh(cellIndex) <= this.top;
        }
        return false;
    }

    /** The top tier's cell bounds {x0, z0, x1, z1}. */
    private int[] crest() {
        // Without tiers the crest is the whole footprint.
        if (this.insets.length == 0) return new int[]{0, 0, this.width, this.depth};
        final int i = (this.tierCount() - 1) * 4;
        return new int[]{this.insets[i], this.insets[i + 1], this.width - this.insets[i + 2], this.depth - this.insets[i + 3]};
    }

    /** Highest room altitude of a cell, or {@link Integer#MIN_VALUE} if it has none. */
    private int cellHigh(final int cellIndex) {
        // Scans all spans each call; only the end of each span counts.
        int best = Integer.MIN_VALUE;
        for (int i = 0; i + 2 < this.spans.length; i += 3) {
            if (this.spans[i] == cellIndex) best = Math.max(best, this.spans[i + 2]);
        }
        return best;
    }

    /** The crown: ribs from the crest corners to the needle, the shelves around it, the needle itself and the vault's belfry. */
    private void crown(final WorldGenLevel level, final BlockPos.MutableBlockPos at,
            final int x, final int z, final int dx, final int dz, final int cellIndex, final long mix) {
        // The needle rises at most 96 blocks and leaves 3 below the world top; under 24 blocks of
        // room the whole crown, including ribs, shelves and belfry, is skipped.
        final int rise = Math.min(NEEDLE_RISE, level.getMaxY() - 3 - this.top);
        if (rise < 24) return;
        final var main = this.state(0);
        final var ledge = this.state(2);
        final var pillar = this.state(3);
        final var spike = this.state(4);
        final int[] seat = this.needle();
        // Offset of the column centre from the needle seat, which lies on a block corner.
        final double ax = dx + 0.5 - seat[0];
        final double az = dz + 0.5 - seat[1];
        final double len = Math.sqrt(ax * ax + az * az);

        final int[] bounds = this.crest();
        // Four ribs run from the crest corners to the seat; bit 1 of i picks the east corner, bit
        // 2 the south.
        for (int i = 0; i < 4; i++) {
            // Corner points lie half a block inside the crest, on the centre of its corner block.
            final double cx = (i & 1) == 0 ? bounds[0] * this.cell + 0.5 : bounds[2] * this.cell - 0.5;
            final double cz = (i & 2) == 0 ? bounds[1] * this.cell + 0.5 : bounds[3] * this.cell - 0.5;
            final double px = seat[0] - cx;
            final double pz = seat[1] - cz;
            final double plane = Math.sqrt(px * px + pz * pz);
            // Projection of the column centre onto the corner-to-seat segment; columns off the
            // segment or more than 0.85 blocks from it are skipped.
            final double t = ((dx + 0.5 - cx) * px + (dz + 0.5 - cz) * pz) / (plane * plane);
            if (t < 0.0 || t > 1.0 || Math.hypot(dx + 0.5 - (cx + px * t), dz + 0.5 - (cz + pz * t)) > 0.85) continue;
            // Tiered ribs start 5 above the roof; otherwise at the matching corner turret's cap,
            // top + turretRise * 2 / 3.
            final int lift = this.insets.length > 0 ? this.top + 5
                    : this.top + this.turretRise(i) * 2 / 3;
            // Height climbs linearly from lift to 45% of the rise, plus a sine bulge up to 6
            // blocks midway: lift top + 14 and rise 96 give top + 28.5 + 6 at t 0.5, rounded to
            // top + 35.
            final int y = (int) Math.round(lift + (this.top + rise * 45 / 100 - lift) * t + Math.sin(Math.PI * t) * 6.0);
            // A rib block and the one under it are left out where a room occupies either height.
            if (this.room(cellIndex, y) || this.room(cellIndex, y - 1)) continue;
            // A ledge every 7 blocks of run from the corner.
            level.setBlock(at.set(x, y, z), (int) (t * plane) % 7 == 0 ? ledge : main, Block.UPDATE_CLIENTS);
            level.setBlock(at.set(x, y - 1, z), main, Block.UPDATE_CLIENTS);
        }

        final var glare = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace("light_blue_stained_glass"))
                .map(Block::defaultBlockState).orElse(main);
        // Shelves stack: ring 0 from top + 1 to top + 12, ring 1 (smaller) from top + 13 to top +
        // 24; the loop stops at the first ring not covering this column.
        for (int s = 0; s < STEP_HALF.length && this.step(s, dx, dz); s++) {
            final int floor = this.top + 1 + s * STEP_RISE;
            final int deck = this.top + (s + 1) * STEP_RISE;
            // Rim columns are those with a neighbour off the shelf along z or along x.
            final boolean edgeZ = !(this.step(s, dx, dz - 1) && this.step(s, dx, dz + 1));
            final boolean edgeX = !(this.step(s, dx - 1, dz) && this.step(s, dx + 1, dz));
            // Inner shelf columns get a hull deck, a glass floor and, on an 8-block grid, a light
            // block 4 above the floor.
            if (!edgeZ && !edgeX) {
                level.setBlock(at.set(x, deck, z), main, Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, floor, z), glare, Block.UPDATE_CLIENTS);
                if (Math.floorMod(dx, 8) == 4 && Math.floorMod(dz, 8) == 4) {
                    level.setBlock(at.set(x, floor + 4, z), Blocks.LIGHT.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            } else {
                // The shelf's rim: posts at its corners and every eighth block, windows between.
                final int bay = Math.floorMod(edgeZ ? dx - seat[0] : dz - seat[1], 8);
                final boolean post = edgeZ && edgeX || bay == 0;
                final boolean lit = !post && (bay == 2 || bay == 4 || bay == 6);
                for (int y = floor; y <= deck; y++) {
                    // Rim walls: pillars at posts, ledges at the deck and one above the floor,
                    // glass from floor + 3 to floor + 8 (floor + 9 at bay 4), otherwise hull with
                    // 6% cracked.
                    final var block = post ? pillar
                            : y == deck || y == floor + 1 ? ledge
                            : lit && y >= floor + 3 && y <= floor + (bay == 4 ? 9 : 8) ? glare
                            : unit(Hashing.mix(mix, y, 13)) < 0.06F ? this.state(1) : main;
                    level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
                }
                // Posts rise above the deck with a pillar and a spike; rim corners add a second
                // spike and a rod; other rim columns get crenels on even dx + dz.
                level.setBlock(at.set(x, deck + 1, z), post ? pillar : ledge, Block.UPDATE_CLIENTS);
                if (post) {
                    level.setBlock(at.set(x, deck + 2, z), pillar, Block.UPDATE_CLIENTS);
                    level.setBlock(at.set(x, deck + 3, z), spike, Block.UPDATE_CLIENTS);
                    if (edgeZ && edgeX) {
                        level.setBlock(at.set(x, deck + 4, z), spike, Block.UPDATE_CLIENTS);
                        level.setBlock(at.set(x, deck + 5, z), this.state(5), Block.UPDATE_CLIENTS);
                    }
                } else if ((dx + dz & 1) == 0) {
                    level.setBlock(at.set(x, deck + 2, z), main, Block.UPDATE_CLIENTS);
                }
            }
        }

        // Only columns within 18 blocks of the seat can take part in the needle.
        if (len <= 18.0) {
            // Angle around the seat scaled to 0 to 1, used for the spiral bands.
            final double angle = Math.atan2(az, ax) / (Math.PI * 2.0) + 0.5;
            for (int h = 1; h <= rise; h++) {
                // A drum at the base, then tapering to the tip.
                final double reach = h <= 8 ? 15.0 : 13.0 * Math.pow(1.0 - (double) (h - 8) / (rise - 8), 0.75) + 0.75;
                final int y = this.top + h;
                if (len <= reach) {
                    // The outer 1.3 blocks show three spike bands winding a full turn per 42
                    // blocks; the top 8 blocks are all spike; otherwise a ledge every 9th block
                    // and 6% cracked.
                    final var block = h <= rise - 8 && (!(len > reach - 1.3) || !((angle * 3.0 + h / 14.0) % 1.0 < 0.13))
                            ? (h % 9 == 0 ? ledge : unit(Hashing.mix(mix, y, 11)) < 0.06F ? this.state(1) : main) : spike;
                    level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
                } else if ((h == 8 || h == rise * 3 / 10 || h == rise * 6 / 10) && len <= reach + 2.3) {
                    level.setBlock(at.set(x, y, z), ledge, Block.UPDATE_CLIENTS);
                    if (len > reach + 1.2 && (dx + dz & 1) == 0) {
                        level.setBlock(at.set(x, y + 1, z), main, Block.UPDATE_CLIENTS);
                    }
                }
            }
            // The four columns around the seat corner lie about 0.71 from it; even dx + dz ones
            // get the rod directly above the needle, odd ones two spikes first.
            if (len < 0.8) {
                final int extra = (dx + dz & 1) == 0 ? 0 : 2;
                for (int y = this.top + rise + 1; y <= this.top + rise + extra; y++) level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, this.top + rise + extra + 1, z), this.state(5), Block.UPDATE_CLIENTS);
            }
        }

        // The belfry over the vault cell.
        if (cellIndex == this.vaultCell && this.vaultCell >= 0) {
            // Offset from the vault cell's centre; ring is its Chebyshev distance, and the belfry
            // stands on the cell's highest room.
            final int sx = Math.floorMod(dx, this.cell) - this.cell / 2;
            final int sz = Math.floorMod(dz, this.cell) - this.cell / 2;
            final int ring = Math.max(Math.abs(sx), Math.abs(sz));
            final int floor = this.cellHigh(cellIndex);
            if (ring <= 5 && floor > Integer.MIN_VALUE) {
                final boolean wall = ring == BELFRY;
                // Ribs are the wall ring's corners and the midpoints of its sides.
                final boolean rib = wall && (Math.abs(sx) == 4 && Math.abs(sz) == 4 || sx == 0 || sz == 0);
                for (int h = 1; h <= BELFRY_RISE; h++) {
                    final int y = floor + h;
                    BlockState block = null;
                    // Heights 1 to 10 form a closed wall with a ledge every fifth block; 11 to 17
                    // are an open arcade with ribs, a sill at 11 and a ledge at 17.
                    if (h <= 10) {
                        block = wall ? (rib ? pillar : h % 5 == 0 ? ledge : main) : null;
                    } else if (h <= 17) {
                        if (wall) {
                            block = rib ? pillar : h == 17 ? ledge : h == 11 ? main : null;
                        } else if (ring <= 2 && h == 12 && ring == 2 || ring <= 1 && h >= 13 && h <= 15
                                || ring == 0 && h == 16) {
                            block = this.state(9);
                        }
                    } else {
                        // From h 18 the roof steps in one ring per block, 5 down to 0 at h 23,
                        // with a ledge edge on each step.
                        final int roofRing = 5 - (h - 18);
                        if (roofRing >= 0 && ring <= roofRing) {
                            block = ring == roofRing ? ledge : main;
                        }
                    }
                    if (block != null) {
                        level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
                    }
                }
                // The centre gets four spikes and a rod above the roof.
                if (ring == 0) {
                    for (int y = floor + BELFRY_RISE + 1; y <= floor + BELFRY_RISE + 4; y++) {
                        level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                    }
                    level.setBlock(at.set(x, floor + BELFRY_RISE + 5, z), this.state(5), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    public static int skyReach(final String shape, final int w, final int d) {
        // Horizontal reach of each sky shape, added to the footprint: loom 6, wreck 46, default
        // 10, dome 81 less half the shorter side. For a crucible with w = d = 30: ceil(42.43 / 2)
        // = 22, plus 20 + 3 + 4, less 15, gives 34.
        return "loom".equals(shape) ? 6
                : "crucible".equals(shape)
                ? (int) Math.ceil(Math.sqrt((double) w * w + (double) d * d) / 2.0) + CRUCIBLE_FLARE + CRUCIBLE_LIP + 4 - Math.min(w, d) / 2
                : "dome".equals(shape) ? 81 - Math.min(w, d) / 2 : "wreck".equals(shape) ? 46 : 10;
    }

    private int cellLow(final int cellIndex) {
        // Cells without rooms keep Integer.MAX_VALUE, which skyInside then clamps to the roof.
        if (this.cellLow == null) {
            final int[] lows = new int[this.width * this.depth];
            Arrays.fill(lows, Integer.MAX_VALUE);
            for (int i = 0; i + 2 < this.spans.length; i += 3) {
                lows[this.spans[i]] = Math.min(lows[this.spans[i]], this.spans[i + 1]);
            }
            this.cellLow = lows;
        }
        return this.cellLow[cellIndex];
    }

    private boolean open(final int cellIndex) {
        // Linear scan; open lists are short and duplicates are harmless.
        for (final int c : this.open) {
            if (c == cellIndex) return true;
        }
        return false;
    }

    private boolean skyCornice(final int y) {
        // Ledge rows on sky islands: the roof, the deck at low - 2, and rows between low and top
        // where floor0 - 1 - y is a multiple of spacing; floor0 100 and spacing 14 give 99, 85, 71
        // and so on.
        return y == this.top || y == this.low - 2 || y < this.top && y > this.low && Math.floorMod(this.floor0 - 1 - y, this.spacing) == 0;
    }

    /** A sky island column, dispatched by shape. */
    private void skyColumn(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z) {
        final int spanX = this.width * this.cell;
        final int spanZ = this.depth * this.cell;
        final int dx = x - this.originX;
        final int dz = z - this.originZ;
        final int ox = dx < 0 ? -dx : dx >= spanX ? dx - spanX + 1 : 0;
        final int oz = dz < 0 ? -dz : dz >= spanZ ? dz - spanZ + 1 : 0;
        final int out = Math.max(ox, oz);
        final long mix = Hashing.mix(this.seed, x, z);
        final boolean dome = "dome".equals(this.shape);
        final boolean ice = "ice".equals(this.shape);
        final boolean wreck = "wreck".equals(this.shape);
        // Crucible and loom islands draw the whole column themselves.
        if ("crucible".equals(this.shape)) {
            this.crucibleColumn(level, at, x, z);
            return;
        }
        if ("loom".equals(this.shape)) {
            this.loomColumn(level, at, x, z);
            return;
        }
        final int deck = this.low - 2;
        // Wreck islands clear clouds around the hull for every column, inside and out, before
        // anything is placed.
        if (wreck) {
            this.shipHarbour(level, at, x, z, dx, dz, spanX, spanZ, out);
        }
        // Footprint columns go to skyInside and get none of the outer features below.
        if (out == 0) {
            this.skyInside(level, at, x, z, dx, dz, spanX, spanZ, mix, deck, dome, ice, wreck);
            return;
        }
        if (dome) {
            // The ring around the dome, with spokes running in to it along the axes.
            final double cx = dx - (spanX - 1) / 2.0;
            final double cz = dz - (spanZ - 1) / 2.0;
            final double radius = Math.sqrt(cx * cx + cz * cz);
            final int y = (this.low + this.top) / 2 + (int) Math.round(cx * 0.12);
            // The ring spans radii 66 to 78 with a gap between 73.2 and 74.6; its inner and outer
            // rows are pillars, the middle is trim, and half of the inner row gets a spike on top.
            if (radius >= RING_IN && radius <= RING_OUT && (!(radius >= 73.2) || !(radius < 74.6))) {
                level.setBlock(at.set(x, y, z), !(radius > 76.8) && !(radius < 67.2) ? this.state(2) : this.state(3), Block.UPDATE_CLIENTS);
                if (radius < 67.2 && unit(Hashing.mix(mix, 9, 1)) < 0.5F) {
                    level.setBlock(at.set(x, y + 1, z), this.state(4), Block.UPDATE_CLIENTS);
                }
            } else if (radius < RING_IN && (Math.abs(cx) < 1.0 || Math.abs(cz) < 1.0)) {
                level.setBlock(at.set(x, y, z), this.state(3), Block.UPDATE_CLIENTS);
                level.setBlock(at.set(x, y - 1, z), this.state(0), Block.UPDATE_CLIENTS);
            }
        }
        final double radial = Math.sqrt((double) ox * ox + (double) oz * oz);
        final float shape = noise(x, z, 9);
        // Island rock beyond the footprint, shallower outward; wreck islands lift the surface
        // toward the low-x end by up to 9 * (0.5 + noise), less a third of the distance out.
        if (radial <= this.isleMargin + (shape - 0.5F) * RAGGED * 2.0F) {
            final int keel = 3 + (int) ((1.0 - radial / (this.isleMargin + RAGGED)) * (5.0F + 7.0F * noise(x, z, 17))
                    + noise(x, z, 6) * 3.0F);
            final int lift = wreck
                    ? (int) (Math.max(0.0, 1.0 - (double) Math.max(dx, 0) / spanX) * 9.0 * (0.5F + shape))
                    - (int) (radial / 3.0) : 0;
            // Columns more than 2 out get 0 to 3 blocks of roughness on the surface.
            final int rough = out > 2 ? (int) (noise(x, z, 5) * 3.6F) : 0;
            final int surface = this.floor0 + Math.max(0, lift) + rough;
            for (int y = surface - keel; y <= surface; y++) {
                // The top two blocks are crust, the rest body.
                level.setBlock(at.set(x, y, z), y >= surface - 1 ? this.state(6) : this.state(7), Block.UPDATE_CLIENTS);
            }
        }
        // Default and ice islands get round corner bastions; a column inside one gets only the
        // bastion and returns, so no wall is drawn over it.
        if (!dome && !wreck) {
            final double reach = bastionReach(dx, dz, spanX, spanZ);
            final float limit = ice ? 6.6F : BASTION;
            if (reach <= limit) {
                // The bastion base slopes up outward: reach 5 starts at deck - 4.
                final int base = deck - 10 + (int) (reach * 1.2);
                final boolean rim = reach > limit - 1.3F;
                final boolean axis = rim && bastionAxis(dx, dz, spanX, spanZ);
                for (int y = base; y <= this.top; y++) {
                    final int course = Math.floorMod(this.floor0 - 1 - y, this.spacing);
                    final boolean between = y > this.low && y < this.top;
                    // Cornice rows are trim, the base is a pillar, axis rim columns get spike
                    // slits at courses 5 to 9, and the rim gets a pillar course at course 1.
                    level.setBlock(at.set(x, y, z),
                            this.skyCornice(y) ? this.state(2)
                            : y == base ? this.state(3)
                            : axis && between && course >= 5 && course <= 9 ? this.state(4)
                            : rim && between && course == 1 ? this.state(3) : this.state(0), Block.UPDATE_CLIENTS);
                }
                this.bastionTop(level, at, x, z, reach, limit, ice, axis);
                return;
            }
        }
        if (wreck) {
            this.shipOutside(level, at, x, z, dx, dz, spanX, spanZ, mix);
        }
        // Side walls (not corners) within 2 blocks: the first column is a wall like the tower
        // facade but starting at the deck, the second only caps at top and deck on the seams.
        if (out <= 2 && (ox <= 0 || oz <= 0)) {
            final int phase = Math.floorMod(ox > 0 ? dz : dx, this.cell);
            final boolean plumb = phase == 0 || phase == this.cell - 1;
            if (out == 1) {
                for (int y = deck; y <= this.top + 1; y++) {
                    if (plumb) {
                        level.setBlock(at.set(x, y, z), this.state(3), Block.UPDATE_CLIENTS);
                    } else if (this.skyCornice(y)) {
                        level.setBlock(at.set(x, y, z), this.state(2), Block.UPDATE_CLIENTS);
                    } else if (y <= deck + 1) {
                        level.setBlock(at.set(x, y, z), this.state(0), Block.UPDATE_CLIENTS);
                    }
                }
                if (plumb) {
                    final int h = phase == 0 ? 4 : 2;
                    for (int y = this.top + 2; y <= this.top + 1 + h; y++) {
                        level.setBlock(at.set(x, y, z), y <= this.top + 2 ? this.state(3) : this.state(4), Block.UPDATE_CLIENTS);
                    }
                    if (phase == 0) {
                        level.setBlock(at.set(x, this.top + 2 + h, z), this.state(5), Block.UPDATE_CLIENTS);
                    }
                    // Seam pillars hang a streak of 2 to 7 blocks below the deck, 2 to 13 on ice.
                    for (int y = deck - (2 + (int) (unit(Hashing.mix(mix, 11, 2)) * (ice ? 12.0F : 6.0F))); y < deck; y++) {
                        level.setBlock(at.set(x, y, z), this.state(8), Block.UPDATE_CLIENTS);
                    }
                }
            } else if (plumb) {
                for (int y = this.top - 2; y <= this.top; y++) {
                    level.setBlock(at.set(x, y, z), y == this.top ? this.state(2) : this.state(0), Block.UPDATE_CLIENTS);
                }
                for (int y = deck; y <= deck + 2; y++) {
                    level.setBlock(at.set(x, y, z), y == deck ? this.state(2) : this.state(0), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private int shipDeck() {
        // The floor lowered by whole storeys to the lowest storey boundary above low, then 2 more:
        // floor0 100, low 60 and spacing 14 give (39 / 14) * 14 = 28, so 70.
        return this.floor0 - (this.floor0 - this.low - 1) / this.spacing * this.spacing - 2;
    }

    /**
     * Whether a column lies under the wreck's hull, which runs past the footprint at bow and stern.
     * Fills {deck, keel, distance to the side} when it does.
     */
    private boolean ship(final int dx, final int dz, final int spanX, final int spanZ, final int[] hull) {
        // The hull is centred on the footprint's middle in z, with half-beam spanZ / 2 + 6.
        final double midline = (spanZ - 1) / 2.0;
        final double beam = spanZ / 2.0 + 6.0;
        double halfBeam = beam;
        double fullness = 1.0;
        int sheer = 0;
        // Past the footprint in +x the bow tapers over 40 blocks: the half-beam shrinks by t^1.7,
        // the hull grows shallower and the deck rises by up to 5. At t 0.5 the half-beam is about
        // 0.69 of full and the sheer round(1.25) = 1.
        if (dx >= spanX) {
            final double t = (dx - spanX + 1) / 40.0;
            if (t >= 1.0) {
                return false;
            }
            halfBeam = beam * (1.0 - Math.pow(t, 1.7));
            fullness = 1.0 - Math.pow(t, 1.4);
            sheer = (int) Math.round(5.0 * t * t);
        } else if (dx < 0) {
            final double t = -dx / 22.0;
            if (t >= 1.0) {
                return false;
            }
            halfBeam = beam * Math.sqrt(1.0 - t * t);
            fullness = 1.0 - 0.45 * t * t;
            sheer = (int) Math.round(3.0 * t * t);
        }
        final double across = Math.abs(dz - midline) / halfBeam;
        // Columns at or past the half-beam are not under the hull.
        if (across >= 1.0) {
            return false;
        }
        final int deck = this.shipDeck();
        // Draft from the deck down to the island deck at low - 2, plus isleDepth.
        final int draft = deck - (this.low - 2) + this.isleDepth;
        final double across2 = across * across;
        hull[0] = deck + sheer;
        // The keel is the draft scaled by fullness and by 1 - across^4, so the bottom stays flat
        // and rises sharply near the sides; at least one block deep.
        hull[1] = deck + sheer - Math.max(1, (int) Math.round(draft * fullness * (1.0 - across2 * across2)));
        // Whole blocks to the hull's side; 0 marks the outermost column, the rail.
        hull[2] = (int) (halfBeam * (1.0 - across));
        return true;
    }

    /** Clears cloud blocks out from under and around the hull. */
    private void shipHarbour(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final int dx, final int dz, final int spanX, final int spanZ, final int out) {
        final int[] hull = new int[3];
        boolean near = false;
        // Probes the hull on a 3 by 3 grid of offsets 6 apart and stops at the first hit, so
        // clouds within about 6 blocks of the hull are cleared too.
        for (int ox = -6; ox <= 6 && !near; ox += 6) {
            for (int oz = -6; oz <= 6 && !near; oz += 6) {
                near = this.ship(dx + ox, dz + oz, spanX, spanZ, hull);
            }
        }
        if (!near) {
            return;
        }
        final int cellIndex = out == 0 ? dx / this.cell * this.depth + dz / this.cell : -1;
        // Clears from 6 below the deepest deck rock up to 16 below the floor, skipping room
        // heights inside the footprint; only CloudBlock blocks are removed.
        for (int y = this.low - 2 - this.isleDepth - 6; y <= this.floor0 - 16; y++) {
            if ((cellIndex < 0 || !this.room(cellIndex, y)) && level.getBlockState(at.set(x, y, z)).getBlock() instanceof CloudBlock) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private boolean torn(final int x, final int z, final int dx, final int dz) {
        for (final int c : this.open) {
            // The open cell's low corner in blocks: with depth 3 and cell 15, c 4 gives (15, 15).
            final int cx = c / this.depth * this.cell;
            final int cz = c % this.depth * this.cell;
            // A column is torn when within 1 plus 0 to 4 blocks of noise of any open cell's
            // square, giving a ragged hole around it.
            if (Math.max(dx < cx ? cx - dx : dx > cx + this.cell - 1 ? dx - cx - this.cell + 1 : 0,
                    dz < cz ? cz - dz : dz > cz + this.cell - 1 ? dz - cz - this.cell + 1 : 0)
                    <= 1 + (int) (noise(x, z, 4) * 5.0F)) {
                return true;
            }
        }
        return false;
    }

    private void shipSpill(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z, final int bottom) {
        // Only where the noise exceeds 0.5; height 1 to 8 above a start 2 to 10 below the given
        // bottom: noise 0.75 gives 1 + 4 = 5.
        final float amount = noise(x, z, 7);
        if (amount <= 0.5F) {
            return;
        }
        final int from = bottom - 2 - (int) (noise(x, z, 13) * 9.0F);
        final int height = 1 + (int) ((amount - 0.5F) * 16.0F);
        for (int y = from; y <= from + height; y++) {
            level.setBlock(at.set(x, y, z), y == from + height ? this.state(6) : this.state(7), Block.UPDATE_CLIENTS);
        }
    }

    /** The wreck's hull outside the footprint: planking, rail, anchor, bowsprit and mast. */
    private void shipOutside(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final int dx, final int dz, final int spanX, final int spanZ, final long mix) {
        final int[] hull = new int[3];
        if (!this.ship(dx, dz, spanX, spanZ, hull)) {
            return;
        }
        final int deck = hull[0];
        final int keel = hull[1];
        // The rail is the column where the hull's side is less than one block away.
        final boolean rail = hull[2] < 1;
        final boolean rib = Math.floorMod(dx, this.cell) == 0;
        for (int y = keel; y <= deck; y++) {
            // Deck and keel rows are trim, a spike band runs at deck - 5, cell seams in x are
            // pillar above it, and the rest is hull with 7% cracked.
            final BlockState block = y == deck ? this.state(2)
                    : y == keel ? this.state(2)
                    : y == deck - 5 ? this.state(4)
                    : rib && y > deck - 5 ? this.state(3) : unit(Hashing.mix(mix, y, 5)) < 0.07F ? this.state(1) : this.state(0);
            level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
        }
        final int mid = (spanZ - 1) / 2;
        if (rail) {
            level.setBlock(at.set(x, deck + 1, z), this.state(2), Block.UPDATE_CLIENTS);
            if (Math.floorMod(dx + dz, 4) == 0) {
                level.setBlock(at.set(x, deck + 2, z), this.state(3), Block.UPDATE_CLIENTS);
            }
            if (dx == spanX + 20) {
                final int drop = 20 + (dz < mid ? 0 : 5);
                for (int y = keel - drop; y < keel; y++) {
                    level.setBlock(at.set(x, y, z), y < keel - drop + 3 ? this.state(3) : this.state(8), Block.UPDATE_CLIENTS);
                }
                level.setBlock(at.set(x, keel - drop - 1, z), this.state(4), Block.UPDATE_CLIENTS);
            }
            return;
        }
        // A 6-high post on the midline 9 past the footprint, and a bowsprit from 11 to 30 past it,
        // drifting one block in z per 4 in x, with a streak every sixth block.
        if (dx == spanX + 9 && dz == mid) {
            for (int y = deck + 1; y <= deck + 6; y++) {
                level.setBlock(at.set(x, y, z), y == deck + 6 ? this.state(1) : this.state(3), Block.UPDATE_CLIENTS);
            }
        } else if (dx >= spanX + 11 && dx <= spanX + 30 && dz == mid + 2 + (dx - spanX - 11) / 4) {
            level.setBlock(at.set(x, deck + 1, z), this.state(3), Block.UPDATE_CLIENTS);
            if (Math.floorMod(dx, 6) == 0) {
                level.setBlock(at.set(x, deck + 2, z), this.state(8), Block.UPDATE_CLIENTS);
            }
        }
        // The mast stands 9 behind the footprint on the midline, 22 high with a rod top; a yard of
        // trim crosses it at deck + 15 within 6 blocks, with streaks of 3 to 7 blocks hanging at 3
        // and 6 out.
        if (dx == -9) {
            if (dz == mid) {
                for (int y = deck + 1; y <= deck + 22; y++) {
                    level.setBlock(at.set(x, y, z), y == deck + 22 ? this.state(5) : this.state(3), Block.UPDATE_CLIENTS);
                }
            } else if (Math.abs(dz - mid) <= 6) {
                level.setBlock(at.set(x, deck + 15, z), this.state(2), Block.UPDATE_CLIENTS);
                if (Math.abs(dz - mid) == 6 || Math.abs(dz - mid) == 3) {
                    for (int y = deck + 15 - (3 + (int) (unit(Hashing.mix(mix, 31, 2)) * 5.0F)); y < deck + 15; y++) {
                        level.setBlock(at.set(x, y, z), this.state(8), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** Distance to the nearest corner bastion's centre, set just outside the footprint. */
    private static double bastionReach(final int dx, final int dz, final int spanX, final int spanZ) {
        // Picks the corner by which half of the footprint the column lies in; with spanX 30, dx
        // below 15 uses -4 and the rest 33.
        final int cx = dx < spanX / 2 ? -BASTION_OUT : spanX - 1 + BASTION_OUT;
        final int cz = dz < spanZ / 2 ? -BASTION_OUT : spanZ - 1 + BASTION_OUT;
        return Math.sqrt((double) (dx - cx) * (dx - cx) + (double) (dz - cz) * (dz - cz));
    }

    private static boolean bastionAxis(final int dx, final int dz, final int spanX, final int spanZ) {
        // True on the row or column through the bastion's centre.
        final int cx = dx < spanX / 2 ? -BASTION_OUT : spanX - 1 + BASTION_OUT;
        final int cz = dz < spanZ / 2 ? -BASTION_OUT : spanZ - 1 + BASTION_OUT;
        return dx == cx || dz == cz;
    }

    private void bastionTop(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final double reach, final float limit, final boolean ice, final boolean axis) {
        // Trim rows at the top and 4 below it; axis columns carry spike slits from top + 3 up to 6
        // below the top.
        final int height = ice ? 18 : BASTION_RISE;
        for (int y = this.top + 1; y <= this.top + height; y++) {
            level.setBlock(at.set(x, y, z),
                    y != this.top + height && y != this.top + height - 4
                    ? axis && y >= this.top + 3 && y <= this.top + height - 6 ? this.state(4) : this.state(0) : this.state(2), Block.UPDATE_CLIENTS);
        }
        // Inner columns carry a spire that grows inward: limit 8.2 and reach 2 give (5.2) * 1.6,
        // so 8 spikes; rim columns get crenels on even x + z instead.
        final int spire = (int) ((limit - 1.0F - reach) * (ice ? 3.6F : 1.6F));
        if (reach > limit - 1.3F) {
            if ((x + z & 1) == 0) {
                level.setBlock(at.set(x, this.top + height + 1, z), this.state(0), Block.UPDATE_CLIENTS);
            }
        } else {
            for (int y = this.top + height + 1; y <= this.top + height + spire; y++) {
                level.setBlock(at.set(x, y, z), this.state(4), Block.UPDATE_CLIENTS);
            }
            // The centre column gets 8 more blocks, the top two rods.
            if (reach < 1.0) {
                for (int y = this.top + height + spire + 1; y <= this.top + height + spire + 8; y++) {
                    level.setBlock(at.set(x, y, z), y > this.top + height + spire + 6 ? this.state(5) : this.state(4), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** A sky island column inside the footprint: the underside, the shell around the rooms and what stands on the roof. */
    private void skyInside(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z,
            final int dx, final int dz, final int spanX, final int spanZ, final long mix, final int deck,
            final boolean dome, final boolean ice, final boolean wreck) {
        final var main = this.state(0);
        final var speckle = this.state(1);
        final var ledge = this.state(2);
        final var pillar = this.state(3);
        final var spike = this.state(4);
        final int cellIndex = dx / this.cell * this.depth + dz / this.cell;
        // Distance to the nearest footprint side, 0 on the border.
        final int edge = Math.min(Math.min(dx, dz), Math.min(spanX - 1 - dx, spanZ - 1 - dz));
        final double cx = dx - (spanX - 1) / 2.0;
        final double cz = dz - (spanZ - 1) / 2.0;
        final double radius = Math.sqrt(cx * cx + cz * cz);
        // True on any cell seam, in x or in z.
        final boolean plumb = Math.floorMod(dx, this.cell) == 0 || Math.floorMod(dx, this.cell) == this.cell - 1
                || Math.floorMod(dz, this.cell) == 0 || Math.floorMod(dz, this.cell) == this.cell - 1;
        final boolean opened = this.open(cellIndex);
        // Open cells start their fill at the lowest room (the roof for roomless cells) and get no
        // underside.
        final int from = opened ? Math.min(this.cellLow(cellIndex), this.top) : deck;
        if (opened && wreck) {
            final int[] hull = new int[3];
            if (this.ship(dx, dz, spanX, spanZ, hull)) {
                this.shipSpill(level, at, x, z, hull[1]);
            }
        }
        if (!opened) {
            int keel;
            // The dome's underside is a bowl of radius 0.56 of the shorter side, isleDepth deep at
            // the centre: a 60-block side gives radius 33.6.
            if (dome) {
                final double bowl = Math.min(spanX, spanZ) / 2.0 * 1.12;
                keel = radius >= bowl ? 0 : (int) (this.isleDepth * Math.sqrt(1.0 - radius * radius / (bowl * bowl)));
            } else {
                // Elsewhere the underside deepens two blocks per three in from the edge, capped at
                // isleDepth: edge 9 gives 6.
                keel = Math.min(this.isleDepth, edge / 3 * 2);
                if (wreck) {
                    final int[] hull = new int[3];
                    // Wreck underside follows the hull; torn columns spill rock below instead and
                    // have no underside.
                    keel = this.ship(dx, dz, spanX, spanZ, hull) ? Math.max(0, deck - hull[1]) : 0;
                    if (this.torn(x, z, dx, dz)) {
                        this.shipSpill(level, at, x, z, deck - keel);
                        keel = 0;
                    }
                }
            }
            for (int y = deck - keel; y < deck; y++) {
                // The bottom row is trim, seams are pillars, the rest hull with 7% cracked.
                final var block = y == deck - keel ? ledge
                        : plumb ? pillar : unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main;
                level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
            }
            // 1.6% of columns (5% on ice) drip a streak 3 to 12 blocks long (3 to 17 on ice) under
            // the underside.
            final float chance = ice ? 0.05F : 0.016F;
            if (keel > 0 && unit(Hashing.mix(mix, 13, 3)) < chance) {
                for (int y = deck - keel - (3 + (int) (unit(Hashing.mix(mix, 7, 0)) * (ice ? 15.0F : 10.0F))); y
                        < deck - keel; y++) {
                    level.setBlock(at.set(x, y, z), this.state(8), Block.UPDATE_CLIENTS);
                }
            }
            // Near the centre a stalactite hangs below the underside, 14 blocks at the centre
            // shrinking 4 per block of radius, with a streak core inside spikes.
            if (radius < 2.5 && !wreck) {
                for (int y = deck - keel - 14 + (int) (radius * 4.0); y < deck - keel; y++) {
                    level.setBlock(at.set(x, y, z), radius < 1.0 ? this.state(8) : spike, Block.UPDATE_CLIENTS);
                }
            }
        }
        for (int y = from; y <= this.top; y++) {
            if (!this.room(cellIndex, y)) {
                level.setBlock(at.set(x, y, z), unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main, Block.UPDATE_CLIENTS);
            }
        }
        // A room reaching the roof clears 28 blocks above it of anything not air, and the column
        // gets no roof features.
        if (this.room(cellIndex, this.top)) {
            // The room opens through the roof: keep the sky above it clear.
            for (int y = this.top + 1; y <= this.top + 28; y++) {
                if (!level.getBlockState(at.set(x, y, z)).isAir()) {
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        final boolean border = edge == 0;
        if (!dome && !wreck) {
            final double reach = bastionReach(dx, dz, spanX, spanZ);
            final float limit = ice ? 6.6F : BASTION;
            // Bastion columns inside the footprint get only the bastion's top.
            if (reach <= limit) {
                this.bastionTop(level, at, x, z, reach, limit, ice,
                        reach > limit - 1.3F && bastionAxis(dx, dz, spanX, spanZ));
                return;
            }
        }
        if (dome) {
            // The dome shell lies between radius 29.6 and 31 (961 is 31 squared, 876.16 is 29.6
            // squared); inside 29.6 only the shell's thickness is placed, beyond it the column is
            // solid from the roof.
            if (radius <= 31.5) {
                final int outer = (int) Math.sqrt(Math.max(0.0, 961.0 - radius * radius));
                final int inner = radius <= 29.6 ? (int) Math.sqrt(876.1600000000001 - radius * radius) : -1;
                // A doorway on the -z side, within 1.6 of the x centre, leaves the whole dome
                // column out wherever the dome is over 10 high.
                final boolean door = Math.abs(cx) < 1.6 && cz < 0.0 && outer > 10;
                // Ribs run along both axes and both diagonals; other shell blocks get a ledge
                // every seventh row.
                final boolean rib = Math.abs(cx) < 0.6 || Math.abs(cz) < 0.6 || Math.abs(Math.abs(cx) - Math.abs(cz)) < 0.8;
                for (int h = Math.max(inner + 1, 0); h <= outer && !door; h++) {
                    level.setBlock(at.set(x, this.top + 1 + h, z), rib ? pillar : h % 7 == 3 ? ledge : main, Block.UPDATE_CLIENTS);
                }
                if (radius < 1.0) {
                    for (int h = outer + 1; h <= outer + 9; h++) {
                        level.setBlock(at.set(x, this.top + 1 + h, z), h > outer + 7 ? this.state(5) : spike, Block.UPDATE_CLIENTS);
                    }
                }
            }
        } else {
            // Default roofs step up 0, 8 and 16 blocks at one and two cells in from the edge, with
            // inset counting blocks into the current step; wreck decks rise 2 per cell along x.
            final int storey = wreck ? dx / this.cell * 2 : edge < this.cell ? 0 : edge < 2 * this.cell ? 8 : 16;
            final int inset = wreck ? Math.floorMod(dx, this.cell)
                    : edge < this.cell ? edge : edge < 2 * this.cell ? edge - this.cell : edge - 2 * this.cell;
            for (int y = this.top + 1; y <= this.top + storey; y++) {
                level.setBlock(at.set(x, y, z), unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main, Block.UPDATE_CLIENTS);
            }
            // A ledge marks each step's edge, with hull crenels on even dx + dz except on wrecks.
            if (inset == 0 && !border) {
                level.setBlock(at.set(x, this.top + storey + 1, z), ledge, Block.UPDATE_CLIENTS);
                if ((dx + dz & 1) == 0 && !wreck) {
                    level.setBlock(at.set(x, this.top + storey + 2, z), main, Block.UPDATE_CLIENTS);
                }
            }
            if (wreck) {
                // The deckhouse toward the bow, with a mast through its middle.
                if (dx >= spanX - 2 * this.cell + 3 && dx < spanX - 4 && Math.abs(cz) < this.cell - 2) {
                    final boolean wall = dx == spanX - 2 * this.cell + 3 || dx == spanX - 5 || Math.abs(cz) >= this.cell - 3;
                    for (int y = this.top + storey + 1; y <= this.top + storey + 9; y++) {
                        if (wall || y == this.top + storey + 9) {
                            level.setBlock(at.set(x, y, z),
                                    y == this.top + storey + 5 && wall ? ledge
                                    : unit(Hashing.mix(mix, y, 6)) < 0.18F ? speckle : main, Block.UPDATE_CLIENTS);
                        }
                    }
                    // The mast rises 21 blocks through the deckhouse, its top three rods.
                    if (Math.abs(cz) < 1.0 && dx == spanX - this.cell) {
                        for (int y = this.top + storey + 10; y <= this.top + storey + 30; y++) {
                            level.setBlock(at.set(x, y, z), y > this.top + storey + 27 ? this.state(5) : spike, Block.UPDATE_CLIENTS);
                        }
                    }
                } else if (unit(Hashing.mix(mix, 17, 4)) < 0.012F) {
                    final int h = 2 + (int) (unit(Hashing.mix(mix, 19, 4)) * 7.0F);
                    for (int y = this.top + storey + 1; y <= this.top + storey + h; y++) {
                        level.setBlock(at.set(x, y, z), spike, Block.UPDATE_CLIENTS);
                    }
                }
            } else {
                final boolean centre = Math.floorMod(dx, this.cell) == this.cell / 2 && Math.floorMod(dz, this.cell) == this.cell / 2;
                // A central spire within 3.6 of the centre: 34 high at the centre, 7 less per
                // block out; its core is spike with a rod tip, the outer ring hull with a ledge
                // every sixth height.
                if (radius < 3.6) {
                    final int h = 34 - (int) (radius * 7.0);
                    for (int y = this.top + storey + 1; y <= this.top + storey + h; y++) {
                        level.setBlock(at.set(x, y, z),
                                radius < 1.0 && y > this.top + storey + h - 3 ? this.state(5)
                                : radius < 1.6 ? spike : y % 6 == 0 ? ledge : main, Block.UPDATE_CLIENTS);
                    }
                } else if (centre && (ice || storey > 0)) {
                    final int h = (ice ? 5 : 3) + (int) (unit(Hashing.mix(mix, 23, 4)) * (ice ? 11.0F : 5.0F));
                    for (int y = this.top + storey + 1; y <= this.top + storey + h; y++) {
                        level.setBlock(at.set(x, y, z), y == this.top + storey + h && !ice ? this.state(5) : spike, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // The border gets a trim parapet with hull crenels on even dx + dz.
        if (border) {
            level.setBlock(at.set(x, this.top + 1, z), ledge, Block.UPDATE_CLIENTS);
            if ((dx + dz & 1) == 0) {
                level.setBlock(at.set(x, this.top + 2, z), main, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** The "loom" island: corner posts, a walled top, and strands hanging from a curtain line off each side. */
    private void loomColumn(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z) {
        final int spanX = this.width * this.cell;
        final int spanZ = this.depth * this.cell;
        final int dx = x - this.originX;
        final int dz = z - this.originZ;
        final int ox = dx < 0 ? -dx : dx >= spanX ? dx - spanX + 1 : 0;
        final int oz = dz < 0 ? -dz : dz >= spanZ ? dz - spanZ + 1 : 0;
        final int out = Math.max(ox, oz);
        final long mix = Hashing.mix(this.seed, x, z);
        final int deck = this.low - 2;
        final var main = this.state(0);
        final var speckle = this.state(1);
        final var ledge = this.state(2);
        final var pillar = this.state(3);
        final var rod = this.state(5);
        final var streak = this.state(8);
        // Corner posts fill the 4 by 4 squares beyond each footprint corner from 40 below the deck
        // to the roof; outer rows are pillars, the inner 2 by 2 hull, with ledge courses.
        if (ox >= 1 && ox <= LOOM_POST && oz >= 1 && oz <= LOOM_POST) {
            for (int y = deck - LOOM_POST_DROP; y <= this.top; y++) {
                final boolean course = Math.floorMod(this.floor0 - 1 - y, this.spacing) == 0 || y == this.top;
                level.setBlock(at.set(x, y, z),
                        course ? ledge : ox != 1 && oz != 1 && ox != 4 && oz != 4 ? main : pillar, Block.UPDATE_CLIENTS);
            }
            return;
        }
        if (out == 0) {
            final int cellIndex = dx / this.cell * this.depth + dz / this.cell;
            final int edge = Math.min(Math.min(dx, dz), Math.min(spanX - 1 - dx, spanZ - 1 - dz));
            final boolean plumb = Math.floorMod(dx, this.cell) == 0 || Math.floorMod(dx, this.cell) == this.cell - 1
                    || Math.floorMod(dz, this.cell) == 0 || Math.floorMod(dz, this.cell) == this.cell - 1;
            final boolean opened = this.open(cellIndex);
            final int from = opened ? Math.min(this.cellLow(cellIndex), this.top) : deck;
            if (!opened) {
                // Underside as on the default island: deeper by two per three blocks in from the
                // edge, trim bottom, pillar seams.
                final int keel = Math.min(this.isleDepth, edge / 3 * 2);
                for (int y = deck - keel; y < deck; y++) {
                    level.setBlock(at.set(x, y, z),
                            y == deck - keel ? ledge
                            : plumb ? pillar : unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main, Block.UPDATE_CLIENTS);
                }
                // Every third x column has a 22% chance of a streak hanging 4 to about 40 - keel
                // blocks below the underside.
                if (Math.floorMod(dx, 3) == 0 && unit(Hashing.mix(mix, 31, 2)) < 0.22F) {
                    for (int y = deck - keel - (4 + (int) (unit(Hashing.mix(mix, 37, 2)) * Math.max(1, 40 - keel - 4))); y
                            < deck - keel; y++) {
                        level.setBlock(at.set(x, y, z), streak, Block.UPDATE_CLIENTS);
                    }
                }
            }
            for (int y = from; y <= this.top; y++) {
                if (!this.room(cellIndex, y)) {
                    level.setBlock(at.set(x, y, z), unit(Hashing.mix(mix, y, 5)) < 0.07F ? speckle : main, Block.UPDATE_CLIENTS);
                }
            }
            if (this.room(cellIndex, this.top)) {
                return;
            }
            // Roof pattern: a pillar row across each cell's middle in x, rods every fourth z
            // elsewhere, and a ledge on the border.
            if (Math.floorMod(dx, this.cell) == this.cell / 2) {
                level.setBlock(at.set(x, this.top + 1, z), pillar, Block.UPDATE_CLIENTS);
            } else if (Math.floorMod(dz, 4) == 1) {
                level.setBlock(at.set(x, this.top + 1, z), rod, Block.UPDATE_CLIENTS);
            }
            if (edge == 0) {
                level.setBlock(at.set(x, this.top + 1, z), ledge, Block.UPDATE_CLIENTS);
            }
            return;
        }
        // Side walls one block out: seams are pillars, ledge courses mark the deck, roof and
        // storeys, the rest is open.
        if (out == 1 && (ox == 0 || oz == 0)) {
            final int phase = Math.floorMod(ox > 0 ? dz : dx, this.cell);
            final boolean plumb = phase == 0 || phase == this.cell - 1;
            for (int y = deck; y <= this.top; y++) {
                final boolean course = y == this.top || y == deck || Math.floorMod(this.floor0 - 1 - y, this.spacing) == 0;
                if (plumb) {
                    level.setBlock(at.set(x, y, z), pillar, Block.UPDATE_CLIENTS);
                } else if (course) {
                    level.setBlock(at.set(x, y, z), ledge, Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        // The curtain stands at oz 4 along the two z sides: strands on even x hang streak below
        // the deck and rods above it, crossed by ledges every other storey.
        if (oz == LOOM_CURTAIN && ox == 0) {
            final boolean thread = Math.floorMod(dx, 2) == 0;
            for (int y = deck - (LOOM_HANG - (int) (unit(Hashing.mix(mix, 41, 3)) * 12.0F)); y <= this.top; y++) {
                if (Math.floorMod(this.floor0 - 1 - y, this.spacing * 2) == this.spacing) {
                    level.setBlock(at.set(x, y, z), ledge, Block.UPDATE_CLIENTS);
                } else if (thread) {
                    level.setBlock(at.set(x, y, z), y < deck ? streak : rod, Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        // Between the wall and the curtain a roof-height beam: pillar at oz 2, ledge at oz 3.
        if (oz > 1 && oz < 4 && ox == 0) {
            level.setBlock(at.set(x, this.top, z), oz == 3 ? ledge : pillar, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Spout directions in radians, the four diagonals at 45, 135, 225 and 315 degrees.
     */
    private static final double[] CRUCIBLE_SPOUTS = {0.7853981633974483, 2.356194490192345, 3.9269908169872414,
            5.497787143782138};

    /** The "crucible" island: a round bowl flaring outward with height, ribbed, with four spouts at the rim. */
    private void crucibleColumn(final WorldGenLevel level, final BlockPos.MutableBlockPos at, final int x, final int z) {
        final int spanX = this.width * this.cell;
        final int spanZ = this.depth * this.cell;
        final int dx = x - this.originX;
        final int dz = z - this.originZ;
        final double cx = dx - (spanX - 1) / 2.0;
        final double cz = dz - (spanZ - 1) / 2.0;
        final double radius = Math.sqrt(cx * cx + cz * cz);
        // Radii around the footprint centre: the base radius sits just past the footprint's
        // corners, the wall flares by 20 up to the roof, and the lip 3 more.
        final double halfDiagonal = Math.sqrt((double) spanX * spanX + (double) spanZ * spanZ) / 2.0;
        final double flare = halfDiagonal + CRUCIBLE_FLARE;
        final double base = halfDiagonal + CRUCIBLE_BASE;
        final double lip = flare + CRUCIBLE_LIP;
        final int deck = this.low - 2;
        final boolean inside = dx >= 0 && dz >= 0 && dx < spanX && dz < spanZ;
        final int cellIndex = inside ? dx / this.cell * this.depth + dz / this.cell : -1;
        final long mix = Hashing.mix(this.seed, x, z);
        final double angle = Math.atan2(cz, cx);
        final double ribPhase = (angle / (Math.PI * 2.0) + 1.0) * CRUCIBLE_RIBS;
        // A column lies on a rib when its arc distance to the nearest of the 16 rib angles is
        // under 1.2 blocks.
        final boolean rib = Math.abs(ribPhase - Math.round(ribPhase)) * (Math.PI * 2.0 * radius / CRUCIBLE_RIBS) < 1.2;
        boolean spout = false;
        for (final double direction : CRUCIBLE_SPOUTS) {
            // The angle difference is wrapped to -pi to pi through atan2 of sin and cos, so spouts
            // near angle 0 are found; a column is on a spout within 2.2 blocks of arc.
            spout |= Math.abs(Math.atan2(Math.sin(angle - direction), Math.cos(angle - direction))) * radius < 2.2;
        }
        if (radius > lip + 1.5) {
            return;
        }
        // The underside bowl is isleDepth deep at the centre and ends at the base radius.
        final int keel = radius >= base ? 0 : (int) (this.isleDepth * Math.sqrt(1.0 - radius * radius / (base * base)));
        for (int y = deck - keel; y <= this.top + 2; y++) {
            // Fraction of the way from deck to roof, 0 below the deck; the wall radius grows
            // linearly from base to flare with it, and rows above the roof use the lip.
            final double rise = Math.max(0.0, (double) (y - deck) / Math.max(1, this.top - deck));
            double wall = y < deck ? base : base + (flare - base) * rise;
            if (y > this.top) {
                wall = lip;
            }
            // Outside the wall, and at room heights inside the footprint, nothing is placed.
            if (radius > wall || inside && y >= deck && y <= this.top && this.room(cellIndex, y)) {
                continue;
            }
            final boolean skin = radius > wall - 2.0;
            final BlockState block;
            // Above the roof only the outer rim from flare - 3 outward is built, notched at top +
            // 2 where a spout crosses; trim on its top row and outer edge.
            if (y > this.top) {
                if (radius < flare - 3.0 || spout && y == this.top + 2) {
                    continue;
                }
                block = y != this.top + 2 && !(radius > lip - 1.0) ? this.state(0) : this.state(2);
            } else if (skin && rib) {
                block = Math.floorMod(y - deck, CRUCIBLE_BAND) == 0 ? this.state(2) : this.state(3);
            } else if (skin && Math.floorMod(y - deck, CRUCIBLE_BAND) == 0) {
                block = unit(Hashing.mix(mix, y, 9)) < 0.18F ? this.state(7) : this.state(6);
            } else if (y == this.top) {
                final boolean ring = Math.floorMod((int) Math.round(radius), 9) == 0 || rib && radius > 6.0;
                block = !(radius > wall - 4.0) && !ring ? this.state(6) : this.state(2);
            } else {
                block = unit(Hashing.mix(mix, y, 5)) < 0.08F ? this.state(1) : this.state(0);
            }
            level.setBlock(at.set(x, y, z), block, Block.UPDATE_CLIENTS);
        }
        // Spout columns just outside the flare fill air with streak from the piece's bottom to the
        // roof.
        if (spout && radius > flare + 0.5 && radius < flare + 2.6) {
            // The spouts' falls, down the outside of the bowl.
            for (int y = this.getBoundingBox().minY(); y <= this.top; y++) {
                if (level.getBlockState(at.set(x, y, z)).isAir()) {
                    level.setBlock(at, this.state(8), Block.UPDATE_CLIENTS);
                }
            }
        }
        // 0.6% of underside columns drip a streak 4 to 17 blocks long.
        if (keel > 0 && unit(Hashing.mix(mix, 17, 7)) < 0.006F) {
            for (int y = deck - keel - (4 + (int) (unit(Hashing.mix(mix, 19, 7)) * 14.0F)); y < deck - keel; y++) {
                level.setBlock(at.set(x, y, z), this.state(8), Block.UPDATE_CLIENTS);
            }
        }
    }

    private boolean cornice(final int y) {
        // The roof and the last row of each storey: floor0 64 and spacing 14 give 77 and 91 below
        // the roof.
        return y == this.top || y > this.floor0 && y < this.top && Math.floorMod(y - this.floor0, this.spacing) == this.spacing - 1;
    }

    /** Smoothed value noise in [0, 1) over a grid of the given scale. */
    private float noise(final int x, final int z, final int scale) {
        // Bilinear blend of four hashed grid corners with smoothstep weights; seeding with seed +
        // scale gives each scale its own field, and the result stays within the range of unit().
        final int gx = Math.floorDiv(x, scale);
        final int gz = Math.floorDiv(z, scale);
        final float fx = (float) Math.floorMod(x, scale) / scale;
        final float fz = (float) Math.floorMod(z, scale) / scale;
        final float sx = fx * fx * (3.0F - 2.0F * fx);
        final float sz = fz * fz * (3.0F - 2.0F * fz);
        final float a = unit(Hashing.mix(this.seed + scale, gx, gz));
        final float b = unit(Hashing.mix(this.seed + scale, gx + 1, gz));
        final float c = unit(Hashing.mix(this.seed + scale, gx, gz + 1));
        return (a + (b - a) * sx) * (1.0F - sz)
                + (c + (unit(Hashing.mix(this.seed + scale, gx + 1, gz + 1)) - c) * sx) * sz;
    }

    /** The top 24 bits of a hash as a float in [0, 1). */
    private static float unit(final long hash) {
        // The shift leaves 0 to 2^24 - 1, and the factor is 2^-24.
        return (hash >>> 40) * 5.9604645e-08F;
    }
}
