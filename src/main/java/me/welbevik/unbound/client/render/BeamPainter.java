/*
 * Builds the geometry for boss beams and queues it for drawing, one mesh per render type.
 * Batch.add takes a beam state and lays its path relative to the beam start. It then sets nodes
 * along the path and turns each node to face the camera. From these it emits ribbons, flares,
 * rings, embers and fan ribbons as vertices into Mesh objects. Batch.submit hands each non-empty
 * Mesh to the collector, and Mesh.render writes the stored vertices through the pose. The working
 * arrays and vectors in Batch are shared between steps, so each step relies on the one before it
 * having filled them: measure, then nodes, then facings, then ribbon.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.mixin.client.RenderTypeInvoker;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Builds boss beams out of camera-facing quad ribbons, flares, rings and embers,
 * collected into one mesh per render type.
 */
public final class BeamPainter {

    private BeamPainter() {}

    // Double-sided entity-shader pipelines. GLOW blends additively; BODY and SHADE are
    // translucent, and only BODY writes depth.
    private static final RenderPipeline GLOW = pipeline("boss_beam_glow", BlendFunction.LIGHTNING, false);
    private static final RenderPipeline BODY = pipeline("boss_beam_body", BlendFunction.TRANSLUCENT, true);
    private static final RenderPipeline SHADE = pipeline("boss_beam_shade", BlendFunction.TRANSLUCENT, false);
    /**
     * Layering transform used by the over variant of additive types. It applies the projection's
     * layering shift with a fixed factor of 2.5.
     */
    private static final LayeringTransform OVER = new LayeringTransform("unbound_beam_over",
            matrix -> RenderSystem.getProjectionType().applyLayeringTransform(matrix, 2.5F));
    /**
     * Render types are cached per texture, in one map per variant. computeIfAbsent builds each
     * texture's type once and returns the same instance afterwards, which lets Batch.mesh match
     * meshes by identity.
     */
    private static final Map<Identifier, RenderType> GLOWS = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> OVERS = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> BODIES = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> SHADES = new ConcurrentHashMap<>();

