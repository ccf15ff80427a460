/*
 * Draws additive glow geometry around a ship whose form has "all_roads", in two steps per frame.
 * extract reads the ship's turn, pivot, clock, engine and jump state and the sky light at its core
 * into a Frame, which it files on the GeckoLib render state under TICKET. submit later reads that
 * Frame back and, after distance, quality and first-person checks, builds rings, hoops, a disc,
 * streaks and sprites. The shared helpers turn ship-local points into rotated positions and hand
 * vertex lists to the collector through BeamPainter's glow render type.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Additive light effects drawn around a ship that has the "all_roads" form:
// rings, a gimbal band, motor bands, a core disc, halo/flare sprites and the
// engine exhaust. Everything is hidden while the local player rides the ship
// in first person.
public final class WayfarerGlow {
    private static final Identifier HALO =
        ModCommon.id("textures/entity/drift/halo.png");
    private static final Identifier FLARE =
        ModCommon.id("textures/entity/drift/flare.png");

    /**
     * Key that links the two steps: if extract returns early it files nothing, so submit finds
     * null and draws nothing.
     */
    static final DataTicket<Frame> TICKET = DataTicket.create(
        ModCommon.id("wayfarer_glow").toString(), Frame.class);

    /**
     * LIGHT serves as a colour argument; the float constants below are ship-local lengths in
     * blocks, where CORE_Y is the core height every anchor uses and the *_Z values place the
     * motors, lens and funnel along local z.
     */
    private static final int LIGHT = 16770728;
    private static final float CORE_Y = 1.875F;
    private static final float GREAT = 2.96875F;
    private static final float CROWN = 3.625F;
    private static final float GIMBAL = 1.825F;
    private static final float FRONT = 1.15625F;
    private static final float BACK = 0.85625F;
    private static final float FRONT_Z = 2.5F;
    private static final float BACK_Z = -1.375F;
    private static final float LENS_Z = 3.03125F;
    private static final float FUNNEL_Z = -2.75F;
    /**
     * An angle in radians, fed to sin and cos to tip the gimbal plane about local x.
     */
    private static final float TILT = 0.62831855F;
    private static final float RIM = 3.525F;
    private static final float RIM_DEEP = 0.4375F;

    // per-frame values captured from the ship for the render pass
    record Frame(Quaternionf turn, float pivot, float time, float power,
                 float dark, float engine, Vec3 origin, boolean inside) {}

    private WayfarerGlow() {}

    /**
     * Only submit checks this switch; extract keeps filing frames while it is off.
     */
    public static boolean enabled = true;

    // Captures orientation, time, power (by jump/engine state) and how dark the
    // sky is at the core, and files them on the render state.
    public static void extract(ShipEntity entity, GeoRenderState state, float partialTick) {
        // Skipped while the ship's kit is still assembling at the current game time, so no glow
        // shows on a half-built ship.
        if (!entity.form().has("all_roads") || entity.kit().assembling(entity.level().getGameTime())) return;
        Minecraft mc = Minecraft.getInstance();
        // True only for a first-person player riding this ship; submit then draws nothing so the
        // effects don't fill the rider's view.
        boolean inside = mc.player != null && mc.player.getVehicle() == entity
            && mc.options.getCameraType().isFirstPerson();
        int engine = entity.engine();
        // A jump outranks the engine level: a jumping ship gets 1.25 at any engine level;
        // otherwise engine 2 gives 1.1, 1 gives 0.9, and any other value 0.7.
        float power = entity.jumping() ? 1.25F
            : engine == 2 ? 1.1F
            : engine == 1 ? 0.9F : 0.7F;
        // sky light at the core, minus the sky darkening, mapped to 0..1
        BlockPos under = BlockPos.containing(
            entity.getX(), entity.getY() + CORE_Y, entity.getZ());
        // For example, sky light 15 with no darkening gives (15 - 0 - 4) / 11 = 1, so dark = 0;
        // light 4 or less clamps to 0, so dark = 1.
        float sky = Mth.clamp(
            (entity.level().getBrightness(LightLayer.SKY, under)
                - entity.level().getSkyDarken() - 4) / 11.0F, 0.0F, 1.0F);
        float dark = 1.0F - sky;
        // time is in seconds at 20 ticks per second, and engine * 0.5 maps levels 0, 1, 2 to 0,
        // 0.5, 1.0 for the exhaust formulas.
        Frame frame = new Frame(entity.fxOrientation(partialTick, new Quaternionf()),
            entity.fxPivot(), (entity.tickCount + partialTick) / 20.0F,
            power, dark, engine * 0.5F, entity.getPosition(partialTick), inside);
        state.addGeckolibData(TICKET, frame);
    }

    public static void submit(GeoRenderState render, PoseStack pose,
            SubmitNodeCollector collector, CameraRenderState camera) {
        Frame frame = render.getGeckolibData(TICKET);
        // Also skipped in a shadow pass, where glow geometry would cast shadows.
        if (!enabled || frame == null || frame.inside() || RenderCompat.shadowPass()) return;

        // fade in between 3 and 8 blocks from the core
        double range = camera.pos.distanceTo(frame.origin()
            .add(0.0, CORE_Y, 0.0));
        // At 5.5 blocks reach is (5.5 - 3) / 5 = 0.5; at 3 blocks or closer it is 0 and nothing is
        // drawn.
        float reach = (float) Mth.clamp((range - 3.0) / 5.0, 0.0, 1.0);
        if (reach <= 0.0F) return;

        // billboards face the camera; the ship's turn poses the rings
        Quaternionf cam = new Quaternionf(camera.orientation);
        Quaternionf spin = frame.turn();
        // brighter in the dark
        float bright = frame.power() * (0.5F + 0.75F * frame.dark()) * reach;
        // slow pulse
        float burn = 0.92F + 0.08F * Mth.sin(frame.time() * 1.3F);
        // Grows with time and sets where the alpha ripples of band and hoop sit; each ring scales
        // or negates it to set its own speed and direction.
        float spark = frame.time() * 1.6F;
        Vector3f ep = at(frame, 0.0F, CORE_Y, 0.0F);
        // The ship's local x, y and z axes after the turn: nx is the turned y axis and ny the
        // turned z axis, so ax/ny spans the ship's horizontal plane and ax/nx the plane facing
        // along local z.
        Vector3f ax = spin.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f nx = spin.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f ny = spin.transform(new Vector3f(0.0F, 0.0F, 1.0F));

        // past the far distance only the main rings, exhaust and disc are drawn
        boolean blooms = Quality.glow();
        // Quality.far decides the actual cutoff for the 160-block base; far and low-glow settings
        // also drop the ring segment count from 36 to 24.
        boolean far = range > Quality.far(160.0);
        int mid = far || !blooms ? 24 : 36;
        // ring violet, back-motor ember and flare white-gold
        int violet = 0xB48CFF;
        int ember = 0xFF7A3C;
        int sun = 0xFFF8E0;

        // The main ring lies in the horizontal plane; with power 1.1, dark 1 and reach 1, bright
        // is 1.1 * 1.25 = 1.375 and 0.95 * 1.375 clamps to alpha 255.
        band(collector, pose, ep, ax, ny, GREAT, 0.60F, spark,
            3, mid, alpha(0.95F * bright), violet);
        // Unlike band, this ring's width runs along the turned y axis, so it reads as a short wall
        // around the ship rather than a flat ribbon.
        hoop(collector, pose, ep, ax, ny, nx, RIM, RIM_DEEP,
            spark, 3, mid, alpha(0.85F * bright), violet);
        // exhaust from the funnel, longer and wider with engine level
        if (frame.engine() > 0.0F) {
            Vector3f mouth = at(frame, 0.0F, CORE_Y, FUNNEL_Z);
            // The tail points backward along -local z from the funnel; at engine 1.0 it is 12
            // blocks long with core width 0.75.
            Vector3f tail = new Vector3f(ny).mul(-(3.0F + 9.0F * frame.engine())).add(mouth);
            streak(collector, pose, mouth, tail, 0.4F + 0.35F * frame.engine(),
                alpha((0.34F + 0.3F * frame.engine()) * frame.power() * reach),
                LIGHT, camera);
            // three coloured streaks circling the main one
            if (blooms && !far) {
                int[] ch = {LIGHT, violet, ember};
                for (int k = 0; k < ch.length; k++) {
                    // The three streaks start a third of a turn apart and circle together as time
                    // advances.
                    float phase = frame.time() * 2.2F + k * Mth.TWO_PI / ch.length;
                    Vector3f off = new Vector3f(ax).mul(Mth.cos(phase) * 0.7F)
                        .add(new Vector3f(nx).mul(Mth.sin(phase) * 0.7F));
                    // The start point is built before off is scaled, since Java evaluates
                    // arguments left to right, so the streaks leave the mouth 0.7 out and splay to
                    // 1.26 at the tail.
                    streak(collector, pose, new Vector3f(mouth).add(off),
                        new Vector3f(tail).add(off.mul(1.8F)), 0.22F,
                        alpha(0.55F * frame.power() * reach), ch[k], camera);
                }
            }
        }

        // soft disc around the core, stronger in the dark
        if (blooms) {
            // At dark 1, power 1.1, reach 1 and burn 1 this is 0.36 * 1.1 = 0.396, alpha about
            // 101; in full daylight it falls to 0.099.
            float aura = (0.09F + 0.27F * frame.dark()) * frame.power() * reach * burn;
            disc(collector, pose, cam, ep, 8.0F, alpha(aura),
                LIGHT, far ? 3 : Quality.high() ? 6 : 4, far ? 16 : Quality.high() ? 28 : 20);
        }
        // Distant ships stop here, after the main ring, hoop, exhaust and disc.
        if (far) return;

        // front and back motor bands, spinning against each other
        Vector3f hm = at(frame, 0.0F, CORE_Y, FRONT_Z);
        Vector3f lm = at(frame, 0.0F, CORE_Y, BACK_Z);
        // Both motor bands face along local z; the opposite signs on spark make their ripples run
        // in opposite directions.
        band(collector, pose, hm, ax, nx, FRONT,
            0.40F, -spark * 1.3F, 2, 24, alpha(0.9F * bright), LIGHT);
        band(collector, pose, lm, ax, nx, BACK,
            0.36F, spark * 1.3F, 2, 24, alpha(0.9F * bright), ember);

        spot(collector, pose, cam, HALO, ep, 3.6F * burn, 0.0F, alpha(0.6F * bright), LIGHT);

        // Without the glow setting only the main ring, hoop, exhaust, motor bands and core halo
        // are drawn.
        if (!blooms) return;

        // wide counter-spinning band and the tilted gimbal rings
        band(collector, pose, ep, ax, ny, GREAT, 1.7F,
            -spark * 0.7F, 2, mid, alpha(0.4F * bright), violet);
        // Local z tipped by TILT about local x, then turned with the ship; with ax it spans the
        // gimbal plane.
        Vector3f tilt = spin.transform(new Vector3f(0.0F,
            -Mth.sin(TILT), Mth.cos(TILT)));
        band(collector, pose, ep, ax, tilt, GIMBAL, 0.40F,
            -spark * 1.8F, 3, 24, alpha(0.75F * bright), LIGHT);
        // ax × tilt is normal to the gimbal plane, so this hoop's width stands across the plane in
        // the way the rim hoop stands across the horizontal plane.
        hoop(collector, pose, ep, ax, tilt, new Vector3f(ax).cross(tilt),
            1.945F, 0.2F, -spark * 1.8F, 3, 24, alpha(0.6F * bright), LIGHT);

        // core flare, lens and funnel halos, motor halos
        spot(collector, pose, cam, FLARE, ep, 3.0F * burn, frame.time() * 0.12F,
            alpha(0.7F * bright), sun);
        spot(collector, pose, cam, HALO, at(frame, 0.0F, CORE_Y, LENS_Z),
            2.4F, 0.0F, alpha(0.65F * bright), LIGHT);
        if (frame.engine() > 0.0F) {
            spot(collector, pose, cam, HALO, at(frame, 0.0F, CORE_Y, FUNNEL_Z),
                2.4F + 2.6F * frame.engine(), 0.0F, alpha((0.35F + 0.4F * frame.engine()) * bright), LIGHT);
        }
        spot(collector, pose, cam, HALO, hm, 3.6F, 0.0F, alpha(0.2F * bright), LIGHT);
        spot(collector, pose, cam, HALO, lm, 3.0F, 0.0F, alpha(0.2F * bright), ember);

        // The crown band and the counter-rolling lens flare are drawn only at the high quality
        // setting.
        if (Quality.high()) {
            band(collector, pose, ep, ax, ny, CROWN, 1.0F,
                spark * 0.5F, 6, mid, alpha(0.30F * bright), violet);
            spot(collector, pose, cam, FLARE, at(frame, 0.0F, CORE_Y, LENS_Z),
                1.7F, -frame.time() * 0.2F, alpha(0.6F * bright), 0xFFFFFF);
        }
    }

    // --- drawing ------------------------------------------------------------

    // a flat ring of the given radius and width in the u/w plane, its alpha
    // rippling around it in `waves` lobes shifted by `spin`; drawn double-sided
    private static void band(SubmitNodeCollector collector, PoseStack pose, Vector3f center,
            Vector3f u, Vector3f w, float radius, float width, float spin, int waves,
            int segments, int alpha, int rgb) {
        // Alphas of 2 or less are dropped without submitting any geometry.
        if (alpha <= 2) return;
        Vector3f[] inner = new Vector3f[segments + 1];
        Vector3f[] outer = new Vector3f[segments + 1];
        int[] tint = new int[segments + 1];
        // segments + 1 points are computed so the last one, at theta = 2π, lands on the first and
        // closes the ring.
        for (int i = 0; i <= segments; i++) {
            float theta = i * Mth.TWO_PI / segments;
            Vector3f dir = new Vector3f(u).mul(Mth.cos(theta))
                .add(new Vector3f(w).mul(Mth.sin(theta)));
            inner[i] = new Vector3f(dir).mul(radius - width * 0.5F).add(center);
            outer[i] = new Vector3f(dir).mul(radius + width * 0.5F).add(center);
            // The ripple keeps tint between 0.24 and 1.0 of alpha: at alpha 255 it runs from 61 to
            // 255.
            tint[i] = Math.round(alpha * (0.62F + 0.38F * Mth.sin(theta * waves + spin)));
        }
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (p, vc) -> {
            for (int i = 0; i < segments; i++) {
                int j = i + 1;
                // Each cell is emitted as a quad and then again in reverse vertex order, so one
                // winding faces each way and the band shows from both sides.
                BrightVertex.put(p, vc, inner[i], rgb, tint[i], 0, 0.5F);
                BrightVertex.put(p, vc, outer[i], rgb, tint[i], 1, 0.5F);
                BrightVertex.put(p, vc, outer[j], rgb, tint[j], 1, 0.5F);
                BrightVertex.put(p, vc, inner[j], rgb, tint[j], 0, 0.5F);
                BrightVertex.put(p, vc, inner[j], rgb, tint[j], 0, 0.5F);
                BrightVertex.put(p, vc, outer[j], rgb, tint[j], 1, 0.5F);
                BrightVertex.put(p, vc, outer[i], rgb, tint[i], 1, 0.5F);
                BrightVertex.put(p, vc, inner[i], rgb, tint[i], 0, 0.5F);
            }
        });
    }

    // a ring in the u/w plane whose width runs along `thickness`
    private static void hoop(SubmitNodeCollector collector, PoseStack pose, Vector3f center,
            Vector3f u, Vector3f w, Vector3f thickness, float radius, float width,
            float spin, int waves, int segments, int alpha, int rgb) {
        if (alpha <= 2) return;
        // Half the width, laid along the normalized thickness direction, so its length does not
        // affect the hoop's size.
        Vector3f forth = new Vector3f(thickness).normalize().mul(width * 0.5F);
        Vector3f[] a1 = new Vector3f[segments + 1];
        Vector3f[] a2 = new Vector3f[segments + 1];
        int[] tint = new int[segments + 1];
        for (int i = 0; i <= segments; i++) {
            float theta = i * Mth.TWO_PI / segments;
            Vector3f strand = new Vector3f(u).mul(Mth.cos(theta))
                .add(new Vector3f(w).mul(Mth.sin(theta))).mul(radius).add(center);
            a1[i] = new Vector3f(strand).sub(forth);
            // strand is a fresh vector each iteration, so a2 can reuse it after a1 has taken a
            // copy.
            a2[i] = strand.add(forth);
            tint[i] = Math.round(alpha * (0.62F + 0.38F * Mth.sin(theta * waves + spin)));
        }
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (p, vc) -> {
            for (int i = 0; i < segments; i++) {
                int j = i + 1;
                BrightVertex.put(p, vc, a1[i], rgb, tint[i], 0, 0.5F);
                BrightVertex.put(p, vc, a2[i], rgb, tint[i], 1, 0.5F);
                BrightVertex.put(p, vc, a2[j], rgb, tint[j], 1, 0.5F);
                BrightVertex.put(p, vc, a1[j], rgb, tint[j], 0, 0.5F);
                BrightVertex.put(p, vc, a1[j], rgb, tint[j], 0, 0.5F);
                BrightVertex.put(p, vc, a2[j], rgb, tint[j], 1, 0.5F);
                BrightVertex.put(p, vc, a2[i], rgb, tint[i], 1, 0.5F);
                BrightVertex.put(p, vc, a1[i], rgb, tint[i], 0, 0.5F);
            }
        });
    }

    // a camera-facing disc, brightest at the centre and fading out to the rim
    private static void disc(SubmitNodeCollector collector, PoseStack pose, Quaternionf cam,
            Vector3f center, float radius, int alpha, int rgb, int rings, int spokes) {
        if (alpha <= 2) return;
        Vector3f[][] grid = new Vector3f[rings + 1][spokes + 1];
        int[] tint = new int[rings + 1];
        for (int r = 0; r <= rings; r++) {
            // With exponent 1.35, inner rings sit closer to the centre than even spacing and the
            // gaps widen toward the rim; at 4 rings, ring 2 is at s ≈ 0.39 of the radius.
            float s = (float) Math.pow((float) r / rings, 1.35);
            float fade = 1.0F - s; // brightness 1 at core, 0 at rim
            // Falls from alpha at the centre to 0 at the rim; for s ≈ 0.39, fade ≈ 0.61 and tint ≈
            // 0.28 * alpha.
            tint[r] = Math.round(alpha * fade * fade * (0.35F + 0.65F * fade));
            for (int t = 0; t <= spokes; t++) {
                float a = t * Mth.TWO_PI / spokes;
                // Offsets are laid out in the camera's plane and turned by its orientation, so the
                // disc always faces the viewer.
                grid[r][t] = cam.transform(new Vector3f(
                    Mth.cos(a) * radius * s, Mth.sin(a) * radius * s, 0.0F)).add(center);
            }
        }
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (p, vc) -> {
            for (int r = 0; r < rings; r++) {
                for (int t = 0; t < spokes; t++) {
                    // Every vertex samples the texture at its centre (0.5, 0.5), so only the
                    // vertex colour and alpha shape the disc.
                    BrightVertex.put(p, vc, grid[r][t], rgb, tint[r], 0.5F, 0.5F);
                    BrightVertex.put(p, vc, grid[r + 1][t], rgb, tint[r + 1], 0.5F, 0.5F);
                    BrightVertex.put(p, vc, grid[r + 1][t + 1], rgb, tint[r + 1], 0.5F, 0.5F);
                    BrightVertex.put(p, vc, grid[r][t + 1], rgb, tint[r], 0.5F, 0.5F);
                }
            }
        });
    }

    // a camera-facing ribbon from `from` to `to`: a wide faint sheet in
    // outerRgb and a narrow white core, both fading out toward `to`
    private static void streak(SubmitNodeCollector collector, PoseStack pose,
            Vector3f from, Vector3f to, float coreWidth, int alpha, int outerRgb,
            CameraRenderState camera) {
        Vector3f span = new Vector3f(to).sub(from);
        // Skipped when too faint or when the two ends nearly coincide.
        if (alpha <= 2 || span.lengthSquared() < 1.0e-4F) return;
        Vector3f toward = camera.orientation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        // Perpendicular to both the streak and the view direction, so the ribbon widens sideways
        // on screen; it is zero when the streak points at the camera.
        Vector3f side = new Vector3f(span).cross(toward);
        if (side.lengthSquared() < 1.0e-8F) return; // seen end-on
        side.normalize();
        Vector3f ribs = new Vector3f(side).mul(coreWidth);
        Vector3f spine = new Vector3f(side).mul(coreWidth * 0.3F);
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (p, vc) -> {
            // The second pass negates the side offsets, which mirrors each quad's winding and
            // makes both the sheet and the core visible from either side.
            for (int f = 0; f < 2; f++) {
                float slide = f == 0 ? 1.0F : -1.0F;
                Vector3f off = new Vector3f(ribs).mul(slide);
                Vector3f fine = new Vector3f(spine).mul(slide);
                // Outer sheet, as wide as coreWidth to each side, starting at half alpha and
                // fading to 0 at `to`.
                BrightVertex.put(p, vc, new Vector3f(from).sub(off), outerRgb, alpha / 2, 0, 0.5F);
                BrightVertex.put(p, vc, new Vector3f(from).add(off), outerRgb, alpha / 2, 1, 0.5F);
                BrightVertex.put(p, vc, new Vector3f(to).add(off), outerRgb, 0, 1, 0.5F);
                BrightVertex.put(p, vc, new Vector3f(to).sub(off), outerRgb, 0, 0, 0.5F);
                // Core line at 0.3 of that width, white and fully opaque at `from`, blending to
                // outerRgb at zero alpha by `to`.
                BrightVertex.put(p, vc, new Vector3f(from).sub(fine), 0xFFFFFF, alpha, 0, 0.5F);
                BrightVertex.put(p, vc, new Vector3f(from).add(fine), 0xFFFFFF, alpha, 1, 0.5F);
                BrightVertex.put(p, vc, new Vector3f(to).add(fine), outerRgb, 0, 1, 0.5F);
                BrightVertex.put(p, vc, new Vector3f(to).sub(fine), outerRgb, 0, 0, 0.5F);
            }
        });
    }

    // --- helpers ------------------------------------------------------------

    // a ship-local point, turned about the pivot height
    private static Vector3f at(Frame frame, float lx, float ly, float lz) {
        // Moves the point down by the pivot height, rotates it, then moves it back up, so it turns
        // about the pivot on the y axis; the ship origin is never added.
        return frame.turn().transform(
            new Vector3f(lx, ly - frame.pivot(), lz)).add(0.0F, frame.pivot(), 0.0F);
    }

    private static int alpha(float value) {
        // Maps a 0..1 strength to 0..255 and clamps overshoot: 1.306 rounds to 333 and becomes
        // 255.
        return Mth.clamp(Math.round(value * 255.0F), 0, 255);
    }

    // a camera-facing textured quad, rolled in its own plane by `roll`
    private static void spot(SubmitNodeCollector collector, PoseStack pose, Quaternionf cam,
            Identifier texture, Vector3f center, float size, float roll, int alpha, int rgb) {
        if (alpha <= 2) return;
        float half = size * 0.5F;
        // cx and sy hold cos and sin of roll times the half size, so each corner below goes
        // through a 2D rotation before being turned into camera space.
        float cx = Mth.cos(roll) * half;
        float sy = Mth.sin(roll) * half;
        // Each row holds a corner's unit position, then its u and v: top-left takes texture (0,
        // 0), bottom-right (1, 1).
        float[][] corners = {
            {-1.0F, 1.0F, 0, 0}, {1.0F, 1.0F, 1, 0},
            {1.0F, -1.0F, 1, 1}, {-1.0F, -1.0F, 0, 1},
        };
        Vector3f[] world = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            float qx = corners[i][0];
            float qy = corners[i][1];
            world[i] = cam.transform(new Vector3f(qx * cx - qy * sy, qx * sy + qy * cx, 0.0F)).add(center);
        }
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(texture), (p, vc) -> {
            for (int i = 0; i < 4; i++) {
                BrightVertex.put(p, vc, world[i], rgb, alpha,
                    corners[i][2], corners[i][3]);
            }
        });
    }
}
