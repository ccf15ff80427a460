package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.research.ResearchModules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bright overlays a ship's research modules draw around its hull, each as
 * textured planes or screen-facing sprites.
 *
 * <ul>
 *   <li><b>Solar sail</b> — a sail plane behind and above the hull that
 *       unfurls while the ship is starlit.</li>
 *   <li><b>Cloak veil</b> — a soft halo and a ring rolling along the hull
 *       while cloaked.</li>
 *   <li><b>Gravity anchor</b> — rings running toward Planet Nine while the
 *       ship is within its range.</li>
 *   <li><b>Shell</b> — crossed rings that thin out shortly after the ship
 *       is struck.</li>
 * </ul>
 */
public final class ModuleGlow {
    private static final Identifier SAIL = ModCommon.id("textures/entity/research/sail.png");
    private static final Identifier HALO = ModCommon.id("textures/entity/drift/halo.png");
    private static final Identifier RING = ModCommon.id("textures/entity/drift/ring.png");
    /**
     * Carries the Frame built in extract to submit on the same render state.
     */
    static final DataTicket<Frame> TICKET = DataTicket.create(ModCommon.id("module_glow").toString(), Frame.class);
    /** Ticks the shell lasts after a strike. */
    private static final float SHELL_TICKS = 18f;

    record Frame(Vector3f middle, Vector3f nose, Vector3f up, float width, float sail,
                 float sailGlow, float veil, Vector3f anchor, float anchorPower,
                 float shell, float time, Vec3 origin,
                 /** The local player pilots this hull in first person; nothing is drawn then. */
                 boolean pilotView) {}

    /** Per-hull eased sail opening, so the sail unfurls instead of snapping. */
    private static final Map<ShipEntity, float[]> OPEN = new WeakHashMap<>();

    private ModuleGlow() {}

