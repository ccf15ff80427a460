/*
 * Draws a creature's model in a GUI rectangle, scaled so it fits the frame, standing on a foot
 * line near the bottom, and turned and tilted a little toward the mouse. Before drawing, measure
 * walks the baked model's bones, cubes and quads to collect every vertex of the outfit worn for
 * the creature's job. It then finds the model's horizontal and vertical extents over five yaws.
 * The padded extents are cached per species id and job, and an entry is rebuilt when the baked
 * model object changes. draw turns those extents into a scale and an offset, then hands a render
 * state built for the creature to the GUI entity call.
 */
package me.welbevik.unbound.client.gui;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.natives.NativeSpecies;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The entity portrait alone in a frame - no backing panel. */
public final class PortraitFrame {

    /** Widest yaw, in degrees, the model is measured at. */
    private static final float TURN = 30f;
    /** Padding around the measured model, relative to its size, and its minimum. */
    private static final float SWAY = 0.04f, SWAY_MIN = 0.06f;
    /** Margins per gui scale: above the model, at each side, under the feet, and how far into the foot margin the model may reach.
     * The scale fits both width and height, so a tall frame does not let the model spill over. */
    private static final float TOP = 14f, SIDE = 8f, FEET = 20f, BELOW = 6f;

    /**
     * Keyed by "species id/job"; nothing here removes entries, so a stale entry stays until the
     * model it was measured from is replaced and measure overwrites it.
     */
    private static final Map<String, Measured> CACHE = new ConcurrentHashMap<>();

    private PortraitFrame() {
    }

