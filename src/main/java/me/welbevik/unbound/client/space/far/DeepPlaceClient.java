/*
 * Draws the effects inside the hall places of the underdeep dimension in two passes that share
 * state through two static lists. tick() checks the dimension and the place at the camera, hands
 * lands places to DeepLandsClient, and on every third game tick calls halls(). halls() walks the
 * field's beams, spawns particles directly, and rebuilds one list of strained held/holder pairs
 * and one of free beams. feed(), registered once with Stage as a frame source, reads those lists
 * for each frame and emits rays and stars for them. Leaving the dimension, or entering a lands or
 * sea place, empties both lists, so feed() then draws nothing.
 */
package me.welbevik.unbound.client.space.far;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.DeepField;
import me.welbevik.unbound.space.far.deep.DeepRoad;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-side visuals for the halls: strain welds between held beams and their holders, and
 *  pulses and rings on free beams. */
public final class DeepPlaceClient {
    /**
     * Beams whose midpoint is farther than this from the camera are skipped in halls(), both for
     * particles and for the lists that feed() draws.
     */
    private static final double FAR = 160.0;

    /**
     * Packed RGB colour of the welds, motes, gleams and sparks between a held beam and its holder.
     */
    private static final int STRAIN = 0xFFE8A0;
    /** The knot where a held beam ends. */
    private static final int KNOT = 0xFF5A30;
    /** Free beams. */
    private static final int FREE = 0xB8FFF0;

    /**
     * One held/holder pair gathered in halls(). top is the held beam's midpoint, rest is the point
     * on the holder's axis nearest the held beam's end, seam is the holder's midpoint, and
     * distance is the holder midpoint's distance to the camera at gather time.
     */
    private record Strain(DeepField.Beam held, DeepField.Beam holder,
                          Vec3 top, Vec3 rest, Vec3 seam, double distance) {
    }

    /**
     * These lists are replaced whole by halls() rather than changed in place, so feed() can
     * iterate whichever list it read.
     */
    private static List<Strain> strains = List.of();
    private static List<DeepField.Beam> free = List.of();

    /**
     * Set on the first tick spent in a hall, so the Stage source is registered at most once rather
     * than on every tick.
     */
    private static boolean staged;

