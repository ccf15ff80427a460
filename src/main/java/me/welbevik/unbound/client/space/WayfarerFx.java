package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Effects for ships of the "all_roads" form.
 *  In flight: ring bursts and a braid of motes in the road colours behind the nozzle.
 *  While jumping: a tunnel overlay of hoops rushing past, with a tone per gate passed. */
public final class WayfarerFx {

    private WayfarerFx() {}

    private static final int[] ROADS = {
        0xFFE6A8,
        0xB48CFF,
        0xFF7A3C
    };

    private static final int GATES = 9;

    /// toggles the flight trail
    public static boolean trail = true;

    /// when >= 0, previews the jump overlay at this jump progress (0..1);
    ///           -1 when off
    public static float demo = -1;

    public static boolean wayfarer(ShipEntity s) {
        return s.form().has("all_roads");
    }

    // flight trail: tick

    public static void tick(ShipEntity s) {
        if (!trail || !wayfarer(s) || s.landed()) return;
        if (s.kit().assembling(s.level().getGameTime())) return; // not while it's still assembling
        Vec3 m = s.getDeltaMovement();
        double speed = m.length();
        if (speed < 0.15) return; // no trail when nearly still

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (mc.gameRenderer.mainCamera().position().distanceToSqr(s.position()) > 192 * 192) return;

        long t = s.level().getGameTime();
        boolean low = Quality.low();

        Quaternionf q = s.fxOrientation(1f, new Quaternionf());
        float pivot = s.fxPivot();
        Vec3 nz = s.fxNozzles().isEmpty() ? new Vec3(0, pivot, -3) : s.fxNozzles().getFirst();

        // ring bursts cycle through the road colours, faster at higher speed;
        // low quality emits half as often
        int every = (speed > 1.6 ? 3 : speed > 0.8 ? 4 : 6) * (low ? 2 : 1);
        if (t % every == 0) {
            // Bursts step through the road colours one per emission, e.g. speed 1.0 on low quality
            // emits every 8 ticks.
            int road = ROADS[(int) ((t / every) % ROADS.length)];
            // just behind the nozzle, drifting along with the velocity
            Vec3 at = place(s, q, pivot, nz.x, nz.y, nz.z - 0.6);
            Vec3 drift = m.scale(0.72);
            mc.level.addParticle(new BossParticle(BossParticle.Kind.RING, road, 2.5f + (float) Math.min(0.9, speed * 0.45)),
                at.x, at.y, at.z, drift.x, drift.y, drift.z);
        }

        // the braid: motes circling behind the nozzle, one per road colour
        // (a single one on low quality)
        if (Quality.high() || t % 2 == 0) {
            double phase = t * 0.42;
            double r = 0.7 + Math.min(0.6, speed * 0.3);
            Vec3 drift = m.scale(0.6);
            int braids = low ? 1 : ROADS.length;
            for (int i = 0; i < braids; i++) {
                // The spacing always divides by the full colour count, so a single low-quality
                // mote follows the same path as the first of three.
                double a = phase + i * Math.PI * 2 / ROADS.length;
                Vec3 at = place(s, q, pivot, nz.x + Math.cos(a) * r, nz.y + Math.sin(a) * r, nz.z - 2.2);
                mc.level.addParticle(new BossParticle(BossParticle.Kind.MOTE,
                        low ? 0xFFE6A8 : ROADS[i], 2.6f), at.x, at.y, at.z, drift.x, drift.y, drift.z);
            }
        }

        // a small mote orbiting the hull
        if (!low && t % 4 == 0 && Quality.particle()) {
            double a = (t * 0.37) % (Math.PI * 2);
            Vec3 at = place(s, q, pivot, Math.sin(a) * 3.9, 1.875, Math.cos(a) * 3.9);
            mc.level.addParticle(new BossParticle(BossParticle.Kind.MOTE, 0xB48CFF, 1f),
                at.x, at.y, at.z, m.x * 0.4, m.y * 0.4, m.z * 0.4);
        }
    }

    private static Vec3 place(ShipEntity s, Quaternionf q, float pivot, double x, double y, double z) {
        // The offset is rotated about a point at pivot height above the entity position, not about
        // its feet, so y is shifted down before the turn and back up after.
        Vector3f v = q.transform(new Vector3f((float) x, (float) (y - pivot), (float) z));
        return s.position().add(v.x, v.y + pivot, v.z);
    }

