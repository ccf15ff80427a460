/*
 * Collects per-frame scene elements (beams, ground marks, lights, embers, stars, rays, signs,
 * shocks, patches and puffs) into one shared Frame. frame() rebuilds it when the level, tick,
 * partial tick or camera differs from the last call. A rebuild clears the lists, stamps the frame,
 * lets each registered source add elements in order, then appends lights queued through light().
 * forget() empties everything and forces the next frame() to rebuild.
 */
package me.welbevik.unbound.client.moment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Stage {

    private Stage() {
    }

    public static void source(Source source) {
        SOURCES.add(source);
    }

    /**
     * The returned Frame is the single shared instance and is cleared in place on the next
     * rebuild, so a caller holding it across frames sees its lists change.
     */
    public static Frame frame(ClientLevel level, Vec3 camera, float partial) {
        // Reuse the frame while level, tick, partial tick and camera are unchanged
        if (level == stampLevel
            && level.getGameTime() == stamp
            && partial == partialStamp
            && camera.equals(FRAME.camera)) {
            return FRAME;
        }
        stampLevel = level;
        stamp = level.getGameTime();
        partialStamp = partial;
        FRAME.clear();
        FRAME.level = level;
        FRAME.camera = camera;
        FRAME.partial = partial;
        FRAME.time = (double) level.getGameTime() + partial;
        for (Source source : SOURCES) {
            source.feed(FRAME);
        }
        // Queued lights join only on a rebuild; while the cached frame is reused they wait in
        // PENDING. They bypass Frame.light's filter, but light() already applied the same 0.004
        // threshold when queuing.
        FRAME.lights.addAll(PENDING);
        PENDING.clear();
        return FRAME;
    }

    /**
     * Queues a light for the next rebuild. Weak lights are dropped, and once 96 are waiting
     * further ones are ignored until a rebuild empties the queue.
     */
    public static void light(Vec3 at, float radius, int colour, float strength) {
        if (strength > 0.004f && PENDING.size() < PENDING_MOST) {
            PENDING.add(new Light(at, radius, colour, strength));
        }
    }

    /**
     * Nulling stampLevel makes the next frame() rebuild even for the same level, tick and camera.
     */
    public static void forget() {
        FRAME.clear();
        PENDING.clear();
        stampLevel = null;
    }

    /**
     * Receives the freshly cleared frame with level, camera, partial and time already set.
     */
    public interface Source {

        void feed(Frame frame);
    }

    public record Beam(
        Vec3 from, Vec3 to,
        String look,
        int colour,
        float width,
        float power,
        float fired,
        boolean charging,
        float charge,
        boolean open,
        int seed) {
    }

    public record Ground(
        BlockPos origin,
        String pattern,
        int colour,
        int accent,
        float radius,
        float front,
        float band,
        float glow,
        float crest,
        float light,
        float lightRadius,
        @Nullable String sigil,
        float sigilSize,
        float sigilGlow,
        int seed) {
    }

    public record Light(Vec3 at, float radius, int colour, float strength) {
    }

    public record Embers(
        Vec3 centre,
        String sprite,
        int colour,
        int accent,
        int count,
        float radius,
        float height,
        float rise,
        float size,
        float alpha,
        int seed) {
    }

    public record Star(Vec3 at, int colour, float size, float alpha) {
    }

    public record Ray(
        Vec3 from, Vec3 to,
        int colour,
        float widthFrom, float widthTo,
        float alpha) {
    }

    public record Sign(
        Vec3 at,
        String sigil,
        int colour,
        float size,
        float alpha,
        float turn,
        boolean flat) {
    }

    public record Patch(
        Vec3 centre,
        Vec3 right, Vec3 up,
        String sprite,
        int colour,
        float alpha,
        float u0, float v0, float u1, float v1) {
    }

    public record Puff(
        Vec3 at,
        String sprite,
        int colour,
        float size,
        float alpha) {
    }

    public record Shock(
        Vec3 at,
        float radius,
        float strength,
        int colour) {
    }

    /**
     * The lists are package-private, so sources add elements only through the public methods.
     * frame() writes level, camera, partial and time before sources run. clear() leaves these
     * fields alone because they are overwritten on the next rebuild.
     */
    public static final class Frame {

        public ClientLevel level;
        public Vec3 camera = Vec3.ZERO;
        public double time;
        public float partial;

        final List<Beam> beams = new ArrayList<>();
        final List<Ground> grounds = new ArrayList<>();
        final List<Light> lights = new ArrayList<>();

        final List<Embers> embers = new ArrayList<>();
        final List<Star> stars = new ArrayList<>();
        final List<Ray> rays = new ArrayList<>();
        final List<Sign> signs = new ArrayList<>();
        final List<Shock> shocks = new ArrayList<>();
        final List<Patch> patches = new ArrayList<>();
        final List<Puff> puffs = new ArrayList<>();

        /**
         * Most adders drop elements whose alpha or strength is at most 0.004; beams and grounds
         * are always added.
         */
        public void puff(Puff puff) {
            if (puff.alpha > 0.004f) {
                puffs.add(puff);
            }
        }

        public void patch(Patch patch) {
            if (patch.alpha > 0.004f) {
                patches.add(patch);
            }
        }

        public void beam(Beam beam) {
            beams.add(beam);
        }

        public void ground(Ground ground) {
            grounds.add(ground);
        }

        public void light(Light light) {
            if (light.strength > 0.004f) {
                lights.add(light);
            }
        }

        public void embers(Embers embers) {
            // Ember groups also need a positive count.
            if (embers.alpha > 0.004f && embers.count > 0) {
                this.embers.add(embers);
            }
        }

        public void star(Star star) {
            if (star.alpha > 0.004f) {
                stars.add(star);
            }
        }

        public void ray(Ray ray) {
            if (ray.alpha > 0.004f) {
                rays.add(ray);
            }
        }

        public void sign(Sign sign) {
            if (sign.alpha > 0.004f) {
                signs.add(sign);
            }
        }

        public void shock(Shock shock) {
            if (shock.strength > 0.004f) {
                shocks.add(shock);
            }
        }

        /**
         * True when no element of any kind was added, including queued lights.
         */
        boolean empty() {
            return beams.isEmpty()
                && grounds.isEmpty()
                && lights.isEmpty()
                && embers.isEmpty()
                && stars.isEmpty()
                && rays.isEmpty()
                && signs.isEmpty()
                && shocks.isEmpty()
                && patches.isEmpty()
                && puffs.isEmpty();
        }

        void clear() {
            beams.clear();
            grounds.clear();
            lights.clear();
            embers.clear();
            stars.clear();
            rays.clear();
            signs.clear();
            shocks.clear();
            patches.clear();
            puffs.clear();
        }
    }

    /**
     * Sources may register during a rebuild thanks to copy-on-write; PENDING is a plain list
     * bounded by PENDING_MOST.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();
    private static final List<Light> PENDING = new ArrayList<>();
    private static final int PENDING_MOST = 96;
    private static final Frame FRAME = new Frame();
    /**
     * These initial stamps never cause a cache hit, because stampLevel starts null.
     */
    private static long stamp = Long.MIN_VALUE;
    private static float partialStamp = -1;
    @Nullable
    private static ClientLevel stampLevel;
}
