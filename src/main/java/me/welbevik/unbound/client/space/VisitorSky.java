/*
 * Draws the open pass's comet into the sky mesh, doing nothing when no pass is open. Its position
 * comes from Visitor at a time that adds the frame's offset from game time to the pass clock. The
 * tail is a chain of soft strips and the head is two annuli and a cross, all drawn between
 * AnomalySky.begin and end and pulsing with one blink value.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.anomaly.AnomalyClient;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.Visitor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Draws the visitor of an open pass: a comet with a trailing tail and a pulsing head. */
final class VisitorSky {

    private static final double DEGREE = Math.PI / 180;

    private VisitorSky() { }

    static void draw(SkyMesh mesh, Vec3 eye, ClientLevel level, double t,
                     Vec3 east, Vec3 north) {
        Passes.Pass pass = Visitor.open(level);
        if (pass == null) return;
        // Pass time shifted by the gap between t and the level's game time, so the comet moves
        // within a tick.
        double cosmic = Passes.time(level) + (t - level.getGameTime());
        Vec3 comet = Visitor.position(pass, cosmic);
        Vec3 to = comet.subtract(eye);
        double dist = to.length();
        boolean worth = AnomalyClient.knows(Anomaly.VISITOR);
        if (dist < 60 || dist > (worth ? 140000 : 9000)) return; // seen from much farther once the visitor is known
        Vec3 dir = to.scale(1 / dist);
        Vec3[] basis = SkyMesh.basis(dir);
        boolean probe = Visitor.probe(pass);
        // slow pulse of the head, slower for a probe
        float blink = (float) (0.25 + 0.75 * Math.pow(Math.abs(Math.sin(cosmic * (probe ? 0.006 : 0.014))), 3));
        // Head fade is 0 at 90 blocks, 0.5 at 170 and 1 from 250. It also scales tail alpha from
        // 60% up to full.
        float up = (float) Mth.clamp((dist - 90) / 160, 0, 1);
        int col = probe ? 0xFFE8B0 : 0xFFB48C;
        AnomalySky.begin(mesh, true);
        // the tail trails behind along its path, widening and fading
        Vec3 lead = Visitor.velocity(pass).normalize();
        Vec3 behind = lead.scale(-1);
        int segs = Quality.low() ? 4 : 8;
        double tail = 2200;
        Vec3 prev = comet;
        for (int i = 1; i <= segs; i++) {
            double f = i / (double) segs;
            Vec3 next = comet.add(behind.scale(tail * f));
            // The tail's width lies across both the view and the tail. When the tail points along
            // the line of sight this cross product nearly vanishes, and the segment is skipped
            // rather than normalized.
            Vec3 wide = dir.cross(behind);
            if (wide.lengthSqr() > 1e-6) {
                Vec3 side = wide.normalize().scale(2.5 + 7.0 * f);
                // Alpha runs from 0.24 at the head to 0 at the tail's end. With 8 segments the
                // first strip goes from 0.24 to 0.21 before the distance factor.
                AnomalySky.soft(mesh, eye, prev, next, side, side.scale(1.15), col,
                        (float) (0.24 * (1 - (i - 1) / (double) segs) * (0.6 + 0.4 * up)),
                        (float) (0.24 * (1 - f) * (0.6 + 0.4 * up)));
            }
            prev = next;
        }
        if (up > 0.01F) { // the head fades in past close range
            // Beyond about 4775 blocks, atan(10 / dist) falls under this floor, so the head stops
            // shrinking.
            double r = Math.max(0.0020943951023931952, Math.atan(10.0 / dist));
            mesh.annulus(dir, basis[0], basis[1], 0, r, SkyMesh.argb(0xFFFFFF, blink * up),
                    SkyMesh.argb(col, 0.6F * blink * up), 12);
            if (Quality.glow()) {
                mesh.annulus(dir, basis[0], basis[1], r, r * 4, SkyMesh.argb(col, 0.4F * blink * up),
                        SkyMesh.argb(col, 0), 16);
            }
            // Cross arms stretch from 3r at the dimmest pulse to 12r at full blink.
            mesh.cross(dir, east, north, r * (3 + 9 * blink), r * 0.35,
                    SkyMesh.argb(0xFFF4E8, blink * up), SkyMesh.argb(col, 0));
        }
        AnomalySky.end(mesh);
        return;
    }
}