    /**
     * Every pipeline uses the entity shaders with a 0.1 alpha cutout, quad topology and culling
     * off. The depth test is GREATER_THAN_OR_EQUAL, and the flag decides whether depth is written.
     */
    private static RenderPipeline pipeline(String name, BlendFunction blend, boolean depth) {
        return RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withLocation(ModCommon.id("pipeline/" + name))
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                // Full-bright, without overlay or directional lighting.
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depth))
                .withCull(false)
                .build();
    }

    private static final int MOST = 320;        // most nodes laid along one path
    private static final float CHARGE = 12f;    // charge ticks until the charge flares reach full size
    private static final float LONG = 24f;      // arc length after which node spacing starts to widen

    /**
     * Public access to the additive, layered variant that flares, rings and embers also use.
     */
    public static RenderType glowOver(Identifier texture) {
        return type(texture, BeamStyles.Blend.ADD, true);
    }

    /**
     * Picks the map by blend mode. ADD with depth false gives the plain glow type, and ADD with
     * depth true gives the OVERS type. SHADE ignores the flag, and every other blend, such as
     * ALPHA, falls through to the body type. Ribbons pass layer.over() as the flag, while flares,
     * rings and embers always pass true.
     */
    private static RenderType type(Identifier texture, BeamStyles.Blend blend, boolean depth) {
        if (blend == BeamStyles.Blend.ADD && !depth)
            return GLOWS.computeIfAbsent(texture, t -> RenderTypeInvoker.unbound$create("unbound_beam_glow",
                    RenderSetup.builder(GLOW).setOitPipelines(RenderPipelines.OIT_ENERGY_SWIRL)
                            .withTexture("Sampler0", t).createRenderSetup()));
        // Additive, shifted by the OVER layering transform.
        if (blend == BeamStyles.Blend.ADD)
            return OVERS.computeIfAbsent(texture, t -> RenderTypeInvoker.unbound$create("unbound_beam_over",
                    RenderSetup.builder(GLOW).setOitPipelines(RenderPipelines.OIT_ENERGY_SWIRL)
                            .withTexture("Sampler0", t).setLayeringTransform(OVER).createRenderSetup()));
        // Only SHADE is checked by name here, so any other non-ADD blend ends up in BODIES.
        if (blend == BeamStyles.Blend.SHADE)
            return SHADES.computeIfAbsent(texture, t -> RenderTypeInvoker.unbound$create("unbound_beam_shade",
                    RenderSetup.builder(SHADE).setOitPipelines(RenderPipelines.OIT_EYES)
                            .withTexture("Sampler0", t).createRenderSetup()));
        // Body types also apply the view-offset layering and sort on upload, because they are the
        // only translucent types that write depth.
        return BODIES.computeIfAbsent(texture, t -> RenderTypeInvoker.unbound$create("unbound_beam_body",
                RenderSetup.builder(BODY).setOitPipelines(RenderPipelines.OIT_EYES)
                        .withTexture("Sampler0", t).setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                        .sortOnUpload().createRenderSetup()));
    }

    /**
     * Convenience path for a single beam. It uses a fresh Batch with a zero origin, so vertices
     * stay relative to the beam start.
     */
    public static void paint(BossBeamRenderer.State beam, PoseStack pose, SubmitNodeCollector sink,
                             CameraRenderState camera) {
        Batch batch = new Batch();
        batch.add(beam, camera, 0f, 0f, 0f);
        batch.submit(pose, sink);
    }

    /**
     * Scratch state and per-render-type meshes for one or more beams; {@link #submit} emits
     * one custom geometry node per non-empty mesh.
     */
    public static final class Batch {
        /**
         * Floats per node in the nodes array: 0–2 position, 3–5 tangent, 6 arc length, 7–9 side
         * vector, 10 view distance.
         */
        private static final int NODE = 11;

        /**
         * Meshes persist across add calls, so several beams that share a render type fill one
         * mesh.
         */
        private final List<Mesh> meshes = new ArrayList<>(8);
        // Eleven floats per node: position, tangent, arc length, side vector, view distance.
        private float[] nodes = new float[528];
        // Two edge points per node.
        private float[] edges = new float[288];
        /**
         * One packed alpha per node. The initial sizes of nodes (528 = 48 × 11), edges (288 = 48 ×
         * 6) and alphas all fit 48 nodes.
         */
        private int[] alphas = new int[48];
        /**
         * Number of nodes currently laid. nodes() resets it, and facings and ribbon read only this
         * many.
         */
        private int count;
        /**
         * Offset added to every emitted vertex in vertex(). It is set anew on each add.
         */
        private float originX;
        private float originY;
        private float originZ;

        /**
         * Camera position relative to the beam start. Every distance test and facing computation
         * measures against it.
         */
        private final Vector3f cam = new Vector3f();
        private final Quaternionf facing = new Quaternionf();
        private final Vector3f spot = new Vector3f();
        private final Vector3f dir = new Vector3f();
        private final Vector3f side = new Vector3f();
        private final Vector3f other = new Vector3f();
        private final Vector3f toCam = new Vector3f();
        private final Vector3f right = new Vector3f();
        private final Vector3f up = new Vector3f();
        private final Vector3f first = new Vector3f();
        private final Vector3f second = new Vector3f();
        /**
         * Four corner points of the current flare or ring quad, three floats each. flare and rings
         * fill them, and quad reads them.
         */
        private final float[] corners = new float[12];
        /**
         * Four floats per path segment: unit direction, then length. measure fills them, and nodes
         * and pointAt read them.
         */
        private float[] segments = new float[32];
        /**
         * 48-bit state of the private generator used by embers.
         */
        private long seed;

        /**
         * True when no mesh holds a vertex, so submit would queue nothing.
         */
        public boolean isEmpty() {
            for (Mesh mesh : meshes)
                if (mesh.count > 0)
                    return false;
            return true;
        }

        /**
         * Empty meshes are skipped, so a type that was looked up but got every vertex faded to
         * zero alpha costs no draw.
         */
        public void submit(PoseStack pose, SubmitNodeCollector sink) {
            for (Mesh mesh : meshes)
                if (mesh.count > 0)
                    sink.submitCustomGeometry(pose, mesh.type, mesh);
        }

        /**
         * Linear search from the newest mesh, by reference equality on the cached RenderType. On a
         * miss, a new mesh is appended.
         */
        private Mesh mesh(RenderType type) {
            for (int i = meshes.size() - 1; i >= 0; i--)
                if (meshes.get(i).type == type)
                    return meshes.get(i);
            Mesh mesh = new Mesh(type);
            meshes.add(mesh);
            return mesh;
        }

        public void add(BossBeamRenderer.State beam, CameraRenderState camera,
                        float originX, float originY, float originZ) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            BeamStyles.Style s = beam.style;
            // The camera is moved into beam-start space to match the path points, which all start
            // at the origin.
            cam.set((float) (camera.pos.x - beam.start.x),
                    (float) (camera.pos.y - beam.start.y),
                    (float) (camera.pos.z - beam.start.z));
            facing.set(camera.orientation);

            // With flag bit 4 set, only charge flares are drawn, unless bit 0x10 suppresses them
            // too, and the beam body is skipped entirely.
            if ((beam.flags & 4) != 0) {
                if ((beam.flags & 0x10) == 0) {
                    // Growth ramps over CHARGE ticks. For example, at charge 6, grown is 0.5 and
                    // the flare size factor is 0.25 + 0.75 × 0.5 = 0.625.
                    float grown = Mth.clamp(beam.charge / CHARGE, 0f, 1f);
                    Vector3f lip = outOfBody(cam);
                    // Charge flares fall back to the origin flares when the style defines none.
                    // Their animation time runs at double speed.
                    for (BeamStyles.Flare f : s.charge().isEmpty() ? s.origin() : s.charge())
                        flare(f, lip, f.size() * s.flares(beam.width) * (0.25f + 0.75f * grown),
                                beam, grown * beam.power, beam.time * 2f);
                }
                return;
            }

            // measure must run before nodes, pointAt, rings and embers, because all of them read
            // the segments array it fills.
            List<Vector3f> points = path(beam, s);
            measure(points);
            float total = 0f;
            for (int i = 1; i < points.size(); i++)
                total += segments[(i - 1) * 4 + 3];
            // A non-positive grow time means the beam appears at full length at once. Otherwise
            // past goes from 0 to 1 over grow ticks.
            float past = s.grow() <= 0f ? 1f : Mth.clamp(beam.fired / s.grow(), 0f, 1f);
            // Ease-out square. For example, past 0.5 gives eased 1 − 0.25 = 0.75, so the beam
            // covers three quarters of its length at half time.
            float eased = 1f - (1f - past) * (1f - past);
            float reach = total * eased;
            // Length over which the far end fades out, passed to ribbon as hold. With neither bit
            // 1 nor bit 2 set it is at least 0.6. Otherwise it is 0.6 while growing and 0 once
            // fully extended, which ends the fade.
            float retract = ((beam.flags & 3) == 0
                    ? Math.max(0.6f, s.tail())
                    : (eased < 1f ? 0.6f : 0f));
            // After nodes, facings fills each node's side vector and distance, which ribbon
            // requires. The returned closest distance gates optional glow layers and embers.
            nodes(points, reach);
            float closest = facings();
            // A ribbon needs at least two nodes to form one quad.
            if (count >= 2) {
                // Layers with a far distance are optional glow passes, limited by quality.
                int bright = 0;
                for (BeamStyles.Layer layer : s.layers())
                    if (layer.far() > 0f)
                        bright++;
                // Quality decides how many of the bright layers may be drawn.
                int cap = Quality.layers(bright);
                int emitted = 0;
                boolean overlighting = false;
                for (BeamStyles.Layer layer : s.layers()) {
                    if (layer.far() > 0f) {
                        // Because of short-circuiting, emitted only counts layers that passed the
                        // quality and distance checks. The first cap such layers are drawn.
                        if (!Quality.glow() || closest > Quality.far(layer.far()) || ++emitted > cap)
                            continue;
                    }
                    // Daylight layers disappear almost entirely at night. Below 0.03 they are
                    // skipped rather than drawn at near-zero alpha.
                    if (layer.day() && beam.daylight < 0.03f)
                        continue;
                    // In bright daylight a daylight layer replaces the next plain additive layer.
                    if (layer.day())
                        overlighting = true;
                    else if (overlighting && s.scaled() && beam.daylight > 0.6f
                            && layer.far() <= 0f && layer.blend() == BeamStyles.Blend.ADD
                            && !layer.over()) {
                        overlighting = false;
                        continue;
                    }
                    // Layers are drawn in list order into their type's mesh. The final 0 disables
                    // the fade-in at the start of the ribbon.
                    ribbon(layer, layer.over(), beam.color, beam.width, beam.power, beam.time,
                            beam.daylight, reach, retract, 0f);
                }
            }
            // Embers need glow quality, a camera within the scaled ember distance and at least
            // half a block of reach.
            if (s.embers() != null && Quality.glow() && closest < Quality.far(s.embers().far()) && reach > 0.5f)
                embers(s.embers(), points, reach, beam);
            // Rings read segments from the main path, so they must run before fan overwrites that
            // array.
            for (BeamStyles.Ring ring : s.rings())
                rings(ring, points, total, reach, beam);

            if ((beam.flags & 0x10) == 0) {
                // Origin flares start 1.6 times larger at fired 0 and shrink linearly to normal
                // size by fired 4.
                float wind = 1f + 0.6f * Math.max(0f, 1f - beam.fired / 4f);
                Vector3f lip = outOfBody(cam);
                for (BeamStyles.Flare f : s.origin())
                    flare(f, lip, f.size() * s.flares(beam.width) * wind * (0.5f + 0.5f * beam.power),
                            beam, beam.power, beam.time);
            }

            // Tip flares and the fan appear only once the beam is fully extended. The tip is the
            // last laid node, not the path end.
            if (eased >= 1f && count > 0) {
                int last = (count - 1) * NODE;
                Vector3f tip = new Vector3f(nodes[last], nodes[last + 1], nodes[last + 2]);
                boolean impact = (beam.flags & 1) != 0;
                // Bit 1 selects impact flares, and bit 2 selects hit flares. Impact takes
                // precedence, and with neither set the list is empty.
                for (BeamStyles.Flare f : impact ? s.impact()
                        : ((beam.flags & 2) != 0 ? s.hit() : List.<BeamStyles.Flare>of())) {
                    // Pull the impact flare back toward the camera so it sits on the struck face.
                    Vector3f vis = new Vector3f(cam).sub(tip);
                    // Pull is capped at half the camera distance, so the flare never passes the
                    // camera. For example, with size 4 and the camera 2 away, pull = min(1.4, 1.0)
                    // = 1.0.
                    float pull = impact ? Math.min(f.size() * 0.35f, vis.length() * 0.5f) : 0f;
                    // If the camera sits on the tip, the direction cannot be normalised, so the
                    // flare stays at the tip. The time offset of 7 shifts the tip flare's
                    // animation frame and spin phase relative to the origin flare.
                    flare(f, vis.lengthSquared() < 1.0e-6f
                                    ? new Vector3f(tip) : new Vector3f(tip).add(vis.normalize().mul(pull)),
                            f.size() * s.flares(beam.width) * (0.6f + 0.4f * beam.power),
                            beam, beam.power, beam.time + 7f);
                }
                // fan rebuilds segments and nodes for its own paths, so it must stay the last step
                // of add.
                if (beam.fanFrom != null && s.fan() != null)
                    fan(s.fan(), beam);
            }
        }

        // --- working mesh ----------------------------------------------------

        private void node(float x, float y, float z, float tx, float ty, float tz, float length) {
            // Doubles capacity whenever the next node would overflow. The side vector and distance
            // slots are filled later by facings.
            if ((count + 1) * NODE > nodes.length)
                nodes = Arrays.copyOf(nodes, nodes.length * 2);
            // count advances here, so positions are taken before the increment.
            int i = count++ * NODE;
            nodes[i] = x;
            nodes[i + 1] = y;
            nodes[i + 2] = z;
            nodes[i + 3] = tx;
            nodes[i + 4] = ty;
            nodes[i + 5] = tz;
            nodes[i + 6] = length;
        }

        /**
         * Stores one direction and length per segment. A segment shorter than 1e-4 keeps whatever
         * direction was left in its slot, and every reader skips such segments by their length.
         */
        private void measure(List<Vector3f> points) {
            int segs = (points.size() - 1) * 4;
            // Grows to twice the needed size, discarding old contents, which are rewritten below
            // anyway.
            if (segs > segments.length)
                segments = new float[segs * 2];
            for (int i = 1; i < points.size(); i++) {
                Vector3f a = points.get(i - 1), b = points.get(i);
                float len = a.distance(b);
                int j = (i - 1) * 4;
                segments[j + 3] = len;
                if (len < 1.0e-4f)
                    continue;
                dir.set(b).sub(a).div(len);
                segments[j] = dir.x;
                segments[j + 1] = dir.y;
                segments[j + 2] = dir.z;
            }
        }

        // Lays nodes along the path up to reach; spacing widens with camera distance and past
        // LONG blocks of arc length, and at most MOST nodes are laid.
        private void nodes(List<Vector3f> points, float reach) {
            // Resets the node list, so each call replaces any nodes laid before.
            count = 0;
            float walked = 0f;
            // Walking stops once reach is covered, so a growing beam only lays nodes up to its
            // current length.
            for (int i = 1; i < points.size() && walked < reach; i++) {
                Vector3f a = points.get(i - 1);
                int j = (i - 1) * 4;
                float len = segments[j + 3];
                if (len < 1.0e-4f)
                    continue;
                dir.set(segments[j], segments[j + 1], segments[j + 2]);
                // Only part of the final segment is used when reach ends inside it.
                float take = Math.min(len, reach - walked);
                // The very first node sits at the path start. At each later bend, the previous
                // node's tangent is instead averaged with the new direction, so the ribbon turns
                // smoothly there.
                if (count == 0) {
                    node(a.x, a.y, a.z, dir.x, dir.y, dir.z, walked);
                } else {
                    int prev = (count - 1) * NODE;
                    side.set(nodes[prev + 3], nodes[prev + 4], nodes[prev + 5]).add(dir).normalize();
                    nodes[prev + 3] = side.x;
                    nodes[prev + 4] = side.y;
                    nodes[prev + 5] = side.z;
                }
                // t starts at 0 but each node is placed after stepping, so the shared corner point
                // is not laid twice.
                for (float t = 0f; t < take && count < MOST; ) {
                    spot.set(a.x + dir.x * t, a.y + dir.y * t, a.z + dir.z * t);
                    float distant = walked + t - LONG;
                    // Maximum step: 1.5 blocks up to LONG of arc length, then 0.5 more per block,
                    // up to 16. For example, at arc length 34, the cap is 1.5 + 10 × 0.5 = 6.5.
                    float detail = distant <= 0f ? 1.5f : Math.min(16f, 1.5f + distant * 0.5f);
                    // Step is 0.3 × camera distance, kept between 0.15 and the cap. For example,
                    // 10 blocks from the camera gives min(3, 1.5) = 1.5 before LONG.
                    t = Math.min(take, t + Mth.clamp(spot.distance(cam) * 0.3f, 0.15f, detail));
                    node(a.x + dir.x * t, a.y + dir.y * t, a.z + dir.z * t, dir.x, dir.y, dir.z, walked + t);
                }
                walked += take;
            }
        }

        // Fills each node's side vector and view distance; returns the closest view distance.
        private float facings() {
            float closest = Float.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                int j = i * NODE;
                toCam.set(cam).sub(nodes[j], nodes[j + 1], nodes[j + 2]);
                float length = toCam.length();
                dir.set(nodes[j + 3], nodes[j + 4], nodes[j + 5]);
                // The side vector is perpendicular to both tangent and view line, so the ribbon's
                // width lies across the screen.
                side.set(dir).cross(toCam);
                // When looking straight along the beam the cross product vanishes, so a fixed
                // perpendicular is used instead.
                if (side.lengthSquared() < 1.0e-8f)
                    perpendicular(dir, side);
                else
                    side.normalize();
                nodes[j + 7] = side.x;
                nodes[j + 8] = side.y;
                nodes[j + 9] = side.z;
                nodes[j + 10] = length;
                closest = Math.min(closest, length);
            }
            return closest;
        }

        /**
         * Builds one quad strip over the current nodes. hold fades nodes within that distance of
         * reach, and born fades nodes within that distance of the start.
         */
        private void ribbon(BeamStyles.Layer layer, boolean over, int base, float scale, float power,
                            float time, float daylight, float reach, float hold, float born) {
            // over serves as the depth flag of type(), choosing the layered variant for additive
            // layers.
            Mesh target = mesh(BeamPainter.type(layer.texture(), layer.blend(), over));
            int color = BeamPainter.tint(layer.tint(), base);
            // Frame index from time. For example, time 25 with frameTicks 4 and 3 frames gives
            // (int) 6.25 = 6, and 6 mod 3 = 0.
            int frame = Math.floorMod((int) (time / Math.max(1, layer.frameTicks())), Math.max(1, layer.frames()));
            // The U range is inset by 0.002 of a frame on each side within the chosen frame
            // column.
            float u0 = (frame + 0.002f) / layer.frames(), u1 = (frame + 0.998f) / layer.frames();
            // V offset that scrolls the texture along the beam over time, measured in tiles.
            float scroll = layer.scroll() * time / layer.tile();
            // Width scales from 30% at zero power to 100% at full power.
            float shine = 0.30f + 0.70f * power;
            // Grow the edge and alpha arrays to fit every node.
            if (count * 6 > edges.length) {
                // alphas is resized together with edges, keeping one alpha per six edge floats.
                edges = new float[Math.max(count * 6, edges.length * 2)];
                alphas = new int[edges.length / 6];
            }
            boolean soft = layer.blend() == BeamStyles.Blend.ALPHA;
            for (int i = 0; i < count; i++) {
                int j = i * NODE;
                float life = nodes[j + 6], dist = nodes[j + 10];
                // The first 0.6 blocks of the ribbon taper from 55% width at arc length 0 to full
                // width.
                float taper = 0.55f + 0.45f * Mth.clamp(life / 0.6f, 0f, 1f);
                // ALPHA layers keep a minimum size relative to view distance; the others widen
                // beyond 12 blocks from the camera.
                float core = layer.width() * scale * 0.5f * shine * taper;
                // For example, a non-ALPHA layer at distance 36 gets core + min(core, 0.6). An
                // ALPHA layer at distance 500 is at least 1.2 half-width.
                float stride;
                if (soft)
                    stride = Math.max(core, dist * 0.0024f);
                else
                    stride = core + Math.min(core, 0.60f) * Math.max(0f, dist - 12f) / 24f;
                // Alpha is layer alpha × power × the near-camera fade, and daylight layers are
                // also scaled by daylight.
                float fade = layer.alpha() * power * near(dist, layer.near()) * (layer.day() ? daylight : 1f);
                // End fade. For example, with hold 0.6, a node 0.3 short of reach gets half alpha,
                // and the node at reach gets zero.
                if (hold > 0f)
                    fade *= Mth.clamp((reach - life) / hold, 0f, 1f);
                if (born > 0f)
                    fade *= Mth.clamp(life / born, 0f, 1f);
                // Each node stores two edge points: side × stride on either side of its centre.
                int c = j / NODE * 6;
                edges[c] = nodes[j] - nodes[j + 7] * stride;
                edges[c + 1] = nodes[j + 1] - nodes[j + 8] * stride;
                edges[c + 2] = nodes[j + 2] - nodes[j + 9] * stride;
                edges[c + 3] = nodes[j] + nodes[j + 7] * stride;
                edges[c + 4] = nodes[j + 1] + nodes[j + 8] * stride;
                edges[c + 5] = nodes[j + 2] + nodes[j + 9] * stride;
                alphas[i] = Mth.clamp(Math.round(fade * 255f), 0, 255);
            }
            // One quad per consecutive node pair. V is arc length divided by tile, so the texture
            // repeats every tile blocks.
            for (int i = 0; i + 1 < count; i++) {
                int a0 = alphas[i], a1 = alphas[i + 1];
                // Pairs where both ends are fully transparent emit nothing.
                if (a0 == 0 && a1 == 0)
                    continue;
                float v0 = nodes[i * NODE + 6] / layer.tile() - scroll, v1 = nodes[(i + 1) * NODE + 6] / layer.tile() - scroll;
                int l = i * 6, r = (i + 1) * 6;
                vertex(target, edges[l], edges[l + 1], edges[l + 2], color, a0, u0, v0);
                vertex(target, edges[l + 3], edges[l + 4], edges[l + 5], color, a0, u1, v0);
                vertex(target, edges[r + 3], edges[r + 4], edges[r + 5], color, a1, u1, v1);
                vertex(target, edges[r], edges[r + 1], edges[r + 2], color, a1, u0, v1);
            }
        }

        private void flare(BeamStyles.Flare f, Vector3f at, float size, BossBeamRenderer.State beam,
                           float power, float time) {
            // Flares fade near the camera using the distance from the camera to the flare centre.
            // toCam is reused here and again in quad.
            float dist = toCam.set(cam).sub(at).length();
            int alpha = Mth.clamp(Math.round(f.alpha() * power * near(dist, f.near()) * 255f), 0, 255);
            if (alpha == 0 || size <= 0f)
                return;
            int color = BeamPainter.tint(f.tint(), beam.color);
            int frame = Math.floorMod((int) (time / Math.max(1, f.frameTicks())), Math.max(1, f.frames()));
            float u0 = (frame + 0.002f) / f.frames(), u1 = (frame + 0.998f) / f.frames();
            // DEG_TO_RAD converts degrees to radians; the seed term gives each beam its own
            // starting angle.
            float spin = f.spin() == 0f ? 0f : (f.spin() * time + beam.seed * 37f) * Mth.DEG_TO_RAD;
            float sin = Mth.sin(spin) * size * 0.5f, cos = Mth.cos(spin) * size * 0.5f;
            // Builds a square of side size in the camera plane, rotated by spin. Each corner is
            // turned by the camera orientation and then moved to at.
            for (int x = 0; x < 4; x++) {
                float sx = (x == 0 || x == 3) ? -1f : 1f, sy = x < 2 ? 1f : -1f;
                facing.transform(spot.set(sx * cos - sy * sin, sx * sin + sy * cos, 0f)).add(at);
                corners[x * 3] = spot.x;
                corners[x * 3 + 1] = spot.y;
                corners[x * 3 + 2] = spot.z;
            }
            quad(mesh(BeamPainter.type(f.texture(), f.blend(), true)), at, color, alpha, u0, u1);
        }

        private void quad(Mesh mesh, Vector3f at, int color, int alpha, float u0, float u1) {
            first.set(corners[3], corners[4], corners[5]).sub(corners[0], corners[1], corners[2]);
            second.set(corners[6], corners[7], corners[8]).sub(corners[0], corners[1], corners[2]);
            // The winding order is reversed when the quad's normal points away from the camera, so
            // the emitted corners always wind toward it. U follows the corner index and V runs 0
            // on corners 0–1 and 1 on corners 2–3.
            boolean flip = first.cross(second).dot(toCam.set(cam).sub(at)) < 0f;
            for (int k = 0; k < 4; k++) {
                int x = flip ? 3 - k : k;
                vertex(mesh, corners[x * 3], corners[x * 3 + 1], corners[x * 3 + 2], color, alpha,
                        (x == 0 || x == 3) ? u0 : u1, x < 2 ? 0f : 1f);
            }
        }

        private void rings(BeamStyles.Ring ring, List<Vector3f> points, float total, float reach,
                           BossBeamRenderer.State beam) {
            // Rings are only placed along a path that is both nonzero and has grown.
            if (reach <= 0f || total <= 0f)
                return;
            // The ring phase depends only on time; rings past the current reach are not drawn.
            float step = Math.max(0.2f, ring.every());
            // With a positive speed, rings slide along the beam and wrap every step blocks.
            // Otherwise they stay at fixed positions.
            float phase = ring.speed() > 0f ? (ring.speed() * beam.time) % step : 0f;
            int color = BeamPainter.tint(ring.tint(), beam.color);
            int frame = Math.floorMod((int) (beam.time / Math.max(1, ring.frameTicks())), Math.max(1, ring.frames()));
            float u0 = (frame + 0.002f) / ring.frames(), u1 = (frame + 0.998f) / ring.frames();
            // A non-positive count allows up to 64 rings, though the reach check usually stops
            // earlier.
            int n = ring.count() > 0 ? ring.count() : 64;
            Mesh target = null;
            Vector3f at = new Vector3f();
            for (int i = 0; i < n; i++) {
                float t = ring.at() + i * step + phase;
                // Ring positions only increase with i, so the first one past reach ends the loop.
                if (t > reach)
                    break;
                pointAt(points, t);
                at.set(spot);
                // Size moves from 1× at the start to grow× at the far end. For example, t at half
                // of total with grow 3 gives a factor of 2.
                float size = ring.size() * beam.style.flares(beam.width)
                        * Mth.lerp(t / total, 1f, ring.grow()) * (0.4f + 0.6f * beam.power) * 0.5f;
                // The near fade measures from the ring's edge rather than its centre, so large
                // rings fade once the camera comes within their size.
                float heat = ring.alpha() * beam.power
                        * near(toCam.set(cam).sub(at).length() - size, ring.near());
                // Moving rings fade in over 0.6 blocks after ring.at and fade out in the last 1.2
                // blocks before reach.
                if (ring.speed() > 0f)
                    heat *= Mth.clamp((t - ring.at()) / 0.6f, 0f, 1f) * Mth.clamp((reach - t) / 1.2f, 0f, 1f);
                int alpha = Mth.clamp(Math.round(heat * 255f), 0, 255);
                if (alpha == 0)
                    continue;
                // pointAt left dir as the path direction at t. The ring quad lies in the plane
                // spanned by side and other, facing along the beam.
                perpendicular(dir, side);
                other.set(dir).cross(side).normalize();
                // Each ring index adds 30 degrees, so neighbouring rings are rotated against each
                // other.
                float spin = (ring.spin() * beam.time + i * 30f) * Mth.DEG_TO_RAD, sin = Mth.sin(spin), cos = Mth.cos(spin);
                float ax = (side.x * cos + other.x * sin) * size, ay = (side.y * cos + other.y * sin) * size, az = (side.z * cos + other.z * sin) * size;
                float bx = (other.x * cos - side.x * sin) * size, by = (other.y * cos - side.y * sin) * size, bz = (other.z * cos - side.z * sin) * size;
                // Corners go around the square in order so quad can derive the normal from the
                // first three.
                corners[0] = at.x - ax + bx;
                corners[1] = at.y - ay + by;
                corners[2] = at.z - az + bz;
                corners[3] = at.x + ax + bx;
                corners[4] = at.y + ay + by;
                corners[5] = at.z + az + bz;
                corners[6] = at.x + ax - bx;
                corners[7] = at.y + ay - by;
                corners[8] = at.z + az - bz;
                corners[9] = at.x - ax - bx;
                corners[10] = at.y - ay - by;
                corners[11] = at.z - az - bz;
                if (target == null)
                    target = mesh(BeamPainter.type(ring.texture(), ring.blend(), true));
                quad(target, at, color, alpha, u0, u1);
            }
        }

        private void embers(BeamStyles.Embers e, List<Vector3f> points, float reach, BossBeamRenderer.State beam) {
            // Ember count scales with reach but is capped by quality. For example, reach 20, 0.5
            // per block and a particle factor of 1 give 10, if the cap allows.
            int total = Math.min(Quality.count(e.most()), Math.max(1, Math.round(reach * e.perBlock() * Quality.particles())));
            // Lifetimes shorter than 4 ticks are raised to 4.
            int life = Math.max(4, e.life());
            // Camera right and up in world space make ember quads face the screen.
            facing.transform(right.set(1f, 0f, 0f));
            facing.transform(up.set(0f, 1f, 0f));
            int frame = Math.floorMod((int) (beam.time / Math.max(1, e.frameTicks())), Math.max(1, e.frames()));
            float u0 = (frame + 0.002f) / e.frames(), u1 = (frame + 0.998f) / e.frames();
            float spread = beam.style.spread(beam.width);
            int color = BeamPainter.tint(e.tint(), beam.color);
            Mesh target = null;
            for (int i = 0; i < total; i++) {
                // Each ember's age comes from the time plus a hashed offset; it is re-seeded
                // for every lifetime it starts.
                float offset = Hashing.unit(beam.seed, i, 0) * life;
                float absolute = beam.time + offset;
                // birth counts completed lifetimes, and age is the fraction of the current one,
                // from 0 up to just under 1.
                int birth = (int) Math.floor(absolute / life);
                float age = (absolute / life) - birth;
                // Reseeding from beam, index and birth keeps an ember's random values fixed for
                // one lifetime and new for the next, without storing state.
                seed((beam.seed * 31L) + i * 1000003L + birth * 7919L);
                float at = nextFloat() * reach, spin = nextFloat() * 6.28318530718f;
                // Each ember starts between 25% and 100% of the radius from the axis.
                float radius = e.radius() * spread * (0.25f + 0.75f * nextFloat());
                // Embers move along the path by flow × age, but never past the current reach.
                pointAt(points, Math.min(reach, at + e.flow() * age));
                perpendicular(dir, side);
                other.set(dir).cross(side).normalize();
                // Embers drift outward with age, and rise adds a vertical lift in world y.
                float reachOut = radius + e.drift() * spread * age;
                float sx = Mth.cos(spin) * reachOut, sy = Mth.sin(spin) * reachOut;
                float x = spot.x + side.x * sx + other.x * sy;
                float y = spot.y + side.y * sx + other.y * sy + e.rise() * age;
                float z = spot.z + side.z * sx + other.z * sy;
                float mine = toCam.set(x, y, z).distance(cam);
                // Brightness ramps up over the first 15% of life, then falls linearly to zero at
                // the end.
                float heat = (age < 0.15f ? age / 0.15f : 1f - (age - 0.15f) / 0.85f) * e.alpha()
                        * beam.power * near(mine, e.near());
                int alpha = Mth.clamp(Math.round(heat * 255f), 0, 255);
                // Embers below alpha 8 are skipped and do not draw a colour, so nextInt is only
                // called for visible ones.
                if (alpha < 8)
                    continue;
                // With a palette, each lifetime picks one colour from the seeded generator.
                // Otherwise the tinted beam colour is used.
                int tint = e.colors().length > 0 ? e.colors()[nextInt(e.colors().length)] : color;
                // Embers shrink to 55% of their size by the end of life.
                float size = e.size() * (1f - 0.45f * age) * 0.5f;
                float rx = right.x * size, ry = right.y * size, rz = right.z * size;
                float ux = up.x * size, uy = up.y * size, uz = up.z * size;
                if (target == null)
                    target = mesh(BeamPainter.type(e.texture(), BeamStyles.Blend.ADD, true));
                vertex(target, x - rx + ux, y - ry + uy, z - rz + uz, tint, alpha, u0, 0f);
                vertex(target, x + rx + ux, y + ry + uy, z + rz + uz, tint, alpha, u1, 0f);
                vertex(target, x + rx - ux, y + ry - uy, z + rz - uz, tint, alpha, u1, 1f);
                vertex(target, x - rx - ux, y - ry - uy, z - rz - uz, tint, alpha, u0, 1f);
            }
        }

        private void seed(long value) {
            // Seed scrambling and the 48-bit linear congruential step follow java.util.Random's
            // formula, kept inline to avoid allocating a Random per ember.
            seed = (value ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        }

        private int next(int bits) {
            seed = (seed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
            return (int) (seed >>> (48 - bits));
        }

        private float nextFloat() {
            // Top 24 bits scaled by 2^-24, giving a value in [0, 1).
            return next(24) * 5.9604645e-8f;
        }

        private int nextInt(int bound) {
            int roll = next(31), mask = bound - 1;
            // For a power-of-two bound, the high bits are used directly.
            if ((bound & mask) == 0)
                return (int) ((long) bound * roll >> 31);
            int candidate;
            // Rejects draws whose bucket would overflow int, so every result below bound is
            // equally likely.
            while (roll - (candidate = roll % bound) + mask < 0)
                roll = next(31);
            return candidate;
        }

        // Sets spot and dir to the point at the given arc length along the measured path.
        private void pointAt(List<Vector3f> points, float at) {
            // Walks segments while subtracting their lengths. Zero-length segments are skipped and
            // do not consume distance.
            float walked = at;
            for (int i = 1; i < points.size(); i++) {
                int j = (i - 1) * 4;
                float len = segments[j + 3];
                if (len < 1.0e-4f)
                    continue;
                // The last segment clamps the distance to its end, so positions beyond the path
                // stop at the last point.
                if (walked <= len || i == points.size() - 1) {
                    Vector3f a = points.get(i - 1);
                    dir.set(segments[j], segments[j + 1], segments[j + 2]);
                    walked = Math.min(walked, len);
                    spot.set(a.x + dir.x * walked, a.y + dir.y * walked, a.z + dir.z * walked);
                    return;
                }
                walked -= len;
            }
            // Only reached when every segment is zero length. The point is the path end, and the
            // direction defaults to up.
            spot.set(points.getLast());
            dir.set(0f, 1f, 0f);
        }

        // One additive ribbon per fan color, spread around a flattened fanDir from fanFrom.
        private void fan(BeamStyles.Fan f, BossBeamRenderer.State beam) {
            // The fan root is made relative to the beam start, like the camera and path.
            Vector3f root = new Vector3f((float) (beam.fanFrom.x - beam.start.x),
                    (float) (beam.fanFrom.y - beam.start.y), (float) (beam.fanFrom.z - beam.start.z));
            // Vertical heading is scaled by 0.3 before normalising, which flattens the fan toward
            // horizontal.
            Vector3f heading = new Vector3f(beam.fanDir.x, beam.fanDir.y * 0.3f,
                    beam.fanDir.z);
            // A heading with nothing left after flattening draws no fan.
            if (heading.lengthSquared() < 1.0e-6f)
                return;
            heading.normalize();
            // Leaves rotate around the axis perpendicular to heading and world up. A straight
            // vertical heading falls back to the x axis.
            Vector3f hinge = new Vector3f(heading).cross(new Vector3f(0f, 1f, 0f));
            if (hinge.lengthSquared() < 1.0e-6f)
                hinge.set(1f, 0f, 0f);
            hinge.normalize();
            int fans = f.colors().length;
            BeamStyles.Layer layer = new BeamStyles.Layer(f.texture(), BeamStyles.Blend.ADD, f.width(), 1, 2, 1f, 0.12f, BeamStyles.Tint.COLOR, 0.65f, 2f, true, 0f, false);
            for (int i = 0; i < fans; i++) {
                // Angles spread evenly from +spread/2 to −spread/2. For example, 3 colours with
                // spread 60 give 30, 0 and −30 degrees.
                float angle = fans == 1 ? 0f : f.spread() * (0.5f - i / (float) (fans - 1));
                Vector3f leaf = new Vector3f(heading).rotateAxis(angle * Mth.DEG_TO_RAD, hinge.x, hinge.y, hinge.z);
                Vector3f tip = new Vector3f(root).add(new Vector3f(leaf).mul(f.length()));
                // Each leaf is a two-point path. measure, nodes and facings are rerun for it,
                // replacing the beam's own arrays.
                List<Vector3f> path = List.of(new Vector3f(root), tip);
                measure(path);
                nodes(path, f.length());
                facings();
                // hold 0.8 × length keeps full alpha up to 20% of the length, then fades to zero
                // at the tip. born 0.5 fades in the first half block.
                ribbon(layer, true, f.colors()[i], 1f, beam.power, beam.time, beam.daylight, f.length(), f.length() * 0.8f, 0.5f);
            }
        }

        private void vertex(Mesh target, float x, float y, float z, int color, int alpha, float u, float v) {
            // Alpha goes in the top byte, over the low 24 bits of the colour.
            target.vertex(originX + x, originY + y, originZ + z, (alpha << 24) | (color & 0xFFFFFF), u, v);
        }
    }

    // Positions, UVs and packed colors for one render type, emitted as full-bright ENTITY vertices.
    private static final class Mesh implements SubmitNodeCollector.CustomGeometryRenderer {
        private final RenderType type;
        /**
         * Five floats per vertex (x, y, z, u, v) with one packed colour each. Initial room is for
         * 256 vertices, and both arrays double together.
         */
        private float[] data = new float[1280];
        private int[] colors = new int[256];
        private int count;

        private Mesh(RenderType type) {
            this.type = type;
        }

        private void vertex(float x, float y, float z, int color, float u, float v) {
            if (count == colors.length) {
                data = Arrays.copyOf(data, data.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            int j = count * 5;
            data[j] = x;
            data[j + 1] = y;
            data[j + 2] = z;
            data[j + 3] = u;
            data[j + 4] = v;
            colors[count++] = color;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer buffer) {
            Matrix4f matrix = pose.pose();
            // All vertices share one normal, which is world up transformed by the pose.
            Vector3f normal = pose.transformNormal(0f, 1f, 0f, new Vector3f());
            Vector3f point = new Vector3f();
            // Vertices are written in insertion order, each group of four forming one quad for the
            // QUADS topology.
            for (int i = 0; i < count; i++) {
                int j = i * 5;
                matrix.transformPosition(data[j], data[j + 1], data[j + 2], point);
                buffer.addVertex(point.x, point.y, point.z, colors[i], data[j + 3], data[j + 4],
                        OverlayTexture.NO_OVERLAY, 15728880, normal.x, normal.y, normal.z);
            }
        }
    }

    // A point toward the camera, at most 0.6 blocks from the beam start.
    private static Vector3f outOfBody(Vector3f direction) {
        // A camera at the beam start gives the start point itself.
        float length = direction.length();
        if (length < 1.0e-3f)
            return new Vector3f();
        // The distance is half the camera distance, up to 0.6. For example, a camera 0.8 away
        // gives 0.4.
        return new Vector3f(direction).mul(Math.min(0.6f, length * 0.5f) / length);
    }

    // Start, optional bend and end, relative to the beam start. With jag set, each segment is
    // split and its inner points jittered perpendicular to it, reseeded every two ticks.
    private static List<Vector3f> path(BossBeamRenderer.State beam, BeamStyles.Style s) {
        // The path holds two or three points, and only the jagged form below adds more.
        List<Vector3f> out = new ArrayList<>();
        out.add(new Vector3f());
        if (beam.bent)
            out.add(new Vector3f(beam.bend));
        out.add(new Vector3f(beam.end));
        if (s.jag() <= 0f)
            return out;
        List<Vector3f> dense = new ArrayList<>();
        dense.add(out.getFirst());
        // The seed combines the beam seed with the two-tick step count, so the jag pattern holds
        // still for two ticks and then changes.
        long jagSeed = beam.seed * 341873128712L +
                (long) java.lang.Math.floor(beam.time / 2f) * 132897987541L;
        Random wander = new Random(jagSeed);
        for (int i = 1; i < out.size(); i++) {
            Vector3f a = out.get(i - 1), b = out.get(i);
            Vector3f along = new Vector3f(b).sub(a);
            float len = along.length();
            // A zero-length segment adds no points, including its end point.
            if (len < 1.0e-4f)
                continue;
            along.div(len);
            Vector3f perp = perpendicular(along, new Vector3f());
            Vector3f perp2 = new Vector3f(along).cross(perp).normalize();
            // For example, a 6-block segment with jagStep 1 splits into 6 parts, giving 5 jittered
            // inner points. The step is at least 0.3.
            int parts = Math.max(1, Math.round(len / Math.max(0.3f, s.jagStep())));
            for (int k = 1; k < parts; k++) {
                // Each inner point shifts along the segment by up to a quarter part either way.
                float t = (k + (wander.nextFloat() - 0.5f) * 0.5f) / parts;
                // Jitter amplitude tapers to zero within 1.2 blocks of each segment end, so the
                // path still meets its fixed points.
                float env = Math.min(1f, Math.min(t, 1f - t) * len / 1.2f);
                float angle = wander.nextFloat() * 6.28318530718f;
                // The offset has a random direction around the segment and 45–100% of the jag
                // amplitude.
                float amount = s.jag() * env * (0.45f + 0.55f * wander.nextFloat());
                dense.add(new Vector3f(a).add(new Vector3f(along).mul(t * len))
                        .add(new Vector3f(perp).mul(Mth.cos(angle) * amount))
                        .add(new Vector3f(perp2).mul(Mth.sin(angle) * amount)));
            }
            // Fixed points are kept exactly, so bend and end stay where the beam state puts them.
            dense.add(b);
        }
        return dense;
    }

    private static int tint(BeamStyles.Tint mode, int base) {
        return switch (mode) {
            case COLOR -> base & 0xFFFFFF;
            case NONE -> 0xFFFFFF;
            case PALE -> {
                int r = base >> 16 & 0xFF, g = base >> 8 & 0xFF, b = base & 0xFF;
                // Each channel moves halfway to white. For example, red 100 becomes (100 + 255) /
                // 2 = 177.
                yield ((r + 255) / 2 << 16) | ((g + 255) / 2 << 8) | ((b + 255) / 2);
            }
            // Each channel is divided by 5. For example, 200 becomes 40.
            case SHADE -> ((base >> 16 & 0xFF) / 5 << 16) | ((base >> 8 & 0xFF) / 5 << 8) | ((base & 0xFF) / 5);
            case DARK -> 0x0A0810;
        };
    }

    private static float near(float distance, float ramp) {
        float start = ramp * 0.4f;
        // Fades to zero as the camera comes close. With ramp 10, it is 0 at distance 4 or closer,
        // 0.5 at 7, and 1 from 10 on. A non-positive ramp disables the fade.
        return ramp <= 0f ? 1f : Mth.clamp((distance - start) / Math.max(0.01f, ramp - start), 0f, 1f);
    }

    private static Vector3f perpendicular(Vector3f along, Vector3f out) {
        // Crosses with world up unless the direction is nearly vertical (|y| ≥ 0.9), then with the
        // x axis. This avoids a near-zero cross product.
        return Math.abs(along.y) < 0.9f ? out.set(along).cross(0f, 1f, 0f).normalize() : out.set(along).cross(1f, 0f, 0f).normalize();
    }
}
