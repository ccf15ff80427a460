/*
 * Draws Io's volcanic plumes into a SkyMesh as translucent ribbons, domes and glow discs, either
 * from Io's surface or, from space, on the distant globe; paint also hands Titan's surface sky to
 * TitanSky. paint picks the view from the current dimension, then world or globe builds geometry
 * through ribbon, dome and put. Those helpers reduce each vertex to a unit direction from the
 * camera and rotate it by the shared TO_SPACE matrix, so world and globe each set TO_SPACE before
 * emitting anything. The static scratch buffers POINT, sample and probe are shared, so these calls
 * must not run concurrently or nest.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.ClientEvents;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.small.io.Volcanoes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

final class IoSky {
    /**
     * Horizontal block distance beyond which a volcano is not drawn from the surface; between FULL
     * and FAR its opacity fades linearly, e.g. at 3000 blocks near = (3600 - 3000) / 1200 = 0.5.
     */
    private static final double FAR = 3600.0;
    private static final double FULL = 2400.0;
    private static final int AURORA = 0x58E8D0;
    private static final int LAVA = 0xFF5A1E;
    private static final int HOT = 0xFFF0C8;
    /** Rotation from local sky coordinates into space coordinates. */
    static final Matrix3f TO_SPACE = new Matrix3f();
    /**
     * Scratch vector reused by put and space, which overwrite it on every call.
     */
    private static final Vector3f POINT = new Vector3f();

    private IoSky() {}

    /**
     * Strength of the client event named "io_outburst"; only the surface view uses it, through
     * height.
     */
    static float outburst() {
        return ClientEvents.strength("io_outburst");
    }

    /**
     * Plume height scaled by the volcano's current power; a full outburst of 1 raises it by 80%.
     */
    static float height(Volcanoes.Volcano volcano, long time) {
        return volcano.height() * volcano.power(time) * (1F + 0.8F * outburst());
    }

    /**
     * visual is used only for the space view; the Io and Titan surface skies are drawn only while
     * MoonSky.active reports true.
     */
    static void paint(SkyMesh mesh, Vec3 visual, double seconds) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        long time = level.getGameTime();
        if (level.dimension().equals(Worlds.IO.dimension())) {
            if (MoonSky.active(level)) {
                world(mesh, minecraft.gameRenderer.mainCamera().position(), time, seconds);
            }
        } else if (level.dimension().equals(Worlds.TITAN.dimension())) {
            if (MoonSky.active(level)) {
                TitanSky.world(mesh, level, minecraft.gameRenderer.mainCamera().position(), seconds);
            }
        } else if (SpaceMap.isSpace(level)) {
            globe(mesh, visual, time, seconds);
        }
    }

    private static void world(SkyMesh mesh, Vec3 camera, long time, double seconds) {
        // The transposed moon rotation carries local sky directions into space coordinates; it
        // must be set before any ribbon, dome or put call below.
        TO_SPACE.set(MoonSky.rotation()).transpose();
        float day = MoonSky.daylight();
        // Ribbon arcs per volcano: 10, 16 or 22 by quality setting.
        int quality = Quality.low() ? 10 : Quality.high() ? 22 : 16;
        int rim = Quality.low() ? 8 : 12;
        for (Volcanoes.Volcano volcano : Volcanoes.ALL) {
            double dx = volcano.ventX() + 0.5 - camera.x;
            double dz = volcano.ventZ() + 0.5 - camera.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > FAR) {
                continue;
            }
            // Opacity from distance: 1 within FULL, falling to 0 at FAR.
            float near = (float) Mth.clamp((FAR - distance) / (FAR - FULL), 0, 1);
            float height = height(volcano, time);
            double baseY = 83.0 - camera.y;
            double reach = height * 1.55;
            // 0 within 40 blocks of the vent, reaching 1 once the camera is 80% of the plume's
            // reach beyond that, so close up the arcs are thinner and fainter.
            float clear = (float) Mth.clamp((distance - 40) / (reach * 0.8), 0, 1);
            int body = blend(AURORA, blend(volcano.tint(), 0xBCD2FF, 0.45F), day);
            float alpha = near * Mth.lerp(clear, 0.5F, 1F) * (0.26F + 0.20F * day);
            // Beyond 1600 blocks the arc count halves but never drops below 8, e.g. 16 becomes 8
            // and 22 becomes 11.
            int count = distance > 1600.0 ? Math.max(8, quality / 2) : quality;
            for (int i = 0; i < count; i++) {
                // Odd-numbered arcs are shorter and lower inner arcs, reaching 60% as far and 82%
                // as high.
                boolean root = (i & 1) == 1;
                double turn = Mth.TWO_PI * (i + 0.37 * (volcano.shift() % 7)) / count;
                double advance = reach * (root ? 0.6 : 1) * (0.88 + 0.12 * Math.sin(i * 2.4 + volcano.shift()));
                double peak = height * (root ? 0.82 : 1);
                double cs = Math.cos(turn);
                double sn = Math.sin(turn);
                double width = height * (root ? 0.050 : 0.075) * (0.6 + 0.4 * clear);
                float flow = (float) (seconds * 0.42 + i * 0.61);
                ribbon(mesh, rim, (t, at) -> {
                    // Parabolic lift: zero at both ends, peak at t = 0.5.
                    double lift = peak * (1 - (2 * t - 1) * (2 * t - 1));
                    at[0] = dx + cs * advance * t;
                    at[1] = baseY + lift;
                    at[2] = dz + sn * advance * t;
                }, t -> width * (0.30 + 0.70 * Math.sin(Math.PI * Math.min(1, t * 1.1))), t -> {
                    float shimmer = 0.7F + 0.3F * Mth.sin((float) (t * 9 - flow * Mth.TWO_PI));
                    // Ramps from 0.18 to full opacity by t of about 0.26, then fades to zero where
                    // the arc lands at t = 1.
                    float life = (float) (Math.min(1, 0.18 + t * 3.2) * Math.pow(1 - t, 0.8));
                    // White-hot core only over the first eighth of the arc; at night the first 2/7
                    // also shifts toward lava orange.
                    int core = blend(body, HOT, (float) Math.max(0, 1 - t * 8) * 0.5F);
                    int rgb = blend(core, LAVA, (1 - day) * (float) Math.max(0, 1 - t * 3.5) * 0.7F);
                    return SkyMesh.argb(rgb, alpha * shimmer * life * (root ? 0.9F : 0.7F));
                });
            }
            // The dome appears once the camera is 0.75 reach away and is fully shown at 1.35
            // reach, taking over as the individual arcs become hard to see.
            float plumeAlpha = near * (float) Mth.clamp((distance - reach * 0.75) / (reach * 0.6), 0, 1) * (0.10F + 0.13F * day);
            if (plumeAlpha > 0.004F) {
                dome(mesh, dx, baseY, dz, distance, reach, height, body, plumeAlpha, Quality.low() ? 8 : 14);
            }
            // Vertical throat from the vent up to half the plume height, widening and fading as it
            // rises and pulsing over time.
            double neck = height * 0.5;
            float necked = 0.82F + 0.18F * Mth.sin((float) (seconds * 2.3 + volcano.shift()));
            ribbon(mesh, 6, (t, at) -> {
                at[0] = dx;
                at[1] = baseY + neck * t;
                at[2] = dz;
            }, t -> height * (0.014 + 0.034 * t) * (0.5 + 0.5 * clear), t -> {
                int rgb = blend(blend(HOT, LAVA, (1 - day) * 0.5F), body, (float) t);
                return SkyMesh.argb(rgb, alpha * necked * (float) (1 - t) * 1.4F);
            });
            // Direction from the camera to a point 6 blocks above the vent base; the vent glow is
            // skipped within 24 blocks, where that direction changes too fast to be a stable disc.
            Vec3 axis = new Vec3(dx, baseY + 6.0, dz);
            double range = axis.length();
            if (range > 24) {
                Vec3 outward = space(axis.x / range, axis.y / range, axis.z / range);
                Vec3[] basis = SkyMesh.basis(outward);
                // Angular size of the glow from the volcano's radius as seen at this range; a
                // bright inner disc fills half of it and a fading ring extends to 1.6 times it.
                double angular = Math.atan(volcano.radius() * 1.4 / range);
                float ring = near * Mth.lerp(clear, 0.4F, 1F) * (0.14F + 0.46F * (1F - day));
                mesh.annulus(outward, basis[0], basis[1], 0, angular * 0.5,
                        SkyMesh.argb(0xFFB060, ring), SkyMesh.argb(LAVA, ring * 0.45F), 14);
                mesh.annulus(outward, basis[0], basis[1], angular * 0.5, angular * 1.6,
                        SkyMesh.argb(LAVA, ring * 0.45F), SkyMesh.argb(LAVA, 0), 14);
            }
        }
    }

    // A faint dome of glow standing across the line of sight, fading out at its foot and rim.
    private static void dome(SkyMesh mesh, double cx, double baseY, double cz, double horizontal,
                             double radius, double height, int color, float alpha, int lobes) {
        // Unit horizontal vector perpendicular to the camera-to-vent direction, so the dome spans
        // sideways across the view.
        double sx = -cz / horizontal;
        double sz = cx / horizontal;
        int top = SkyMesh.argb(color, alpha);
        int halo = SkyMesh.argb(color, alpha * 0.4F);
        // The colour with its top byte masked off, which the ribbon's transparent edges also use;
        // the foot and the cap edge fade out with it.
        int core = color & 0xFFFFFF;
        double top2 = height * 0.09;
        for (int lobe = 0; lobe < lobes; lobe++) {
            // Lobe edges are spaced by sine, from -1 to 1, so lobes crowd toward the rim where
            // crown changes fastest.
            double lowS = Math.sin(Math.PI / 2 * (-1.0 + 2.0 * lobe / lobes));
            double highS = Math.sin(Math.PI / 2 * (-1.0 + 2.0 * (lobe + 1) / lobes));
            double lowH = height * crown(lowS);
            double highH = height * crown(highS);
            double lowX = lowS * radius;
            double highX = highS * radius;
            // Each lobe is three stacked quads: transparent foot to halo at 72% of the crown
            // height, halo to full-alpha top, and top to a 5% wider transparent cap.
            put(mesh, cx + sx * lowX, baseY, cz + sz * lowX, core);
            put(mesh, cx + sx * highX, baseY, cz + sz * highX, core);
            put(mesh, cx + sx * highX, baseY + highH * 0.72, cz + sz * highX, halo);
            put(mesh, cx + sx * lowX, baseY + lowH * 0.72, cz + sz * lowX, halo);
            mesh.quads++;
            put(mesh, cx + sx * lowX, baseY + lowH * 0.72, cz + sz * lowX, halo);
            put(mesh, cx + sx * highX, baseY + highH * 0.72, cz + sz * highX, halo);
            put(mesh, cx + sx * highX, baseY + highH, cz + sz * highX, top);
            put(mesh, cx + sx * lowX, baseY + lowH, cz + sz * lowX, top);
            mesh.quads++;
            put(mesh, cx + sx * lowX, baseY + lowH, cz + sz * lowX, top);
            put(mesh, cx + sx * highX, baseY + highH, cz + sz * highX, top);
            put(mesh, cx + sx * highX * 1.05, baseY + highH + top2, cz + sz * highX * 1.05, core);
            put(mesh, cx + sx * lowX * 1.05, baseY + lowH + top2, cz + sz * lowX * 1.05, core);
            mesh.quads++;
        }
    }

    /**
     * Dome profile: 1 at the centre s = 0, 0 at the rims s = ±1, rounder than a parabola because
     * of the 0.45 power.
     */
    private static double crown(double s) {
        return Math.pow(Math.max(0, 1 - s * s), 0.45);
    }

    /**
     * Shared sample buffers for ribbon; a Path callback must not call ribbon again.
     */
    private static final double[] sample = new double[3];
    private static final double[] probe = new double[3];

    /** A camera-facing strip along a path, with the given width and colour at each point;
     * its edges fade to transparent. */
    static void ribbon(SkyMesh mesh, int segments, Path at, Width width, Tone tone) {
        // State of the previous usable sample; fresh is false until one exists, so no quad is
        // emitted for the first point.
        double lastX = 0, lastY = 0, lastZ = 0, normalX = 0, normalY = 0, normalZ = 0;
        int lastColor = 0;
        boolean fresh = false;
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            at.at(t, sample);
            // The tangent is a forward difference over 0.02 of the path; the last sample uses a
            // backward one, because clamping t + 0.02 to 1 would give a zero tangent.
            at.at(Math.min(1, t + 0.02), probe);
            double tx = probe[0] - sample[0];
            double ty = probe[1] - sample[1];
            double tz = probe[2] - sample[2];
            if (i == segments) {
                at.at(t - 0.02, probe);
                tx = sample[0] - probe[0];
                ty = sample[1] - probe[1];
                tz = sample[2] - probe[2];
            }
            // Cross product of the tangent with the camera-relative position gives a side vector
            // perpendicular both to the path and to the line of sight, so the strip faces the
            // camera.
            double bx = ty * sample[2] - tz * sample[1];
            double by = tz * sample[0] - tx * sample[2];
            double bz = tx * sample[1] - ty * sample[0];
            double length = Math.sqrt(bx * bx + by * by + bz * bz);
            // Where the path points straight at the camera, or passes through it, no side vector
            // exists; the sample is dropped and fresh is cleared so no quad bridges the gap.
            if (length < 1e-6) {
                fresh = false;
                continue;
            }
            // Scales the side vector to the requested half-width.
            double offset = width.at(t) / length;
            double ox = bx * offset;
            double oy = by * offset;
            double oz = bz * offset;
            int color = tone.at(t);
            // Two quads per segment, one on each side: opaque along the centre line, transparent
            // at the edges, so the ribbon fades sideways; e.g. 12 segments make up to 24 quads.
            if (fresh) {
                int fade = lastColor & 0xFFFFFF;
                int self = color & 0xFFFFFF;
                put(mesh, lastX - normalX, lastY - normalY, lastZ - normalZ, fade);
                put(mesh, lastX, lastY, lastZ, lastColor);
                put(mesh, sample[0], sample[1], sample[2], color);
                put(mesh, sample[0] - ox, sample[1] - oy, sample[2] - oz, self);
                mesh.quads++;
                put(mesh, lastX, lastY, lastZ, lastColor);
                put(mesh, lastX + normalX, lastY + normalY, lastZ + normalZ, fade);
                put(mesh, sample[0] + ox, sample[1] + oy, sample[2] + oz, self);
                put(mesh, sample[0], sample[1], sample[2], color);
                mesh.quads++;
            }
            lastX = sample[0];
            lastY = sample[1];
            lastZ = sample[2];
            normalX = ox;
            normalY = oy;
            normalZ = oz;
            lastColor = color;
            fresh = true;
        }
    }

    private static void put(SkyMesh mesh, double x, double y, double z, int color) {
        // Only the direction matters, so the point is put on the unit sphere; a point at the
        // camera keeps its zero vector instead of dividing by zero.
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 1e-6) {
            length = 1;
        }
        POINT.set((float) (x / length), (float) (y / length), (float) (z / length));
        TO_SPACE.transform(POINT);
        mesh.vertex(POINT.x(), POINT.y(), POINT.z(), color);
    }

    /**
     * Rotates a direction by TO_SPACE without normalising it, using the shared POINT buffer.
     */
    static Vec3 space(double x, double y, double z) {
        POINT.set((float) x, (float) y, (float) z);
        TO_SPACE.transform(POINT);
        return new Vec3(POINT.x(), POINT.y(), POINT.z());
    }

    private static void globe(SkyMesh mesh, Vec3 visual, long time, double seconds) {
        SpaceMap.Body io = SpaceMap.IO;
        Vec3 offset = io.center().subtract(visual);
        double distance = offset.length();
        double radius = io.radius();
        // Skips when the camera is inside or near Io's surface, or when Io subtends too little to
        // show detail, e.g. a radius of 100 beyond about 5556 units.
        if (distance <= radius * 1.02 || radius / distance < 0.018) {
            return;
        }
        Vec3 toEye = offset.scale(-1 / distance);
        Vec3 sun = SpaceMap.sunward(io.center());
        TO_SPACE.identity(); // Globe positions are already in space coordinates.
        int rim = Quality.low() ? 4 : 6;
        for (Volcanoes.Volcano volcano : Volcanoes.ALL) {
            Vec3 axis = volcano.normal();
            double facing = axis.dot(toEye);
            // Vents facing away from the viewer are skipped, with a margin so plumes just beyond
            // the limb still show.
            if (facing < -0.28) {
                continue;
            }
            // Dayside factor: fully lit once the vent's normal is 0.2 toward the sun, full night
            // at 0.2 away.
            float day = (float) Mth.clamp(axis.dot(sun) * 2.5 + 0.5, 0, 1);
            // Height relative to Io's radius: a volcano of height 300 at power 1 stands 0.2 radius
            // high; outburst does not affect the globe view.
            double height = radius * 0.2 * volcano.height() / 300 * volcano.power(time);
            Vec3 base = io.center().add(axis.scale(radius)).subtract(visual);
            Vec3[] basis = SkyMesh.basis(axis);
            // Plumes seen face-on are dimmed to as little as 25%, while those near the limb stay
            // at full strength.
            float facingFade = (float) Mth.clamp(1 - facing * 1.4, 0.25, 1);
            int body = blend(AURORA, volcano.tint(), day);
            float alpha = 0.5F * facingFade * (0.45F + 0.55F * day);
            for (int i = 0; i < rim; i++) {
                // Evenly spaced arcs rotated by the volcano's shift, each rising along the surface
                // normal and landing 0.9 height out along the surface.
                double turn = Mth.TWO_PI * i / rim + volcano.shift();
                Vec3 outward = basis[0].scale(Math.cos(turn)).add(basis[1].scale(Math.sin(turn)));
                float life = (float) (seconds * 0.3 + i * 0.7);
                ribbon(mesh, 5, (t, at) -> {
                    double lift = height * (1 - (2 * t - 1) * (2 * t - 1));
                    at[0] = base.x + axis.x * lift + outward.x * height * 0.9 * t;
                    at[1] = base.y + axis.y * lift + outward.y * height * 0.9 * t;
                    at[2] = base.z + axis.z * lift + outward.z * height * 0.9 * t;
                }, t -> height * 0.2, t -> SkyMesh.argb(body,
                        alpha * (float) (1 - t) * (0.7F + 0.3F * Mth.sin((float) (t * 7) - life * Mth.TWO_PI))));
            }
            // A vent glow only for vents turned toward the viewer, brightest face-on and at night.
            if (facing > 0.05) {
                double towards = base.length();
                Vec3 field = base.scale(1 / towards);
                Vec3[] basis2 = SkyMesh.basis(field);
                double spread = Math.atan(radius * 0.035 * volcano.radius() / 64.0 / towards);
                mesh.annulus(field, basis2[0], basis2[1], 0, spread,
                        SkyMesh.argb(0xFFC070, (float) facing * (0.25F + 0.75F * (1F - day))),
                        SkyMesh.argb(LAVA, 0), 10);
            }
        }
    }

    /**
     * Per-channel linear mix of the red, green and blue bytes, dropping the top byte; e.g.
     * 0xFF0000 and 0x0000FF at 0.5 give 0x800080.
     */
    private static int blend(int a, int b, float t) {
        float k = Mth.clamp(t, 0, 1);
        return Math.round(Mth.lerp(k, a >> 16 & 0xFF, b >> 16 & 0xFF)) << 16
                | Math.round(Mth.lerp(k, a >> 8 & 0xFF, b >> 8 & 0xFF)) << 8
                | Math.round(Mth.lerp(k, a & 0xFF, b & 0xFF));
    }

    /**
     * Writes the camera-relative position at t in [0, 1] into out[0..2].
     */
    interface Path {
        void at(double t, double[] out);
    }

    /**
     * Half-width of the ribbon at t, in the same units as the path.
     */
    interface Width {
        double at(double t);
    }

    /**
     * Packed colour with alpha at t along the ribbon's centre line.
     */
    interface Tone {
        int at(double t);
    }
}
