/*
 * Spawns client-side particle effects around the anomaly body. Each static effect method picks a
 * count through Quality, scatters spawn points with Gaussian noise, and sets each mote's velocity,
 * tint, optional cool color and pull before handing it to the particle engine. Sprite frame lists
 * are cached per family and count in a shared static map, which reload clears. The nested Mote
 * particle runs its own motion, growth, fade and color blend each tick, and fades out when it
 * would fill too much of the view. Call tint before cool, since tint resets both colors, and call
 * motion to set the lifetime.
 */
package me.welbevik.unbound.client.space.anomaly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.anomaly.PlanetNine;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particle effects around the anomaly, drawn with translucent motes.
 */
final class AnomalyParticles {

    /**
     * Shared source for spawn positions, sizes, speeds and lifetimes; a mote's starting roll uses
     * the particle's own random instead.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Filled lazily by sprites and emptied by reload; the key is the family joined with the frame
     * count, such as "plasma_4".
     */
    private static final Map<String, List<TextureAtlasSprite>> SPRITES = new HashMap<>();

    private AnomalyParticles() {
    }

    private static List<TextureAtlasSprite> sprites(String family, int count) {
        // The cache key joins family and count, so "chip_" with 4 becomes "chip_4"; frame i is
        // read from the sprite "anomaly/chip_i", from 0 to 3. The list is read once per key
        // and read again once a reload has put a new first frame in the atlas.
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
        List<TextureAtlasSprite> known = SPRITES.get(family + count);
        // Compares by identity against the atlas's current first frame to detect a reloaded atlas;
        // reload empties the whole cache, so every family is read again, not only this one.
        if (known != null && atlas.getSprite(ModCommon.id("anomaly/" + family + 0)) != known.get(0)) reload();
        // Builds the list only on a miss; List.of makes it immutable, so callers share one list
        // per key.
        return SPRITES.computeIfAbsent(family + count, key -> {
            var frames = new TextureAtlasSprite[count];
            for (int i = 0; i < count; i++) frames[i] = atlas.getSprite(ModCommon.id("anomaly/" + family + i));
            return List.of(frames);
        });
    }

    /**
     * Empties every cached list so the next sprites call reads fresh frames; sprites also calls
     * this when it sees a stale first frame.
     */
    static void reload() {
        SPRITES.clear();
    }

    /**
     * Orbiting chips near the disk, thinning out away from its plane, plus hot plasma inside the disk or near its inner
     * band.
     */
    static void disk(ClientLevel level, Vec3 c) {
        double radial = PlanetNine.radial(c);
        double thickness = Math.abs(PlanetNine.aboveDisk(c));
        // Nothing spawns beyond 170 blocks out or more than 40 blocks from the disk plane.
        if (radial > 170.0 || thickness > 40) return;

        // 1 on the plane, 0 at 40 blocks away; a thickness of 10 gives 0.75.
        float nearFace = (float) Mth.clamp(1 - thickness / 40.0, 0, 1);

        // The random fraction dithers the rounding before Quality.particles: with nearFace 0.75
        // the value 3.75 plus a random float rounds to 5 when the float is at least 0.75,
        // otherwise to 4.
        int haze = Quality.particles(Math.round(nearFace * 5 + RANDOM.nextFloat()));
        for (int i = 0; i < haze; i++) {
            Vec3 at = c.add(RANDOM.nextGaussian() * 9, RANDOM.nextGaussian() * 4, RANDOM.nextGaussian() * 9);
            Vec3 velocity = orbit(at).scale(0.9 + RANDOM.nextDouble() * 0.3);
            var mote = new Mote(level, at.x, at.y, at.z, sprites("chip_", 4), 0.08f + RANDOM.nextFloat() * 0.14f);
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(RANDOM.nextFloat() < 0.5f ? 0xFF6A5048 : 0xFF8A7466);
            // Drag 1, no fall and growth 1 keep speed and size constant; not emissive, so it uses
            // the base light.
            mote.motion(1, 0, 1, 0.95f, 50 + RANDOM.nextInt(40), false);
            Minecraft.getInstance().particleEngine.add(mote);
        }

        // Plasma spawns inside the disk, or within 14 blocks of its plane between radial 30 and
        // 110.
        if (PlanetNine.inDisk(c) || (thickness < 14 && radial > 30.0 && radial < 110.0)) {
            int sparks = Quality.particles(Math.round(nearFace * 4 + RANDOM.nextFloat()));
            for (int i = 0; i < sparks; i++) {
                Vec3 at = c.add(RANDOM.nextGaussian() * 7, RANDOM.nextGaussian() * 2.5, RANDOM.nextGaussian() * 7);
                Vec3 velocity = orbit(at);
                var mote = new Mote(level, at.x, at.y, at.z, sprites("plasma_", 4), 0.5f + RANDOM.nextFloat() * 0.6f);
                mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
                // Maps radial 30 to 0 and 110 to 1; a spot at radial 70 gives 0.5, the orange
                // band, pale below radial 58 and deep red from radial 86.
                double u = Mth.clamp((PlanetNine.radial(at) - 30.0) / 80.0, 0, 1);
                mote.tint(u < 0.35 ? 0xFFFFE6B0 : u < 0.7 ? 0xFFFFA048 : 0xFFE05A20);
                mote.cool(0xFF7A2A14);
                // Growth 1.6 swells the quad to 1.6 times its base size by the end of its life.
                mote.motion(1, 0, 1.6f, 0.55f, 24 + RANDOM.nextInt(20), true);
                Minecraft.getInstance().particleEngine.add(mote);
            }
        }
    }