    private DeepPlaceClient() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Outside the underdeep dimension or without a player, both lists are emptied so feed()
        // stops drawing stale welds.
        if (level == null || minecraft.player == null || level.dimension() != DeepRoad.UNDERDEEP) {
            strains = List.of();
            free = List.of();
            return;
        }
        // While paused the lists are kept, so the last welds stay drawn, but no particles are
        // spawned and nothing is rebuilt.
        if (minecraft.isPaused()) {
            return;
        }
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        FarPlace place = FarPlaces.at(level, camera);
        // Only deep-road places get a DeepField; any other place, or none, yields null and takes
        // the clearing branch below.
        DeepField field = place != null && place.road() == FarRoads.DEEP ? DeepField.of(place) : null;
        if (field == null || field.land() != null || field.sea()) {
            strains = List.of();
            free = List.of();
            // Lands places get their own tick with the same camera position; sea places only clear
            // the lists.
            if (field != null && field.land() != null) {
                DeepLandsClient.tick(level, field.land(), camera);
            }
            return;
        }
        if (!staged) {
            staged = true;
            Stage.source(DeepPlaceClient::feed);
        }
        // Rebuilding runs on game ticks divisible by three; the particle rhythms in halls() divide
        // the time by three to count these steps.
        if (level.getGameTime() % 3 != 0) {
            return;
        }
        halls(level, field, camera);
    }

    private static void feed(Stage.Frame frame) {
        // Both lists are read once into locals, so a single frame draws from one pair of snapshots
        // even if the fields are reassigned meanwhile.
        List<Strain> strains = DeepPlaceClient.strains;
        List<DeepField.Beam> free = DeepPlaceClient.free;
        if ((strains.isEmpty() && free.isEmpty())
                || frame.level == null || frame.level.dimension() != DeepRoad.UNDERDEEP) {
            return;
        }
        Vec3 camera = frame.camera;
        for (Strain strain : strains) {
            // scale by distance so the welds stay readable at range
            float reach = (float) Mth.clamp(strain.distance / 50.0, 0.7, 2.2);
            // Brightness swings between 0.56 and 1.0; the index offset keeps neighbouring welds
            // out of step.
            float pulse = 0.78F + 0.22F * (float) Math.sin(frame.time * 0.21 + strain.held.index * 1.7);
            // the held beam's end point sinks one radius back along its axis
            Vec3 ly = strain.held.to.subtract(strain.held.axis().scale(strain.held.radius));
            // All four ends are pushed out to the camera-facing flank, so the rays lie on the
            // beams' surfaces instead of inside them.
            Vec3 lo = face(strain.held, strain.top, camera);
            Vec3 li = face(strain.held, ly, camera);
            Vec3 ho = face(strain.holder, strain.rest, camera);
            Vec3 hi = face(strain.holder, strain.seam, camera);
            // wedge widths: the held side narrows toward its end, the holder side widens toward the seam
            float wleft = (float) Math.min(0.8 * reach, strain.held.radius * 0.7);
            float wright = (float) Math.min(1.5 * reach, strain.holder.radius);
            // The holder-side ray's first width equals the held-side ray's second width (1.4 ×
            // wleft), so the two segments meet at matching width.
            frame.ray(new Stage.Ray(lo, li, STRAIN, wleft, wleft * 1.4F, 0.9F * pulse));
            frame.ray(new Stage.Ray(ho, hi, STRAIN, wleft * 1.4F, wright, pulse));
            // a wide faint glow under the weld
            if (Quality.glow()) {
                frame.ray(new Stage.Ray(lo, li, 0xFFC870, wleft * 2.6F, wleft * 3.4F, 0.3F * pulse));
                frame.ray(new Stage.Ray(ho, hi, 0xFFC870, wleft * 3.4F, wright * 2.6F, 0.34F * pulse));
            }
            // a comet runs along the held side, then along the holder side
            double t = (frame.time * 0.025 + strain.held.index * 0.37) % 1.0;
            Vec3 p = t < 0.5 ? lo.lerp(li, t * 2.0) : ho.lerp(hi, t * 2.0 - 1.0);
            frame.star(new Stage.Star(p, 0xFFF8E0, 3.2F * reach, 0.95F));
            float flicker = 0.7F + 0.3F * (float) Math.sin(frame.time * 0.4 + strain.held.index);
            // The knot star's size flickers between 0.4 and 1.0 times its base.
            frame.star(new Stage.Star(li, KNOT, (float) (strain.held.radius * 2.2) * reach * flicker, 0.95F));
            frame.star(new Stage.Star(hi, STRAIN, (float) (strain.holder.radius * 1.1) * reach,
                    0.55F * pulse));
        }
        // free beams: a pale pulse at the middle of the beam
        for (DeepField.Beam beam : free) {
            // A squared sawtooth whose phase runs 0 to 1 over 39 time units. The star starts large
            // and bright and fades quadratically; at phase 0.5 the pulse is 0.25.
            float pulse = (float) Math.pow(1.0 - (frame.time / 39.0 + beam.index * 0.31) % 1.0, 2.0);
            Vec3 at = face(beam, beam.at(0.5), camera);
            // grows with distance so it stays visible at range
            float scale = (float) Mth.clamp(at.distanceTo(camera) / 50.0, 0.7, 2.2);
            frame.star(new Stage.Star(at, FREE, (float) (beam.radius * (0.9 + 1.6 * pulse)) * scale,
                    0.35F + 0.6F * pulse));
        }
    }

    /**
     * New lists are built on each pass, so a list that feed() may still hold is never appended to.
     */
    private static void halls(ClientLevel level, DeepField field, Vec3 camera) {
        RandomSource random = level.getRandom();
        long time = level.getGameTime();
        List<Strain> strains = new ArrayList<>();
        List<DeepField.Beam> free = new ArrayList<>();
        try {
            halls(level, field, camera, random, time, strains, free);
        } finally {
            // whatever was gathered before an exception still shows
            DeepPlaceClient.strains = strains;
            DeepPlaceClient.free = free;
        }
    }

    /**
     * For each in-range intact beam, each intact beam it holds yields a Strain plus motes and
     * gleams, a wave and spark on alternate steps, and a knot ring every fifth step. A beam
     * holding no intact beam is listed as free and rings on three of every thirteen steps.
     */
    private static void halls(ClientLevel level, DeepField field, Vec3 camera, RandomSource random,
                              long time, List<Strain> strains, List<DeepField.Beam> free) {
        for (DeepField.Beam beam : field.beams()) {
            Vec3 mid = beam.at(0.5);
            double distance = mid.distanceTo(camera);
            // Beams beyond FAR or with a broken seam produce nothing and are neither strained nor
            // free.
            if (distance > FAR || !DeepWorkClient.intact(level, beam)) {
                continue;
            }
            // Near beams, under 90 blocks, use more but smaller particles: 9 motes of size 4.5
            // against 6 of size 8.
            boolean near = distance < 90.0;
            boolean held = false;
            // Broken held beams are skipped, so a holder whose held beams are all broken counts as
            // free.
            for (DeepField.Beam b : beam.held) {
                if (!DeepWorkClient.intact(level, b)) {
                    continue;
                }
                held = true;
                // the point on this beam's axis closest to the held beam's end
                Vec3 axis = beam.axis();
                // Projects the held beam's end onto this beam's axis and clamps the parameter to
                // [0, length], so an end lying past either tip snaps to that tip.
                Vec3 seam = beam.from.add(axis
                        .scale(Mth.clamp(b.to.subtract(beam.from).dot(axis), 0.0, beam.length)));
                Vec3 knot = b.at(0.5);
                strains.add(new Strain(b, beam, knot, seam, mid, distance));
                int density = near ? 9 : 6;
                // At least half the density is kept whatever Quality.particles returns: with
                // density 9, a result of 2 is raised to 4 (integer half).
                int n = Math.max(Quality.particles(density), density / 2);
                float size = near ? 4.5F : 8.0F;
                // fewer particles at reduced quality are drawn larger
                float s = n < density ? 1.35F : 1.0F;
                for (int i = 0; i < n; i++) {
                    // Each mote picks one span at random: the held beam from its midpoint to its
                    // end, or the holder from the seam point to its midpoint. It starts at a
                    // random spot along that span and drifts toward the span's end at speed 0.12.
                    boolean first = random.nextBoolean();
                    DeepField.Beam src = first ? b : beam;
                    Vec3 from = first ? knot : seam;
                    Vec3 to = first ? b.to : mid;
                    // A tighten of 0.08 spreads motes up to 0.096 radians either side of the
                    // camera-facing line.
                    Vec3 pos = surface(src, from.lerp(to, random.nextDouble()), camera, random,
                            0.08);
                    Vec3 velocity = to.subtract(from).normalize().scale(0.12);
                    level.addParticle(new BossParticle(BossParticle.Kind.MOTE, STRAIN, size * s),
                            pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
                    // every third mote also gets a slower gleam
                    if (i % 3 == 0) {
                        level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, STRAIN, size * s),
                                pos.x, pos.y, pos.z, velocity.x * 0.5, velocity.y * 0.5, velocity.z * 0.5);
                    }
                }
                // every other step a wave and a spark run along one of the two beams
                if ((time / 3 + b.index) % 2 == 0) {
                    boolean first = random.nextBoolean();
                    DeepField.Beam src = first ? b : beam;
                    Vec3 from = first ? knot : seam;
                    Vec3 to = first ? b.to : mid;
                    // The 0.85 cap keeps the wave from starting at the very end of its span.
                    Vec3 pos = surface(src, from.lerp(to, random.nextDouble() * 0.85), camera,
                            random, 0.0);
                    Vec3 velocity = to.subtract(from).normalize().scale(0.9);
                    level.addParticle(new BossParticle(BossParticle.Kind.WAVE, 0xFFF8E0,
                            near ? 7.0F : 11.0F), pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
                    level.addParticle(new BossParticle(BossParticle.Kind.SPARK, STRAIN,
                            near ? 8.0F : 12.0F), pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
                }
                // a ring at the held beam's end every fifth step
                if ((time / 3 + b.index) % 5 == 0) {
                    // This is the same sunken end point at zero angle that feed() uses for li, so
                    // the ring and the knot star coincide.
                    Vec3 pos = surface(b, b.to.subtract(b.axis().scale(b.radius)), camera, random, 0.0);
                    level.addParticle(new BossParticle(BossParticle.Kind.RING, KNOT,
                            (float) (b.radius * 2.6)), pos.x, pos.y, pos.z, 0.0, 0.0, 0.0);
                }
            }
            // A thirteen-step cycle offset by the beam's index; it is computed for every beam but
            // used only for free ones.
            long rhythm = (time / 3 + beam.index) % 13;
            // a beam holding no intact beam is free
            if (!held) {
                free.add(beam);
            }
            // The ring size grows to 1.6, 2.9 and 4.2 times the radius over rhythm 0, 1 and 2; the
            // spark marks only the first of those steps.
            if (!held && rhythm < 3) {
                Vec3 pos = surface(beam, mid, camera, random, 0.0);
                // a ring widening over three steps of the thirteen-step cycle
                level.addParticle(new BossParticle(BossParticle.Kind.RING, FREE,
                        (float) (beam.radius * (1.6 + 1.3 * rhythm))), pos.x, pos.y, pos.z, 0.0, 0.0, 0.0);
                if (rhythm == 0) {
                    level.addParticle(new BossParticle(BossParticle.Kind.SPARK, FREE,
                            (float) (beam.radius * 2.2)), pos.x, pos.y, pos.z, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    /**
     * The angle is uniform in [-1.2, 1.2) times tighten radians; a tighten of 0 gives exactly the
     * camera-facing point.
     */
    private static Vec3 surface(DeepField.Beam beam, Vec3 point, Vec3 camera, RandomSource random,
                                double tighten) {
        double angle = (random.nextDouble() - 0.5) * 2.4 * tighten;
        return surface(beam, point, camera, angle);
    }

    /** The point just outside a beam's flank, facing the camera. */
    private static Vec3 face(DeepField.Beam beam, Vec3 point, Vec3 camera) {
        return surface(beam, point, camera, 0.0);
    }

    /** A point turned {@code angle} around the beam from the camera direction, just outside its flank. */
    private static Vec3 surface(DeepField.Beam beam, Vec3 point, Vec3 camera, double angle) {
        Vec3 axis = beam.axis();
        Vec3 toward = camera.subtract(point);
        // Removes the axis component of the point-to-camera vector, so the offset stands across
        // the beam rather than along it.
        toward = toward.subtract(axis.scale(toward.dot(axis)));
        // When the camera lies on the beam's axis line the perpendicular vanishes. The code then
        // falls back to axis × up, and for a vertical beam to +x.
        if (toward.lengthSqr() < 1.0E-4) {
            toward = axis.cross(new Vec3(0, 1, 0));
            if (toward.lengthSqr() < 1.0E-4) {
                toward = new Vec3(1, 0, 0);
            }
        }
        Vec3 out = toward.normalize();
        // Turns out by angle about the axis, using out and axis × out as the two directions across
        // the beam.
        Vec3 skin = out.scale(Math.cos(angle)).add(axis.cross(out).scale(Math.sin(angle)));
        // For a beam of radius 2 the offset factor is 2 × 1.08 + 0.7 = 2.86.
        return point.add(skin.scale(beam.radius * 1.08 + 0.7));
    }
}
