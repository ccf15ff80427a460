package me.welbevik.unbound.space.station;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The detail of a station beyond its shell: air boxes, landing pads, named spots, lights, beams,
/// lanes and moving parts.
///
/// All layouts are read from `assets/unbound/stations.json`, one object per station id. Positions
/// are in the station's own coordinates and are turned through [Station#toWorld] before use.
///
/// ## The file
///
///   - `size` / `anchor` / `tile` / `tiles`: integer arrays and values describing the footprint.
///   - `reach` / `low` / `high`: numbers kept on the record.
///   - `air`: air boxes, as `[x1, y1, z1, x2, y2, z2]`.
///   - `pads`: landing circles, as `[x, y, z, radius]`.
///   - `spots`: named points, each `[x, y, z]`.
///   - `lights`: `[x, y, z, color, kind, size]`.
///   - `beams`: `[x, y, z, dx, dy, dz, color, kind, length, width]`; a zero direction points up.
///   - `lanes`: paths, each a list of `[x, y, z]` points.
///   - `rotors`: moving parts, each with `name`, `pivot`, `axis`, `period` (seconds per turn),
///     `size`, `palette`, `cells`, `hull` and an optional `scale`.
///   - `hull`: `cell`, `glow`, `colors` and `cells`.
///   - `craft`: optional, a rotor object.
public record StationLayout(
        int[] size,
        int[] anchor,
        int tile,
        List<int[]> tiles,
        double reach,
        double low,
        double high,
        List<AABB> air,
        List<Pad> pads,
        Map<String, Vec3> spots,
        List<Light> lights,
        List<Beam> beams,
        List<List<Vec3>> lanes,
        List<Rotor> rotors,
        Hull hull,
        @Nullable Rotor craft) {
    /// A landing circle.
    public record Pad(Vec3 center, int radius) {}

    public record Light(Vec3 pos, int color, int kind, float size) {}

    /// A standing beam; `direction` is normalised.
    public record Beam(Vec3 pos, Vec3 direction, int color, int kind, float length, float width) {}

    /// A part that turns about `pivot` on `axis`.
    public record Rotor(String name, Vec3 pivot, char axis, double period, int[] size, List<String> palette, int[] cells, Hull hull, float scale) {
        /// The part's angle in radians after `tick` ticks, one full turn every `period` seconds.
        public double angle(double tick) {
            // Ticks run at 20 per second. With a period of 4, tick 40 is two seconds, which is
            // half a turn, so the angle is π.
            return tick / 20.0 / period * Math.PI * 2;
        }
    }

    public record Hull(int cell, int glow, int[] colors, int[] cells) {}

    /**
     * This is filled once by all() and kept from then on. It is null only until the first lookup.
     */
    private static @Nullable Map<String, StationLayout> all;

    /**
     * Goes through all(), so the first call reads the file.
     */
    public static @Nullable StationLayout of(String id) {
        return all().get(id);
    }

    /// Installs the layout for `id`, or removes it when `layout` is `null`.
    public static synchronized void put(String id, @Nullable StationLayout layout) {
        // The file is loaded before the change is applied, so a later lookup never overwrites what
        // was put here.
        var all = all();

        if (layout == null) {
            all.remove(id);
        } else {
            all.put(id, layout);
        }
    }

    /**
     * The result is cached even when the file is missing or reading fails, so the load is never
     * retried. A failure stops at the station being read: stations before it keep their layouts,
     * while that one and the rest get none.
     */
    private static synchronized Map<String, StationLayout> all() {
        if (all != null) {
            return all;
        }

        var out = new LinkedHashMap<String, StationLayout>();
        var path = "assets/unbound/stations.json";

        try (var stream = StationLayout.class.getClassLoader().getResourceAsStream(path)) {
            if (stream != null) {
                var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();

                // Layouts keep the file's order of station ids.
                for (var station : root.entrySet()) {
                    out.put(station.getKey(), read(station.getValue().getAsJsonObject()));
                }
            }
            // A missing file leaves every station without a layout.
        } catch (Exception e) {
            ModCommon.LOGGER.error("Stations could not be read from {}", path, e);
        }

        return all = out;
    }

    /**
     * Every key is required except `craft` and a rotor's `scale`. A missing array or object makes
     * the getAs call return null and the loop or read then throws. That ends the whole load in
     * all().
     */
    private static StationLayout read(JsonObject root) {
        var tiles = new ArrayList<int[]>();

        for (var tile : root.getAsJsonArray("tiles")) {
            tiles.add(ints(tile.getAsJsonArray()));
        }

        var air = new ArrayList<AABB>();

        for (var box : root.getAsJsonArray("air")) {
            var values = box.getAsJsonArray();

            // AABB sorts each axis, so a box's two corners may be listed in either order.
            air.add(new AABB(
                    values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble(),
                    values.get(3).getAsDouble(), values.get(4).getAsDouble(), values.get(5).getAsDouble()
            ));
        }

        var pads = new ArrayList<Pad>();

        for (var pad : root.getAsJsonArray("pads")) {
            var values = pad.getAsJsonArray();

            pads.add(new Pad(vec(values, 0), values.get(3).getAsInt()));
        }

        var spots = new LinkedHashMap<String, Vec3>();

        for (var spot : root.getAsJsonObject("spots").entrySet()) {
            spots.put(spot.getKey(), vec(spot.getValue().getAsJsonArray(), 0));
        }

        var lights = new ArrayList<Light>();

        for (var light : root.getAsJsonArray("lights")) {
            var values = light.getAsJsonArray();

            lights.add(new Light(
                    vec(values, 0), values.get(3).getAsInt(), values.get(4).getAsInt(), values.get(5).getAsFloat()
            ));
        }

        var beams = new ArrayList<Beam>();

        for (var beam : root.getAsJsonArray("beams")) {
            var values = beam.getAsJsonArray();
            // A squared length under 1.0E-6, meaning a length under 0.001, counts as zero and
            // points the beam straight up. A direction of [0, 2, 0] also ends up as (0, 1, 0).
            var direction = vec(values, 3);

            beams.add(new Beam(
                    vec(values, 0),
                    direction.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : direction.normalize(),
                    values.get(6).getAsInt(), values.get(7).getAsInt(),
                    values.get(8).getAsFloat(), values.get(9).getAsFloat()
            ));
        }

        var lanes = new ArrayList<List<Vec3>>();

        for (var lane : root.getAsJsonArray("lanes")) {
            var out = new ArrayList<Vec3>();

            for (var point : lane.getAsJsonArray()) {
                out.add(vec(point.getAsJsonArray(), 0));
            }

            lanes.add(out);
        }

        var rotors = new ArrayList<Rotor>();

        for (var rotor : root.getAsJsonArray("rotors")) {
            rotors.add(rotor(rotor.getAsJsonObject()));
        }

        // `craft` is null when the key is absent or holds anything other than a JSON object, such
        // as a JSON null.
        return new StationLayout(
                ints(root.getAsJsonArray("size")),
                ints(root.getAsJsonArray("anchor")),
                root.get("tile").getAsInt(),
                tiles,
                root.get("reach").getAsDouble(),
                root.get("low").getAsDouble(),
                root.get("high").getAsDouble(),
                air,
                pads,
                spots,
                lights,
                beams,
                lanes,
                rotors,
                hull(root.getAsJsonObject("hull")),
                root.has("craft") && root.get("craft").isJsonObject() ? rotor(root.getAsJsonObject("craft")) : null
        );
    }

    private static Rotor rotor(JsonObject rotor) {
        var palette = new ArrayList<String>();

        for (var line : rotor.getAsJsonArray("palette")) {
            palette.add(line.getAsString());
        }

        // Only the first character of `axis` is kept, and an empty string throws, which ends the
        // load. `scale` defaults to 1 when absent.
        return new Rotor(
                rotor.get("name").getAsString(),
                vec(rotor.getAsJsonArray("pivot"), 0),
                rotor.get("axis").getAsString().charAt(0),
                rotor.get("period").getAsDouble(),
                ints(rotor.getAsJsonArray("size")),
                palette,
                ints(rotor.getAsJsonArray("cells")),
                hull(rotor.getAsJsonObject("hull")),
                rotor.has("scale") ? rotor.get("scale").getAsFloat() : 1.0f
        );
    }

    private static Hull hull(JsonObject hull) {
        return new Hull(
                hull.get("cell").getAsInt(),
                hull.get("glow").getAsInt(),
                ints(hull.getAsJsonArray("colors")),
                ints(hull.getAsJsonArray("cells"))
        );
    }

    private static int[] ints(JsonArray array) {
        var out = new int[array.size()];

        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsInt();
        }

        return out;
    }

    /**
     * Reads the three values starting at `from`. A pad's centre is read from index 0, and a beam's
     * direction from index 3.
     */
    private static Vec3 vec(JsonArray array, int from) {
        return new Vec3(array.get(from).getAsDouble(), array.get(from + 1).getAsDouble(), array.get(from + 2).getAsDouble());
    }

    /// A named spot, or the origin when there is none by that name.
    public Vec3 spot(String name) {
        // A spot that really is at the origin can't be told apart from a missing one.
        return spots.getOrDefault(name, Vec3.ZERO);
    }
}
