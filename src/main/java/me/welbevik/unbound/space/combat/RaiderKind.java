/*
 * Loads every raider kind once, when the class initializes, from a JSON catalogue on the classpath
 * and keeps them by id in load order. The static block turns each catalogue object into a record
 * through read, which calls points, point and mounts for the coordinate lists. Lookups go through
 * the two of methods and all. Block states are resolved only when palette is first called for a
 * kind, then cached per id and shared by every later caller.
 */
package me.welbevik.unbound.space.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One kind of raider out of the raiders catalogue, with the palette of its hull built lazily.
 *
 * <p>{@code cells} holds one byte per block, read from the catalogue's digits: {@code 0} for air
 * and {@code n} for the block at {@code blocks.get(n - 1)}. The index is
 * {@code (y * sizeZ + z) * sizeX + x}.
 */
public record RaiderKind(
        String id,
        String road,
        String cls,
        int colour,
        float hull,
        float speed,
        float orbit,
        float damage,
        int burst,
        int reload,
        float range,
        float aim,
        int scrap,
        int sizeX,
        int sizeY,
        int sizeZ,
        /** The block ids at palette positions 1 and up (position 0 is air). */
        List<String> blocks,
        byte[] cells,
        String charred,
        String salvage,
        List<Vec3> lights,
        List<Vec3> engines,
        List<Vec3> guns,
        List<Loot> loot,
        List<double[]> turrets,
        List<double[]> motors,
        @Nullable Vec3 hangar,
        @Nullable Vec3 prow,
        float shield,
        float torpedo,
        int torpedoEvery
) {

    /** An item dropped, with its count range and chance. */
    public record Loot(String item, int low, int high, float chance) {
    }

    /**
     * Insertion order is kept, so all lists kinds in catalogue order; a repeated id replaces the
     * earlier kind but keeps its first position.
     */
    private static final Map<String, RaiderKind> KINDS = new LinkedHashMap<>();
    /**
     * Concurrent because palette may be first asked for from more than one thread; each id gets
     * one array, computed once.
     */
    private static final Map<String, BlockState[]> PALETTES = new ConcurrentHashMap<>();

    static {
        final var path = "assets/unbound/raiders.json";
        // Any parse failure, including a missing required key, is logged and ends loading; kinds
        // read before the failure stay in KINDS and the rest are absent, so of may return null.
        try (var in = RaiderKind.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("no " + path);
            }
            final var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (final var it : root.getAsJsonArray("kinds")) {
                final var kind = read(it.getAsJsonObject());
                KINDS.put(kind.id, kind);
            }
        } catch (final IOException | RuntimeException e) {
            ModCommon.LOGGER.error("Raiders are not read from {}", path, e);
        }
    }

    /**
     * Lights, engines, guns, loot and the other keys read without a has check are required;
     * hangar, prow, shield, torpedo and torpedo_every default to null or zero.
     */
    private static RaiderKind read(final JsonObject json) {
        final var box = json.getAsJsonArray("size");
        final int sx = box.get(0).getAsInt(), sy = box.get(1).getAsInt(), sz = box.get(2).getAsInt();

        final List<String> palette = new ArrayList<>();
        for (final var it : json.getAsJsonArray("palette")) {
            palette.add(it.getAsString());
        }

        // A short cells string leaves the remaining cells as air, and extra characters past sizeX
        // * sizeY * sizeZ are ignored.
        final var rows = json.get("cells").getAsString();
        final var cells = new byte[sx * sy * sz];
        // Each character's digit value is clamped to 0..palette size, e.g. with two palette blocks
        // '3' becomes 2 and any character below '0' becomes 0, so parsed cells never reach the
        // charred slot at blocks.size() + 1.
        for (int i = 0; i < cells.length && i < rows.length(); i++) {
            cells[i] = (byte) Math.max(0, Math.min(palette.size(), rows.charAt(i) - '0'));
        }

        final List<Loot> loot = new ArrayList<>();
        for (final var it : json.getAsJsonArray("loot")) {
            final var row = it.getAsJsonArray();
            loot.add(new Loot(
                    row.get(0).getAsString(),
                    row.get(1).getAsInt(),
                    row.get(2).getAsInt(),
                    row.get(3).getAsFloat()));
        }

        // The colour string's first character is dropped and the rest read as hex, e.g. "#00ff00"
        // gives 65280.
        return new RaiderKind(
                json.get("id").getAsString(),
                json.get("road").getAsString(),
                json.get("class").getAsString(),
                Integer.parseInt(json.get("colour").getAsString().substring(1), 16),
                json.get("hull").getAsFloat(),
                json.get("speed").getAsFloat(),
                json.get("orbit").getAsFloat(),
                json.get("damage").getAsFloat(),
                json.get("burst").getAsInt(),
                json.get("reload").getAsInt(),
                json.get("range").getAsFloat(),
                json.get("aim").getAsFloat(),
                json.get("scrap").getAsInt(),
                sx, sy, sz,
                List.copyOf(palette),
                cells,
                json.get("charred").getAsString(),
                json.get("salvage").getAsString(),
                points(json, "lights"),
                points(json, "engines"),
                points(json, "guns"),
                List.copyOf(loot),
                mounts(json, "turrets"),
                mounts(json, "motors"),
                json.has("hangar") ? point(json.getAsJsonArray("hangar")) : null,
                json.has("prow") ? point(json.getAsJsonArray("prow")) : null,
                json.has("shield") ? json.get("shield").getAsFloat() : 0F,
                json.has("torpedo") ? json.get("torpedo").getAsFloat() : 0F,
                json.has("torpedo_every") ? json.get("torpedo_every").getAsInt() : 0);
    }

    /**
     * Each row must hold at least six numbers, only the first six are kept; without the key the
     * list is empty.
     */
    private static List<double[]> mounts(final JsonObject json, final String key) {
        final List<double[]> out = new ArrayList<>();
        if (json.has(key)) {
            for (final var it : json.getAsJsonArray(key)) {
                final var row = it.getAsJsonArray();
                final var value = new double[6];
                for (int i = 0; i < 6; i++) {
                    value[i] = row.get(i).getAsDouble();
                }
                out.add(value);
            }
        }
        return out;
    }

    private static Vec3 point(final JsonArray value) {
        return new Vec3(value.get(0).getAsDouble(), value.get(1).getAsDouble(), value.get(2).getAsDouble());
    }

    /**
     * Unlike mounts, the key must be present, and the result is an unmodifiable copy.
     */
    private static List<Vec3> points(final JsonObject json, final String key) {
        final List<Vec3> out = new ArrayList<>();
        for (final var it : json.getAsJsonArray(key)) {
            final var row = it.getAsJsonArray();
            out.add(new Vec3(row.get(0).getAsDouble(), row.get(1).getAsDouble(), row.get(2).getAsDouble()));
        }
        return List.copyOf(out);
    }

    public static @Nullable RaiderKind of(final String id) {
        return KINDS.get(id);
    }

    public static List<RaiderKind> all() {
        return List.copyOf(KINDS.values());
    }

    /**
     * Kinds are found by joining road and class with an underscore, so the catalogue id must
     * follow that form.
     */
    public static @Nullable RaiderKind of(final String road, final String cls) {
        return KINDS.get(road + "_" + cls);
    }

    /** Index 0 is air, position i+1 is {@code blocks.get(i)}, the last position is the charred block. */
    public BlockState[] palette() {
        // The array is shared, not copied, so callers must not write into it.
        return PALETTES.computeIfAbsent(id, it -> {
            // Two extra slots: air at index 0 and the charred block at the end.
            final var out = new BlockState[blocks.size() + 2];
            out[0] = Blocks.AIR.defaultBlockState();
            for (int i = 0; i < blocks.size(); i++) {
                out[i + 1] = block(blocks.get(i));
            }
            out[blocks.size() + 1] = block(charred);
            return out;
        });
    }

    /**
     * An id that cannot be parsed, or that resolves to air, becomes an iron block, so no non-zero
     * palette slot is ever air.
     */
    private static BlockState block(final String id) {
        final var key = Identifier.tryParse(id);
        final var found = key == null ? Blocks.IRON_BLOCK : BuiltInRegistries.BLOCK.getValue(key);
        return (found == Blocks.AIR ? Blocks.IRON_BLOCK : found).defaultBlockState();
    }

    /** Whether the block at palette position {@code index} is salvageable; positions past the list are. */
    public boolean salvage(final int index) {
        // Index 0 (air) is never salvageable; with a salvage string of length 3, index 4 and up
        // are, and index 2 is when character 1 is '1'.
        return index > 0 && (index > salvage.length() || salvage.charAt(index - 1) == '1');
    }

    /** The cell at block coordinates, or {@code 0} outside the hull. */
    public int cell(final int x, final int y, final int z) {
        // X varies fastest, then z, then y; for a 4 by 3 by 5 hull, cell(1, 2, 3) reads index (2 *
        // 5 + 3) * 4 + 1 = 53.
        return x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ
                ? 0 : cells[(y * sizeZ + z) * sizeX + x];
    }

    /** Half the diagonal of the hull's bounding box. */
    public double reach() {
        // For a 2 by 3 by 6 hull this is 0.5 * sqrt(4 + 9 + 36) = 3.5.
        return 0.5D * Math.sqrt(sizeX * sizeX + sizeY * sizeY + sizeZ * sizeZ);
    }
}
