/*
 * Finds where one jigsaw start piece fits the land and places only that piece there.
 * findGenerationPoint draws a mirror flag and a start template, then opens a per-attempt height
 * cache (Terrain). It builds a Turf of borders towards neighbouring settled structures plus
 * rectangles of village and dungeon land. A Search then walks 8-block rings around the chunk
 * centre, through settle, coarse and measure, or through bridge, coarseBridge and measureBridge
 * for spans. Each probe is screened cheaply into Spots, only the smoothest Spots are measured into
 * Sites, and the lowest score wins. Per-biome-source caches hold neighbour lists and whether a
 * neighbour would find a spot; standing must repeat findGenerationPoint's random draws in the same
 * order.
 */
package me.welbevik.unbound.worldgen;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A single jigsaw start piece placed where the terrain fits it.
 *
 * <p>{@code foot} lists the points where the building meets the ground, relative to its
 * corner; {@code level} picks which of the measured heights the piece rests on — {@code 0} the
 * lowest, {@code 0.5} the middle one, {@code 1} the highest; {@code above} is the lowest height
 * that surface may have. {@code overhead} lists points with a height offset; too many of them
 * under terrain reject the spot. {@code span} switches the search to bridges: two banks at
 * similar height with a dip between them. {@code gorge} lets a spot walled in on many sides
 * pass as long as one axis through it stays open.
 */
public final class SettledStructure extends Structure {

    /**
     * Each inner list is one point: foot points are read as x and z from the piece's corner,
     * overhead points as x, z and a height offset; a shorter list fails when read by index.
     */
    private static final Codec<List<List<Integer>>> POINTS = Codec.INT.listOf().listOf();

