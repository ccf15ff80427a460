package me.welbevik.unbound.client.space.comet;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.space.combat.HullCollide;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Visitor;
import me.welbevik.unbound.space.combat.BigBodies;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.comet.CometNucleus;
import me.welbevik.unbound.space.comet.CometShape;
import me.welbevik.unbound.space.comet.Comets;
import me.welbevik.unbound.space.comet.VoxelBody;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * A ship near a comet: matching the comet's frame of reference, being pushed
 * by its jets, and colliding with voxel bodies.
 */
public final class CometFlight {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private CometFlight() {}

    /** the ship the carried shove belongs to */
    private static @Nullable ShipEntity craft;

    /** Drops the remembered ship once it is no longer in the given world. */
    public static void forgetWorld(Object world) {
        // The world is compared by reference.
        if (craft != null && craft.level() != world) craft = null;
    }

    /** within FRAME_NEAR of the comet a full match, beyond FRAME_FAR none */
    private static final double FRAME_NEAR = 110, FRAME_FAR = 260;

    /** how strongly a jet pushes a ship */
    private static final double JET_PUSH = 0.11;

    /** the jets' push, carried over between ticks and fading */
    private static Vec3 shove = Vec3.ZERO;

    /** how matched to the comet's frame the ship is just now */
    private static float matched;

    /** and how deep in a jet she is */
    private static float inJet;

    /** game time of the last impact, so a scrape does not repeat it every tick */
    private static long hitAt;

    /**
     * hitAt is cleared by this reset as well.
     */
    static void forget() {
        craft = null; shove = Vec3.ZERO; matched = 0; inJet = 0; hitAt = 0;
    }

    /** How matched to the comet she is this tick — zero outside the solar system. */
    public static float matched() { return matched; }

    /** How deep in a jet she is. */
    public static float inJet() { return inJet; }

    /** The velocity of the frame she should match: the comet's, eased in with distance. */
    public static Vec3 frame(ShipEntity craft) {
        Level level = craft.level();
        // Outside the solar system or while jumping there is no frame to match.
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) || craft.jumping()) {
            matched = 0; return Vec3.ZERO;
        }
        // Without a comet, match a visitor's frame instead.
        var comet = Comet.current(level);
        if (comet == null) {
            Vec3 v = Visitor.frame(level, craft.position());
            // Speed divided by 5 is not clamped, so a frame faster than 5 gives more than 1.
            matched = (float) (v.length() / 5.0);
            return v;
        }
        double now = level.getGameTime();
        // Ease from none at FRAME_FAR to full at FRAME_NEAR with smoothstep. At 185 blocks near =
        // 0.5, giving 0.5; at 147.5 near = 0.75, giving about 0.844.
        double near = (FRAME_FAR - craft.position().distanceTo(comet.position(now))) / (FRAME_FAR - FRAME_NEAR);
        near = Mth.clamp(near, 0, 1);
        double smooth = near * near * (3 - 2 * near);
        matched = (float) smooth;
        return smooth <= 0 ? Vec3.ZERO : comet.velocity(now).scale(smooth);
    }

    /** Her velocity after the jets' push and collisions with voxel bodies. */
    public static Vec3 pull(ShipEntity craft, Vec3 velocity, double dt) {
        // A different ship starts without the previous one's shove.
        if (craft != CometFlight.craft) { CometFlight.craft = craft; shove = Vec3.ZERO; }
        Level level = craft.level();
        // This fades by 10% every call, even while jumping.
        inJet *= 0.9F;
        // While jumping, the shove is dropped and collisions are skipped.
        if (craft.jumping()) { shove = Vec3.ZERO; return velocity; }

        boolean inSystem = SpaceMap.SOLAR_SYSTEM.equals(level.dimension());
        double now = level.getGameTime();
        // Measured from mid-height, with a radius of at least 1.2.
        Vec3 self = craft.position().add(0, craft.getBbHeight() * 0.5, 0);
        double size = Math.max(1.2, craft.form().width() * 0.42);
        var comet = inSystem ? Comet.current(level) : null;

        // The jets; a vent that has been mined out no longer pushes.
        if (comet != null && comet.activity(now) >= 0.3) {
            Vec3 at = comet.position(now);
            double reach = comet.jetLength(now);
            if (self.distanceToSqr(at) < (reach + 30) * (reach + 30)) {
                CometShape shape = CometShape.of(comet.shapeSeed());
                CometNucleus nucleus = CometClient.nucleus();
                for (int v = 0; v < shape.vents().length; v++) {
                    // A vent the nucleus reports as mined is skipped.
                    if (nucleus != null && nucleus.mined(shape.vents()[v])) continue;
                    double push = comet.jet(shape.ventNormal(v), v, now);
                    if (push <= 0) continue;
                    double in = Comets.inJet(comet, shape, v, self, now, reach, size) * push;
                    // Very slight contact, 0.02 or less, is ignored.
                    if (in <= 0.02) continue;
                    Vector3d dir = shape.ventNormal(v);
                    // The vent normal is in the comet's frame and is turned into world space here.
                    Vec3 heading = comet.toWorld(dir.x, dir.y, dir.z, now);
                    // Pushes from every vent add up in shove; they are not applied directly.
                    shove = shove.add(heading.scale(JET_PUSH * in));
                    inJet = Math.max(inJet, (float) in);
                }
            }
        }

        // The voxel bodies her path this tick could reach.
        AABB sweep = new AABB(self, self.add(velocity)).inflate(size + 20);
        // The box spans this tick's motion, widened by the radius plus 20.
        var candidates = BigBodies.add(level,
                level.getEntities(craft, sweep, e -> e instanceof VoxelBody && !e.isRemoved()),
                sweep);
        for (var raw : candidates) {
            VoxelBody body = (VoxelBody) raw;
            Vec3 push = HullCollide.sweep(body, self, velocity, size, now);
            // Null means no contact with this body.
            if (push == null) continue;
            double depth = push.length();
            Vec3 out = push.scale(1 / depth);
            // If she is still going in, relative to the body rather than the
            // world, cancel that part so she slides along instead.
            double into = -velocity.subtract(body.drift(now)).dot(out);
            // 115% of the inward part is removed, so she leaves with a slight bounce.
            if (into > 0) velocity = velocity.add(out.scale(into * 1.15));
            // She is also pushed out by half the overlap, at most 0.6 per body.
            velocity = velocity.add(out.scale(Math.min(0.6, depth * 0.5)));
            // Each contact halves the carried shove.
            shove = shove.scale(0.5);
            // A hard enough hit gets an impact, at most once every eight ticks.
            if (into > 0.3 && level.getGameTime() - hitAt > 8) {
                hitAt = level.getGameTime();
                // Example: into 1.2 gives an impact of 0.6 and an effect of 0.8.
                ModCommon.client().shipImpact(craft, (float) Math.min(1, into / 2));
                CometFx.impact(level, self.subtract(out.scale(size)), body, (float) Math.min(1, into / 1.5));
            }
        }

        // The block boxes are handled after the voxel bodies, on the corrected velocity.
        velocity = HullCollide.boxes(craft, self, velocity, size);

        // The shove fades by 7% per call; below about 3e-4 in length it is zeroed.
        shove = shove.scale(0.93);
        if (shove.lengthSqr() < 1e-7) { shove = Vec3.ZERO; return velocity; }
        // It is scaled by dt, with a floor of 0.05.
        return velocity.add(shove.scale(Math.max(0.05, dt)));
    }
}
