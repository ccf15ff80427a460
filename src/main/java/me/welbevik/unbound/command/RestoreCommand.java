/*
 * Builds the `structure restore` command, which generates and places one settled structure at the
 * nearest random-spread cell around the command source. `suggest` offers only the settled
 * structures that `possible` finds for the issuer's dimension. `restore` resolves the id and
 * collects the structure's random-spread placements and its sibling structures. It then walks the
 * distance-sorted cells from `nodes`, under a node count and a time limit, builds a start at the
 * first usable cell and hands it to `place`. That method writes the start, its chunk references
 * and its pieces into the world.
 */
package me.welbevik.unbound.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mc.world.Chunks;
import me.welbevik.unbound.mc.world.LevelOps;
import me.welbevik.unbound.mc.world.Levels;
import me.welbevik.unbound.mc.worldgen.Structures;
import me.welbevik.unbound.worldgen.SettledStructure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.Vec3;

/**
 * {@code structure restore <id> [<radius>] [force]} places one settled structure at the
 * nearest lattice cell of its random-spread placements around the command source.
 *
 * <p>Cells are visited nearest-first within the radius, bounded by a node count and a time
 * budget. A cell that already holds the structure is reported unless {@code force} is given;
 * a cell taken by another structure of the same set is skipped. The response names the
 * position, the number of visited nodes and the time spent.
 */
public final class RestoreCommand {
    /**
     * Prefix of every translation key sent back to the source; each message appends its own
     * suffix, such as unknown, budget or placed.
     */
    private static final String KEY = "commands.unbound.structure.";
    /** Default search radius in blocks. */
    static final int RADIUS = 3072;
    /** Largest radius the command accepts. */
    private static final int MAX_RADIUS = 16384;
    /** Upper bound on visited nodes per call. */
    private static final int NODES = 4096;
    /** Time budget for one search, in milliseconds. */
    private static final long BUDGET_MS = 10_000;

    private RestoreCommand() {}