    /**
     * Pixel margins are the constants times guiScale; effW and effH are the room left for the
     * model, and below is how far under the foot line the model may reach.
     */
    public static void draw(final GuiGraphicsExtractor g, final int x0, final int y0, final int x1, final int y1, final float guiScale, final float mouseX, final float mouseY, final NativeCreature presence) {
        final Measured m = measure(presence);
        final float effW = x1 - x0 - SIDE * 2 * guiScale;
        final float feet = y1 - FEET * guiScale;
        final float effH = feet - (y0 + TOP * guiScale);
        final float below = FEET * guiScale - BELOW * guiScale;
        // Takes the tighter of width and height, with extents floored at 0.1 to avoid huge scales;
        // e.g. a 200x300 frame at guiScale 2 gives effW 168 and effH 232, and a model 1.2 wide and
        // 2 tall gets min(140, 116) = 116.
        float scale = Math.min(effW / Math.max(0.1f, m.maxX() - m.minX()), effH / Math.max(0.1f, m.maxY()));
        // Parts below the model origin must fit inside the foot margin: with below = 28 and minY =
        // -0.1 the cap is 280, leaving 116 unchanged.
        if (m.minY() < 0f) scale = Math.min(scale, below / -m.minY());
        scale = Math.max(4f, scale);
        final float midX = (x0 + x1) / 2f, midY = (y0 + y1) / 2f;
        // x centers the measured extents; y is the distance from the frame middle down to the foot
        // line, divided by scale so it is in model units.
        final Vector3f translate = new Vector3f((m.minX() + m.maxX()) / 2f, (feet - midY) / scale, 0f);
        // atan of the mouse offset over 40 pixels stays under ±π/2, so the 20x factor below keeps
        // the look angles under about ±31 degrees; a mouse 40 pixels left of the middle gives
        // atan(1) ≈ 0.785, or about 15.7 degrees.
        final float atanX = (float) Math.atan((midX - mouseX) / 40.0F), atanY = (float) Math.atan((midY - mouseY) / 40.0F);
        // A half turn about Z, then the vertical tilt; cam is also passed on its own to the entity
        // call.
        final Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        final Quaternionf cam = new Quaternionf().rotateX(atanY * 20.0F * (float) (Math.PI / 180.0));
        pose.mul(cam);
        final EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(presence).createRenderState(presence, 1f);
        // No shadow and no outline in the portrait.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        if (state instanceof final LivingEntityRenderState living) {
            living.bodyRot = 180.0F + atanX * 20.0F;
            living.yRot = atanX * 20.0F;
            living.xRot = -atanY * 20.0F;
            // The bounding box is divided back to the unscaled size and the entity scale reset to
            // 1, because measure already applied the species kind scale and fitting is done
            // through the scale computed above.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1f;
        }
        g.entity(state, scale, translate, pose, cam, x0, y0, x1, y1);
    }

    private static Measured measure(final NativeCreature presence) {
        final String id = presence.kind().id();
        final BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(ModCommon.id("creature/" + id));
        final String key = id + "/" + presence.job();
        final Measured hit = CACHE.get(key);
        // The identity check on the model makes a reloaded model invalidate the cached
        // measurement.
        if (hit != null && hit.model() == model) return hit;
        final NativeSpecies species = presence.species();
        // Bones hidden for this job are the species outfit bones minus those in this job's outfit;
        // a job with no outfit entry hides every outfit bone.
        final Set<String> off = new HashSet<>(species.outfitBones());
        off.removeAll(species.outfits().getOrDefault(presence.job(), Set.of()));
        final List<Vector3f> corners = new ArrayList<>();
        for (final GeoBone root : model.topLevelBones()) collect(root, new Matrix4f(), off, corners);
        final float ks = presence.kind().scale();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        final Vector3f out = new Vector3f();
        // Measuring at -30, -15, 0, 15 and 30 degrees of yaw keeps the frame large enough while
        // the model turns with the mouse.
        for (final float yaw : new float[]{-TURN, -TURN * 0.5f, 0f, TURN * 0.5f, TURN}) {
            final Quaternionf r = new Quaternionf().rotateY(yaw * (float) (Math.PI / 180.0));
            for (final Vector3f c : corners) {
                r.transform(c, out).mul(ks);
                minX = Math.min(minX, out.x);
                maxX = Math.max(maxX, out.x);
                minY = Math.min(minY, out.y);
                maxY = Math.max(maxY, out.y);
            }
        }
        // With no vertices the loop leaves the extents at ±Float.MAX_VALUE, so the entity bounding
        // box stands in, with feet at 0.
        if (corners.isEmpty()) {
            final float hw = presence.getBbWidth() / 2f;
            minX = -hw;
            maxX = hw;
            minY = 0f;
            maxY = presence.getBbHeight();
        }
        final float padX = Math.max(SWAY_MIN, (maxX - minX) * SWAY), padY = Math.max(SWAY_MIN, (maxY - minY) * SWAY);
        // minY is clamped to at most 0 and not padded, so the feet stay on the foot line; a model
        // floating above its origin still measures from 0.
        final Measured m = new Measured(model, minX - padX, maxX + padX, Math.min(0f, minY), maxY + padY);
        CACHE.put(key, m);
        return m;
    }

    /**
     * Adds the posed position of every vertex under bone, skipping hidden bones, into out; parent
     * is the accumulated pose of its ancestors.
     */
    private static void collect(final GeoBone bone, final Matrix4f parent, final Set<String> off, final List<Vector3f> out) {
        if (off.contains(bone.name())) return; // a hidden bone drops its whole subtree
        // Rotates about the pivot, given in sixteenths, by translating to it, rotating Z then Y
        // then X, and translating back.
        final Matrix4f pose = new Matrix4f(parent)
            .translate(bone.pivotX() / 16.0F, bone.pivotY() / 16.0F, bone.pivotZ() / 16.0F)
            .rotate(new Quaternionf().rotationZYX(bone.baseRotZ(), bone.baseRotY(), bone.baseRotX()))
            .translate(-bone.pivotX() / 16.0F, -bone.pivotY() / 16.0F, -bone.pivotZ() / 16.0F);
        if (bone instanceof final CuboidGeoBone cuboid) for (final GeoCube cube : cuboid.cubes) {
            if (cube.quads() == null) continue;
            final float px = (float) cube.pivot().x / 16.0F, py = (float) cube.pivot().y / 16.0F, pz = (float) cube.pivot().z / 16.0F;
            final Matrix4f cubePose = new Matrix4f(pose).translate(px, py, pz)
                .rotate(new Quaternionf().rotationZYX((float) cube.rotation().z, (float) cube.rotation().y, (float) cube.rotation().x))
                .translate(-px, -py, -pz);
            // Null quads are skipped; each vertex gets its own Vector3f, so the list holds
            // independent points.
            for (final GeoQuad quad : cube.quads()) if (quad != null) for (final GeoVertex v : quad.vertices())
                out.add(cubePose.transformPosition(v.posX(), v.posY(), v.posZ(), new Vector3f()));
        }
        // Children inherit this bone's pose, not the cube poses.
        for (final GeoBone child : bone.children()) collect(child, pose, off, out);
    }

    /**
     * Keeps the model the extents came from, so measure can tell when the cache entry is stale.
     */
    private record Measured(BakedGeoModel model, float minX, float maxX, float minY, float maxY) {}
}