    /** Tangential velocity around the body's axis, falling off with the square root of the radius. */
    static Vec3 orbit(Vec3 at) {
        Vec3 offset = at.subtract(PlanetNine.CENTER);
        // Subtracts the part of the offset along AXIS, leaving the part that points out from the
        // axis.
        Vec3 tangent = offset.subtract(PlanetNine.AXIS.scale(offset.dot(PlanetNine.AXIS)));
        // The floor of 30 caps the speed at 1.6; a radius of 120 gives 1.6 times the square root
        // of 0.25, which is 0.8.
        double radius = Math.max(30.0, tangent.length());
        return PlanetNine.AXIS.cross(tangent).normalize()
                .scale(1.6 * Math.sqrt(30.0 / radius));
    }

    /**
     * Chips tinted by the item spiral toward the body, while motes from the body's side stream back to the origin.
     */
    static void penrose(ClientLevel level, Vec3 origin, Vec3 decomposerCore, int tonnage, ItemStack material) {
        int tint = color(material);
        // 10 plus half the tonnage, capped at 48 before Quality.cues; tonnage 20 gives 20, and
        // tonnage 76 or more gives 48.
        int n = Quality.cues(Math.min(48, 10 + tonnage / 2));
        Vec3 toCenter = PlanetNine.CENTER.subtract(origin).normalize();
        for (int i = 0; i < n; i++) {
            // Chips start 4 to 8 blocks from the origin toward the center, with a little scatter.
            Vec3 at = origin.add(toCenter.scale(4 + RANDOM.nextDouble() * 4))
                    .add(RANDOM.nextGaussian() * 1.5, RANDOM.nextGaussian() * 1.0, RANDOM.nextGaussian() * 1.5);
            Vec3 inward = PlanetNine.CENTER.subtract(at).normalize();
            Vec3 orbital = orbit(at).scale(0.6);
            // An inward speed of 0.5 to 1.1 plus 0.6 of the orbital speed makes the chips spiral
            // in.
            Vec3 velocity = inward.scale(0.5 + RANDOM.nextDouble() * 0.6).add(orbital);
            var mote = new Mote(level, at.x, at.y, at.z, sprites("chip_", 4), 0.16f + RANDOM.nextFloat() * 0.18f);
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(tint);
            mote.cool(0xFFFFB45A);
            // Adds 0.06 toward the center each tick; the mote removes itself within 2.5 blocks of
            // it.
            mote.attract(PlanetNine.CENTER, 0.06f);
            mote.motion(1, 0, 0.4f, 1.0f, 40 + RANDOM.nextInt(30), true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
        int back = Quality.cues(24);
        for (int i = 0; i < back; i++) {
            // Back motes start 19.2 to 28.8 blocks from the center, in the direction of AXIS
            // crossed with decomposerCore.
            Vec3 at = PlanetNine.CENTER.add(PlanetNine.AXIS.cross(decomposerCore).normalize()
                            .scale(24.0 * (0.8 + RANDOM.nextDouble() * 0.4)))
                    .add(RANDOM.nextGaussian() * 3, RANDOM.nextGaussian() * 3, RANDOM.nextGaussian() * 3);
            Vec3 velocity = origin.subtract(at);
            var mote = new Mote(level, at.x, at.y, at.z, sprites("mote_", 3), 0.22f + RANDOM.nextFloat() * 0.2f);
            // the mote reaches the origin just as its life ends
            int life = 26 + RANDOM.nextInt(14);
            mote.setParticleSpeed(velocity.x / life, velocity.y / life, velocity.z / life);
            mote.tint(0xFFFFE07A);
            mote.cool(0xFFFFB040);
            // Drag must stay 1 and fall 0 here, or the motes stop short of the origin that the
            // per-tick speed aims at.
            mote.motion(1, 0, 0.6f, 1.0f, life, true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
    }

    /**
     * A bright column of motes and plasma streaming along the axis past the given point.
     */
    static void jet(ClientLevel level, Vec3 at, Vec3 axis) {
        int n = Quality.particles(6);
        for (int i = 0; i < n; i++) {
            Vec3 from = at.subtract(axis.scale(10 + RANDOM.nextDouble() * 40))
                    .add(RANDOM.nextGaussian() * 12, RANDOM.nextGaussian() * 12, RANDOM.nextGaussian() * 12);
            // Spawn points within 6 blocks of the point (36 is 6 squared) are skipped, so fewer
            // than n motes may spawn.
            if (from.distanceToSqr(at) < 36) continue;
            boolean plasma = RANDOM.nextFloat() >= 0.6f;
            // The frame count is part of the cache key, so plasma uses 4 frames and mote uses 3,
            // as other effects do.
            var mote = new Mote(level, from.x, from.y, from.z, sprites(plasma ? "plasma_" : "mote_", plasma ? 4 : 3),
                    0.25f + RANDOM.nextFloat() * 0.5f);
            // Speed is 4 to 7 times the length of axis per tick.
            Vec3 velocity = axis.scale(4 + RANDOM.nextDouble() * 3);
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(RANDOM.nextFloat() < 0.4f ? 0xFFFFFFFF : 0xFFB8D4FF);
            mote.cool(0xFF6A7CFF);
            mote.motion(1, 0, 0.7f, 0.9f, 12 + RANDOM.nextInt(10), true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
    }

    /** A thin line of motes tinted by the item, drawn from the point toward the center and pulled into it. */
    static void spaghetti(ClientLevel level, Vec3 at, ItemStack material) {
        int tint = color(material);
        Vec3 toCenter = PlanetNine.CENTER.subtract(at);
        double dist = toCenter.length();
        Vec3 unit = toCenter.scale(1 / dist);
        int n = Quality.cues(40);
        for (int i = 0; i < n; i++) {
            // f runs from 0 to (n-1)/n, spacing the motes evenly along the line.
            double f = (double) i / n;
            // The line stops 26 blocks from the start; with n at 40 and a long line, motes sit
            // 0.65 blocks apart.
            Vec3 point = at.add(unit.scale(f * Math.min(dist, 26.0)))
                    .add(RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.12);
            // Size shrinks from 0.13 at the start toward 0.07 near the far end.
            var mote = new Mote(level, point.x, point.y, point.z, sprites("mote_", 3), 0.07f + (float) (1 - f) * 0.06f);
            // Speed toward the center rises along the line from 0.25 to nearly 1.15, plus 0.3 of
            // the orbital speed.
            Vec3 velocity = unit.scale(0.25 + f * 0.9).add(orbit(point).scale(0.3));
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(tint);
            mote.attract(PlanetNine.CENTER, 0.04f);
            mote.motion(1, 0, 0.5f, 1.0f, 30 + RANDOM.nextInt(20), true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
    }

    /** A burst of sparks flying out in all directions. */
    static void burst(ClientLevel level, Vec3 at, int tint, int tonnage, float strength) {
        int n = Quality.cues(tonnage);
        for (int i = 0; i < n; i++) {
            // A normalized Gaussian vector points evenly in all directions; speed is 0.4 to 1.4
            // times strength.
            Vec3 velocity = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).normalize().scale(strength * (0.4 + RANDOM.nextDouble()));
            var mote = new Mote(level, at.x, at.y, at.z, sprites("spark_", 2), 0.1f + RANDOM.nextFloat() * 0.12f);
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(tint);
            // Drag 0.9 cuts speed by a tenth each tick.
            mote.motion(0.9f, 0, 0.5f, 1.0f, 16 + RANDOM.nextInt(16), true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
    }

    /**
     * Plasma plumes and embers falling back toward the point; more and brighter as {@code heat} rises.
     */
    static void corona(ClientLevel level, Vec3 at, Vec3 out, float heat) {
        // Dithered like the disk count; heat 1 gives 6 or 7 plumes before Quality.particles.
        int plumes = Quality.particles(Math.round(6 * heat + RANDOM.nextFloat()));
        for (int i = 0; i < plumes; i++) {
            // Plumes start 16 to 42 blocks out along out and fly back against it.
            Vec3 from = at.add(out.scale(16 + RANDOM.nextDouble() * 26))
                    .add(RANDOM.nextGaussian() * 14, RANDOM.nextGaussian() * 14, RANDOM.nextGaussian() * 14);
            Vec3 velocity = out.scale(-(0.8 + RANDOM.nextDouble() * 1.0));
            var mote = new Mote(level, from.x, from.y, from.z, sprites("plasma_", 4), 0.3f + RANDOM.nextFloat() * 0.5f);
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(heat > 0.6f ? 0xFFFFF0C8 : 0xFFFFC870);
            mote.cool(0xFFFF8A40);
            // Opacity rises from 0.35 at zero heat to 0.6 at heat 1.
            mote.motion(1, 0, 1.6f, 0.35f + 0.25f * heat, 30 + RANDOM.nextInt(20), true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
        int embers = Quality.particles(Math.round(5 * heat + RANDOM.nextFloat()));
        for (int i = 0; i < embers; i++) {
            // Embers start near the point and drift slowly back against out, with a small jitter.
            Vec3 at2 = at.add(RANDOM.nextGaussian() * 8, RANDOM.nextGaussian() * 8, RANDOM.nextGaussian() * 8);
            Vec3 velocity = out.scale(-(0.3 + RANDOM.nextDouble() * 0.5))
                    .add(RANDOM.nextGaussian() * 0.05, RANDOM.nextGaussian() * 0.05, RANDOM.nextGaussian() * 0.05);
            var mote = new Mote(level, at2.x, at2.y, at2.z, sprites("ember_", 3), 0.05f + RANDOM.nextFloat() * 0.06f);
            mote.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            mote.tint(0xFFFFD27A);
            mote.cool(0xFFFF6A28);
            mote.motion(1, 0, 0.7f, 1.0f, 30 + RANDOM.nextInt(30), true);
            Minecraft.getInstance().particleEngine.add(mote);
        }
    }

    /** The block's map color for block items, otherwise a pale gray. */
    static int color(ItemStack material) {
        if (material.getItem() instanceof BlockItem bi) {
            int argb = bi.getBlock().defaultMapColor().col;
            // A map color of 0 falls through to gray; the OR adds an opaque alpha byte.
            if (argb != 0) return 0xFF000000 | argb;
        }
        return 0xFFC8C8D0;
    }

    /**
     * A single-quad particle with an optional pull toward a point and a warm-to-cold color fade over its life.
     */
    private static final class Mote extends SingleQuadParticle {

        private final List<TextureAtlasSprite> frames;
        /**
         * The size that growth scales from.
         */
        private final float baseSize;
        /**
         * Multiplies each velocity component every tick; 1 keeps speed unchanged.
         */
        private float drag = 1.0f;
        /**
         * Subtracted from vertical speed every tick after drag.
         */
        private float fallSpeed;
        /**
         * The size factor reached at the end of life, such as 0.4 to shrink or 1.6 to swell.
         */
        private float growth = 1.0f;
        /**
         * The peak alpha, before the fade and the closeness limit in extract.
         */
        private float opacity = 0.8f;
        private boolean emissive;
        /**
         * The start and end colors of the fade; when they are equal, tick skips the blend.
         */
        private int warm;
        private int cold;
        /**
         * Null means no pull.
         */
        private Vec3 pullTo;
        private float pullForce;

        Mote(ClientLevel level, double x, double y, double z, List<TextureAtlasSprite> frames, float size) {
            // The first frame satisfies the base constructor and is then replaced by a random
            // frame, so frames must not be empty.
            super(level, x, y, z, frames.get(0));
            this.frames = frames;
            baseSize = size;
            quadSize = size;
            // No collision, gravity or friction; tick does all of the movement itself.
            hasPhysics = false;
            gravity = 0;
            friction = 1.0f;
            // Invisible until the first tick fades it in.
            alpha = 0;
            roll = random.nextFloat() * Mth.TWO_PI;
            oRoll = roll;
            setSprite(frames.get(random.nextInt(frames.size())));
        }

        void tint(int argb) {
            warm = argb;
            cold = argb;
            // Only the RGB bytes are used; alpha comes from opacity in tick.
            setColor(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f, (argb & 255) / 255f);
        }

        void cool(int argb) {
            cold = argb;
        }

        void attract(Vec3 target, float force) {
            pullTo = target;
            pullForce = force;
        }

        void motion(float drag, float fall, float grow, float opacity, int life, boolean emissive) {
            this.drag = drag;
            fallSpeed = fall;
            growth = grow;
            this.opacity = opacity;
            lifetime = life;
            this.emissive = emissive;
        }

        @Override
        public void tick() {
            // Previous position and roll feed the interpolation in extract.
            xo = x;
            yo = y;
            zo = z;
            oRoll = roll;
            // The post-increment removes the mote on the tick where age reaches lifetime.
            if (age++ >= lifetime) {
                remove();
                return;
            }
            if (pullTo != null) {
                Vec3 d = pullTo.subtract(x, y, z);
                double dist = d.length();
                // Removal within 2.5 blocks also keeps dist well away from zero in the division
                // below.
                if (dist < 2.5) {
                    remove();
                    return;
                }
                // The push has length pullForce every tick, whatever the distance.
                Vec3 push = d.scale(pullForce / dist);
                xd += push.x;
                yd += push.y;
                zd += push.z;
            }
            // Moves before drag, so the first step uses the full spawn speed.
            setPos(x + xd, y + yd, z + zd);
            xd *= drag;
            yd = yd * drag - fallSpeed;
            zd *= drag;

            float life = (float) age / lifetime;
            // At half life a growth of 1.6 gives 1.3 times the base size.
            quadSize = baseSize * Mth.lerp(life, 1.0f, growth);
            roll += 0.03f;

            // Fades in over 3 ticks and out quadratically; at half life the fade is 0.75.
            float fade = Math.min(1.0f, age / 3.0f) * (1.0f - life * life);
            alpha = opacity * fade;

            if (cold != warm) {
                // The color reaches cold at about 71% of life and holds there.
                float u = Math.min(1.0f, life * 1.4f);
                setColor(Mth.lerp(u, (warm >> 16) & 255, (cold >> 16) & 255) / 255f,
                        Mth.lerp(u, (warm >> 8) & 255, (cold >> 8) & 255) / 255f,
                        Mth.lerp(u, warm & 255, cold & 255) / 255f);
            }
        }

        /** Fades out motes that would cover too much of the view when close to the camera. */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTicks) {
            Vec3 c = camera.position();
            double ex = Mth.lerp(partialTicks, xo, x) - c.x;
            double ey = Mth.lerp(partialTicks, yo, y) - c.y;
            double ez = Mth.lerp(partialTicks, zo, z) - c.z;
            double onScreen = Math.sqrt(ex * ex + ey * ey + ez * ez);
            float saved = alpha;
            // Size over distance approximates how much of the view the mote covers: full alpha up
            // to 0.03, none at 0.08; a size of 0.5 at 10 blocks gives 0.05 and keeps 0.6 of the
            // alpha.
            alpha *= (float) Mth.clamp((0.08 - quadSize / Math.max(onScreen, 0.001)) / 0.05, 0, 1);
            if (alpha > 0.01f) super.extract(renderState, camera, partialTicks);
            // Restoring alpha keeps this per-frame dimming out of the fade that tick computes.
            alpha = saved;
        }

        @Override
        protected int getLightCoords(float partialTicks) {
            // The packed full-bright light value, so emissive motes ignore the world's darkness.
            return emissive ? 15728880 : super.getLightCoords(partialTicks);
        }

        @Override
        protected Layer getLayer() {
            // Translucent, so the alpha fades are blended when drawn.
            return Layer.TRANSLUCENT;
        }
    }
}
