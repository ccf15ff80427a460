package me.welbevik.unbound.client.space.devourer;

import java.util.ArrayList;
import java.util.List;
import me.welbevik.unbound.client.gui.Ui;

import me.welbevik.unbound.client.space.cockpit.CockpitSignals;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.devourer.Devourer;
import me.welbevik.unbound.space.devourer.DevourerHead;
import me.welbevik.unbound.space.devourer.DevourerLink;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The devourer seen from the pilot's chair: the jaw's pull on the ship, the breach ring, and the
 * cockpit marks and alarms.
 *
 * <p>{@link #pull} is the head's jaw drawing the ship toward its muzzle while it inhales. It applies
 * only to the piloting player.
 *
 * <p>{@link #breach} is a ring of particles at a point in real space, drawn from the cue alone.
 */
public final class DevourerClient {

    private static final String KEY = "space.unbound.devourer.";

    /** Inside this a jaw is close enough to pull. */
    private static final double REACH = 95;

    /** Radius searched for the head and its links. */
    private static final double SEEK = 300;

    /**
     * -1 means no head is known.
     */
    private static int headId = -1;
    private static final List<Integer> LINKS = new ArrayList<>();

    /** Ticks the head has been inhaling without a burst. */
    private static int inhaling;

    /** What the jaw wants to add to this frame's motion; folded in by {@link #pull}. */
    private static Vec3 pull = Vec3.ZERO;

    /** One-shot knocks from a cue, applied the next frame and then gone. */
    private static Vec3 knock = Vec3.ZERO;

    /** The live opening, or {@code null}: where in real space it is, with {@link #breachWay} the way
     *  it faces and the ticks at which it opens and fades. */
    private static @Nullable Vec3 breach;
    private static Vec3 breachWay = new Vec3(0, 1, 0);
    private static long breachAt, breachUntil;

    private DevourerClient() {
    }

    public static void tick(ShipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.player.getVehicle() != ship) return;

        // Searches again every 10 ticks, or at once when the remembered id no longer resolves to a
        // head. With no head known (-1), it waits for the 10-tick cadence.
        if (ship.tickCount % 10 == 0 || headId >= 0 && !(level.getEntity(headId) instanceof DevourerHead)) seek(level, ship);

        long t = level.getGameTime();
        if (breach != null) {
            if (t > breachUntil) breach = null; else ring(level, t);
        }

        DevourerHead head = head(level);
        pull = Vec3.ZERO;
        if (head == null || !head.isAlive()) {
            inhaling = 0;
            return;
        }

        byte mood = head.mood();
        boolean eating = mood == 2 && head.burst() == 0;
        boolean belching = mood == 2 && !eating;
        // Any tick not eating, including a burst, resets the count, so the ramp starts over.
        inhaling = eating ? inhaling + 1 : 0;

        Vec3 axis = Vec3.directionFromRotation(head.getXRot(), head.getYRot());
        Vec3 jaw = head.position().add(0, head.getBbHeight() * 0.5, 0).add(axis.scale(6.0));
        Vec3 here = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 toYou = jaw.subtract(here);
        double dist = toYou.length();
        // 152 is also where the glow's falloff reaches zero, so nothing is lost by stopping here;
        // pull stays zero.
        if (dist < 0.001 || dist > 152.0) return;

        // Cosine between the head's facing and the jaw-to-ship direction: 1 when the ship sits
        // dead ahead of the muzzle, negative behind it.
        double alignment = (-toYou.dot(axis)) / dist;
        // 0 at alignment 0.25 or less, 1 at 0.70 or more; alignment 0.475 gives 0.5.
        double line = Mth.clamp((alignment - 0.25) / 0.45, 0, 1);
        double near = Mth.clamp(1 - dist / REACH, 0, 1);

        // the pull needs the head inhaling, the ship within reach and this player at the controls;
        // it ramps up over the first second of the inhale and grows as the ship lines up and closes.
        if (eating && dist < REACH && ship.pilot() == mc.player) {
            // The pull reaches full strength after 20 ticks of unbroken inhale; 10 ticks gives
            // 0.5.
            double patience = Math.min(1, inhaling / 20.0);
            // toYou/dist is a unit vector, so the magnitude is 0.9 * accel * line * (0.35 + 0.65 *
            // near) * patience. At dist 47.5, near is 0.5 and the distance factor is 0.675.
            pull = toYou.scale(0.9 * ship.form().space().accel() * line * (0.35 + 0.65 * near)
                    * patience / dist);
        }

        // the head's mood as a cockpit glow, strongest when the muzzle faces the ship and it is near.
        float warn = (belching ? 0.6f : eating ? 1f : mood == 3 ? 0.35f : 0)
                * (float) (Mth.clamp(alignment * 1.5, 0, 1) * Math.sqrt(Mth.clamp(1 - dist / 152.0, 0, 1)));
        if (warn > 0.02f) CockpitSignals.maw(warn, Devourer.colour(head.phase()));
    }

    /** Finds the head and its links around the ship. There is one head, so it is an id, not a list. */
    private static void seek(ClientLevel level, ShipEntity ship) {
        headId = -1;
        LINKS.clear();
        for (Creature c : level.getEntitiesOfClass(Creature.class,
                ship.getBoundingBox().inflate(SEEK),
                e -> e instanceof DevourerHead || e instanceof DevourerLink)) {
            // With several heads in range, the last one returned wins.
            if (c instanceof DevourerHead) headId = c.getId();
            else LINKS.add(c.getId());
        }
    }

    private static @Nullable DevourerHead head(ClientLevel level) {
        // The instanceof guards against the id now naming some other entity or none.
        return headId >= 0 && level.getEntity(headId) instanceof DevourerHead h ? h : null;
    }

    /** Adds the jaw's pull and any pending knock to the ship's motion. */
    public static Vec3 pull(ShipEntity ship, Vec3 thrust) {
        // Reference check on Vec3.ZERO: both fields are set to that exact constant when there is
        // nothing to add. This lets the common frame return the thrust untouched; a computed zero
        // vector just takes the add path harmlessly.
        if (pull == Vec3.ZERO && knock == Vec3.ZERO) return thrust;
        Vec3 v = thrust.add(pull).add(knock);
        knock = Vec3.ZERO;
        return v;
    }

    public static void cue(SpaceCuePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        switch (p.text()) {
            // Knocks add up until the next pull call consumes them all at once.
            case "knock" -> knock = knock.add(p.vx(), p.vy(), p.vz());
            case "breach" -> {
                breach = new Vec3(p.x(), p.y(), p.z());
                Vec3 b = new Vec3(p.vx(), p.vy(), p.vz());
                // A direction shorter than 0.01 cannot be normalized meaningfully, so the ring
                // faces straight up.
                breachWay = b.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : b.normalize();
                // value is the delay in ticks; the breach then lasts 30 ticks after opening.
                breachAt = mc.level.getGameTime() + Math.round(p.value());
                breachUntil = breachAt + 30;
            }
            default -> {
            }
        }
    }

    /** Eight particles on a ring that shrinks as the cue counts down. Every particle is
     *  always-visible. */
    private static void ring(ClientLevel level, long t) {
        Vec3 c = breach;
        if (c == null) return;
        Vec3 n = breachWay;
        Vec3 u = n.cross(new Vec3(0, 1, 0));
        // When the axis is vertical, the cross with up vanishes, so the x axis stands in. uu and w
        // then span the ring's plane.
        Vec3 uu = u.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 w = uu.cross(n).normalize();
        // Radius 19 while 34 or more ticks remain, shrinking to 7 at opening and staying there.
        // With 17 ticks left, the radius is 13.
        double radius = 7 + 12 * Mth.clamp((breachAt - t) / 34f, 0, 1);
        int rim = colour(level);
        for (int i = 0; i < 8; i++) {
            // Eight points 45° apart, the whole ring turning 0.21 rad per tick.
            double a = Math.PI * i / 4 + t * 0.21;
            Vec3 edge = uu.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            Vec3 at = c.add(edge.scale(radius));
            Vec3 v = edge.scale(-0.12).add(n.scale(0.25)); // leaks out along the axis
            level.addAlwaysVisibleParticle(new BossParticle(
                    i % 2 == 0 ? BossParticle.Kind.GRIT : BossParticle.Kind.MOTE,
                    i % 2 == 0 ? 0xB9A482 : rim, 6), true, at.x, at.y, at.z, v.x, v.y, v.z);
        }
    }

    private static int colour(ClientLevel level) {
        DevourerHead h = head(level);
        return Devourer.colour(h == null ? 0 : h.phase());
    }

    /** Draws the breach countdown, the marks on gripping links and the muzzle, and a named alarm;
     *  true when an alarm was shown. */
    public static boolean hud(net.minecraft.client.gui.GuiGraphicsExtractor g, me.welbevik.unbound.client.gui.Ui.View v,
                              me.welbevik.unbound.client.observe.SkyView sky, ShipEntity ship, Vec3 eye, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        DevourerHead head = head(level);
        long t = level.getGameTime();
        boolean claimed = false;
        // Forces full opacity onto the head's colour.
        int rim = 0xFF000000 | colour(level);

        // The mark lingers 6 ticks past opening; the countdown is clamped, so it shows 0.0 then.
        // Ticks are divided by 20 to give seconds.
        if (breach != null && t <= breachAt + 6) {
            float[] at = new float[2];
            if (project(sky, breach, eye, at)) {
                // the opening gets a mark and a countdown until shortly after it opens.
                mark(g, at[0], at[1], 14, Ui.RED, t);
                me.welbevik.unbound.client.gui.Ui.textCentered(g,
                        net.minecraft.network.chat.Component.translatable(KEY + "mark.breach",
                                String.format(java.util.Locale.ROOT, "%.1f", Math.max(0, breachAt - t) / 20f)),
                        Math.round(at[0]), Math.round(at[1]) + 18, Ui.RED, 1);
            }
        }

        if (head != null && head.isAlive()) {
            // A head beyond 300 blocks raises no alarm, though a breach mark may already have been
            // drawn.
            if (head.distanceToSqr(ship) > 300.0 * 300.0) return claimed;
            byte mood = head.mood();
            String cue = switch (mood) {
                case 2 -> head.burst() != 0 ? "choke" : "inhale";
                case 3 -> "windup";
                case 5 -> "ram";
                case 7 -> breach != null ? "breach" : "dive";
                default -> null;
            };
            boolean lump = false;

            // every gripping link gets a mark sized to it at its distance.
            float[] at = new float[2];
            for (int id : LINKS) {
                if (!(level.getEntity(id) instanceof DevourerLink lk) || !lk.isAlive()
                        || lk.mood() != 2) continue;
                lump = true;
                Vec3 mid = lk.getPosition(pt).add(0, lk.getBbHeight() * 0.5, 0);
                if (project(sky, mid, eye, at)) mark(g, at[0], at[1], reach(sky, mid, eye, 4.5), rim, t);
            }

            // the muzzle, while inhaling and facing the eye.
            if (mood == 2) {
                Vec3 axis = Vec3.directionFromRotation(head.getXRot(), head.getYRot());
                Vec3 muzzle = head.getPosition(pt).add(0, head.getBbHeight() * 0.5, 0)
                        .add(axis.scale(6.0 * 0.6));
                // The muzzle is marked only when the eye is on its open side.
                if (axis.dot(eye.subtract(muzzle)) > 0 && project(sky, muzzle, eye, at))
                    mark(g, at[0], at[1], reach(sky, muzzle, eye, 3.5), rim, t);
            }

            // A mood with its own cue outranks the lump alarm.
            if (cue == null && lump) cue = "lump";
            if (cue != null) {
                // the lump and the choke wear the head's colour; every other mood wears the warning colour.
                alarm(g, v, net.minecraft.network.chat.Component.translatable(KEY + "alarm." + cue),
                        cue.equals("lump") || cue.equals("choke") ? rim : Ui.RED);
                claimed = true;
            }
        }
        return claimed;
    }

    /**
     * The named warning, blinking in a claimed slot below the top bars; falls back to the anomaly
     * alarm while no bars are shown.
     */
    private static void alarm(net.minecraft.client.gui.GuiGraphicsExtractor g, me.welbevik.unbound.client.gui.Ui.View v,
                              net.minecraft.network.chat.Component text, int rim) {
        float below = me.welbevik.unbound.client.gui.HudTop.barsBottom();
        if (below <= 0) { me.welbevik.unbound.client.space.anomaly.AnomalyHud.alarm(g, v, text, rim); return; }
        // Fifty pixels below the bars, but never lower than 40 above the screen's middle.
        int top = Math.min(v.height() / 2 - 40, Math.round(below) + 6 + 44);
        // Toggles every 400 ms.
        boolean blink = net.minecraft.util.Util.getMillis() / 400 % 2 == 0;
        // Double size only when the text plus a 60-pixel margin fits in half the screen width.
        int size = me.welbevik.unbound.client.gui.Ui.width(text, 2) + 60 < v.width() / 2 ? 2 : 1;
        int half = me.welbevik.unbound.client.gui.Ui.width(text, size) / 2 + 8;
        int cx = v.width() / 2;
        int textH = size == 2 ? 18 : 11;
        int lift = me.welbevik.unbound.client.gui.Ui.headroom(text, size, 3);
        me.welbevik.unbound.client.hud.HudLayout.Slot slot = me.welbevik.unbound.client.hud.HudLayout.claim(
                me.welbevik.unbound.client.hud.HudLayout.Zone.TOP, "devourer alarm", 17, cx, top - 3,
                2 * half, textH + 3 + lift);
        if (slot == null) return;
        int y = slot.y() + 3 + lift;
        g.fill(cx - half, y - 3 - lift, cx + half, y + textH, me.welbevik.unbound.client.gui.Ui.alpha(0xFF050814, 0.6f));
        me.welbevik.unbound.client.gui.Ui.textCentered(g, text, cx, y, blink ? rim : me.welbevik.unbound.client.gui.Ui.alpha(rim, 0.6f), size);
    }

    /** Projects a point in real space, seen from the eye, onto the screen. */
    private static boolean project(me.welbevik.unbound.client.observe.SkyView sky, Vec3 at, Vec3 eye, float[] out) {
        Vec3 to = at.subtract(eye);
        double d = to.length();
        if (d < 1e-3) return false;
        return sky.project(new org.joml.Vector3f((float) (to.x / d), (float) (to.y / d), (float) (to.z / d)), out)
                && sky.onScreen(out[0], out[1], -6);
    }

    /** The on-screen size of a mark for a thing of the given size at its distance. */
    private static float reach(me.welbevik.unbound.client.observe.SkyView sky, Vec3 at, Vec3 eye, double size) {
        // Angular size of the thing; distance is floored at 1 so a point near the eye does not
        // blow up the angle.
        double deg = Math.toDegrees(Math.atan(size / Math.max(1, at.distanceTo(eye))));
        // Marks stay between 7 and 46 pixels.
        return Mth.clamp((float) (deg * sky.pixelsPerDegree()), 7, 46);
    }

    /** Four corner brackets around a point, breathing with time. */
    private static void mark(GuiGraphicsExtractor g, float cx, float cy, float r, int colour, long t) {
        // Swells and shrinks by 12%, one cycle about every 12.6 ticks.
        float breathe = 1 + 0.12f * Mth.sin(t * 0.5f);
        r *= breathe;
        // Bracket arms are 40% of the radius, at least 3 pixels.
        int arm = Math.max(3, Math.round(r * 0.4f));
        int x0 = Math.round(cx - r), x1 = Math.round(cx + r);
        int y0 = Math.round(cy - r), y1 = Math.round(cy + r);
        g.fill(x0, y0, x0 + arm, y0 + 1, colour);
        g.fill(x0, y0, x0 + 1, y0 + arm, colour);
        g.fill(x1 - arm, y0, x1, y0 + 1, colour);
        g.fill(x1 - 1, y0, x1, y0 + arm, colour);
        g.fill(x0, y1 - 1, x0 + arm, y1, colour);
        g.fill(x0, y1 - arm, x0 + 1, y1, colour);
        g.fill(x1 - arm, y1 - 1, x1, y1, colour);
        g.fill(x1 - 1, y1 - arm, x1, y1, colour);
    }

    /** The live breach, or {@code null}. */
    public static @Nullable Vec3 breach() {
        return breach;
    }

    public static String state() {
        return "head " + headId + " links " + LINKS.size()
                + " inhaling " + inhaling
                + " pull " + String.format(java.util.Locale.ROOT, "%.3f", pull.length())
                + " breach " + (breach != null);
    }
}
