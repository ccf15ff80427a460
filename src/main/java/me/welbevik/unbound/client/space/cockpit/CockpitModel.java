/*
 * Loads a cockpit mesh from a JSON resource on the classpath and turns it into world-scaled data
 * ready to draw: textured quads built from posed boxes, plus bones, gauges, glass panes, a seat
 * point and a panel light. The static of method is the entry point and caches one result per form.
 * The constructor parses the JSON in a fixed order because later steps read fields set by earlier
 * ones. Every position goes through the same mapping: model units are multiplied by cell and x and
 * z are negated, so quads, gauges, panes, the seat and bone pivots all share one space.
 */
package me.welbevik.unbound.client.space.cockpit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class CockpitModel {

    /**
     * One four-cornered face: at holds x, y, z and uv holds u, v for each corner in the same
     * corner order. n is the face normal and c is the mean of the corners, both in world space;
     * backlight is the panel-light share computed once at load.
     */
    public static final class Quad {
        public final float[] at = new float[12];
        public final float[] uv = new float[8];
        public float nx, ny, nz;
        public float cx, cy, cz;
        public int level;
        public boolean outside;
        public boolean glow;
        public int bone;
        public float backlight;
    }

    public record Bone(String name, Vector3f pivot) {}

    public record Gauge(String kind, String id, Vector3f at, Vector3f right, Vector3f up, Vector3f normal, float radius, float w, float h,
                        String style, float n, float sag) {}

    public record Pane(String name, Vector3f[] corners) {}

    /**
     * Keeps one entry per requested form, including empty ones for missing or broken files, so a
     * failed load is not retried.
     */
    private static final Map<String, Optional<CockpitModel>> CACHE = new HashMap<>();

    public final String form;
    public final float cell;
    public final List<String> outside;
    public final Identifier texture;
    public final Identifier glowTexture;
    public final Quad[] quads;
    public final Bone[] bones;
    public final Gauge[] gauges;
    public final Pane[] panes;
    public final float whiteU, whiteV;
    public final int glass;
    public final String family;
    public final @Nullable Vector3f seat;

    /**
     * Stays at the origin, with panelReach 0.5, when no light is named panel; if several lights
     * have that name, the last one wins.
     */
    public final Vector3f panel = new Vector3f();
    public float panelReach = 0.5f;

    private CockpitModel(String form, JsonObject json) {
        this.form = form;
        float unit = json.get("unit").getAsFloat();
        // Size of one model unit in world units; for example, scale 1 with unit 16 gives 0.0625,
        // so a 16-unit edge becomes 1.0.
        this.cell = json.get("scale").getAsFloat() / unit;

        List<String> outside = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("outside")) outside.add(element.getAsString());
        this.outside = List.copyOf(outside);
        this.texture = ModCommon.id("textures/ship/cockpit/" + form + ".png");
        this.glowTexture = ModCommon.id("textures/ship/cockpit/" + form + "_glowmask.png");
        float atlas = json.get("texture").getAsFloat();
        JsonArray white = json.getAsJsonArray("white");
        // JSON texture coordinates are in texels, so dividing by the atlas size gives 0..1 UVs;
        // for example, texel 8 in a 64 atlas becomes 0.125.
        this.whiteU = white.get(0).getAsFloat() / atlas;
        this.whiteV = white.get(1).getAsFloat() / atlas;
        this.glass = json.has("glass") ? json.get("glass").getAsInt() : 0x7fb8e0;
        this.family = json.has("family") ? json.get("family").getAsString() : "space";

        if (json.has("seat")) {
            JsonArray s = json.getAsJsonArray("seat");
            this.seat = point(s);
        } else this.seat = null;

        List<Bone> bones = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("bones")) {
            JsonObject b = element.getAsJsonObject();
            bones.add(new Bone(b.get("name").getAsString(), point(b.getAsJsonArray("pivot"))));
        }
        this.bones = bones.toArray(Bone[]::new);

        // Lights must be read before the cubes, because backlight, called for each quad below,
        // reads panel and panelReach.
        for (JsonElement element : json.getAsJsonArray("lights")) {
            JsonObject light = element.getAsJsonObject();
            if (light.get("name").getAsString().equals("panel")) {
                panel.set(point(light.getAsJsonArray("at")));
                panelReach = light.get("reach").getAsFloat() * cell;
            }
        }

        // Each frame holds 12 floats: a row-major 3x3 matrix in indices 0..8 and a translation in
        // 9..11, which is how face applies them.
        List<float[]> poses = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("frames")) {
            JsonArray f = element.getAsJsonArray();
            float[] m = new float[12];
            for (int i = 0; i < 12; i++) m[i] = f.get(i).getAsFloat();
            poses.add(m);
        }

        List<Quad> quads = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("cubes")) {
            JsonObject c = element.getAsJsonObject();
            // A frame index out of range throws, and load turns that into an empty result.
            float[] pose = poses.get(c.get("f").getAsInt());
            JsonArray a = c.getAsJsonArray("a");
            // Box order is min x, min y, min z, max x, max y, max z, matching the corner tables
            // and the side normals in face.
            float[] box = new float[6];
            for (int i = 0; i < 6; i++) box[i] = a.get(i).getAsFloat();
            for (JsonElement face : c.getAsJsonArray("q")) {
                JsonArray q = face.getAsJsonArray();
                // Each face entry holds a side letter, then u, v, width and height in texels, then
                // a glow flag.
                Quad quad = face(q.get(0).getAsString().charAt(0), box, pose,
                        q.get(1).getAsFloat() / atlas, q.get(2).getAsFloat() / atlas,
                        q.get(3).getAsFloat() / atlas, q.get(4).getAsFloat() / atlas);
                quad.glow = q.get(5).getAsInt() != 0;
                quad.level = c.get("l").getAsInt();
                // outside must be set before backlight runs, since backlight returns 0 for outside
                // quads.
                quad.outside = c.get("o").getAsInt() != 0;
                quad.bone = c.get("b").getAsInt();
                quad.backlight = backlight(quad);
                quads.add(quad);
            }
        }
        this.quads = quads.toArray(Quad[]::new);

        List<Gauge> gauges = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("gauges")) {
            JsonObject g = element.getAsJsonObject();
            Vector3f right = direction(g.getAsJsonArray("right"));
            Vector3f up = direction(g.getAsJsonArray("up"));
            // The copy keeps cross from overwriting right; the normal comes from the unscaled unit
            // vectors, while right and up are then scaled in place by cell.
            Vector3f normal = new Vector3f(right).cross(up).normalize();
            gauges.add(new Gauge(g.get("kind").getAsString(), g.get("id").getAsString(), point(g.getAsJsonArray("at")),
                    right.mul(cell), up.mul(cell), normal,
                    num(g, "radius"), num(g, "w"), num(g, "h"),
                    g.has("style") ? g.get("style").getAsString() : "",
                    num(g, "n"), num(g, "sag")));
        }
        this.gauges = gauges.toArray(Gauge[]::new);

        List<Pane> panes = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("panes")) {
            JsonObject pane = element.getAsJsonObject();
            JsonArray corners = pane.getAsJsonArray("corners");
            Vector3f[] c = new Vector3f[4];
            for (int i = 0; i < 4; i++) c[i] = point(corners.get(i).getAsJsonArray());
            panes.add(new Pane(pane.get("name").getAsString(), c));
        }
        this.panes = panes.toArray(Pane[]::new);
    }

    private static float num(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsFloat() : 0f;
    }

    // Model space is mirrored on x and z relative to the world.
    private Vector3f point(JsonArray a) {
        return new Vector3f(-a.get(0).getAsFloat() * cell, a.get(1).getAsFloat() * cell, -a.get(2).getAsFloat() * cell);
    }

    /**
     * Uses the same mirroring as point but without cell scaling, and normalizes, because these are
     * directions.
     */
    private static Vector3f direction(JsonArray a) {
        return new Vector3f(-a.get(0).getAsFloat(), a.get(1).getAsFloat(), -a.get(2).getAsFloat()).normalize();
    }

    /**
     * Each row picks the box indices for x, y and z of one corner, and the four rows of a side go
     * round the face in the order the uv arrays in face expect.
     */
    private static final int[][] WEST = {{0, 4, 5}, {0, 4, 2}, {0, 1, 2}, {0, 1, 5}};
    private static final int[][] EAST = {{3, 4, 2}, {3, 4, 5}, {3, 1, 5}, {3, 1, 2}};
    private static final int[][] NORTH = {{0, 4, 2}, {3, 4, 2}, {3, 1, 2}, {0, 1, 2}};
    private static final int[][] SOUTH = {{3, 4, 5}, {0, 4, 5}, {0, 1, 5}, {3, 1, 5}};
    private static final int[][] UP = {{0, 4, 5}, {3, 4, 5}, {3, 4, 2}, {0, 4, 2}};
    private static final int[][] DOWN = {{0, 1, 2}, {3, 1, 2}, {3, 1, 5}, {0, 1, 5}};

    /**
     * The side letter picks a corner table and a local outward normal. Each corner is transformed
     * by the frame (3x3, then translation), then mirrored and scaled like point. Corners 0..3 get
     * UVs (u+du, v), (u, v), (u, v+dv), (u+du, v+dv). Any letter other than w, e, n, s or u gives
     * the down side.
     */
    private Quad face(char side, float[] box, float[] m, float u, float v, float du, float dv) {
        int[][] corners;
        float lx = 0, ly = 0, lz = 0;
        switch (side) {
            case 'w' -> { corners = WEST; lx = -1; }
            case 'e' -> { corners = EAST; lx = 1; }
            case 'n' -> { corners = NORTH; lz = -1; }
            case 's' -> { corners = SOUTH; lz = 1; }
            case 'u' -> { corners = UP; ly = 1; }
            default -> { corners = DOWN; ly = -1; }
        }

        Quad quad = new Quad();
        float[] us = {u + du, u, u, u + du};
        float[] vs = {v, v, v + dv, v + dv};
        for (int i = 0; i < 4; i++) {
            float bx = box[corners[i][0]];
            float by = box[corners[i][1]];
            float bz = box[corners[i][2]];
            float wx = m[0] * bx + m[1] * by + m[2] * bz + m[9];
            float wy = m[3] * bx + m[4] * by + m[5] * bz + m[10];
            float wz = m[6] * bx + m[7] * by + m[8] * bz + m[11];
            quad.at[i * 3] = -wx * cell;
            quad.at[i * 3 + 1] = wy * cell;
            quad.at[i * 3 + 2] = -wz * cell;
            quad.uv[i * 2] = us[i];
            quad.uv[i * 2 + 1] = vs[i];
            quad.cx += quad.at[i * 3] * 0.25f;
            quad.cy += quad.at[i * 3 + 1] * 0.25f;
            quad.cz += quad.at[i * 3 + 2] * 0.25f;
        }

        // The normal uses only the 3x3 part, because it is a direction; it is mirrored but not
        // scaled by cell.
        float nx = m[0] * lx + m[1] * ly + m[2] * lz;
        float ny = m[3] * lx + m[4] * ly + m[5] * lz;
        float nz = m[6] * lx + m[7] * ly + m[8] * lz;
        quad.nx = -nx;
        quad.ny = ny;
        quad.nz = -nz;
        return quad;
    }

    /**
     * Returns 0 for outside quads and 1 when the centre sits on the panel. Otherwise the result is
     * max(0, 0.35 + 0.65 × facing) times a linear falloff that reaches 0 at panelReach. For
     * example, with reach 2 and distance 0.5 the falloff is 0.75: facing the panel gives 0.75,
     * side-on gives 0.2625 and facing away gives 0.
     */
    private float backlight(Quad quad) {
        if (quad.outside) return 0f;
        float dx = panel.x - quad.cx, dy = panel.y - quad.cy, dz = panel.z - quad.cz;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 1.0e-4f) return 1f;
        float facing = (dx * quad.nx + dy * quad.ny + dz * quad.nz) / distance;
        float fall = Math.max(0f, 1f - distance / panelReach);
        return Math.max(0f, 0.35f + 0.65f * facing) * fall;
    }

    /**
     * Linear scan that returns the index of the first bone with that name, or -1 if there is none.
     */
    public int bone(String name) {
        for (int i = 0; i < bones.length; i++) if (bones[i].name().equals(name)) return i;
        return -1;
    }

    public static @Nullable CockpitModel of(String form) {
        return CACHE.computeIfAbsent(form, CockpitModel::load).orElse(null);
    }

    /**
     * A missing resource gives an empty result without logging. Any exception during parsing, such
     * as an absent key or a short array, is logged and also gives an empty result; the try block
     * closes the stream either way.
     */
    private static Optional<CockpitModel> load(String form) {
        String path = "assets/unbound/cockpit/" + form + ".json";
        try (InputStream stream = CockpitModel.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) return Optional.empty();
            return Optional.of(new CockpitModel(form, JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cockpit of {} is broken: {}", form, e.toString());
            return Optional.empty();
        }
    }
}