    // jump overlay

    /** One hoop of radius r around (cx, cy), drawn as a polygon of line segments of
     *  width border; the segment count grows with the radius (16..48). */
    private static void hoop(QuadBatch q, float cx, float cy, float r, float border, int argb) {
        if (r <= 0.5f) return;
        // The segment count grows with the radius, e.g. r = 100 gives 22 sides; anything below
        // about 73 gets 16 and above about 218 gets 48.
        int sides = Mth.clamp(Math.round(r * 0.22f), 16, 48);
        float half = Mth.PI / sides;
        float apothem = r * Mth.cos(half);
        // Lengthening each segment by border/2·tan(half) makes neighbouring thick segments overlap
        // at the corners, so the polygon shows no notches between sides.
        float halfLen = r * Mth.sin(half) + border * 0.5f * (float) Math.tan(half);
        for (int n = 0; n < sides; n++) {
            float a = n * 2f * half;
            float sx = Mth.sin(a), sy = Mth.cos(a);
            float x = cx + sx * apothem, y = cy - sy * apothem;
            q.line(x - sy * halfLen, y - sx * halfLen, x + sy * halfLen, y + sx * halfLen, border, argb);
        }
    }

    /** Pitch of the tone per gate passed, cycling through these. */
    private static final float[] GATE_NOTES = {1f, 0.79f, 1.19f};

    private static int heardGate = 0;
    private static long heardAt = 0;

    /** Toggles the jump overlay. */
    public static boolean corridor = true;