    /**
     * Four executing paths hang off `id`: `id`, `id force`, `id radius` and `id radius force`.
     * Brigadier rejects a radius below 16 or above `MAX_RADIUS` before `restore` runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("structure")
                .then(Commands.literal("restore")
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .suggests(RestoreCommand::suggest)
                                .executes(c -> restore(c, RADIUS, false))
                                .then(Commands.literal("force")
                                        .executes(c -> restore(c, RADIUS, true)))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(16, MAX_RADIUS))
                                        .executes(c -> restore(c, IntegerArgumentType.getInteger(c, "radius"), false))
                                        .then(Commands.literal("force")
                                                .executes(c -> restore(c, IntegerArgumentType.getInteger(c, "radius"), true))))));
    }

    /** The structures that can stand in the issuer's dimension, by resource location. */
    private static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> c,
                                                          SuggestionsBuilder builder) {
        // Suggestions follow the issuer's level, so a different dimension can offer a different
        // list.
        ServerLevel level = c.getSource().getLevel();
        Registry<Structure> registry = LevelOps.registry(level.registryAccess(), Registries.STRUCTURE);
        List<Identifier> ids = new ArrayList<>();
        for (Holder<Structure> structure : possible(level)) {
            Identifier key = registry.getKey(structure.value());
            // The same structure can come back from more than one set, so repeated keys are
            // dropped. A value the registry cannot name is skipped.
            if (key != null && !ids.contains(key)) ids.add(key);
        }
        // The identifier is the suggested text, and the translated name from `name` is its
        // tooltip.
        return SharedSuggestionProvider.suggestResource(ids.stream(), builder,
                id -> id, RestoreCommand::name);
    }

    /**
     * Settled structures of the random-spread sets that can generate in this world, whose
     * own biome filter accepts at least one biome the world can contain.
     */
    private static List<Holder<Structure>> possible(ServerLevel level) {
        // The biomes the generator's biome source can produce in this dimension; a structure is
        // kept only if its own biome set shares at least one of them.
        var biomes = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes();
        List<Holder<Structure>> result = new ArrayList<>();
        for (var setHolder : level.getChunkSource().getGeneratorState().possibleStructureSets()) {
            // Sets with any other placement type are skipped, matching `restore`, which can only
            // position random-spread placements.
            if (!(setHolder.value().placement() instanceof RandomSpreadStructurePlacement)) continue;
            for (StructureSet.StructureSelectionEntry entry : setHolder.value().structures()) {
                if (entry.structure().value() instanceof SettledStructure
                        && entry.structure().value().biomes().stream().anyMatch(biomes::contains)) {
                    result.add(entry.structure());
                }
            }
        }
        return result;
    }

    /**
     * One lattice cell the structure may claim, with the placement that owns it and the
     * distance from the command source, so cells can be visited nearest-first.
     */
    private record Node(ChunkPos chunk, RandomSpreadStructurePlacement placement, double distance) {}

    /**
     * Returns 1 only when a structure was placed. Every other outcome returns 0, including the
     * case where the structure already stands and a success message is sent.
     */
    private static int restore(CommandContext<CommandSourceStack> c, int radius, boolean force) {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        Identifier id = ResourceLocationArgument.getId(c, "id");
        Registry<Structure> registry = LevelOps.registry(level.registryAccess(), Registries.STRUCTURE);
        Optional<Structure> found = registry.getOptional(id);
        if (found.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "unknown", id.toString()));
            return 0;
        }
        Structure structure = found.get();
        Component name = name(id);
        if (!(structure instanceof SettledStructure)) {
            source.sendFailure(Component.translatable(KEY + "not_settled", name));
            return 0;
        }
        // A holder is needed to ask the generator state for the placements that can produce this
        // structure.
        Holder<Structure> holder = registry.wrapAsHolder(structure);

        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        List<RandomSpreadStructurePlacement> placements = new ArrayList<>();
        for (var placement : state.getPlacementsForStructure(holder)) {
            if (placement instanceof RandomSpreadStructurePlacement random) placements.add(random);
        }
        if (placements.isEmpty()) {
            // No random-spread placement in this dimension: nothing to position.
            source.sendFailure(Component.translatable(KEY + "elsewhere", name, level.dimension().identifier().toString()));
            return 0;
        }
        // Computed once before the search, because every visited cell is checked against the same
        // sibling set.
        Set<Structure> siblings = siblings(state, structure);

        // The clock starts before `nodes` builds and sorts the cell list, so that work counts
        // against `BUDGET_MS` too.
        long started = System.nanoTime();
        Vec3 from = source.getPosition();
        List<Node> nodes = nodes(placements, state.getLevelSeed(), from, radius);
        // The structure's own biome set is the filter handed to `Structures.start`.
        Predicate<Holder<Biome>> biomes = structure.biomes()::contains;
        int visited = 0;
        for (Node node : nodes) {
            // Checked before a node is visited. The failure therefore reports the rounded distance
            // of the first node that was not reached. With `NODES` at 4096, the 4097th node stops
            // the search with a count of 4096. If the list runs out first, the `none` message is
            // sent instead.
            if (visited >= NODES || millis(started) >= BUDGET_MS) {
                long spent = millis(started);
                // `visited` keeps changing, so a fixed copy is taken for the message.
                int done = visited;
                source.sendFailure(Component.translatable(KEY + "budget",
                        name, done, spent, (int) Math.round(node.distance()), radius));
                return 0;
            }
            // Counts every node tried, including those rejected by the checks below.
            visited++;
            int x = Chunks.x(node.chunk()), z = Chunks.z(node.chunk());
            // The placement's own test for whether this cell's chunk can hold a structure for the
            // world's generator state; if it fails, the next-nearest node is tried.
            if (!node.placement().isStructureChunk(state, x, z)) continue;
            // If no valid start can be built at this chunk with the structure's biome filter, the
            // search moves on.
            var start = Structures.start(level, holder, node.chunk(), biomes);
            if (!start.isValid()) continue;
            // Fetches the start chunk as a LevelChunk, so its recorded starts can be read.
            LevelChunk start_chunk = level.getChunk(x, z);

            StructureStart existing = start_chunk.getStartForStructure(structure);
            // With `force`, an existing start is overwritten in place, and the success message
            // then uses the `replaced` key.
            if (existing != null && existing.isValid() && !force) {
                // Already present: report where it stands instead of placing it again.
                BoundingBox box = existing.getBoundingBox();
                // A fixed copy is taken because the message lambda cannot capture `visited`, which
                // keeps changing.
                int done = visited;
                source.sendSuccess(() -> Component.translatable(KEY + "stands", name,
                        box.getCenter().getX(), box.getCenter().getZ(), done, millis(started)), false);
                return 0;
            }
            // This runs after the existing-start check, so `force` never overrides a sibling's
            // claim on the chunk.
            if (takenBySibling(start_chunk, siblings)) {
                // Another structure of the same set starts here; leave it alone.
                continue;
            }

            place(level, structure, start, start_chunk);
            BoundingBox box = start.getBoundingBox();
            int bx = box.getCenter().getX(), bz = box.getCenter().getZ();
            // The height is read after placement, so it reflects the top of the new pieces at the
            // centre of the bounding box.
            int by = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            int done = visited;
            long ms = millis(started);
            boolean replaced = existing != null && existing.isValid();
            // Unlike the `stands` report, this message is also broadcast to other operators.
            source.sendSuccess(() -> Component.translatable(KEY + (replaced ? "replaced" : "placed"),
                    name, bx, by, bz, x, z, done, ms), true);
            ModCommon.LOGGER.info("Structure restore: {} placed {} in {} at {} {} {} (start chunk {} {}, {} nodes, {} ms{})",
                    source.getTextName(), id, level.dimension().identifier(), bx, by, bz, x, z, done, ms,
                    replaced ? ", over the old start" : "");
            return 1;
        }
        // Every cell within the radius was tried without a placement and without reaching either
        // limit.
        source.sendFailure(Component.translatable(KEY + "none", name, radius, visited, millis(started)));
        return 0;
    }

    /**
     * Records the start in its origin chunk, adds a reference to it in every chunk its
     * bounds overlap, registers it with the structure manager and places its pieces chunk
     * by chunk.
     */
    private static void place(ServerLevel level, Structure structure, StructureStart start, LevelChunk origin) {
        // Chunk columns covered by the start's bounding box, found by converting block coordinates
        // to chunk coordinates. For example, X from -5 to 40 gives chunks -1 to 2, which is four
        // columns.
        BoundingBox bounds = start.getBoundingBox();
        List<ChunkPos> positions = ChunkPos.rangeClosed(
                new ChunkPos(SectionPos.blockToSectionCoord(bounds.minX()), SectionPos.blockToSectionCoord(bounds.minZ())),
                new ChunkPos(SectionPos.blockToSectionCoord(bounds.maxX()), SectionPos.blockToSectionCoord(bounds.maxZ())))
                .toList();
        // Every covered chunk is fetched before any structure state is written.
        List<LevelChunk> holders = new ArrayList<>(positions.size());
        for (ChunkPos position : positions) holders.add(level.getChunk(Chunks.x(position), Chunks.z(position)));

        // The origin chunk holds the start. All covered chunks, the origin included, point back to
        // it through the packed origin position.
        origin.setStartForStructure(structure, start);
        long anchor = Chunks.pack(origin.getPos());
        for (LevelChunk chunk : holders) chunk.addReferenceForStructure(structure, anchor);
        // Also registered with the level's structure manager, before the pieces are placed.
        level.structureManager().addReference(start);

        // Place one chunk-wide slice of the start per covered chunk.
        int minY = Levels.minY(level), maxY = Levels.maxY(level) + 1;
        for (ChunkPos position : positions) {
            // Each call places only the parts of the pieces inside one column's box, so the loop
            // covers the whole structure one column at a time.
            start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(),
                    level.getRandom(), new BoundingBox(position.getMinBlockX(), minY, position.getMinBlockZ(),
                            position.getMaxBlockX(), maxY, position.getMaxBlockZ()), position);
        }
    }

    /** The other structures of the placement sets this one belongs to. */
    private static Set<Structure> siblings(ChunkGeneratorStructureState state, Structure structure) {
        Set<Structure> result = new HashSet<>();
        for (var setHolder : state.possibleStructureSets()) {
            List<StructureSet.StructureSelectionEntry> entries = setHolder.value().structures();
            // Structures are matched by identity. Every set that lists the structure adds all of
            // its entries, so a structure in several sets gets the union of their members.
            if (entries.stream().anyMatch(entry -> entry.structure().value() == structure)) {
                entries.forEach(entry -> result.add(entry.structure().value()));
            }
        }
        // The structure itself is removed, so only other members remain. If no set lists it, the
        // result is empty.
        result.remove(structure);
        return result;
    }

    /**
     * Returns true at the first sibling with a valid start in the chunk; with an empty sibling
     * set, it returns false.
     */
    private static boolean takenBySibling(LevelChunk chunk, Set<Structure> siblings) {
        for (Structure sibling : siblings) {
            StructureStart start = chunk.getStartForStructure(sibling);
            if (start != null && start.isValid()) return true;
        }
        return false;
    }

    /** All valid lattice cells of the given placements within the radius, nearest-first. */
    private static List<Node> nodes(List<RandomSpreadStructurePlacement> placements, long seed, Vec3 from, int radius) {
        // Converts the source's floored block position to chunk coordinates.
        int centerX = SectionPos.blockToSectionCoord((int) Math.floor(from.x));
        int centerZ = SectionPos.blockToSectionCoord((int) Math.floor(from.z));
        // The search reach in chunks, plus one for margin. For example, a radius of 3072 gives 192
        // + 1 = 193.
        int reach = SectionPos.blockToSectionCoord(radius) + 1;
        List<Node> result = new ArrayList<>();
        for (RandomSpreadStructurePlacement placement : placements) {
            int spacing = placement.spacing();
            // Range of cell indices covering the reach. With a spacing of 32 and a centre chunk of
            // 0, this runs from floorDiv(-193, 32) = -7 to floorDiv(193, 32) = 6.
            for (int cellX = Math.floorDiv(centerX - reach, spacing), cellMaxX = Math.floorDiv(centerX + reach, spacing);
                 cellX <= cellMaxX; cellX++) {
                for (int cellZ = Math.floorDiv(centerZ - reach, spacing), cellMaxZ = Math.floorDiv(centerZ + reach, spacing);
                     cellZ <= cellMaxZ; cellZ++) {
                    // Each cell is identified by the chunk at its corner; the placement turns it,
                    // with the seed, into the one chunk that cell may use.
                    ChunkPos chunk = placement.getPotentialStructureChunk(seed, cellX * spacing, cellZ * spacing);
                    if (!LevelOps.validChunk(Chunks.x(chunk), Chunks.z(chunk))) continue;
                    // Distance is measured from the exact source position to the middle block of
                    // the chunk.
                    double dx = chunk.getMiddleBlockX() - from.x, dz = chunk.getMiddleBlockZ() - from.z;
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // Only cells inside the circular radius are kept; the corners of the square
                    // cell range are dropped.
                    if (distance <= radius) result.add(new Node(chunk, placement, distance));
                }
            }
        }
        // Sorted nearest first. The sort is stable, so cells at equal distance keep the order of
        // their placements.
        result.sort(Comparator.comparingDouble(Node::distance));
        return result;
    }

    /**
     * An id `ns:path` gives the key `structure.ns.path.name`; when that key has no translation,
     * the id string itself is shown.
     */
    private static Component name(Identifier id) {
        return Component.translatableWithFallback("structure." + id.getNamespace() + "." + id.getPath() + ".name",
                id.toString());
    }

    /**
     * Integer division truncates, so 2,500,000 ns elapsed reports as 2 ms.
     */
    private static long millis(long started) {
        return (System.nanoTime() - started) / 1_000_000;
    }
}
