/*
 * Builds and runs the panel swarm around a distant star. layout seeds a fixed set of hexagonal
 * panel bodies around a field center. density and matter turn a point's offset from a body into a
 * fill value and a block kind. hazards applies star heat and beam damage to a player each time it
 * is called in that field. Panel style is read from body.third and the focal value from
 * body.second, so the shape, block and beam code all depend on the same two fields. Beam timing
 * comes only from game time and each body's seed, so no per-body state is kept.
 */
package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class Swarm {

    /**
     * Block kinds that matter returns for a point inside a panel.
     */
    public static final int CELL = 40;
    public static final int FRAME = 41;
    public static final int MIRROR = 42;
    public static final int NODE = 43;
    public static final int SCAR = 44;
    public static final int VOID = 45;

    /**
     * Panel styles stored in body.third and chosen in layout; HUB is used only for the single
     * large panel placed first.
     */
    public static final int FLAT = 0;
    public static final int LUPA = 1;
    public static final int EATEN = 2;
    public static final int HUB = 3;

    /**
     * Star position relative to the field center, 2600 blocks out. STAR_RADIUS is its surface
     * radius for hazards and heat, and TO_STAR is the unit direction toward it.
     */
    public static final Vec3 STAR = new Vec3(-0.55, 0.22, -0.80).normalize().scale(2600.0);
    public static final double STAR_RADIUS = 120.0;
    public static final Vec3 TO_STAR = STAR.normalize();

    private static final double HALF = 1.0;
    private static final int PANELS = 170;
    public static final float LONGITUDE = 80.04f;

    /**
     * The archive sits at the field center. ARCHIVE_RADIUS, ARCHIVE_LOW and ARCHIVE_HIGH match
     * SwarmArchive's RADIUS, LOW and HIGH, and archive() carves the same cylinder plus 3 blocks,
     * so change them together.
     */
    public static final Vec3 ARCHIVE = Vec3.ZERO;
    public static final double ARCHIVE_RADIUS = 62.0;
    public static final double ARCHIVE_LOW = -40.0;
    public static final double ARCHIVE_HIGH = 52.0;

    /**
     * Each LUPA panel fires for the first LUPA_FIRE ticks of every LUPA_CYCLE, offset by its seed.
     * EYE is the radius of the hole cut through the hub's center.
     */
    public static final int LUPA_CYCLE = 200;
    public static final int LUPA_FIRE = 120;
    public static final int LUPA_WARM = 36;
    public static final double EYE = 11.0;
    /**
     * Distance from the star surface inside which hazards applies star damage.
     */
    private static final double BURN = 50.0;

    private Swarm() {
    }

    /**
     * Falls back to a fixed upward-tilted direction when the sky map has no constellation under
     * that name.
     */
    public static Vec3 direction() {
        Constellation cygnus = SkyMap.constellation("cygnus");
        if (cygnus == null) return new Vec3(0, 0.6, -0.8).normalize();
        Vector3f v = cygnus.frame().at(-8.0f, 40.0f);
        return new Vec3(v.x(), v.y(), v.z()).normalize();
    }

    static void layout(Vec3 center, List<StarField.Body> bodies) {
        // A fixed seed makes the layout the same on every run; any change to the number or order
        // of random calls below reshuffles every panel.
        Random random = new Random(502705L);
        Vec3 archive = center.add(ARCHIVE);
        Vec3 front = center.add(StarPlaces.TABBY.arrival());
        // The hub sits 78 blocks from the archive toward the star, facing it. It is entered in
        // placed with radius 100, so other panels keep well clear of it.
        Vec3 spot = archive.add(TO_STAR.scale(78.0));
        bodies.add(new StarField.Body(StarField.Kind.PANEL, spot, 104.0, 100.0, TO_STAR, 0.0, HUB, 40, 666689L));
        List<double[]> placed = new ArrayList<>();
        placed.add(new double[]{spot.x, spot.y, spot.z, 100.0});
        int tries = 0;
        // Rejection sampling stops at PANELS bodies, counting the hub, or after 20000 candidates,
        // so fewer panels can result if space runs out.
        while (placed.size() < PANELS && tries++ < 20_000) {
            // Size runs from 20 to 100, skewed small by the 2.2 power. The square root on distance
            // spreads centers evenly over a 1450-block disc, and y keeps each panel within 178
            // blocks of the center plane.
            double size = 20.0 + 80.0 * Math.pow(random.nextDouble(), 2.2);
            double a = random.nextDouble() * Math.PI * 2;
            double d = Math.sqrt(random.nextDouble()) * 1450.0;
            double y = (random.nextDouble() * 2 - 1) * (178.0 - size);
            Vec3 at = center.add(Math.cos(a) * d, y, Math.sin(a) * d);
            // Candidates too near the arrival point or the archive are dropped before the pairwise
            // overlap test.
            if (at.distanceTo(front) < size + 100.0) continue;
            if (at.distanceTo(archive) < size + ARCHIVE_RADIUS + 70.0) continue;
            boolean clear = true;
            for (double[] p : placed) {
                double dx = p[0] - at.x, dy = p[1] - at.y, dz = p[2] - at.z;
                // Two panels need a center spacing of both radii plus 14; comparing squares avoids
                // a square root.
                double need = p[3] + size + 14.0;
                if (dx * dx + dy * dy + dz * dz < need * need) {
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;
            double pick = random.nextDouble();
            // Half become EATEN. Picks from 0.50 to 0.66 become LUPA only when size is at least
            // 28; everything else is FLAT. Example: pick 0.6 with size 25 gives FLAT.
            int variant = pick < 0.50 ? EATEN : pick < 0.66 && size >= 28.0 ? LUPA : FLAT;
            Vec3 toward = center.add(STAR).subtract(at).normalize();
            // Every panel faces the star, but EATEN panels get a much larger random tilt than the
            // others.
            Vec3 normal = variant == EATEN
                    ? toward.add(random.nextGaussian() * 0.35, random.nextGaussian() * 0.25, random.nextGaussian() * 0.35).normalize()
                    : toward.add(random.nextGaussian() * 0.04, random.nextGaussian() * 0.04, random.nextGaussian() * 0.04).normalize();
            // LUPA stores a real focal length. EATEN reuses the slot as a factor from 0.3 to 0.75,
            // which hunger turns into hole bias. FLAT stores 0.
            double focal = variant == LUPA ? size * 1.25 : variant == EATEN ? 0.3 + 0.45 * random.nextDouble() : 0.0;
            // Reach covers the paraboloid depth size²/(4·focal), which is size/5 here, plus 2.
            // Example: size 40 gives focal 50, depth 8 and reach 10.
            double reach = variant == LUPA ? size * size / (4.0 * focal) + 2.0 : 2.0;
            bodies.add(new StarField.Body(StarField.Kind.PANEL, at, size * 1.02 + reach, size, normal, focal, variant, 40, random.nextLong()));
            placed.add(new double[]{at.x, at.y, at.z, size});
        }
    }

    // Archive volume with a 3-block margin, kept free of panel matter
    private static boolean archive(double wx, double wy, double wz) {
        // Uses the TABBY place center, so the test works in world coordinates whichever body is
        // sampled; 65 is ARCHIVE_RADIUS plus the margin.
        StarPlace place = StarPlaces.TABBY;
        double dx = wx - (place.center().x + ARCHIVE.x);
        double dz = wz - (place.center().z + ARCHIVE.z);
        double dy = wy - (place.center().y + ARCHIVE.y);
        return dy > ARCHIVE_LOW - 3.0 && dy < ARCHIVE_HIGH + 3.0
                && dx * dx + dz * dz < 65.0 * 65.0;
    }

    /**
     * LUPA panels bend into the paraboloid along = r²/(4·focal), whose focus lies focal blocks out
     * on the axis; other styles stay flat at along = 0. The result is the signed axial distance
     * from that surface.
     */
    private static double height(StarField.Body body, double along, double u, double v) {
        return (int) body.third == LUPA ? along - (u * u + v * v) / (4.0 * body.second) : along;
    }

    /**
     * Approximate distance to the border of a hexagon with corners at v = ±size and flat sides at
     * u = ±0.866·size. It is positive inside and negative outside. Example: the center of a
     * size-40 panel gives 34.64.
     */
    private static double edge(double size, double u, double v) {
        double ru = Math.abs(u);
        return Math.min(size * 0.8660254 - ru, (size - Math.abs(v) - ru * 0.57735027) * 0.8660254);
    }

    /**
     * Domain-warped noise scaled to the panel size; a positive result marks a hole. Within 30% of
     * size from the border, up to 0.22 is added, so holes cluster at edges. A larger body.second
     * lowers lean and widens holes: 0.3 gives lean 0.555, and 0.75 gives 0.3975.
     */
    private static double hunger(StarField.Body body, double u, double v, double edge) {
        double size = body.size;
        double scale = 1.9 / size;
        double x = u * scale, y = v * scale;
        double wx = Hashing.noise(x * 1.3 + body.sx, y * 1.3 + body.sy, body.sz) - 0.5;
        double wy = Hashing.noise(x * 1.3 + body.sy + 31, y * 1.3 + body.sz + 17, body.sx) - 0.5;
        double holes = Hashing.noise(x + wx * 1.6 + body.sz, y + wy * 1.6 + body.sx, body.sy + 5.0);
        holes += (Hashing.noise(u * 0.31 + body.sx, v * 0.31 + body.sy, body.sz + 9.0) - 0.5) * 0.16;
        holes += 0.22 * Math.max(0.0, 1.0 - edge / (size * 0.30));
        double lean = 0.66 - body.second * 0.35;
        return holes - lean;
    }

    private static boolean bitten(StarField.Body body, double u, double v, double edge) {
        // Border band of 0.12·size, scaled by 0.6 plus 0.8 times noise. Example: size 40 at noise
        // 0.5 gives a 4.8-block band.
        double rim = 0.12 * body.size * (0.6 + 0.8 * Hashing.noise(u * 0.09 + body.sz, v * 0.09 + body.sx, body.sy + 3.0));
        return edge < rim;
    }

    /**
     * dx, dy, dz are the offset from the body center, and wx, wy, wz the world position. Returns
     * -1 for empty, otherwise 1 minus the distance from the surface floored at 0.05, so each panel
     * is a shell about two blocks thick.
     */
    static float density(StarField.Body body, double wx, double wy, double wz, double dx, double dy, double dz) {
        double along = dx * body.ax + dy * body.ay + dz * body.az;
        int style = (int) body.third;
        // Cheap slab test on the axis first; for LUPA it is widened to the paraboloid's full depth
        // at the rim.
        double cap = style == LUPA ? body.size * body.size / (4.0 * body.second) + 1.0 : 1.0;
        if (along < -1.5 || along > cap + 0.5) return -1.0f;
        double u = dx * body.bx + dy * body.by + dz * body.bz;
        double v = dx * body.cx + dy * body.cy + dz * body.cz;
        double dist = Math.abs(height(body, along, u, v));
        if (dist > 1.0) return -1.0f;
        double edge = edge(body.size, u, v);
        if (edge < 0.0) return -1.0f;
        if (archive(wx, wy, wz)) return -1.0f;
        if (style == HUB && u * u + v * v < EYE * EYE) return -1.0f;
        // EATEN holes are left empty only inside the bitten border band; holes further in stay
        // solid here, and matter fills them with VOID.
        if (style == EATEN && hunger(body, u, v, edge) > 0.0 && bitten(body, u, v, edge)) return -1.0f;
        return (float) Math.max(0.05, 1.0 - dist);
    }

    /**
     * Chooses the block kind for a point that density accepted. Order matters: holes override the
     * hub and center marks, which in turn override frame, spokes and rings.
     */
    static int matter(StarField.Body body, double wx, double wy, double wz, double dx, double dy, double dz) {
        double along = dx * body.ax + dy * body.ay + dz * body.az;
        double u = dx * body.bx + dy * body.by + dz * body.bz;
        double v = dx * body.cx + dy * body.cy + dz * body.cz;
        int style = (int) body.third;
        double size = body.size;
        double toEdge = edge(size, u, v);
        if (style == EATEN) {
            double holes = hunger(body, u, v, toEdge);
            if (holes > 0.0) return VOID;
            // A thin band just below the hole threshold becomes SCAR, outlining each hole.
            if (holes > -0.04) return SCAR;
        }
        double radius = Math.sqrt(u * u + v * v);
        // front means on or ahead of the surface along the axis, which layout aims roughly at the
        // star.
        boolean front = height(body, along, u, v) >= 0.0;
        // Hub center: six spokes sit at multiples of 60 degrees, where sector is within 0.16 of a
        // whole number. They become NODE in the ring from 11.6 to 13.6; the rest is FRAME.
        if (style == HUB && radius < 13.6) {
            double sector = Math.atan2(v, u) / (Math.PI / 3.0);
            boolean spoke = Math.abs(sector - Math.rint(sector)) < 0.16;
            return spoke && radius > 11.6 ? NODE : FRAME;
        }
        if (style == FLAT && radius < 3.2) return front ? NODE : FRAME;
        boolean frame = toEdge < 2.2;
        double angle = Math.atan2(v, u);
        // Snaps the angle to the nearest of six spokes at 30 + 60k degrees; the spoke test then
        // compares the perpendicular distance radius·|sin| against 1.1. Example: angle 0 rounds
        // -0.5 to 0, giving a spoke at 30 degrees, so only points within 2.2 blocks qualify, and
        // those fall under radius 3.
        double spokeAngle = Math.round((angle - Math.PI / 6.0) / (Math.PI / 3.0)) * (Math.PI / 3.0) + Math.PI / 6.0;
        boolean spoke = radius > 3.0 && radius * Math.abs(Math.sin(angle - spokeAngle)) < 1.1;
        // Two concentric rings, 1.8 blocks wide, at 36% and 70% of size.
        boolean ring = Math.abs(radius - 0.36 * size) < 0.9 || Math.abs(radius - 0.70 * size) < 0.9;
        if (frame || spoke || ring) return FRAME;
        // Only the front face of a LUPA dish is MIRROR.
        if (style == LUPA) return front ? MIRROR : FRAME;
        return CELL;
    }

    public static boolean firing(StarField.Body body, long gameTime) {
        return phase(body, gameTime) < LUPA_FIRE;
    }

    /**
     * The seed offset uses floorMod, so negative seeds still land in 0 to 199. Example: seed -7
     * gives 193; at game time 10 the phase is 3, which is firing.
     */
    public static int phase(StarField.Body body, long gameTime) {
        return (int) Math.floorMod(gameTime + Math.floorMod(body.seed, LUPA_CYCLE), (long) LUPA_CYCLE);
    }

    public static boolean isLupa(StarField.Body body) {
        return body.kind == StarField.Kind.PANEL && (int) body.third == LUPA;
    }

    public static boolean isEaten(StarField.Body body) {
        return body.kind == StarField.Kind.PANEL && (int) body.third == EATEN;
    }

    public static List<StarField.Body> lupas(StarField field) {
        List<StarField.Body> out = new ArrayList<>();
        for (StarField.Body b : field.bodies())
            if (b.kind == StarField.Kind.PANEL && (int) b.third == LUPA) out.add(b);
        return out;
    }

    /**
     * The point body.second blocks in front of the center along the axis, which is the
     * paraboloid's focus.
     */
    public static Vec3 focus(StarField.Body body) {
        return body.center().add(body.axis().scale(body.second));
    }

    public static double focal(StarField.Body body) {
        return body.second;
    }

    /**
     * Returns 0 outside the beam, 1 inside it and 2 within 6 blocks of the focus. The beam is a
     * cone narrowing from size+2.5 at the dish to 2.5 at the focus, then widening by 0.45 per
     * block up to 1.33·focal. Example: size 40, focal 50 and along 25 give a radius of 22.5.
     */
    public static int burn(StarField.Body body, Vec3 pos) {
        double dx = pos.x - body.x, dy = pos.y - body.y, dz = pos.z - body.z;
        double along = dx * body.ax + dy * body.ay + dz * body.az;
        double f = body.second;
        if (along < 0.0 || along > f * 1.33) return 0;
        // Squared perpendicular distance from the axis, by Pythagoras.
        double across = dx * dx + dy * dy + dz * dz - along * along;
        double cone = along <= f ? body.size * (1.0 - along / f) + 2.5 : 2.5 + (along - f) * 0.45;
        if (across > cone * cone) return 0;
        return pos.distanceToSqr(focus(body)) < 6.0 * 6.0 ? 2 : 1;
    }

    /**
     * Does nothing outside the TABBY field. A pilot's ship takes hull damage in place of the
     * player, and a player aboard who is not the pilot takes none here.
     */
    public static void hazards(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship, StarField field) {
        if (field.place() != StarPlaces.TABBY) return;
        long time = level.getGameTime();
        Vec3 pos = player.position();

        // Records the first visit; the progress check keeps visit from running again.
        if (!ProgressManager.of(player).has(Anomaly.TABBY.visitedKey())) {
            Anomalies.visit(player, Anomaly.TABBY);
        }

        // Measured from the star surface, not its center.
        double radial = pos.distanceTo(field.place().center().add(STAR)) - STAR_RADIUS;
        if (radial < BURN && !player.isCreative() && !player.isSpectator()) {
            if (ship != null) {
                if (ship.pilot() == player) ShipUpkeep.damage(level, ship, 6.0f);
            } else {
                player.hurtServer(level, level.damageSources().inFire(), 6.0f);
                player.igniteForSeconds(4.0f);
            }
            Notice.hold(player, Notice.Kind.WARN, message("star_close"));
        }

        // Keeps only the worst beam hit of this call, so overlapping beams do not stack damage.
        int worst = 0;
        for (StarField.Body body : field.bodies()) {
            if (body.kind != StarField.Kind.PANEL || (int) body.third != LUPA || !firing(body, time)) continue;
            // Cheap cull that skips bodies whose reach plus focal length cannot cover the player.
            if (pos.distanceToSqr(body.x, body.y, body.z) > (body.reach + body.second) * (body.reach + body.second)) continue;
            int hit = burn(body, pos);
            if (hit > worst) worst = hit;
        }
        if (worst > 0 && !player.isCreative() && !player.isSpectator()) {
            if (ship != null) {
                if (ship.pilot() == player) ShipUpkeep.damage(level, ship, worst == 2 ? 5.0f : 2.0f);
            } else {
                player.hurtServer(level, level.damageSources().inFire(), worst == 2 ? 6.0f : 3.0f);
                player.igniteForSeconds(3.0f);
            }
            Notice.hold(player, Notice.Kind.WARN, message(worst == 2 ? "lupa_focus" : "lupa"));
        }
        // Spreads players over ten slots of a 100-tick period by id. Example: id 257 gives 57,
        // then 50, so it runs when time mod 100 is 50.
        if (time % 100L == Math.floorMod(player.getId(), 100) / 10 * 10) HungerLight.swarm(level, player, field);
    }

    public static float heat(StarPlace place, Vec3 pos) {
        // Linear in distance s from the star surface: (450 - s)/330, which is 1 at 120 blocks or
        // closer and 0 at 450 or farther. Example: s = 285 gives 0.5.
        double heat = (STAR_RADIUS + 330.0 - (pos.distanceTo(place.center().add(STAR)) - STAR_RADIUS)) / 330.0;
        return (float) Mth.clamp(heat, 0.0, 1.0);
    }

    public static Vec3 spanU(StarField.Body body) {
        return new Vec3(body.bx, body.by, body.bz);
    }

    public static Vec3 spanV(StarField.Body body) {
        return new Vec3(body.cx, body.cy, body.cz);
    }

    public static Component message(String key, Object... args) {
        return Component.translatable("space.unbound.tabby." + key, args);
    }

    /**
     * Looks for a point inside an interior hole of a nearby EATEN panel, with up to 24 random
     * attempts, and returns null if none fits.
     */
    static @Nullable Vec3 hole(StarField field, Vec3 ship, double within, Random random) {
        List<StarField.Body> eaten = new ArrayList<>();
        for (StarField.Body b : field.bodies())
            if (b.kind == StarField.Kind.PANEL && (int) b.third == EATEN
                    && ship.distanceTo(b.center()) < within + b.size) eaten.add(b);
        if (eaten.isEmpty()) return null;
        for (int i = 0; i < 24; i++) {
            StarField.Body body = eaten.get(random.nextInt(eaten.size()));
            double u = (random.nextDouble() * 2 - 1) * body.size * 0.8;
            double v = (random.nextDouble() * 2 - 1) * body.size * 0.8;
            double edge = edge(body.size, u, v);
            // Keeps points at least 3 blocks inside the border, past the SCAR band with hunger of
            // at least 0.04, and outside the bitten band: where matter yields VOID.
            if (edge < 3.0 || hunger(body, u, v, edge) < 0.04 || bitten(body, u, v, edge)) continue;
            Vec3 spot = body.center().add(new Vec3(body.bx, body.by, body.bz).scale(u))
                    .add(new Vec3(body.cx, body.cy, body.cz).scale(v));
            // The spot lies on the panel plane and must be between 10 and within blocks from the
            // ship, with world y within 180 of 0.
            if (spot.distanceTo(ship) < within && spot.distanceTo(ship) > 10.0 && Mth.abs((float) spot.y) < 180.0f) return spot;
        }
        return null;
    }

    public static Vector3f skyDirection() {
        Vec3 d = direction();
        return new Vector3f((float) d.x, (float) d.y, (float) d.z);
    }

    public static float azimuth() {
        return SkyFrame.yaw(skyDirection());
    }
}