    /** Bridge settings: the x extents of the two banks, the required drop, the allowed step between banks and the deck width. */
    public record Span(int west, int east, int drop, int step, int width) {
        /**
         * Ranges bound the decoded values: bank extents 0 to 127, drop at least 1 so the dip
         * always lies below the banks, step up to 16. Defaults are drop 4, step 2 and width 0,
         * which measureBridge reads as nearly the whole piece depth.
         */
        public static final Codec<Span> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 127).fieldOf("west").forGetter(Span::west),
                Codec.intRange(0, 127).fieldOf("east").forGetter(Span::east),
                Codec.intRange(1, 64).optionalFieldOf("drop", 4).forGetter(Span::drop),
                Codec.intRange(0, 16).optionalFieldOf("step", 2).forGetter(Span::step),
                Codec.intRange(0, 127).optionalFieldOf("width", 0).forGetter(Span::width)
        ).apply(instance, Span::new));
    }

    /**
     * Field order must match the constructor's parameters, since apply passes them by position.
     * The jigsaw's own fields sit at the top level, and the rest default to relief 6, search 1,
     * ground 1, the generation-time surface heightmap, the median level and no lower height bound.
     */
    public static final MapCodec<SettledStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            JigsawStructure.CODEC.forGetter(SettledStructure::jigsaw),
            Codec.intRange(0, 128).optionalFieldOf("max_relief", 6).forGetter(SettledStructure::maxRelief),
            Codec.intRange(0, 4).optionalFieldOf("search", 1).forGetter(SettledStructure::search),
            Codec.intRange(0, 64).optionalFieldOf("ground", 1).forGetter(SettledStructure::ground),
            Heightmap.Types.CODEC.optionalFieldOf("heightmap", Heightmap.Types.WORLD_SURFACE_WG).forGetter(SettledStructure::heightmap),
            POINTS.optionalFieldOf("foot", List.of()).forGetter(SettledStructure::foot),
            POINTS.optionalFieldOf("overhead", List.of()).forGetter(SettledStructure::overhead),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("level", 0.5f).forGetter(SettledStructure::level),
            Codec.INT.optionalFieldOf("above", Integer.MIN_VALUE).forGetter(SettledStructure::above),
            Span.CODEC.optionalFieldOf("span").forGetter(SettledStructure::span),
            Codec.BOOL.optionalFieldOf("gorge", false).forGetter(SettledStructure::gorge),
            Codec.BOOL.optionalFieldOf("upright", false).forGetter(SettledStructure::upright)
    ).apply(instance, SettledStructure::new));

    /** Blocks between probe points. */
    private static final int STEP = 8;
    /** Spots measured once the first ring is scanned, before the search may stop early. */
    private static final int NEAR = 2;
    /** Spots measured at most per search. */
    private static final int MEASURED = 8;
    /** Extra relief the coarse read tolerates. */
    private static final int SLACK = 2;
    /** Blocks past the piece's half extent where surrounding walls are read. */
    private static final int MARGIN = 6;
    /**
     * Boolean.getBoolean is true only when the system property unbound.structures is the string
     * true; it is read once when the class loads, so changing it needs a restart.
     */
    private static final boolean LOG = Boolean.getBoolean("unbound.structures");
    /** Distance kept from claimed land. */
    private static final double BORDER = 1.0;
    /** Memoized answers kept per biome source before the memo is cleared. */
    private static final int REMEMBERED = 65536;

    private final JigsawStructure jigsaw;
    private final int maxRelief;
    private final int search;
    private final int ground;
    private final Heightmap.Types heightmap;
    private final List<List<Integer>> foot;
    private final List<List<Integer>> overhead;
    private final float level;
    private final int above;
    private final Optional<Span> span;
    private final boolean gorge;
    private final boolean upright;
    /**
     * Null when there are no foot points; coarse then probes around the whole piece, and turns may
     * settle for a single turn on square pieces.
     */
    private final int[] support;
    /**
     * Caches keyed by biome source, filled on first use and shared by all later placement calls of
     * this instance, hence concurrent maps.
     */
    private final Map<BiomeSource, List<Rival>> rivals = new ConcurrentHashMap<>();
    private final Map<BiomeSource, List<Claim>> claims = new ConcurrentHashMap<>();
    private final Map<BiomeSource, List<Delve>> delves = new ConcurrentHashMap<>();
    /**
     * Per biome source, maps a packed chunk position to whether this structure's coarse screen
     * finds a spot around it; standing clears a memo once it reaches REMEMBERED entries.
     */
    private final Map<BiomeSource, Map<Long, Boolean>> footholds = new ConcurrentHashMap<>();

    public SettledStructure(JigsawStructure jigsaw, int maxRelief, int search, int ground,
                            Heightmap.Types heightmap, List<List<Integer>> foot, List<List<Integer>> overhead,
                            float level, int above, Optional<Span> span, boolean gorge, boolean upright) {
        // Biomes, spawn overrides, generation step and terrain adaptation all come from the
        // wrapped jigsaw, so the piece is allowed where that jigsaw would be and adapts terrain
        // the same way.
        super(new StructureSettings(jigsaw.biomes(), jigsaw.spawnOverrides(), jigsaw.step(), jigsaw.terrainAdaptation()));
        this.jigsaw = jigsaw;
        this.maxRelief = maxRelief;
        this.search = search;
        this.ground = ground;
        this.heightmap = heightmap;
        this.foot = foot;
        this.overhead = overhead;
        this.level = level;
        this.above = above;
        this.span = span;
        this.gorge = gorge;
        this.upright = upright;
        // Bounding square of the foot points: min x, min z, max x, max z.
        this.support = foot.isEmpty() ? null : new int[] {
                foot.stream().mapToInt(p -> p.get(0)).min().orElse(0),
                foot.stream().mapToInt(p -> p.get(1)).min().orElse(0),
                foot.stream().mapToInt(p -> p.get(0)).max().orElse(0),
                foot.stream().mapToInt(p -> p.get(1)).max().orElse(0),
        };
    }

    /**
     * These getters feed the codec's forGetter calls, so encoding writes back the decoded
     * settings.
     */
    public JigsawStructure jigsaw() { return this.jigsaw; }
    public int maxRelief() { return this.maxRelief; }
    public int search() { return this.search; }
    public int ground() { return this.ground; }
    public Heightmap.Types heightmap() { return this.heightmap; }
    public List<List<Integer>> foot() { return this.foot; }
    public List<List<Integer>> overhead() { return this.overhead; }
    public float level() { return this.level; }
    public int above() { return this.above; }
    public Optional<Span> span() { return this.span; }
    public boolean gorge() { return this.gorge; }
    public boolean upright() { return this.upright; }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The clock is read only when logging, so normal runs skip it.
        long began = LOG ? System.nanoTime() : 0;
        WorldgenRandom random = context.random();
        // Upright structures never flip; others flip by half a turn at random.
        boolean mirror = !this.upright && random.nextBoolean();
        Holder<StructureTemplatePool> start = this.jigsaw.getStartPool();
        // The template is drawn right after the mirror flag; standing repeats this order to
        // predict a neighbouring chunk's template.
        StructurePoolElement first = start.value().getRandomTemplate(random);
        // An empty start element leaves nothing to place, so the chunk gets no structure.
        if (first == EmptyPoolElement.INSTANCE) {
            return Optional.empty();
        }
        StructureTemplateManager templates = context.structureTemplateManager();
        // Size is read unrotated; turn and extent apply each rotation later.
        Vec3i size = first.getSize(templates, Rotation.NONE);
        // One height cache serves the whole attempt, including neighbours' screens in standing
        // when they read the same heightmap.
        Terrain terrain = new Terrain(context, this.heightmap);
        // Borders are built first, so every probe and rotation is checked against neighbours and
        // claimed land before its own heights are read.
        Turf turf = turf(context, terrain, size);
        // A span switches to the bridge search, which reads banks and the dip instead of the
        // ground under the piece.
        Search found = this.span.isPresent() ? bridge(context, terrain, size, this.span.get(), mirror, turf)
                : settle(context, terrain, size, mirror, turf);
        Site best = found.best;
        if (LOG) {
            // The registry name is looked up only for the log line; an unregistered structure
            // prints a question mark.
            Identifier self = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(this);
            ModCommon.LOGGER.debug("PLACE {} chunk {} {}: {} ({} spots, {} measured, closest {}, {} heights, {} ms, {} borders)",
                    self == null ? "?" : self.getPath(), context.chunkPos().x(), context.chunkPos().z(),
                    best == null ? "none" : best, found.spots.size(), found.measured,
                    found.closest == Integer.MAX_VALUE ? "-" : found.closest,
                    terrain.queries(), String.format(java.util.Locale.ROOT, "%.1f", (System.nanoTime() - began) / 1e6),
                    turf.borders().size());
        }
        // No fitting site after the search means no structure in this chunk.
        if (best == null) {
            return Optional.empty();
        }

        // Only the start piece is placed, centred on the measured site.
        BoundingBox box = first.getBoundingBox(templates, BlockPos.ZERO, best.rotation());
        // The box is built at the origin with the chosen rotation, so its midpoint gives the
        // offset that puts the piece's centre on the site. Example: a box from minX 0 to maxX 14
        // has midpoint 7, so a site at x 100 anchors at x 93. The y sinks ground layers below the
        // base height.
        BlockPos anchor = new BlockPos(best.x() - Math.floorDiv(box.minX() + box.maxX(), 2),
                best.base() - this.ground,
                best.z() - Math.floorDiv(box.minZ() + box.maxZ(), 2));
        // The piece takes the site's rotation, a box recomputed at the anchor, and liquid settings
        // read from the wrapped jigsaw.
        PoolElementStructurePiece piece = new PoolElementStructurePiece(templates, first, anchor,
                first.getGroundLevelDelta(), best.rotation(),
                first.getBoundingBox(templates, anchor, best.rotation()), liquid(context));
        // The reported position sits one block above the anchor's y, at the site's x and z.
        BlockPos pos = new BlockPos(best.x(), best.base() + 1 - this.ground, best.z());
        // The builder receives the single prepared piece.
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(piece)));
    }

    /** Cached per structure once read from the jigsaw's settings. */
    private volatile LiquidSettings liquid;

    /**
     * Resolves once and caches the result; two first calls may both resolve before either writes
     * the field, and each writes what it found.
     */
    private LiquidSettings liquid(GenerationContext context) {
        LiquidSettings found = this.liquid;
        if (found != null) {
            return found;
        }
        LiquidSettings resolved = JigsawStructure.DEFAULT_LIQUID_SETTINGS;
        try {
            // The liquid settings are read from the encoded jigsaw.
            JsonElement json = JigsawStructure.CODEC.codec()
                    .encodeStart(RegistryOps.create(JsonOps.INSTANCE, context.registryAccess()), this.jigsaw).result().orElse(null);
            // A failed encode, a result that is not an object or a missing key all keep the
            // default.
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("liquid_settings")) {
                // Gson's getAsString throws when the value is not a primitive; the catch below
                // then keeps the default.
                String name = json.getAsJsonObject().get("liquid_settings").getAsString();
                // Matched by serialized name; an unknown name leaves the default in place.
                for (LiquidSettings candidate : LiquidSettings.values()) {
                    if (candidate.getSerializedName().equals(name)) {
                        resolved = candidate;
                    }
                }
            }
        } catch (RuntimeException e) {
            ModCommon.LOGGER.warn("Settled structure: liquid settings are unreadable, the default is used", e);
        }
        // The default is cached after a failure too, so later calls return early without logging
        // the warning again.
        return this.liquid = resolved;
    }

    /** The common case: a building meeting the land at a measured level. */
    private Search settle(GenerationContext context, Terrain terrain, Vec3i size, boolean mirror, Turf turf) {
        // Turns are tried in order, so a probe can add up to two spots.
        int turns = turns(size);
        // The search covers max(1, search * 2) rings of 8 blocks and measures at most 8 spots in
        // total.
        Search search = new Search(context.chunkPos(), this.search, MEASURED);
        search.scan((x, z, ring) -> {
            // A probe is dropped when its centre lies past a border or on claimed land, or when
            // the biome at its surface height fails this placement's biome test.
            if (!turf.allows(x, z, 0, 0) || !biome(context, x, terrain.top(x, z), z)) {
                return;
            }
            for (int i = 0; i < turns; i++) {
                Rotation rotation = rotation(i, mirror);
                // Each turn is checked with its own half extents, since a quarter turn swaps width
                // and depth.
                if (!turf.allows(x, z, extent(size, i, true), extent(size, i, false))) {
                    continue;
                }
                // A negative result rules the spot out; otherwise the coarse relief orders it for
                // measuring.
                int coarse = coarse(terrain, size, rotation, x, z);
                if (coarse >= 0) {
                    search.spots.add(new Spot(x, z, i, coarse, ring));
                }
            }
        }, spot -> measure(terrain, spot, size, mirror),
                site -> site.relief() <= Math.max(SLACK, this.maxRelief / 3));
        return search;
    }

    private int turns(Vec3i size) {
        // One turn when upright, or when the piece is square without foot points, since both turns
        // then probe the same square; otherwise the quarter turn is tried too. Example: a 9 by 9
        // piece without foot points gets one turn, a 9 by 13 piece gets two.
        return this.upright || (size.getX() == size.getZ() && this.support == null) ? 1 : 2;
    }

    /** Coarse relief over a 3x3 grid around the support, or -1 if the spot is ruled out. */
    private int coarse(Terrain terrain, Vec3i size, Rotation rotation, int x, int z) {
        // ox and oz are the piece centre as offsets from its corner, px and pz the centre of the
        // foot square; their difference, rotated, moves the probe grid onto the foot.
        float ox = (size.getX() - 1) / 2.0f;
        float oz = (size.getZ() - 1) / 2.0f;
        float px = this.support == null ? ox : (this.support[0] + this.support[2]) / 2.0f;
        float pz = this.support == null ? oz : (this.support[1] + this.support[3]) / 2.0f;
        // Half extents of the probed area: the foot square when given, else the whole piece.
        int span = this.support == null ? size.getX() / 2 : (this.support[2] - this.support[0] + 1) / 2;
        int depth = this.support == null ? size.getZ() / 2 : (this.support[3] - this.support[1] + 1) / 2;
        BlockPos centre = turn(rotation, Math.round(px - ox), Math.round(pz - oz));
        // The arms are snapped by lattice and rotated, and only their magnitudes are used, so the
        // 3 by 3 grid stays symmetric about its centre at either turn. Example: a piece 15 wide
        // has a half of 7, which lattice turns into an 8-block arm.
        BlockPos arm = turn(rotation, lattice(span), lattice(depth));
        int ax = Math.abs(arm.getX());
        int az = Math.abs(arm.getZ());
        int[] tops = new int[9];
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                tops[n++] = terrain.top(x + centre.getX() + dx * ax, z + centre.getZ() + dz * az);
            }
        }
        // After sorting, tops[0] and tops[8] give the relief and tops[4] the median. A spot passes
        // when relief is within maxRelief plus 2 and the median is at least above; heights from 64
        // to 71 give relief 7, which passes with the default maxRelief of 6 because 7 is at most
        // 8.
        Arrays.sort(tops);
        return tops[8] - tops[0] <= this.maxRelief + SLACK && tops[4] >= this.above
                ? tops[8] - tops[0] : -1;
    }

    /** Fine measurement of a spot: relief over the foot points (or a 5x5 grid), buried overhead points and surrounding walls. */
    private Site measure(Terrain terrain, Spot spot, Vec3i size, boolean mirror) {
        Rotation rotation = rotation(spot.turn, mirror);
        float ox = (size.getX() - 1) / 2.0f;
        float oz = (size.getZ() - 1) / 2.0f;
        int[] tops;
        // With foot points only those columns decide relief and base; without them a grid covers
        // the footprint.
        if (this.foot.isEmpty()) {
            // A 5x5 grid across the piece, one block in from its edges.
            tops = new int[25];
            int n = 0;
            for (int ix = 0; ix < 5; ix++) {
                for (int iz = 0; iz < 5; iz++) {
                    // Grid offsets run from 1 to size minus 2 in four even steps, measured from
                    // the centre. Example: width 15 gives x offsets 1, 4, 7, 10 and 13, minus 7,
                    // so from -6 to 6.
                    tops[n++] = top(terrain, spot, rotation,
                            1 + (size.getX() - 3) * ix / 4.0f - ox,
                            1 + (size.getZ() - 3) * iz / 4.0f - oz);
                }
            }
        } else {
            tops = new int[this.foot.size()];
            for (int i = 0; i < tops.length; i++) {
                // Foot points are shifted to the piece centre, then top rotates them with the
                // spot's turn.
                tops[i] = top(terrain, spot, rotation, this.foot.get(i).get(0) - ox, this.foot.get(i).get(1) - oz);
            }
        }
        Arrays.sort(tops);
        int relief = tops[tops.length - 1] - tops[0];
        // level picks an index into the sorted heights: with 25 heights, level 0.5 gives index 12,
        // the median, and 0.25 gives index 6.
        int base = tops[Math.round(this.level * (tops.length - 1))];
        // A rejected site keeps its relief so the search can log the closest miss.
        if (relief > this.maxRelief || base < this.above) {
            return Site.rejected(relief);
        }

        int buried = 0;
        for (List<Integer> point : this.overhead) {
            // A point counts as buried when the terrain at it reaches its height offset above the
            // base.
            if (top(terrain, spot, rotation, point.get(0) - ox, point.get(1) - oz) >= base + point.get(2)) {
                buried++;
            }
        }
        // Up to a quarter of the overhead points, rounded down, may be buried: with 8 points a
        // third buried one rejects, with fewer than 4 any buried point rejects, and no points
        // never reject.
        if (buried > this.overhead.size() / 4) {
            return Site.rejected(relief);
        }

        // Count the points around the piece, half its size plus a margin out, that rise well above the base.
        int reach = Math.max(8, (size.getY() - this.ground) / 2);
        // At turn 1 the piece's x and z extents swap.
        int outX = (spot.turn == 0 ? size.getX() : size.getZ()) / 2 + MARGIN;
        int outZ = (spot.turn == 0 ? size.getZ() : size.getX()) / 2 + MARGIN;
        int walls = 0;
        boolean[][] looming = new boolean[3][3];
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // Each of the eight directions is read once, at an edge midpoint or corner of the
                // enlarged box.
                if (terrain.top(spot.x + dx * outX, spot.z + dz * outZ) > base + reach) {
                    looming[dx + 1][dz + 1] = true;
                    walls++;
                }
            }
        }
        // A gorge may be walled in, as long as one axis through it stays open on both sides.
        boolean throughGorge = this.gorge && (!looming[0][1] && !looming[2][1] || !looming[1][0] && !looming[1][2]
                || !looming[0][0] && !looming[2][2] || !looming[0][2] && !looming[2][0]);
        // Five or more walls reject the spot unless gorge finds an open axis; six walls along both
        // z sides still pass with gorge when both points on the x axis are open.
        if (walls >= 5 && !throughGorge) {
            return Site.rejected(relief);
        }

        // Lower scores win; nearer rings are preferred.
        float score = relief + buried + walls * 0.5f + spot.ring * 0.4f;
        return new Site(spot.x, spot.z, rotation, base, relief, score, true);
    }

    /** A bridge answers to two banks and the dip between them, not to the ground under its deck. */
    private Search bridge(GenerationContext context, Terrain terrain, Vec3i size, Span column, boolean mirror, Turf turf) {
        // Bridges may measure up to 16 spots, twice the limit for other pieces.
        Search search = new Search(context.chunkPos(), this.search, MEASURED * 2);
        search.scan((x, z, ring) -> {
            if (!turf.allows(x, z, 0, 0)) {
                return;
            }
            // Both turns are always tried, so the crossing may run along world x or z.
            for (int i = 0; i < 2; i++) {
                if (!turf.allows(x, z, extent(size, i, true), extent(size, i, false))) {
                    continue;
                }
                // Biome validity uses the placement's own test, read at the lower bank's height.
                int coarse = coarseBridge(context, terrain, size, column, rotation(i, mirror), x, z, context.validBiome());
                if (coarse >= 0) {
                    search.spots.add(new Spot(x, z, i, coarse, ring));
                }
            }
        }, spot -> measureBridge(terrain, spot, size, column, mirror), site -> site.score() <= 0);
        return search;
    }

    /** Coarse bridge read: two banks at similar height with a dip between them deep enough. */
    private int coarseBridge(GenerationContext context, Terrain terrain, Vec3i size, Span column, Rotation rotation,
                             int x, int z, Predicate<Holder<Biome>> valid) {
        // Example: width 31, west 6 and east 24 give an arm of 15, a west probe at round(-12 / 4)
        // * 4 = -12, an east probe at the east bank's middle, 27, giving 12, and a deck probe at
        // 0.
        float arm = (size.getX() - 1) / 2.0f;
        // The banks are read on a 4-block lattice.
        int westArm = Math.round((column.west() / 2.0f - arm) / 4) * 4;
        int eastArm = Math.round(((column.east() + size.getX() - 1) / 2.0f - arm) / 4) * 4;
        int deckArm = Math.round(((column.west() + column.east()) / 2.0f - arm));
        BlockPos west = turn(rotation, westArm, 0);
        BlockPos east = turn(rotation, eastArm, 0);
        BlockPos deck = turn(rotation, deckArm, 0);
        int topWest = terrain.top(x + west.getX(), z + west.getZ());
        int topEast = terrain.top(x + east.getX(), z + east.getZ());
        int topDeck = terrain.top(x + deck.getX(), z + deck.getZ());
        // The deck column must lie at least drop below the lower bank, and bank heights may differ
        // by step plus 2 in this coarse read; the returned difference orders spots for measuring.
        int anchor = Math.min(topWest, topEast);
        if (Math.abs(topWest - topEast) <= column.step() + SLACK && topDeck <= anchor - column.drop()
                && valid.test(context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(anchor), QuartPos.fromBlock(z)))) {
            return Math.abs(topWest - topEast);
        }
        return -1;
    }

    private Site measureBridge(Terrain terrain, Spot spot, Vec3i size, Span column, boolean mirror) {
        Rotation rotation = rotation(spot.turn, mirror);
        int span = size.getX();
        int depth = size.getZ();
        float ax = (span - 1) / 2.0f;
        float az = (depth - 1) / 2.0f;
        // Three rows across the piece, one block in from its sides, read at each bank.
        int[] rows = {1, depth / 2, depth - 2};
        int[][] bank = new int[2][9];
        // West samples sit on the west bank from x 1 to west minus 1, east samples from east plus
        // 1 to width minus 2, in piece coordinates from the corner.
        int[] west = {1, column.west() / 2, column.west() - 1};
        int[] east = {column.east() + 1, (column.east() + span - 1) / 2, span - 2};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                bank[0][i * 3 + j] = top(terrain, spot, rotation, west[i] - ax, rows[j] - az);
                bank[1][i * 3 + j] = top(terrain, spot, rotation, east[i] - ax, rows[j] - az);
            }
        }
        // Sorting each bank gives its median at index 4 and its range from index 0 to 8.
        Arrays.sort(bank[0]);
        Arrays.sort(bank[1]);
        // The deck sits at the lower bank.
        int wm = bank[0][4];
        int em = bank[1][4];
        int step = Math.abs(wm - em);
        int relief = Math.max(bank[0][8] - bank[0][0], bank[1][8] - bank[1][0]);
        // Here the banks' medians may differ by at most step, without the coarse slack.
        if (step > column.step() || relief > this.maxRelief) {
            return Site.rejected(Math.max(step, relief));
        }
        int deck = Math.min(wm, em);
        // toes is the half width of the rows read under the deck: width / 2, capped at depth / 2
        // minus 1, or that cap when width is 0. Example: depth 9 and width 4 give toes 2, so rows
        // 2, 4 and 6.
        int toes = column.width() > 0 ? Math.min(column.width() / 2, depth / 2 - 1) : depth / 2 - 1;
        int[] floor = {depth / 2 - toes, depth / 2, depth / 2 + toes};
        // The ground between the banks, across the deck width, must stay below the banks and
        // drop by the span's depth at the middle.
        int[] below = {wm, deck, deck - column.drop(), deck, em};
        // deepest keeps the highest of the three middle samples, so the gap credit follows the
        // shallowest point across the deck's middle.
        int deepest = Integer.MIN_VALUE;
        for (int i = 0; i < 5; i++) {
            // Positions run evenly from west plus 1 to east minus 1; west 6 and east 24 give 7,
            // 11, 15, 19 and 23.
            float along = column.west() + 1 + (column.east() - column.west() - 2) * i / 4.0f;
            for (int j = 0; j < 3; j++) {
                int top = top(terrain, spot, rotation, along - ax, floor[j] - az);
                // Any sample above its limit rejects the whole crossing at once.
                if (top > below[i]) {
                    return Site.rejected(Math.max(step, relief));
                }
                if (i == 2) {
                    deepest = Math.max(deepest, top);
                }
            }
        }
        // Favor incised crossings: a deeper gap under the middle lowers the score.
        float score = step * 2.0f + relief * 0.5f - Math.min(deck - deepest, 12) * 0.25f + spot.ring * 0.4f;
        // The deck becomes the site's base, so the anchor follows the lower bank's median.
        // Example: step 1, relief 2 and a 10-block gap at ring 1 score 2 + 1 - 2.5 + 0.4 = 0.9.
        return new Site(spot.x, spot.z, rotation, deck, relief, score, true);
    }

    /**
     * Rounds the offsets to whole blocks, rotates them about the spot and reads through the shared
     * cache.
     */
    private static int top(Terrain terrain, Spot spot, Rotation rotation, float offsetX, float offsetZ) {
        BlockPos p = turn(rotation, Math.round(offsetX), Math.round(offsetZ));
        return terrain.top(spot.x + p.getX(), spot.z + p.getZ());
    }

    /**
     * Borders towards neighbouring settled structures that would stand nearby, and the land
     * claimed by nearby villages and dungeons.
     */
    private Turf turf(GenerationContext context, Terrain terrain, Vec3i size) {
        ChunkPos chunk = context.chunkPos();
        int cx = chunk.getMiddleBlockX();
        int cz = chunk.getMiddleBlockZ();
        // ambit bounds how far a piece can reach from the chunk centre: the farthest diagonal
        // probe, reach * 8 * sqrt 2, plus half the piece's diagonal. Example: search 1 and a 15 by
        // 15 piece give 22.6 + 10.6, about 33 blocks.
        double ambit = Math.max(1, this.search * 2) * 8 * Math.sqrt(2.0) + radius(size);
        List<double[]> borders = new ArrayList<>();
        List<Rival> rivals = rivals(context);
        // Placements carrying this structure's own family; in this very chunk they are not rivals.
        List<RandomSpreadStructurePlacement> own = rivals.stream()
                .filter(m -> same(m.structure())).map(Rival::placement).toList();
        for (Rival rival : rivals) {
            int spacing = rival.placement().spacing();
            // A rival matters only while its midpoint border is within ambit, so rivals up to 2 *
            // (ambit + 1) blocks away are looked for, plus a chunk of margin.
            int nearby = (int) Math.ceil(2 * (ambit + 1) / 16) + 1;
            // The loops walk the placement's grid cells covering that range; each cell yields one
            // potential chunk from the seed.
            for (int gx = Math.floorDiv(chunk.x() - nearby, spacing); gx <= Math.floorDiv(chunk.x() + nearby, spacing); gx++) {
                for (int gz = Math.floorDiv(chunk.z() - nearby, spacing); gz <= Math.floorDiv(chunk.z() + nearby, spacing); gz++) {
                    ChunkPos other = rival.placement().getPotentialStructureChunk(context.seed(), gx * spacing, gz * spacing);
                    if (other.equals(chunk) && (same(rival.structure()) || own.contains(rival.placement()))) {
                        continue;
                    }
                    double dx = other.getMiddleBlockX() - cx;
                    double dz = other.getMiddleBlockZ() - cz;
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // A rival whose midpoint lies past ambit cannot touch any probe here, and one
                    // whose coarse screen finds nowhere to stand is ignored; the cheap distance
                    // test runs first.
                    if (distance / 2 - 1 >= ambit || !rival.structure().standing(context, other, terrain)) {
                        continue;
                    }
                    // In the usual case, centres 40 blocks apart give a border 19 blocks out
                    // towards the rival, measured with the piece's own extent along that line.
                    if (distance < 1) {
                        // Identical centres: the name order decides which side each keeps,
                        // the same from both chunks.
                        borders.add(new double[] {name(context, this).compareTo(name(context, rival.structure())) < 0 ? 1 : -1, 0, -1});
                    } else {
                        // Keep to this side of the midpoint between the two centres.
                        borders.add(new double[] {dx / distance, dz / distance, distance / 2 - 1});
                    }
                }
            }
        }
        List<int[]> land = new ArrayList<>();
        for (Claim claim : claims(context)) {
            int spacing = claim.placement().spacing();
            // A village's land is looked for out to ambit plus the village's spread.
            int nearby = (int) Math.ceil((ambit + claim.village().spread() + 1) / 16) + 1;
            for (int gx = Math.floorDiv(chunk.x() - nearby, spacing); gx <= Math.floorDiv(chunk.x() + nearby, spacing); gx++) {
                for (int gz = Math.floorDiv(chunk.z() - nearby, spacing); gz <= Math.floorDiv(chunk.z() + nearby, spacing); gz++) {
                    ChunkPos other = claim.placement().getPotentialStructureChunk(context.seed(), gx * spacing, gz * spacing);
                    // Grid cells are aligned to spacing, so some yield chunks outside the range;
                    // those are skipped.
                    if (Math.abs(other.x() - chunk.x()) > nearby || Math.abs(other.z() - chunk.z()) > nearby) {
                        continue;
                    }
                    // Keep clear of the village's land.
                    int[] area = claim.village().land(context, other);
                    // A null area means that village claims no land there.
                    if (area != null) {
                        land.add(area);
                    }
                }
            }
        }
        // Dungeon land is looked for up to 44 blocks beyond the search reach.
        for (Delve delve : delves(context)) {
            int spacing = delve.placement().spacing();
            int nearby = (int) Math.ceil((ambit + 44 + 1) / 16) + 1;
            for (int gx = Math.floorDiv(chunk.x() - nearby, spacing); gx <= Math.floorDiv(chunk.x() + nearby, spacing); gx++) {
                for (int gz = Math.floorDiv(chunk.z() - nearby, spacing); gz <= Math.floorDiv(chunk.z() + nearby, spacing); gz++) {
                    ChunkPos other = delve.placement().getPotentialStructureChunk(context.seed(), gx * spacing, gz * spacing);
                    if (Math.abs(other.x() - chunk.x()) > nearby || Math.abs(other.z() - chunk.z()) > nearby) {
                        continue;
                    }
                    int[] area = delve.dungeon().land(context, other);
                    if (area != null) {
                        land.add(area);
                    }
                }
            }
        }
        // Borders are measured from the chunk centre, the same origin as the probes.
        return new Turf(cx, cz, borders, land);
    }

    /** Deep dungeons with random spread placement that may generate with this biome source, cached per source. */
    private List<Delve> delves(GenerationContext context) {
        List<Delve> cached = this.delves.get(context.biomeSource());
        if (cached != null) {
            return cached;
        }
        var biomes = context.biomeSource().possibleBiomes();
        List<Delve> found = new ArrayList<>();
        context.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).listElements().forEach(set -> {
            if (!(set.value().placement() instanceof RandomSpreadStructurePlacement placement)) {
                return;
            }
            for (StructureSet.StructureSelectionEntry selection : set.value().structures()) {
                if (selection.structure().value() instanceof DeepDungeon dungeon
                        && biomes.stream().anyMatch(dungeon.biomes()::contains)) {
                    found.add(new Delve(dungeon, placement));
                }
            }
        });
        // If another call stored a list first, putIfAbsent keeps it and both callers return that
        // one.
        this.delves.putIfAbsent(context.biomeSource(), List.copyOf(found));
        return this.delves.get(context.biomeSource());
    }

    /** Settled villages with random spread placement that may generate with this biome source, cached per source. */
    private List<Claim> claims(GenerationContext context) {
        List<Claim> cached = this.claims.get(context.biomeSource());
        if (cached != null) {
            return cached;
        }
        var biomes = context.biomeSource().possibleBiomes();
        List<Claim> found = new ArrayList<>();
        context.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).listElements().forEach(set -> {
            if (!(set.value().placement() instanceof RandomSpreadStructurePlacement placement)) {
                return;
            }
            for (StructureSet.StructureSelectionEntry selection : set.value().structures()) {
                if (selection.structure().value() instanceof SettledVillage village
                        && biomes.stream().anyMatch(village.biomes()::contains)) {
                    found.add(new Claim(village, placement));
                }
            }
        });
        // Same first-stored-wins handling as for dungeons.
        this.claims.putIfAbsent(context.biomeSource(), List.copyOf(found));
        return this.claims.get(context.biomeSource());
    }

    /** Whether this structure would find a coarse spot around the given chunk; memoized per biome source. */
    private boolean standing(GenerationContext context, ChunkPos chunk, Terrain rivalTerrain) {
        // computeIfAbsent creates each source's memo only once.
        Map<Long, Boolean> memo = this.footholds.computeIfAbsent(context.biomeSource(), key -> new ConcurrentHashMap<>());
        Boolean cached = memo.get(chunk.pack());
        if (cached != null) {
            return cached;
        }
        // Reproduce the draws of the chunk's own placement.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        // The seed comes from the world seed and the neighbour chunk; the mirror flag and template
        // are then drawn in the same order as in findGenerationPoint, and changing either order
        // makes the prediction differ.
        random.setLargeFeatureSeed(context.seed(), chunk.x(), chunk.z());
        boolean mirror = !this.upright && random.nextBoolean();
        StructurePoolElement first = this.jigsaw.getStartPool().value().getRandomTemplate(random);
        boolean answer = false;
        if (first != EmptyPoolElement.INSTANCE) {
            Vec3i size = first.getSize(context.structureTemplateManager(), Rotation.NONE);
            // A rival's terrain is reused when it reads the same heightmap.
            Terrain terrain = rivalTerrain.heightmap == this.heightmap ? rivalTerrain : new Terrain(context, this.heightmap);
            // Bridges always try both turns, as bridge does.
            int turns = this.span.isPresent() ? 2 : turns(size);
            // Same rings as Search, but without borders, land or fine measurement, and the loops
            // stop at the first spot that passes the coarse screen.
            int reach = Math.max(1, this.search * 2);
            for (int ring = 0; ring <= reach && !answer; ring++) {
                for (int dx = -ring; dx <= ring && !answer; dx++) {
                    for (int dz = -ring; dz <= ring && !answer; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        int x = chunk.getMiddleBlockX() + dx * STEP;
                        int z = chunk.getMiddleBlockZ() + dz * STEP;
                        // Biome is tested against this structure's own biomes at surface height,
                        // since the context's biome test belongs to the structure being placed;
                        // bridges test biome inside coarseBridge.
                        if (this.span.isEmpty() && !home(context, x, terrain.top(x, z), z)) {
                            continue;
                        }
                        Rotation rotation = null;
                        for (int t = 0; t < turns && !answer; t++) {
                            rotation = rotation(t, mirror);
                            answer = this.span.isPresent()
                                    ? coarseBridge(context, terrain, size, this.span.get(), rotation, x, z, this.biomes()::contains) >= 0
                                    : coarse(terrain, size, rotation, x, z) >= 0;
                        }
                    }
                }
            }
        }
        // Clearing everything at once bounds memory; cleared answers are recomputed when asked
        // again.
        if (memo.size() >= REMEMBERED) {
            memo.clear();
        }
        // False answers are stored too, so a chunk with no spot is not screened twice.
        memo.put(chunk.pack(), answer);
        return answer;
    }

    private boolean home(GenerationContext context, int x, int y, int z) {
        // Reads the noise biome at the block's quart position and tests membership in this
        // structure's biome set.
        return this.biomes().contains(context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)));
    }

    /** Settled structures with random spread placement that may generate with this biome source, cached per source. */
    private List<Rival> rivals(GenerationContext context) {
        List<Rival> cached = this.rivals.get(context.biomeSource());
        if (cached != null) {
            return cached;
        }
        var biomes = context.biomeSource().possibleBiomes();
        List<Rival> found = new ArrayList<>();
        context.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).listElements().forEach(set -> {
            if (!(set.value().placement() instanceof RandomSpreadStructurePlacement placement)) {
                return;
            }
            for (StructureSet.StructureSelectionEntry selection : set.value().structures()) {
                if (selection.structure().value() instanceof SettledStructure settled
                        && biomes.stream().anyMatch(settled.biomes()::contains)) {
                    found.add(new Rival(settled, placement));
                }
            }
        });
        // Same first-stored-wins handling as for dungeons.
        this.rivals.putIfAbsent(context.biomeSource(), List.copyOf(found));
        return this.rivals.get(context.biomeSource());
    }

    /** A settled structure and the placement that spreads it. */
    private record Rival(SettledStructure structure, RandomSpreadStructurePlacement placement) {}

    /** A settled village and the placement that spreads it. */
    private record Claim(SettledVillage village, RandomSpreadStructurePlacement placement) {}

    /** A deep dungeon and the placement that spreads it. */
    private record Delve(DeepDungeon dungeon, RandomSpreadStructurePlacement placement) {}

    /**
     * Half-plane borders towards neighbouring structures and rectangles of claimed land,
     * around the chunk centre at x, z.
     */
    private record Turf(int x, int z, List<double[]> borders, List<int[]> lands) {
        /**
         * Whether a piece with these half extents at this point stays inside every border
         * and off all claimed land.
         */
        boolean allows(int candidateX, int candidateZ, float halfWidth, float halfDepth) {
            // Each border is a half plane: the candidate's offset projected on the unit normal,
            // plus its half extents projected on it, must not pass border[2]. Example: normal (1,
            // 0) at 19 with half width 7 lets x run up to 12 blocks east of the centre.
            for (double[] border : this.borders) {
                if ((candidateX - this.x) * border[0] + (candidateZ - this.z) * border[1]
                        + halfWidth * Math.abs(border[0]) + halfDepth * Math.abs(border[1]) > border[2]) {
                    return false;
                }
            }
            for (int[] land : this.lands) {
                // Land rectangles are read as inclusive min x, min z, max x, max z, widened by
                // BORDER on every side; any overlap with the piece's box rejects it.
                if (candidateX + halfWidth > land[0] - BORDER && candidateX - halfWidth < land[2] + 1 + BORDER
                        && candidateZ + halfDepth > land[1] - BORDER && candidateZ - halfDepth < land[3] + 1 + BORDER) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Half the piece's horizontal diagonal. */
    private static float radius(Vec3i size) {
        // Example: 15 by 15 gives about 10.6.
        return (float) Math.sqrt(size.getX() * size.getX() + size.getZ() * size.getZ()) / 2;
    }

    /** Half the piece's extent along world x (horizontal) or z for the given turn. */
    private static float extent(Vec3i size, int turn, boolean horizontal) {
        // Turn 0 keeps the template's axes and turn 1 swaps them; a 9 by 13 piece has a half
        // extent along x of 4.5 at turn 0 and 6.5 at turn 1.
        boolean alongX = (turn == 0) == horizontal;
        return (alongX ? size.getX() : size.getZ()) / 2f;
    }

    private boolean same(SettledStructure other) {
        // Structures sharing a registered start pool count as the same family.
        return other == this || (other.jigsaw.getStartPool().unwrapKey().isPresent()
                && other.jigsaw.getStartPool().unwrapKey().equals(this.jigsaw.getStartPool().unwrapKey()));
    }

    /** A candidate position and turn with its coarse relief and search ring. */
    private static final class Spot {
        final int x;
        final int z;
        final int turn;
        /**
         * Coarse relief, the first sort key for measuring.
         */
        final int rough;
        final int ring;
        /**
         * Set once measured, so later passes skip the spot.
         */
        boolean measured;

        Spot(int x, int z, int turn, int rough, int ring) {
            this.x = x;
            this.z = z;
            this.turn = turn;
            this.rough = rough;
            this.ring = ring;
        }
    }

    /**
     * Collects Spots from a ring scan and tracks the best fitting Site; one instance serves one
     * placement attempt.
     */
    private static final class Search {
        final List<Spot> spots = new ArrayList<>();
        final ChunkPos origin;
        /**
         * At least one ring beyond the centre is scanned, even when search is 0.
         */
        final int reach;
        /**
         * Cap on spots measured in total, counted across both measuring passes.
         */
        final int limit;
        Site best;
        int measured;
        /**
         * Smallest relief among measured sites, fitting or not; it is only logged.
         */
        int closest = Integer.MAX_VALUE;

        Search(ChunkPos origin, int rings, int limit) {
            this.origin = origin;
            this.reach = Math.max(1, rings * 2);
            this.limit = limit;
        }

        /**
         * Ring r is the square border at Chebyshev distance r, with points STEP blocks apart, so
         * reach 2 visits 1, 8 and 16 points. After ring 1, up to NEAR spots are measured and a
         * good best ends the scan; otherwise every ring is visited before the final pass.
         */
        void scan(Cell cell, Function<Spot, Site> measurer, Predicate<Site> good) {
            for (int ring = 0; ring <= this.reach; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                            cell.visit(this.origin.getMiddleBlockX() + dx * STEP, this.origin.getMiddleBlockZ() + dz * STEP, ring);
                        }
                    }
                }
                if (ring == 1) {
                    measure(measurer, NEAR);
                    if (this.best != null && good.test(this.best)) {
                        return;
                    }
                }
            }
            // The final pass continues the earlier count, so at most limit spots are measured
            // overall.
            measure(measurer, this.limit);
        }

        /** Measures unmeasured spots, smoothest and nearest first, until the limit is reached. */
        private void measure(Function<Spot, Site> measurer, int limit) {
            // Re-sorted on each pass, since later rings add spots; ties in roughness go to the
            // nearer ring.
            this.spots.sort(Comparator.<Spot>comparingInt(s -> s.rough).thenComparingInt(s -> s.ring));
            for (Spot spot : this.spots) {
                if (this.measured >= limit) {
                    break;
                }
                if (spot.measured) {
                    continue;
                }
                spot.measured = true;
                this.measured++;
                Site site = measurer.apply(spot);
                this.closest = Math.min(this.closest, site.relief());
                // Only fitting sites compete, and a tie keeps the earlier site.
                if (site.fits() && (this.best == null || site.score() < this.best.score())) {
                    this.best = site;
                }
            }
        }
    }

    @FunctionalInterface
    private interface Cell {
        /**
         * Called once per probe point with its ring; it adds any passing Spots to the search.
         */
        void visit(int x, int z, int ring);
    }

    /**
     * A measured result; rejected sites carry only their relief, score Float.MAX_VALUE and fits
     * false.
     */
    private record Site(int x, int z, Rotation rotation, int base, int relief, float score, boolean fits) {
        static Site rejected(int relief) {
            return new Site(0, 0, Rotation.NONE, 0, relief, Float.MAX_VALUE, false);
        }

        @Override
        public String toString() {
            // Prints x, base and z, then rotation, relief and score, for the debug log.
            return String.format(java.util.Locale.ROOT, "%d %d %d %s relief %d score %.1f",
                    this.x, this.base, this.z, this.rotation, this.relief, this.score);
        }
    }

    /** Surface heights per column, opened once per placement attempt (columns recur across probes). */
    private static final class Terrain {
        private final GenerationContext context;
        private final Heightmap.Types heightmap;
        /**
         * Keyed by x in the high 32 bits and z in the low 32; Integer.MIN_VALUE marks a column not
         * yet read.
         */
        private final Long2IntOpenHashMap tops = new Long2IntOpenHashMap();

        Terrain(GenerationContext context, Heightmap.Types heightmap) {
            this.context = context;
            this.heightmap = heightmap;
            this.tops.defaultReturnValue(Integer.MIN_VALUE);
        }

        int top(int x, int z) {
            // Masking z keeps a negative z from filling the high bits with ones.
            long key = (long) x << 32 | z & 0xFFFFFFFFL;
            int seen = this.tops.get(key);
            if (seen == Integer.MIN_VALUE) {
                seen = this.context.chunkGenerator().getFirstOccupiedHeight(x, z, this.heightmap,
                        this.context.heightAccessor(), this.context.randomState());
                this.tops.put(key, seen);
            }
            return seen;
        }

        /**
         * Counts the distinct columns read, reported in the debug log.
         */
        int queries() {
            return this.tops.size();
        }
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.SETTLED.get();
    }

    /** The structure's registry name, or an empty string when unregistered. */
    private static String name(GenerationContext context, Structure structure) {
        var key = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        // Both chunks compare the same two names, so they choose opposite sides of a shared
        // centre.
        return key == null ? "" : key.toString();
    }

    private static Rotation rotation(int turn, boolean mirror) {
        // Turn 0 gives no turn or half a turn, turn 1 a quarter turn either way; mirror picks the
        // second of each pair.
        if (turn == 0) {
            return mirror ? Rotation.CLOCKWISE_180 : Rotation.NONE;
        }
        return mirror ? Rotation.COUNTERCLOCKWISE_90 : Rotation.CLOCKWISE_90;
    }

    private static BlockPos turn(Rotation rotation, int x, int z) {
        // Rotates an offset about the origin with the transform templates use, so probe offsets
        // line up with placed blocks.
        return StructureTemplate.transform(new BlockPos(x, 0, z), Mirror.NONE, rotation, BlockPos.ZERO);
    }

    /** Probe arm length: one block in for small halves, else rounded to a multiple of 8. */
    private static int lattice(int arm) {
        // Example: 3 gives 2, 5 gives 8, 7 gives 8, 20 gives 16, and 0 gives 0.
        return arm <= 4 ? Math.max(0, arm - 1) : Math.max(8, Math.round((arm - 1) / 8f) * 8);
    }

    private static boolean biome(GenerationContext context, int x, int y, int z) {
        // Reads the noise biome at the block's quart position and tests it with the placement's
        // valid-biome predicate.
        return context.validBiome().test(context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)));
    }
}