    public static void extract(ShipEntity ship, GeoRenderState state, float partial) {
        boolean sail = ResearchModules.sail(ship);
        boolean veil = ResearchModules.cloaked(ship);
        boolean anchor = ResearchModules.has(ship, "gravity_anchor");
        // Ticks since the strike, including the partial tick. A negative or stale value leaves the
        // shell at 0. For example, shock 9 gives shell 1 - 9/18 = 0.5.
        float shock = ship.level().getGameTime() - ship.screenStruck() + partial;
        float shell = shock >= 0 && shock < SHELL_TICKS ? 1f - shock / SHELL_TICKS : 0f;
        // With nothing active or outside space, no Frame is added, so submit draws nothing. The
        // sail opening is not eased here either and resumes from its old value later.
        if (!(sail || veil || anchor || shell > 0f) || !ship.inSpace()) return;
        float[] open = OPEN.computeIfAbsent(ship, id -> new float[]{0f});
        // Moves 4% of the remaining gap on each call. Opening from 0 gives 0.04 and then 0.0784.
        open[0] += ((sail && ResearchModules.starlit(ship) ? 1f : 0f) - open[0]) * 0.04f;
        float height = ship.getBbHeight();
        Vec3 look = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot());
        // Pitching 90° up from the look vector gives a hull-up direction perpendicular to it.
        Vec3 up = Vec3.directionFromRotation(ship.getXRot() - 90, ship.getYRot());
        // Seconds, at 20 ticks per second.
        float time = (ship.tickCount + partial) / 20f;
        // Sail glow is brighter while the engine is in state 2.
        float warmth = ship.engine() == 2 ? 1f : 0.55f;
        // The anchor only grips within 900 blocks of Planet Nine, stronger the closer the ship is.
        Vector3f anchorDir = new Vector3f();
        // Stays 0, so no anchor rings are drawn, outside the solar system or beyond 900 blocks.
        float gripped = 0f;
        if (anchor && SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension())) {
            Vec3 hullCenter = ship.position().add(0, height * 0.5, 0);
            double range = hullCenter.distanceTo(PlanetNine.CENTER);
            if (range < 900.0) {
                Vec3 toward = PlanetNine.CENTER.subtract(hullCenter).normalize();
                anchorDir.set((float) toward.x, (float) toward.y, (float) toward.z);
                // A floor of 0.15 keeps the rings visible at the edge of range. 450 blocks gives
                // 0.5, while 800 blocks gives 0.11 and is raised to 0.15.
                gripped = (float) Mth.clamp(1.0 - range / 900.0, 0.15, 1.0);
            }
        }
        // The local player's own ship, seen in first person.
        Minecraft client = Minecraft.getInstance();
        // Compares the pilot by reference to the local player.
        boolean cockpit = ship.pilot() == client.player && client.options.getCameraType().isFirstPerson();
        state.addGeckolibData(TICKET, new Frame(
                new Vector3f(0, height * 0.5f, 0),
                new Vector3f((float) look.x, (float) look.y, (float) look.z),
                new Vector3f((float) up.x, (float) up.y, (float) up.z),
                ship.form().width(), open[0], warmth, veil ? 1f : 0f,
                anchorDir, gripped, shell, time, ship.getPosition(partial), cockpit));
    }

    /** Draws the overlays; skipped in shadow passes, in the pilot's first-person view and very close up. */
    public static void submit(GeoRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        Frame frame = state.getGeckolibData(TICKET);
        // A null frame means extract returned early for this ship.
        if (frame == null || RenderCompat.shadowPass() || frame.pilotView()) return;
        double range = camera.pos.distanceTo(frame.origin());
        // Fades out as the camera closes in on the hull.
        float nearFade = (float) Mth.clamp((range - 2.0) / 4.0, 0.0, 1.0);
        if (nearFade <= 0f) return;
        Quaternionf billboard = new Quaternionf(camera.orientation);
        // The veil and anchor are drawn only when this holds, the sail only gates its halo on it,
        // and the shell ignores it.
        boolean far = range < Quality.far(96.0); // within the detail range
        // A floor of 1.5 keeps overlays readable on narrow hulls.
        float w = Math.max(1.5f, frame.width());

        // The sail: a plane behind and above the hull, tilted back.
        if (frame.sail() > 0.02f) {
            Vector3f aft = new Vector3f(frame.nose()).negate();
            Vector3f middle = new Vector3f(frame.middle()).add(new Vector3f(aft).mul(w * 0.75f))
                    .add(new Vector3f(frame.up()).mul(w * 0.95f));
            Vector3f side = new Vector3f(frame.nose()).cross(frame.up()).normalize();
            Vector3f trim = new Vector3f(frame.up()).mul(0.8f).add(new Vector3f(aft).mul(0.6f)).normalize();
            float span = w * 2.4f * frame.sail();
            float breathe = 0.85f + 0.15f * Mth.sin(frame.time() * 3.1f);
            int alpha = alpha(frame.sailGlow() * breathe * frame.sail() * nearFade);
            // Rotated a quarter turn within its plane.
            plane(collector, pose, SAIL, middle, side, trim, span, 0.7853982f, alpha, 0xFFD27A);
            if (far && Quality.glow()) spot(collector, pose, billboard, HALO, middle, span * 1.5f,
                    alpha(0.35f * frame.sailGlow() * frame.sail() * nearFade), 0xFFB040);
        }

        // The veil: a pulsing halo and a ring rolling up the hull.
        if (frame.veil() > 0f && far) {
            float veil = 0.6f + 0.4f * Mth.sin(frame.time() * 1.7f);
            if (Quality.glow()) spot(collector, pose, billboard, HALO, frame.middle(), w * 2.8f,
                    alpha(0.22f * veil * nearFade), 0x6A4AD8);
            // Cycles every 2 seconds. The ring travels from -0.7w to +0.7w along up and is widest
            // midway. The +0.4 keeps it from vanishing at the ends.
            float phase = (frame.time() * 0.5f) % 1f;
            Vector3f ring = new Vector3f(frame.middle()).add(new Vector3f(frame.up()).mul((phase - 0.5f) * w * 1.4f));
            Vector3f side = new Vector3f(frame.nose()).cross(frame.up()).normalize();
            plane(collector, pose, RING, ring, side, frame.nose(), w * 2.2f * Mth.sin(phase * Mth.PI) + 0.4f,
                    frame.time(), alpha(0.45f * Mth.sin(phase * Mth.PI) * nearFade), 0xB49CFF);
        }

        // The shell: three crossed rings and a halo that grow and thin out after a strike.
        if (frame.shell() > 0f) {
            float strength = frame.shell();
            float out = 1f - strength;
            Vector3f side = new Vector3f(frame.nose()).cross(frame.up()).normalize();
            // Grows from 1.15w to 1.5w as the strike fades.
            float span = w * (1.15f + 0.35f * out);
            int alpha = alpha(0.85f * strength * nearFade);
            // The three rings lie in the side-up, nose-up and side-nose planes, with alternating
            // spin.
            plane(collector, pose, RING, frame.middle(), side, frame.up(), span * 2f, frame.time() * 0.6f,
                    alpha, 0x9CF060);
            plane(collector, pose, RING, frame.middle(), frame.nose(), frame.up(), span * 2f, -frame.time() * 0.6f,
                    alpha, 0xC8F878);
            plane(collector, pose, RING, frame.middle(), side, frame.nose(), span * 2f, frame.time() * 0.4f,
                    alpha, 0x9CF060);
            if (Quality.glow()) spot(collector, pose, billboard, HALO, frame.middle(), span * 2.6f,
                    alpha(0.45f * strength * nearFade), 0x7CE040);
        }

        // The anchor: rings running out toward Planet Nine while gripped.
        if (frame.anchorPower() > 0f && far) {
            Vector3f toward = frame.anchor();
            Vector3f side = new Vector3f(toward).cross(0f, 1f, 0f);
            // The cross product with world up vanishes when the pull is straight up or down, so x
            // is used instead.
            if (side.lengthSquared() < 1e-6f) side.set(1f, 0f, 0f);
            side.normalize();
            Vector3f vertical = new Vector3f(side).cross(toward).normalize();
            for (int i = 0; i < 2; i++) {
                // Two rings run half a cycle apart. Each travels from 0.6w to 2.2w out, shrinking
                // from 1.6w to 0.9w and fading to 0.
                float phase = (frame.time() * 0.7f + i * 0.5f) % 1f;
                Vector3f ring = new Vector3f(frame.middle()).add(new Vector3f(toward).mul(w * (0.6f + phase * 1.6f)));
                plane(collector, pose, RING, ring, side, vertical, w * (1.6f - phase * 0.7f), frame.time() * 0.4f,
                        alpha(0.7f * frame.anchorPower() * (1f - phase) * nearFade), 0xC8A8FF);
            }
        }
    }

    private static int alpha(float value) {
        // Maps 0..1 to 0..255, clamping values below 0 or above 1.
        return Mth.clamp(Math.round(value * 255f), 0, 255);
    }

    /** One screen-facing bright sprite over a point. */
    private static void spot(SubmitNodeCollector collector, PoseStack pose, Quaternionf billboard,
                             Identifier sprite, Vector3f center, float size, int alpha, int rgb) {
        // Nearly invisible sprites are not submitted.
        if (alpha <= 2) return;
        float half = size * 0.5f;
        // Corner offsets (x, y) and texture coordinates (u, v).
        float[][] corners = {{-1, 1, 0, 0}, {1, 1, 1, 0}, {1, -1, 1, 1}, {-1, -1, 0, 1}};
        Vector3f[] world = new Vector3f[4];
        for (int i = 0; i < 4; i++)
            world[i] = billboard.transform(new Vector3f(corners[i][0] * half, corners[i][1] * half, 0)).add(center);
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(sprite), (entry, buffer) -> {
            for (int i = 0; i < 4; i++)
                BrightVertex.put(entry, buffer, world[i], rgb, alpha, corners[i][2], corners[i][3]);
        });
    }

    /** One bright quad in a plane through {@code center}, spanned by two directions. */
    private static void plane(SubmitNodeCollector collector, PoseStack pose, Identifier texture,
                              Vector3f center, Vector3f a, Vector3f b, float size, float angle, int alpha, int rgb) {
        if (alpha <= 2 || size <= 0.05f) return;
        float half = size * 0.5f;
        float cos = Mth.cos(angle), sin = Mth.sin(angle);
        // Rotates the a/b frame by angle within the plane. At angle 0, along is a·half and across
        // is b·half.
        Vector3f along = new Vector3f(a).mul(cos).add(new Vector3f(b).mul(sin)).mul(half);
        Vector3f across = new Vector3f(b).mul(cos).sub(new Vector3f(a).mul(sin)).mul(half);
        // Both windings, so the quad shows from either side.
        Vector3f c0 = new Vector3f(center).sub(along).add(across);
        Vector3f c1 = new Vector3f(center).add(along).add(across);
        Vector3f c2 = new Vector3f(center).add(along).sub(across);
        Vector3f c3 = new Vector3f(center).sub(along).sub(across);
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(texture), (entry, buffer) -> {
            BrightVertex.put(entry, buffer, c0, rgb, alpha, 0, 0);
            BrightVertex.put(entry, buffer, c1, rgb, alpha, 1, 0);
            BrightVertex.put(entry, buffer, c2, rgb, alpha, 1, 1);
            BrightVertex.put(entry, buffer, c3, rgb, alpha, 0, 1);
            BrightVertex.put(entry, buffer, c3, rgb, alpha, 0, 1);
            BrightVertex.put(entry, buffer, c2, rgb, alpha, 1, 1);
            BrightVertex.put(entry, buffer, c1, rgb, alpha, 1, 0);
            BrightVertex.put(entry, buffer, c0, rgb, alpha, 0, 0);
        });
    }
}
