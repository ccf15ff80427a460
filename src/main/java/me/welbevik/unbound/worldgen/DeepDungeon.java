package me.welbevik.unbound.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModStructures;
import me.welbevik.unbound.worldgen.deep.HullPiece;
import me.welbevik.unbound.worldgen.deep.Layout;
import me.welbevik.unbound.worldgen.deep.Plan;
import me.welbevik.unbound.worldgen.deep.Planner;
import me.welbevik.unbound.worldgen.deep.RoomPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The deep dungeon: rooms on stacked floors, planned by the layout (see {@link Planner}).
 * <p>
 * Underground it lies below an entrance shrine and a shaft; as a tower it rises from an isle,
 * with the shrine as a porch at its foot.
 */
public final class DeepDungeon extends Structure {

    public static final MapCodec<DeepDungeon> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(settingsCodec(instance), Layout.CODEC.fieldOf("layout").forGetter(DeepDungeon::layout))
            .apply(instance, DeepDungeon::new));

    /** Logs planning and placement when the system property {@code unbound.structures} is set. */
    private static final boolean LOG = Boolean.getBoolean("unbound.structures");

    /** The probe step in blocks, the shaft width, and the margin around the entrance foot. */
    private static final int PROBE = 8, SHAFT = 9, APRON = 4;

    /** Blocks added to a village's spread when looking for its land near an entrance. */
    public static final int ENTRANCE_REACH = 44;

    /** Marks a chunk without a place for the entrance. */
    private static final int[] NOWHERE = new int[0];
    /** Most places remembered per biome source before the cache is cleared. */
    private static final int REMEMBERED = 16_384;

    private final Layout layout;
    /** Entrance places by chunk, per biome source. */
    private final Map<BiomeSource, Map<Long, int[]>> lands = new ConcurrentHashMap<>();
    /** The settled villages that may generate, by the biome source they live in. */
    private final Map<BiomeSource, List<Claim>> claims = new ConcurrentHashMap<>();

    private record Claim(SettledVillage village, RandomSpreadStructurePlacement placement) {

    }

    public DeepDungeon(StructureSettings settings, Layout layout) {
        super(settings);
        this.layout = layout;
    }

    public Layout layout() {
        return layout;
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.DEEP.get();
    }


    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        var t0 = System.nanoTime();
        var anchor = layout.anchorPoint();
        // The shift gives the chunk coordinate, flooring for negative coordinates too. An anchored
        // dungeon generates only in the chunk holding its anchor.
        if (anchor != null && (anchor[0] >> 4 != context.chunkPos().x()
                || anchor[2] >> 4 != context.chunkPos().z()))
            return Optional.empty();
        // A single seed drives both the plan and the hull, so the same context random gives the
        // same dungeon.
        var seed = context.random().nextLong();
        var plan = new Planner(layout, seed).plan();
        var t1 = System.nanoTime();
        var label = name(context);
        if (plan == null) {
            if (LOG)
                ModCommon.LOGGER.debug("DEEP {} chunk {} {}: no plan", label, context.chunkPos().x(), context.chunkPos().z());
            return Optional.empty();
        }

        var room = layout.cell();
        var entrance = layout.entrance();
        var tower = layout.tower().orElse(null);
        // An anchored site is taken as it is, a tower stands over the chunk center at its
        // altitude, otherwise a flat place is probed.
        var site = anchor != null ? anchor.clone()
                : tower != null
                ? new int[]{context.chunkPos().getMiddleBlockX(), tower.altitude(),
                context.chunkPos().getMiddleBlockZ()}
                : spot(context, context.chunkPos());
        if (site == null) {
            if (LOG)
                ModCommon.LOGGER.debug("DEEP {} chunk {} {}: no flat place for the entrance", label, context.chunkPos().x(), context.chunkPos().z());
            return Optional.empty();
        }
        var cx = site[0];
        var cy = site[1];
        var cz = site[2];
        // The entry cell is centered on the site.
        var originX = cx - plan.entryX() * room - room / 2;
        var originZ = cz - plan.entryZ() * room - room / 2;
        // Only a probed site measures the ground over the grid. Towers and anchors use the site
        // height itself.
        var surface = tower == null && anchor == null
                ? lowest(context, originX, originZ) : cy;
        // MAX_VALUE means every probed column lies below the shelf.
        if (surface == Integer.MAX_VALUE) {
            if (LOG) ModCommon.LOGGER.debug("DEEP {} chunk {} {}: no ground over the grid", label, context.chunkPos().x(), context.chunkPos().z());
            return Optional.empty();
        }
        var manager = context.structureTemplateManager();

        // Vertical placement: floor 0 stays under the lowest ground by the cover and the
        // tallest room part above its floor.
        var firstFloor = plan.floors().getFirst();
        var entry = firstFloor.rooms().get(firstFloor.entry());
        var floor1Base = entry.kind().height();
        var cover = 0;
        // This is the tallest part of a floor-0 room above its floor, which is its height minus
        // its base.
        for (var r : firstFloor.rooms()) cover = Math.max(cover, r.kind().height() - r.kind().base());
        var floor0 = surface - layout.cover() - cover;
        // Shaft segments are subtracted from this height, so the entry room's full height stays
        // below the foot of the shaft.
        var aboveEntry = cy - entrance.ground() - floor1Base;
        // When the shaft down to that floor 0 would take the rooms below the bottom, floor 0 is
        // bounded by the ground over each room instead.
        var depth = 0;
        // This is the deepest reach below floor 0, which is the floor offset plus the room's base.
        // Arrival rooms place no template, so they do not count.
        for (var f : plan.floors())
            for (var r : f.rooms())
                if (!r.arrival())
                    depth = Math.max(depth, f.index() * layout.spacing() + r.kind().base());
        // This predicts the bottom after rounding the shaft up to whole segments. For example,
        // with aboveEntry 60, floor0 13 and segments of 10, the shaft takes ceilDiv(47, 10) = 5
        // segments, so floor 0 lands at 10. The deepest room reach is then subtracted from that.
        if (tower == null && anchor == null && !layout.rises()
                && aboveEntry - Math.max(0, Math.ceilDiv(aboveEntry - floor0, entrance.segmentHeight()))
                * entrance.segmentHeight() - depth
                < context.heightAccessor().getMinY() + layout.bottom()) {
            var floor0ByRooms = ceilingByRooms(context, plan, originX, originZ);
            if (LOG && floor0ByRooms > floor0)
                ModCommon.LOGGER.debug("DEEP {} chunk {} {}: by rooms the ceiling of floor 0 is {} (over the whole grid {})",
                        label, context.chunkPos().x(), context.chunkPos().z(), floor0ByRooms, floor0);
            // The max only ever raises floor 0. The MIN_VALUE returned when no room has ground
            // leaves it unchanged.
            floor0 = Math.max(floor0, floor0ByRooms);
        }
        // Shaft segments from the entrance down to floor 0: an anchored tower descends to its
        // altitude, a rolled tower needs none.
        var shaftLength = anchor != null && tower != null
                ? Math.max(0, Math.ceilDiv(aboveEntry - tower.altitude(), entrance.segmentHeight()))
                : tower != null ? 0
                : Math.max(0, Math.ceilDiv(aboveEntry - floor0, entrance.segmentHeight()));
        // A rolled tower has floor 0 at its altitude, otherwise floor 0 is at the foot of the shaft.
        floor0 = tower != null && anchor == null ? tower.altitude()
                : aboveEntry - shaftLength * entrance.segmentHeight();

        // Refuse sites whose rooms would reach too high or too low.
        var lowestF = Integer.MAX_VALUE;
        var highestF = Integer.MIN_VALUE;
        for (var f : plan.floors()) {
            var fy = level(floor0, f.index());
            for (var r : f.rooms()) {
                if (r.arrival()) continue;
                lowestF = Math.min(lowestF, fy - r.kind().base());
                highestF = Math.max(highestF, fy - r.kind().base() + r.kind().height() - 1);
            }
        }
        // A tower must keep 24 blocks free below the build limit above its highest room.
        if (tower != null && highestF + 24 > context.heightAccessor().getMaxY()) {
            if (LOG)
                ModCommon.LOGGER.debug("DEEP {} chunk {} {}: too high (floor0 {} top {})",
                        label, context.chunkPos().x(), context.chunkPos().z(), floor0, highestF);
            return Optional.empty();
        }
        // A sinking tower also needs its isle depth above the bottom margin.
        if (tower != null && tower.sinks()
                && lowestF - tower.isleDepth() < context.heightAccessor().getMinY() + layout.bottom()) {
            if (LOG)
                ModCommon.LOGGER.debug("DEEP {} chunk {} {}: too low (floor0 {} bottom {})",
                        label, context.chunkPos().x(), context.chunkPos().z(), floor0, lowestF);
            return Optional.empty();
        }
        if (tower == null && lowestF < context.heightAccessor().getMinY() + layout.bottom()) {
            if (LOG)
                ModCommon.LOGGER.debug("DEEP {} chunk {} {}: too deep (surface {} lowest {} floor0 {} bottom {})",
                        label, context.chunkPos().x(), context.chunkPos().z(), cy, surface, floor0, lowestF);
            return Optional.empty();
        }

        var pieces = new ArrayList<StructurePiece>();
        var rejects = new ArrayList<String>();
        // The hull goes first: the tower with its isle, or the plug around a buried grid.
        if (tower != null || !layout.plug().isEmpty())
            pieces.add(hull(plan, tower, originX, originZ, floor0, lowestF, seed));
        for (var f : plan.floors()) {
            var fy = level(floor0, f.index());
            for (var r : f.rooms()) {
                if (r.arrival()) continue;
                // The room rotation must be 0..3 and indexes the enum order none, 90 degrees
                // clockwise, 180 degrees, 90 degrees counterclockwise.
                var rotation = Rotation.values()[r.rotation()];
                var mirror = r.mirror() ? Mirror.LEFT_RIGHT : Mirror.NONE;
                var template = manager.getOrCreate(Identifier.parse(r.template()));
                // A template whose size does not fit its cells is collected, and the site refused below.
                var size = template.getSize();
                // The size is compared untransformed, so a template must be authored with its w
                // cells along x and its d cells along z, whatever turn it gets.
                if (size.getX() != r.kind().w() * room || size.getZ() != r.kind().d() * room) {
                    rejects.add(r.template() + " is " + size.toShortString());
                    // The remaining rooms are still processed, so every misfit is listed before
                    // the site is refused.
                    continue;
                }
                var position = new BlockPos(originX + r.x() * room, fy - r.kind().base(),
                        originZ + r.z() * room);
                pieces.add(new RoomPiece(manager, r.template(), place(template, rotation, mirror, position),
                        rotation, mirror, "f" + (f.index() + 1) + " " + r.kind().id(),
                        f.index(), r.index(), r.x(), r.z()));
            }
        }
        // Windows and doors, each on a cell edge.
        var doorwayWidth = layout.doorOffset();
        for (var f : plan.floors()) {
            var fy = level(floor0, f.index());
            // Windows face out by their side.
            for (var d : f.windows()) {
                Rotation ori = switch (d.side()) {
                    case NORTH -> Rotation.NONE;
                    case EAST -> Rotation.CLOCKWISE_90;
                    case SOUTH -> Rotation.CLOCKWISE_180;
                    case WEST -> Rotation.COUNTERCLOCKWISE_90;
                };
                pieces.add(doorway(manager, d.template(), d.x(), d.z(), d.side(), ori, fy,
                        originX, originZ, "window f" + (f.index() + 1), f.index()));
            }
            for (var d : f.doors()) {
                var wx = d.x();
                var wz = d.z();
                var hinge = d.side();
                // A south or east door is moved to the north or west edge of the neighbouring
                // cell, so doors only ever turn none or 90 degrees clockwise.
                if (hinge == Layout.Side.SOUTH) {
                    wz += 1;
                    hinge = Layout.Side.NORTH;
                } else if (hinge == Layout.Side.EAST) {
                    wx += 1;
                    hinge = Layout.Side.WEST;
                }
                var template = manager.getOrCreate(Identifier.parse(d.template()));
                var o = hinge == Layout.Side.NORTH ? Rotation.NONE : Rotation.CLOCKWISE_90;
                // The corner sits one block before the cell boundary, so the piece straddles the
                // wall line. For example, with cells of 16, originZ 0 and wz 2, the door's z is
                // 31.
                var doorPos = hinge == Layout.Side.NORTH
                        ? new BlockPos(originX + wx * room + doorwayWidth - 1, fy, originZ + wz * room - 1)
                        : new BlockPos(originX + wx * room - 1, fy, originZ + wz * room + doorwayWidth - 1);
                pieces.add(new RoomPiece(manager, d.template(), place(template, o, Mirror.NONE, doorPos),
                        o, Mirror.NONE, "door f" + (f.index() + 1) + " " + d.type().name().toLowerCase(Locale.ROOT),
                        f.index(), -1, d.x(), d.z()));
            }
        }

        // The shaft: stacked over the entrance room, each segment turned one step further so the
        // lowest one lines up with the room. The shrine sits on top at ground level.
        var entranceX = originX + plan.entryX() * room + (room - SHAFT) / 2;
        var entranceZ = originZ + plan.entryZ() * room + (room - SHAFT) / 2;
        // floorMod keeps the turn in 0..3 for negative differences. For example, with entry
        // rotation 1, no turns and 3 segments, aligned is 2, the segments turn 2, 3, 0, and the
        // shrine keeps 2.
        var aligned = Math.floorMod(entry.rotation() - entrance.turns() - shaftLength, 4);
        for (var i = 0; i < shaftLength; i++) {
            var shaft = Rotation.values()[Math.floorMod(aligned + entrance.turns() + i, 4)];
            var template = manager.getOrCreate(Identifier.parse(entrance.segment()));
            var position = new BlockPos(entranceX, cy - entrance.ground() - entrance.segmentHeight() * (i + 1), entranceZ);
            pieces.add(new RoomPiece(manager, entrance.segment(), place(template, shaft, Mirror.NONE, position),
                    shaft, Mirror.NONE, "shaft", -1, -1, plan.entryX(), plan.entryZ()));
        }
        var shrineTemplate = manager.getOrCreate(Identifier.parse(entrance.shrine()));
        var size = shrineTemplate.getSize();
        var shrineTurn = Rotation.values()[aligned];
        // The shrine is centered on the shaft's middle column by its unturned size.
        var shrinePos = new BlockPos(entranceX + SHAFT / 2 - size.getX() / 2, cy - entrance.ground(),
                entranceZ + SHAFT / 2 - size.getZ() / 2);
        if (tower != null && anchor == null) {
            // On a rolled tower the shrine is a porch outside the grid edge of the entry cell,
            // facing out, its floor at floor 0, with a doorway into the entry cell.
            var porchSide = plan.entryZ() == 0 ? Layout.Side.NORTH
                    : plan.entryX() == layout.width() - 1 ? Layout.Side.EAST
                    : plan.entryZ() == layout.depth() - 1 ? Layout.Side.SOUTH : Layout.Side.WEST;
            var along = (room / 2 - size.getX() / 2);
            // The shrine's ground row is set level with floor 0.
            var drop = floor0 - entrance.ground();
            var ox = originX + plan.entryX() * room;
            var oz = originZ + plan.entryZ() * room;
            switch (porchSide) {
                case NORTH -> {
                    shrineTurn = Rotation.NONE;
                    shrinePos = new BlockPos(ox + along, drop, originZ - size.getZ());
                }
                case EAST -> {
                    shrineTurn = Rotation.CLOCKWISE_90;
                    shrinePos = new BlockPos(originX + layout.width() * room, drop, oz + along);
                }
                case SOUTH -> {
                    shrineTurn = Rotation.CLOCKWISE_180;
                    shrinePos = new BlockPos(ox + along, drop, originZ + layout.depth() * room);
                }
                default -> {
                    shrineTurn = Rotation.COUNTERCLOCKWISE_90;
                    shrinePos = new BlockPos(originX - size.getZ(), drop, oz + along);
                }
            }
            // This needs at least one door style on the first floor.
            var arch = layout.floors().getFirst().doors().styles().getFirst().template();
            // With no turn given, the doorway turns by its hinge edge.
            pieces.add(doorway(manager, arch, plan.entryX(), plan.entryZ(), porchSide, null,
                    floor0, originX, originZ, "door f1 porch", 0));
        }
        pieces.add(new RoomPiece(manager, entrance.shrine(), place(shrineTemplate, shrineTurn, Mirror.NONE, shrinePos),
                shrineTurn, Mirror.NONE, "shrine", -1, -1, plan.entryX(), plan.entryZ()));

        // The refusal comes only after all pieces are built, so the warning names every misfitting
        // template at once.
        if (!rejects.isEmpty()) {
            // A dungeon with misfitting rooms is not built at all.
            ModCommon.LOGGER.warn("DEEP {}: templates do not match the layout: {}", label, rejects);
            return Optional.empty();
        }
        if (LOG) {
            var t2 = System.nanoTime();
            var base = floor0;
            var count = plan.floors().stream().map(Plan.Floor::count).toList();
            var kinds = plan.floors().stream().map(Plan.Floor::kinds).toList();
            var rise = plan.floors().stream().map(f -> level(base, f.index())).toList();
            ModCommon.LOGGER.debug("DEEP {} chunk {} {}: entrance {} {} {}, lowest surface {}, shaft {} segments, floors at {}, rooms {}, kinds {}, {} pieces; plan {} ms, all {} ms",
                    label, context.chunkPos().x(), context.chunkPos().z(),
                    cx, cy, cz, surface, shaftLength, rise, count, kinds, pieces.size(),
                    String.format(Locale.ROOT, "%.1f", (t1 - t0) / 1e6),
                    String.format(Locale.ROOT, "%.1f", (t2 - t0) / 1e6));
            for (var f : plan.floors()) {
                ModCommon.LOGGER.debug("DEEP {} floor {} {}: {} rooms, {} kinds, {} doors ({} loops), attempt {}, {}",
                        label, f.index() + 1, f.id(), f.count(), f.kinds(), f.doors().size(),
                        f.loops(), f.attempts(), f.census());
                for (var line : f.ascii())
                    ModCommon.LOGGER.debug("DEEP {} f{} {}", label, f.index() + 1, line);
            }
        }
        return Optional.of(new GenerationStub(new BlockPos(cx, cy, cz),
                builder -> pieces.forEach(builder::addPiece)));
    }

    /** The altitude of a floor: above floor 0 for the tower, below for the basements. */
    private int level(int floor0, int index) {
        return layout.rises() ? floor0 + index * layout.spacing() : floor0 - index * layout.spacing();
    }

    /**
     * A doorway piece on a cell edge: south and east edges are placed as the north and west
     * edges of the neighbouring cell.
     */
    private RoomPiece doorway(StructureTemplateManager manager, String template, int x, int z, Layout.Side side,
                              Rotation o, int fy, int originX, int originZ, String kind, int floor) {
        var room = layout.cell();
        var doorwayWidth = layout.doorOffset();
        var atX = x;
        var atZ = z;
        var hinge = side;
        if (hinge == Layout.Side.SOUTH) {
            atZ += 1;
            hinge = Layout.Side.NORTH;
        } else if (hinge == Layout.Side.EAST) {
            atX += 1;
            hinge = Layout.Side.WEST;
        }
        var t = manager.getOrCreate(Identifier.parse(template));
        var turn = o != null ? o : hinge == Layout.Side.NORTH ? Rotation.NONE : Rotation.CLOCKWISE_90;
        var position = hinge == Layout.Side.NORTH
                ? new BlockPos(originX + atX * room + doorwayWidth - 1, fy, originZ + atZ * room - 1)
                : new BlockPos(originX + atX * room - 1, fy, originZ + atZ * room + doorwayWidth - 1);
        return new RoomPiece(manager, template, place(t, turn, Mirror.NONE, position), turn,
                Mirror.NONE, kind, floor, -1, x, z);
    }

    /**
     * The hull around the rooms: for every occupied cell its index with the lowest and highest
     * block of its room. Without a tower it is the plug around the buried grid, otherwise the
     * tower with its isle, or the sky hull when the tower sinks.
     */
    private HullPiece hull(Plan.Result plan, Layout.Tower tower, int originX, int originZ, int floor0, int bottom,
                           long seed) {
        var room = layout.cell();
        var cells = new ArrayList<Integer>();
        var top = Integer.MIN_VALUE;
        for (var f : plan.floors()) {
            var fy = level(floor0, f.index());
            for (var r : f.rooms()) {
                if (r.arrival()) continue;
                var low = fy - r.kind().base();
                var high = low + r.kind().height() - 1;
                // Only floor-0 rooms set the top of the plug.
                if (f.index() == 0) top = Math.max(top, high);
                for (var x = r.x(); x < r.x() + r.w(); x++)
                    for (var z = r.z(); z < r.z() + r.d(); z++) {
                        // The spans come in triples of cell index (x times depth plus z), lowest
                        // and highest block. A cell repeats once per floor that covers it.
                        cells.add(x * layout.depth() + z);
                        cells.add(low);
                        cells.add(high);
                    }
            }
        }
        var spans = cells.stream().mapToInt(Integer::intValue).toArray();
        var width = layout.width() * room;
        var depth = layout.depth() * room;
        if (tower == null) {
            var margin = 3;
            var box = new BoundingBox(originX - margin, bottom - margin, originZ - margin,
                    originX + width - 1 + margin, top + margin, originZ + depth - 1 + margin);
            var piece = new HullPiece(box, originX, originZ, room, layout.width(), layout.depth(), floor0, bottom, top,
                    layout.spacing(), seed, spans, false, 0, 0, new String[]{layout.plug()});
            return layout.submerged() ? piece.flooded() : piece;
        }
        if (tower.sinks())
            return skyHull(plan, tower, originX, originZ, floor0, bottom, seed, spans);
        // The roof is the top floor's altitude plus the tower roof height.
        var roof = floor0 + (plan.floors().size() - 1) * layout.spacing() + tower.roof() - 1;
        var margin = tower.isleMargin() + 8;
        var box = new BoundingBox(originX - margin, floor0 - tower.isleDepth() - 20, originZ - margin,
                originX + width - 1 + margin, roof + HullPiece.NEEDLE_RISE + 6, originZ + depth - 1 + margin);
        // The cell of the vault on the top floor, if there is one.
        var crown = -1;
        var last = plan.floors().getLast();
        if (last.vault() >= 0) {
            var vault = last.rooms().get(last.vault());
            crown = vault.x() * layout.depth() + vault.z();
        }
        var piece = new HullPiece(box, originX, originZ, room, layout.width(), layout.depth(), floor0, floor0, roof,
                layout.spacing(), seed, spans, true, tower.isleDepth(), tower.isleMargin(), HullPiece.names(tower))
                .crown(crown);
        if (layout.floors().stream().anyMatch(f -> !f.inset().isEmpty())) {
            // Up to four insets per floor.
            var tiers = new int[layout.floors().size() * 4];
            for (var i = 0; i < layout.floors().size(); i++) {
                var inset = layout.floors().get(i).inset();
                for (var j = 0; j < 4 && j < inset.size(); j++)
                    tiers[i * 4 + j] = inset.get(j);
            }
            piece.tiers(tiers);
        }
        return piece;
    }

    /** The hull of a sinking tower, shaped by the tower and open over the arena cells of the top floor. */
    private HullPiece skyHull(Plan.Result plan, Layout.Tower tower, int originX, int originZ, int floor0, int bottom,
                              long seed, int[] spans) {
        var room = layout.cell();
        var width = layout.width() * room;
        var depth = layout.depth() * room;
        // The sky hull's roof is measured from floor 0, not from the top floor.
        var roof = floor0 + tower.roof() - 1;
        var arena = new ArrayList<Integer>();
        for (var r : plan.floors().getLast().rooms())
            if (r.kind().role() == Layout.Role.ARENA)
                for (var x = r.x(); x < r.x() + r.w(); x++)
                    for (var z = r.z(); z < r.z() + r.d(); z++)
                        arena.add(x * layout.depth() + z);
        var reach = Math.max(tower.isleMargin() + 8, HullPiece.skyReach(tower.shape(), width, depth));
        var box = new BoundingBox(originX - reach, bottom - tower.isleDepth() - 24, originZ - reach,
                originX + width - 1 + reach, roof + 64, originZ + depth - 1 + reach);
        return new HullPiece(box, originX, originZ, room, layout.width(), layout.depth(), floor0, bottom, roof,
                layout.spacing(), seed, spans, true, tower.isleDepth(), tower.isleMargin(), HullPiece.names(tower))
                .sky(tower.shape(), arena.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * The position that puts the transformed template's bounding box at the given corner.
     */
    private static BlockPos place(StructureTemplate template, Rotation rotation, Mirror mirror, BlockPos corner) {
        var box = template.getBoundingBox(new StructurePlaceSettings().setRotation(rotation).setMirror(mirror),
                BlockPos.ZERO);
        // A rotation or mirror about the origin can move the box into negative coordinates.
        // Subtracting its minimum puts that corner exactly on the given block.
        return corner.offset(-box.minX(), -box.minY(), -box.minZ());
    }

    /**
     * A flat place for the entrance near the chunk center, searched ring by ring in steps of 8
     * blocks: 5x5 probes across the entrance foot must stay within the relief, have their median
     * on the shelf, and in a world with seas not stand in a fluid. Places on village land are
     * skipped. Returns x, the perch height and z, or null.
     */
    private int[] spot(GenerationContext context, ChunkPos anchor) {
        var entrance = layout.entrance();
        var shelf = layout.shelf();
        var best = (int[]) null;
        var slope = Integer.MAX_VALUE;
        // The probes fall at -inset, -inset/2, 0, inset/2 and inset around the center. For
        // example, a foot of 12 gives offsets -6, -3, 0, 3 and 6.
        var inset = entrance.foot() / 2;
        var water = seas(context);
        // A high perch also weighs the terrain rising around the foot, and searches every ring.
        var overland = entrance.perch() > 12;
        // Near villages the search goes out one ring further.
        var claims = villageLands(context, anchor);
        var reach = inset + APRON;
        // The search stops at the first ring that yields a site, except overland, where all rings
        // up to 2 are weighed.
        var ringmax = overland ? 2 : claims.isEmpty() ? 1 : 3;
        for (var ring = 0; ring <= ringmax && (best == null || overland); ring++) {
            for (var dx = -ring; dx <= ring; dx++)
                for (var dz = -ring; dz <= ring; dz++) {
                    // Only the border of the square ring is probed. Inner offsets were covered by
                    // earlier rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    var cx = anchor.getMiddleBlockX() + dx * 8;
                    var cz = anchor.getMiddleBlockZ() + dz * 8;
                    var clear = true;
                    for (var l : claims)
                        clear &= cx + reach < l[0] || cx - reach > l[2]
                                || cz + reach < l[1] || cz - reach > l[3];
                    if (!clear) continue;
                    var h = new int[25];
                    var flat = 0;
                    var sunk = false;
                    for (var ax = 0; ax < 5; ax++)
                        for (var az = 0; az < 5; az++) {
                            var x = cx - inset + inset * ax / 2;
                            var z = cz - inset + inset * az / 2;
                            h[flat] = height(context, x, z);
                            // A column whose solid ground lies below its top stands in a fluid.
                            sunk |= water && ground(context, x, z, h[flat]) < h[flat];
                            flat++;
                        }
                    if (sunk) continue;
                    Arrays.sort(h);
                    var steep = h[24] - h[0];
                    if (h[12] < shelf) continue;
                    // The entrance stands at the perch-th lowest probe.
                    var perch = h[entrance.perch()];
                    // The highest rise of the terrain around the foot above the perch.
                    var knob = 0;
                    if (overland && steep <= entrance.relief()) {
                        var arm = inset + 6;
                        for (var kx = -1; kx <= 1; kx++)
                            for (var kz = -1; kz <= 1; kz++)
                                if (kx != 0 || kz != 0)
                                    knob = Math.max(knob, height(context, cx + kx * arm, cz + kz * arm)
                                            - perch);
                    }
                    var cost = steep + 2 * knob;
                    // With a strict comparison, ties keep the earlier probe, so inner rings win.
                    if (steep <= entrance.relief() && cost < slope) {
                        slope = cost;
                        best = new int[]{cx, perch, cz};
                    }
                }
        }
        return best;
    }

    /**
     * The land the entrance of this chunk takes, as min x, min z, max x, max z, remembered per
     * biome source; null for towers and chunks without a place.
     */
    public int[] land(GenerationContext context, ChunkPos anchor) {
        // A tower claims no land.
        if (layout.tower().isPresent()) return null;
        var cache = lands.computeIfAbsent(context.biomeSource(), source -> new ConcurrentHashMap<>());
        var land = cache.get(anchor.pack());
        if (land == null) {
            // NOWHERE marks a chunk as searched without a place, unlike a missing entry. It is
            // matched by identity.
            land = NOWHERE;
            var site = spot(context, anchor);
            if (site != null) {
                var skirt = layout.entrance().foot() / 2 + APRON;
                land = new int[]{site[0] - skirt, site[2] - skirt, site[0] + skirt, site[2] + skirt};
            }
            // The whole cache is dropped at the limit rather than evicted entry by entry. Under
            // concurrent calls the size may pass it slightly.
            if (cache.size() >= REMEMBERED) cache.clear();
            cache.put(anchor.pack(), land);
        }
        return land == NOWHERE ? null : land;
    }

    /**
     * The land of the settled villages that may generate near the anchor.
     */
    private List<int[]> villageLands(GenerationContext context, ChunkPos anchor) {
        var placed = claims.get(context.biomeSource());
        if (placed == null) {
            var biomes = context.biomeSource().possibleBiomes();
            var found = new ArrayList<Claim>();
            // Settled villages with a random spread placement that can live in this source.
            context.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).listElements().forEach(w -> {
                if (!(w.value().placement() instanceof RandomSpreadStructurePlacement placement))
                    return;
                for (var entry : w.value().structures())
                    if (entry.structure().value() instanceof SettledVillage village
                            && biomes.stream().anyMatch(village.biomes()::contains))
                        found.add(new Claim(village, placement));
            });
            // Concurrent callers may race; the first list stored is kept.
            claims.putIfAbsent(context.biomeSource(), List.copyOf(found));
            placed = claims.get(context.biomeSource());
        }
        var nearby = new ArrayList<int[]>();
        for (var l : placed) {
            var spacing = l.placement().spacing();
            // Chunks within a village's spread plus the entrance reach.
            var span = (int) Math.ceil((l.village().spread() + ENTRANCE_REACH) / 16.0) + 1;
            // floorDiv maps negative chunks to the right spacing region of the placement.
            var gx = Math.floorDiv(anchor.x() - span, spacing);
            var gz = Math.floorDiv(anchor.z() - span, spacing);
            for (var ax = gx; ax <= Math.floorDiv(anchor.x() + span, spacing); ax++)
                for (var az = gz; az <= Math.floorDiv(anchor.z() + span, spacing); az++) {
                    var origin = l.placement().getPotentialStructureChunk(context.seed(),
                            ax * spacing, az * spacing);
                    // Region origins outside the span are skipped before the village's land is
                    // computed.
                    if (Math.abs(origin.x() - anchor.x()) > span
                            || Math.abs(origin.z() - anchor.z()) > span)
                        continue;
                    var tile = l.village().land(context, origin);
                    if (tile != null) nearby.add(tile);
                }
        }
        return nearby;
    }

    /**
     * The lowest ground under the grid and a ring of half a cell around it, probed every
     * {@link #PROBE} blocks.
     */
    private int lowest(GenerationContext context, int originX, int originZ) {
        var room = layout.cell();
        var ground = Integer.MAX_VALUE;
        var water = seas(context);
        // The far edge is probed only when it falls on the 8-block step.
        for (var x = originX - room / 2; x <= originX + layout.width() * room + room / 2; x += PROBE)
            for (var z = originZ - room / 2; z <= originZ + layout.depth() * room + room / 2; z += PROBE)
                ground = Math.min(ground, ground(context, x, z, water));
        return ground;
    }

    /** The ground of one column, or {@code Integer.MAX_VALUE} below the shelf. */
    private int ground(GenerationContext context, int x, int z, boolean water) {
        var top = height(context, x, z);
        // Columns below the shelf give MAX_VALUE and so never become the lowest.
        if (top < layout.shelf()) return Integer.MAX_VALUE;
        // Submerged dungeons measure from the top, the others from the floor under the fluid.
        return water && !layout.submerged() ? ground(context, x, z, top) : top;
    }

    /**
     * The highest floor 0 that keeps every room under the cover of the ground over its own
     * footprint, or {@code Integer.MIN_VALUE} when no room has ground.
     */
    private int ceilingByRooms(GenerationContext context, Plan.Result plan, int originX, int originZ) {
        var room = layout.cell();
        var water = seas(context);
        // Rooms on different floors share columns: each column is read once.
        var grounds = new HashMap<Long, Integer>();
        var floor0 = Integer.MAX_VALUE;
        for (var f : plan.floors())
            for (var r : f.rooms()) {
                if (r.arrival()) continue;
                // The footprint plus half a cell around it, probed every 4 blocks and at its edges.
                var fromX = originX + r.x() * room - room / 2;
                var toX = originX + (r.x() + r.w()) * room + room / 2;
                var fromZ = originZ + r.z() * room - room / 2;
                var toZ = originZ + (r.z() + r.d()) * room + room / 2;
                var lowest = Integer.MAX_VALUE;
                // The step is 4 but is clamped to the far edge, and the edge is probed once before
                // the loop leaves. For example, from 0 to 10 it probes 0, 4, 8 and 10.
                for (var x = fromX; x <= toX; x = x == toX ? toX + 1 : Math.min(x + 4, toX))
                    for (var z = fromZ; z <= toZ; z = z == toZ ? toZ + 1 : Math.min(z + 4, toZ)) {
                        var sx = x;
                        var sz = z;
                        lowest = Math.min(lowest, grounds.computeIfAbsent(
                                (long) x << 32 ^ z & 0xffffffffL, p -> ground(context, sx, sz, water)));
                    }
                if (lowest != Integer.MAX_VALUE)
                    floor0 = Math.min(floor0, lowest - layout.cover()
                            - (r.kind().height() - r.kind().base()) + f.index() * layout.spacing());
            }
        return floor0 == Integer.MAX_VALUE ? Integer.MIN_VALUE : floor0;
    }

    private static int height(GenerationContext context, int x, int z) {
        return context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
    }

    /** Whether the generator fills the low terrain with a fluid. */
    private static boolean seas(GenerationContext context) {
        return context.chunkGenerator() instanceof NoiseBasedChunkGenerator noise
                && !noise.generatorSettings().value().defaultFluid().isAir();
    }

    /** The top of the solid column under any fluid below the given top. */
    private static int ground(GenerationContext context, int x, int z, int top) {
        var column = context.chunkGenerator().getBaseColumn(x, z, context.heightAccessor(),
                context.randomState());
        var y = top - 1;
        while (y > context.heightAccessor().getMinY() && !column.getBlock(y).getFluidState().isEmpty()) --y;
        return y + 1;
    }

    private String name(GenerationContext context) {
        var key = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(this);
        // A structure that is not registered is labelled "?".
        return key == null ? "?" : key.getPath();
    }

    @Override
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                           RandomSource random, BoundingBox boundingBox, ChunkPos chunkPos, PiecesContainer piecesContainer) {
        if (LOG) {
            var count = RoomPiece.placed();
            var ns = RoomPiece.placing();
            ModCommon.LOGGER.debug("DEEP placed chunk {} {}: {} pieces so far, {} ms in all",
                    chunkPos.x(), chunkPos.z(), count, String.format(Locale.ROOT, "%.1f", ns / 1e6));
        }
    }
}