    /// shown while riding a wayfarer ship that is jumping, or while demo is set;
    /// fades in over the first 12% of the jump and out over the last 10%
    public static void overlay(GuiGraphicsExtractor g, Ui.View v) {
        Minecraft mc = Minecraft.getInstance();
        if (!corridor || mc.player == null || !(mc.player.getVehicle() instanceof ShipEntity ship)
            || !wayfarer(ship) || !(ship.jumping() || demo >= 0)) return;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float prog = demo >= 0 ? Math.min(demo, 1f) : Mth.clamp(ship.jumpProgress(pt), 0f, 1f);
        // Both ramps are 1 through the middle of the jump, e.g. prog = 0.06 or 0.95 gives 0.5.
        float env = Mth.clamp(prog / 0.12f, 0f, 1f) * Mth.clamp((1f - prog) / 0.10f, 0f, 1f);
        if (env <= 0f) return;

        float cx = v.width() / 2f, cy = v.height() / 2f;
        float far = (float) Math.hypot(v.width(), v.height()) / 2f;
        int sides = Quality.high() ? 9 : Quality.low() ? 5 : 7;
        // distance travelled in this jump: slow at first, speeding up towards the end
        float travelled = prog * (2f + 6f * prog);

        Ui.layer(g);
        QuadBatch q = QuadBatch.begin(g);

        // central glow at the vanishing point
        float gate = far * (0.03f + 0.09f * prog);
        q.disc(cx, cy, gate * 2.6f, Ui.alpha(0xFFFFE6A8, env * 0.10f), 5);
        q.disc(cx, cy, gate * 1.5f, Ui.alpha(0xFFFFF2C8, env * 0.22f), 3);
        q.disc(cx, cy, gate * 0.7f, Ui.alpha(0xFFFFFFFF, env * 0.70f), 2);
        float theta = prog * 2.4f;
        // radial beams in the road colours; doubled, fainter, with glow
        int beams = Quality.glow() ? ROADS.length * 2 : ROADS.length;
        for (int a = 0; a < beams; a++) {
            float ang = theta + a * Mth.TWO_PI / beams;
            float cs = Mth.cos(ang), sn = Mth.sin(ang);
            int tint = 0xFF000000 | ROADS[a % ROADS.length];
            float k = a < ROADS.length ? 1f : 0.45f;
            q.line(cx + cs * gate, cy + sn * gate, cx + cs * far * 0.30f, cy + sn * far * 0.30f, 1.5f, Ui.alpha(tint, env * 0.50f * k));
            q.line(cx + cs * far * 0.30f, cy + sn * far * 0.30f, cx + cs * far * 1.10f, cy + sn * far * 1.10f, 3.5f, Ui.alpha(tint, env * 0.34f * k));
        }

        // hoops rushing outwards; the nearer a hoop, the larger and brighter it is
        float period = 1f / sides;
        for (int n = 0; n < sides; n++) {
            // Each slot's u lies in (n/sides, (n+1)/sides] and shrinks as travelled grows. When it
            // falls near zero it wraps by 1, so a hoop that passed the viewer comes back as the
            // farthest one.
            float u = (n + 1f) / sides - travelled % period;
            if (u <= 0.02f) u += 1f;
            // Crossing a gate moves every hoop up one slot and raises this index by one, so a hoop
            // keeps its colour and rivet turn as it rushes outwards.
            int idx = n + Mth.floor(travelled * sides);
            int road = ROADS[Math.floorMod(idx, ROADS.length)];
            // Radius is inversely proportional to u, e.g. u = 1 gives 0.085·far. Below u ≈ 0.068
            // the hoop is over 1.25·far and off screen, so it is skipped.
            float r = far * 0.085f / u;
            if (r > far * 1.25f) continue;
            float domain = Mth.clamp(1f - u, 0f, 1f);
            float e = env * (0.18f + 0.62f * domain * domain);
            float thickness = Math.max(1.5f, r * 0.045f);
            float dot = Math.max(1f, thickness * 0.35f);
            // soft coloured halo under the hoop
            if (Quality.glow()) {
                hoop(q, cx, cy, r - thickness * 0.75f, thickness * 3.3f, Ui.alpha(0xFF000000 | road, e * 0.16f));
            }
            // Centred half a thickness inside r, so the band's outer edge sits at r. The coloured
            // inner line below sits just inside this band.
            hoop(q, cx, cy, r - thickness * 0.50f, thickness,        Ui.alpha(0xFFC47E2C, e * 0.85f));
            hoop(q, cx, cy, r - thickness - dot * 0.5f,  dot, Ui.alpha(0xFF000000 | road, e));
            // four rivets on the hoop, turned by 45 degrees on every other hoop
            float rot = (idx & 1) == 0 ? 0f : Mth.PI / 4f;
            for (int k = 0; k < 4; k++) {
                float ang = rot + k * Mth.HALF_PI;
                float x = cx + Mth.sin(ang) * (r - thickness * 0.50f);
                float y = cy - Mth.cos(ang) * (r - thickness * 0.50f);
                int rivet = Math.max(1, Math.round(thickness * 0.4f));
                q.disc(x, y, thickness * 1.5f, Ui.alpha(0xFFEAD05A, e), rivet);
                q.disc(x, y, thickness * 1.0f, Ui.alpha(0xFFFFFFFF, e), rivet);
            }
        }

        // a tone each time a further gate is passed, at most once every 3 ticks
        int gatesPassed = Mth.floor(travelled * sides);
        // Demo previews never play tones and never touch the stored gate. Several gates passed
        // within 3 ticks yield one tone for the latest count.
        if (demo < 0 && gatesPassed != heardGate && mc.level != null
            && (mc.level.getGameTime() - heardAt >= 3 || mc.level.getGameTime() < heardAt)) {
            // A lower count means a new jump has started, so the stored gate is reset without a
            // tone.
            if (gatesPassed > 0 && gatesPassed > heardGate) {
                Ui.play(ModSounds.of("act.wayfarer.gate"),
                    GATE_NOTES[Math.floorMod(gatesPassed - 1, GATE_NOTES.length)] * (0.90f + 0.30f * prog), 0.30f * env);
            }
            heardGate = gatesPassed;
            heardAt = mc.level.getGameTime();
        }

        // brief screen tint in the colour of the gate just passed
        float flash = ((travelled * sides) % 1f);
        if (flash < 0.30f) {
            float k = 1f - flash / 0.30f;
            int road = ROADS[Math.floorMod(Mth.floor(travelled * sides) - 1, ROADS.length)];
            q.rect(0, 0, Math.round(v.width()), Math.round(v.height()), Ui.alpha(0xFF000000 | road, env * 0.14f * k * k));
        }
        q.submit(g);
        Ui.layer(g);
    }
}
