/*
 * Spawns the client-side flight particles: hover dust under a low craft, re-entry embers and
 * smoke, clouds rushing past in dense air, and a burst of dust and block fragments when something
 * lands. `tick` reads a `FlightFx.Feed` together with the heat state in `FxDirector` and calls the
 * matching spawners, while `groundBurst` is called on its own for an impact. Each spawner builds
 * `Mote` or `Chunk` particles, sets their speed, tint and motion, and adds them to the particle
 * engine. The particles then move and fade by themselves. Ground colours come from averaging a
 * block's texture, and each result is cached in a shared map keyed by texture name.
 */
package me.welbevik.unbound.client.flight.fx;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.life.Air;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The ambient motes and their tuning: hover dust under a craft near the ground,
 * re-entry embers streaming off it, the dense-air clouds at speed, a burst of
 * clotted dirt when something lands — and the one particle that uses the spritesheet
 * as it was made: the dirt itself, borrowed from whatever was kicked up.
 */
final class FxParticles {

    /**
     * One shared generator drives every spawn decision here; the particles' own constructors draw
     * from their inherited `random` instead.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Caches each texture's averaged colour so a texture file is read only once. A stored 0 means
     * no usable average, and `groundColor` then falls back to the block's map colour. Nothing in
     * this class ever clears the map.
     */
    private static final Map<Identifier, Integer> COLORS = new HashMap<>();

    private FxParticles() {}

    /**
     * The three checks are independent, so hover dust, embers and clouds can all spawn in the same
     * call. Nothing spawns while no level is loaded.
     */
    static void tick(FlightFx.Feed feed) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        final Entity craft = feed.craft;
        if (level == null) return;

        // Hover dust when the craft sits close over the ground.
        if (craft != null && !feed.space && !feed.landed && feed.altitude < 9) {
            hover(level, craft, (float) feed.altitude, feed.boosting);
        }

        // Re-entry embers; their amount follows the heat the hull is picking up.
        final float heat = FxDirector.heat;
        // Embers need more heat (0.15) than clouds (0.05), so clouds appear first as heat builds.
        if (craft != null && heat > 0.15f) {
            reentry(level, craft, heat);
        }

        // Closing in on a planet in dense air: clouds stream past.
        if (!feed.space && FxDirector.heat > 0.05f
            && FxDirector.heatRoad == FlightFx.Road.PLANETS && feed.atmosphere != 0) {
            clouds(level, mc.gameRenderer.mainCamera(), heat, feed);
        }
    }

    /** The clotted dirt of a landing or a drop, borrowed from the ground that got kicked up. */
    static void groundBurst(Vec3 at, @Nullable BlockState state, float power, boolean rough) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) return;

        // The ground sampled is the block half a block below the impact point. A non-air `state`
        // from the caller takes priority over it.
        final BlockPos pos = BlockPos.containing(at.x, at.y - 0.5, at.z);
        final BlockState kicked = state != null && !state.isAir() ? state : level.getBlockState(pos);
        // Nothing was kicked up, so no dust and no fragments spawn.
        if (kicked.isAir()) return;

        final boolean hollow = Air.airless(level);
        final int color = groundColor(level, kicked, pos);

        // The base count is 44 clots in an airless place and 36 otherwise, scaled by power and
        // then passed through `Quality.particles`. For example, power 0.5 with air gives round(18)
        // = 18 before scaling.
        final int clots = Quality.particles(Math.round((hollow ? 44 : 36) * power));
        for (int i = 0; i < clots; i++) {
            final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            final double reach = 0.6 + RANDOM.nextDouble() * 1.8;
            final double x = at.x + Math.cos(angle) * reach;
            final double z = at.z + Math.sin(angle) * reach;
            // Airless dust spreads wider and lifts far more (0.08–0.20 against 0.015–0.055), so it
            // arcs up instead of skimming the ground.
            final double spread = hollow ? 0.30 + RANDOM.nextDouble() * 0.20 : 0.22 + RANDOM.nextDouble() * 0.20;
            final double lift = hollow ? 0.08 + RANDOM.nextDouble() * 0.12 : 0.015 + RANDOM.nextDouble() * 0.04;
            // Clots start 1.1 above the sampled block's y, just over its top face.
            dust(level, x, pos.getY() + 1.1, z,
                Math.cos(angle) * spread, lift, Math.sin(angle) * spread,
                color, hollow, 1.0f);
        }

        // Debris: fragments of the block's own texture tossed out by the hit.
        final int pieces = Quality.particles(Math.round(16 * power));
        for (int i = 0; i < pieces; i++) {
            final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            final double reach = 0.12 + RANDOM.nextDouble() * 0.22;
            // Fragments start on a ring of radius 0.8 around the impact point. `reach` only sets
            // their outward speed, from 0.12 to 0.34 per tick.
            final Chunk chunk = new Chunk(level,
                at.x + Math.cos(angle) * 0.8, pos.getY() + 1.15, at.z + Math.sin(angle) * 0.8,
                kicked, pos);
            // Upward speed is 0.20–0.38, or 0.20–0.50 when rough. The gravity passed in is halved
            // in an airless place, so fragments hang longer there.
            chunk.toss(Math.cos(angle) * reach, 0.20 + RANDOM.nextDouble() * (rough ? 0.30 : 0.18),
                Math.sin(angle) * reach, hollow ? 0.025f : 0.05f);
            mc.particleEngine.add(chunk);
        }
    }

    /**
     * The `MOTION_BLOCKING` heightmap gives the first free y above the column, so `floor - 1` is
     * the top block under the craft. Air and any block holding fluid, such as a water surface,
     * spawn no dust.
     */
    private static void hover(ClientLevel level, Entity craft, float altitude, boolean boosting) {
        final Vec3 pos = craft.position();
        final int floor = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z));
        final BlockPos below = new BlockPos(Mth.floor(pos.x), floor - 1, Mth.floor(pos.z));
        final BlockState ground = level.getBlockState(below);
        if (ground.isAir() || !ground.getFluidState().isEmpty()) return;

        // Example: at altitude 4.5 `pressed` is 0.5. While boosting that gives 5 × 0.5 = 2.5, plus
        // a random fraction in [0, 1), which rounds to 3. At altitude 0 without boost it gives 3
        // plus the fraction, so 3 or 4. The random fraction dithers fractional counts across
        // ticks.
        final float pressed = 1.0f - Mth.clamp(altitude / 9.0f, 0f, 1f);
        final boolean hollow = Air.airless(level);
        final int color = groundColor(level, ground, below);
        final int amount = Quality.particles(Math.round((boosting ? 5f : 3f) * pressed + RANDOM.nextFloat()));

        for (int i = 0; i < amount; i++) {
            final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            final double reach = 0.5 + RANDOM.nextDouble() * 1.5;
            // The base outward speed is 0.18, plus up to 0.20 more that only applies as the craft
            // gets closer to the ground.
            final double spread = 0.18 + RANDOM.nextDouble() * 0.20 * pressed;
            dust(level, pos.x + Math.cos(angle) * reach, floor + 0.15, pos.z + Math.sin(angle) * reach,
                Math.cos(angle) * spread,
                hollow ? 0.06 + RANDOM.nextDouble() * 0.08 : 0.01 + RANDOM.nextDouble() * 0.03,
                Math.sin(angle) * spread,
                color, hollow, 0.8f);
        }
    }

    /**
     * Kicked-up ground rendered from the spritesheet's own dust frames, faded at
     * both ends so it reads as a cloud drifting off instead of a cell blinking out.
     * In an airless place it arcs like thrown sand with little drag to stop it.
     */
    private static void dust(ClientLevel level, double x, double y, double z,
                             double vx, double vy, double vz,
                             int color, boolean airless, float power) {
        // The final size is `power` times 0.45–0.85, so hover dust (power 0.8) comes out a little
        // smaller than landing dust.
        final Mote mote = new Mote(level, x, y, z,
            sprites("dust_", 4), power * (0.45f + RANDOM.nextFloat() * 0.40f));
        mote.setParticleSpeed(vx, vy, vz);
        // Moves each channel 12% toward white. For example, a red of 128 becomes round(128 + 127 ×
        // 0.12) = 143.
        mote.tint(lighten(color, 0.12f));
        // In an airless place drag is almost none and a positive `fall` pulls the dust down each
        // tick, while the quad grows only to 1.15×. In air, the negative `fall` makes dust drift
        // slightly upward and it swells to 2.2× its size.
        mote.motion(airless ? 0.995f : 0.90f, airless ? 0.02f : -0.002f, airless ? 1.15f : 2.2f,
            0.72f + RANDOM.nextFloat() * 0.20f,
            airless ? 50 + RANDOM.nextInt(30) : 40 + RANDOM.nextInt(40),
            false);
        Minecraft.getInstance().particleEngine.add(mote);
    }

    private static void reentry(ClientLevel level, Entity craft, float heat) {
        // Embers are centred on the middle of the craft's bounding box height.
        final Vec3 c = craft.position().add(0, craft.getBbHeight() * 0.5, 0);
        final Vec3 v = craft.getDeltaMovement();
        // With heat 1 this gives round(4 + [0, 1)), so 4 or 5 embers. With heat 0.5 it gives 2 or
        // 3.
        int embers = Quality.particles(Math.round(4f * heat + RANDOM.nextFloat()));
        for (int i = 0; i < embers; i++) {
            final Mote ember = new Mote(level,
                c.x + RANDOM.nextGaussian() * 1.2,
                c.y + RANDOM.nextGaussian() * 0.6,
                c.z + RANDOM.nextGaussian() * 1.2,
                sprites("ember_", 3), 0.07f + RANDOM.nextFloat() * 0.06f);
            // Each ember keeps 30% of the craft's velocity plus a small Gaussian jitter, so it
            // trails along with the craft.
            ember.setParticleSpeed(v.x * 0.3 + RANDOM.nextGaussian() * 0.08,
                v.y * 0.3 + RANDOM.nextGaussian() * 0.08,
                v.z * 0.3 + RANDOM.nextGaussian() * 0.08);
            // Each road has its own ember palette; the Rifts use the director's heat colour when set.
            final int hot = switch (FxDirector.heatRoad) {
                case PLANETS -> RANDOM.nextFloat() < 0.4f ? 0xFFFFF0B0 : 0xFFFF9A3A;
                case VENTS -> RANDOM.nextFloat() < 0.3f ? 0xFFFFE080 : 0xFFFF5A18;
                case RIFTS -> RANDOM.nextFloat() < 0.5f ? 0xFFE8FFF4
                    : FxDirector.heatColor != 0 ? FxDirector.heatColor : 0xFFA070FF;
            };
            ember.tint(hot);
            // Glowing embers render at full brightness and live only 12–23 ticks. A drag of 1.0
            // for growth keeps their size fixed.
            ember.motion(0.94f, 0.01f, 1.0f, 1.0f, 12 + RANDOM.nextInt(12), true);
            Minecraft.getInstance().particleEngine.add(ember);
        }

        // Dark smoke trails behind the embers, except in the Rifts.
        int smoke = FxDirector.heatRoad == FlightFx.Road.RIFTS ? 0
            : Quality.particles(Math.round(2f * heat + RANDOM.nextFloat() * 0.5f));
        for (int i = 0; i < smoke; i++) {
            final Mote puff = new Mote(level,
                c.x + RANDOM.nextGaussian() * 0.6,
                c.y + RANDOM.nextGaussian() * 0.4,
                c.z + RANDOM.nextGaussian() * 0.6,
                sprites("dust_", 4), 0.60f + RANDOM.nextFloat() * 0.50f);
            puff.setParticleSpeed(RANDOM.nextGaussian() * 0.02, 0.01, RANDOM.nextGaussian() * 0.02);
            // `tint` sets both the warm and the cold colour, so `cool` has to come after it for
            // the puff to fade from orange to grey-brown. Called in the other order, `tint` would
            // overwrite the cold colour.
            puff.tint(0xFFFF8A30);
            puff.cool(0xFF5A4A44);
            // Peak opacity scales with heat, so smoke thins out as the hull cools.
            puff.motion(0.90f, -0.003f, 2.4f, 0.75f * heat, 30 + RANDOM.nextInt(20), true);
            Minecraft.getInstance().particleEngine.add(puff);
        }
    }

    private static void clouds(ClientLevel level, Camera camera, float drama, FlightFx.Feed feed) {
        // Big soft puffs ahead of the camera and off to the sides, more of them
        // the higher the heat.
        final float chance = 0.35f + drama * 0.60f;
        // Example: heat 0.5 gives a 0.65 chance. The `Quality` check can still veto the spawn, and
        // at most one cloud spawns per call.
        if (RANDOM.nextFloat() > chance || !Quality.particle(RANDOM)) return;

        final Vec3 at = camera.position();
        // Camera space looks down −Z, so rotating (0, 0, −1) gives the world-space forward
        // direction.
        final Vector3f look = camera.rotation().transform(new Vector3f(0, 0, -1));
        final Vector3f right = camera.rotation().transform(new Vector3f(1, 0, 0));
        final double ahead = 30 + RANDOM.nextDouble() * 30;
        final double side = (RANDOM.nextDouble() * 2 - 1) * 18;
        final double up = (RANDOM.nextDouble() * 2 - 1) * 10;
        // The side offset uses only the right vector's horizontal parts, and `up` is added along
        // world Y, so clouds scatter in a box 30–60 blocks ahead.
        final Vec3 where = at.add(look.x * ahead + right.x * side,
            look.y * ahead + up,
            look.z * ahead + right.z * side);

        final Mote cloud = new Mote(level, where.x, where.y, where.z,
            sprites("cloud_", 3), 2.5f + RANDOM.nextFloat() * 2.5f);
        // With manual flight on, clouds move backward along the look direction at max(speed, 30) /
        // 20 per tick. A speed of 60 gives −3 blocks per tick. Otherwise clouds stay still.
        final double flow = FlightFx.manualOn() ? -Math.max(feed.speed, 30.0) / 20.0 : 0;
        cloud.setParticleSpeed(look.x * flow, look.y * flow, look.z * flow);
        cloud.tint(0xFFF4F8FF);
        // A drag of 1.0 keeps the cloud's speed constant for its whole life.
        cloud.motion(1.0f, 0.0f, 1.2f, 0.55f, 50 + RANDOM.nextInt(30), false);
        Minecraft.getInstance().particleEngine.add(cloud);
    }

    // --- Helpers ----------------------------------------------------------------

    private static java.util.List<TextureAtlasSprite> sprites(String prefix, int count) {
        // Sprites are looked up on every call under the names `flight/<prefix>0` to
        // `flight/<prefix>(count−1)` in the particle atlas. The returned list is immutable.
        final TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
        final TextureAtlasSprite[] sprites = new TextureAtlasSprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = atlas.getSprite(ModCommon.id("flight/" + prefix + i));
        }
        return java.util.List.of(sprites);
    }

    /**
     * Uses the colour averaged from the block's particle texture, computed once per texture. If
     * the cached value is 0, it falls back to the block's map colour with full alpha added.
     */
    static int groundColor(ClientLevel level, BlockState state, BlockPos pos) {
        final Identifier texture = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
            .getParticleMaterial(state).sprite().contents().name();
        Integer column = COLORS.get(texture);
        if (column == null) {
            column = average(texture);
            COLORS.put(texture, column);
        }
        if (column != 0) return column;
        return 0xFF000000 | state.getMapColor(level, pos).col;
    }

    /** Averages a block texture's opaque pixels: the dirt takes the colour of the ground it left. */
    private static int average(Identifier texture) {
        // Turns a sprite name into the path of its texture file, for example `block/dirt` into
        // `textures/block/dirt.png`.
        final Identifier file = texture.withPath(path -> "textures/" + path + ".png");
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(file);
             NativeImage image = NativeImage.read(in)) {
            long r = 0, g = 0, b = 0, n = 0;
            // First square frame only: an animated strip stacks several frames.
            final int frame = Math.min(image.getHeight(), image.getWidth());
            for (int y = 0; y < frame; y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    final int p = image.getPixel(x, y);
                    // Pixels with alpha under 128 are skipped so transparent cut-outs don't darken
                    // the average.
                    if (p >>> 24 < 128) continue;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
            }
            // A fully transparent texture yields 0, which is cached and triggers the map-colour
            // fallback.
            if (n == 0) return 0;
            // Even an all-black average keeps its 0xFF alpha, so 0 can only ever mean "no
            // average".
            return 0xFF000000 | ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
        } catch (Exception ignored) {
            return 0; // No texture read — fall back to the block map colour.
        }
    }

    /**
     * Drops the input alpha and always returns an opaque colour.
     */
    private static int lighten(int argb, float amount) {
        final int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return 0xFF000000
            | (Math.round(r + (255 - r) * amount) << 16)
            | (Math.round(g + (255 - g) * amount) << 8)
            | Math.round(b + (255 - b) * amount);
    }

    // --- The custom particles -----------------------------------------------------

    /**
     * One frame of the flight spritesheet, picked at random and alive for a couple
     * of seconds: it swells, thins out, drifts and can shift from a warm to a cold tint.
     */
    private static final class Mote extends SingleQuadParticle {

        /**
         * The frames this mote can show; the constructor picks one of them at random.
         */
        private final List<TextureAtlasSprite> frames;
        private final float baseSize;
        /**
         * `drag` multiplies the velocity every tick. `fall` is subtracted from the vertical speed
         * every tick, so a negative value lifts the mote.
         */
        private float drag = 0.9f;
        private float fall = 0;
        /**
         * `grow` is the size multiplier the quad reaches at the end of its life. `peak` is the
         * highest opacity it reaches.
         */
        private float grow = 1.0f;
        private float peak = 0.6f;
        private boolean glow;
        /**
         * `warm` and `cold` are the start and end tints. The colour blend only runs while they
         * differ.
         */
        private int warm;
        private int cold;

        /**
         * Every mote starts fully transparent with a random roll. Vanilla gravity, friction and
         * collision are turned off because `tick` does its own motion.
         */
        Mote(ClientLevel level, double x, double y, double z, List<TextureAtlasSprite> frames, float size) {
            super(level, x, y, z, frames.get(0));
            this.frames = frames;
            this.baseSize = size;
            this.quadSize = size;
            this.hasPhysics = false;
            this.gravity = 0;
            this.friction = 1;
            this.alpha = 0;
            this.roll = random.nextFloat() * (float) Math.PI * 2;
            this.oRoll = roll;
            setSprite(frames.get(random.nextInt(frames.size())));
        }

        /**
         * Setting both ends to the same colour means no warm-to-cold blend unless `cool` is called
         * afterwards.
         */
        void tint(int argb) {
            this.warm = argb;
            this.cold = argb;
            setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
        }

        void cool(int argb) {
            this.cold = argb;
        }

        /**
         * Without this call the field defaults above stay in use, and the lifetime is left as the
         * superclass set it.
         */
        void motion(float drag, float fall, float grow, float peak, int lifetime, boolean glow) {
            this.drag = drag;
            this.fall = fall;
            this.grow = grow;
            this.peak = peak;
            this.lifetime = lifetime;
            this.glow = glow;
        }

        @Override
        public void tick() {
            this.xo = x;
            this.yo = y;
            this.zo = z;
            this.oRoll = roll;
            // `age` is compared before it is incremented, so a mote runs exactly `lifetime` ticks
            // of motion before it is removed.
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            // The mote moves first and is slowed afterwards. `setPos` ignores collision, so motes
            // pass through blocks.
            this.setPos(x + xd, y + yd, z + zd);
            xd *= drag;
            yd = yd * drag - fall;
            zd *= drag;

            // Because `age` is already incremented, `age01` runs from 1/lifetime up to 1.
            final float age01 = (float) age / lifetime;
            quadSize = baseSize * Mth.lerp(age01, 1.0f, grow);
            roll += 0.01f;

            // A quick rise and a long, curved tail out.
            final float edge = Math.min(1.0f, age / 4.0f);
            // Example: peak 0.6, age 2, lifetime 40. `edge` is 0.5, `age01` is 0.05, so alpha is
            // 0.6 × 0.5 × 0.9975 ≈ 0.30. The fade-in is complete by tick 4.
            alpha = peak * edge * (1.0f - age01 * age01);
            if (cold != warm) {
                // `blend` reaches 1 at 62.5% of the lifetime, so the mote stays fully cold for the
                // rest of its life.
                final float blend = Math.min(1.0f, age01 * 1.6f); // reads hot before it goes cold
                setColor(Mth.lerp(blend, (warm >> 16) & 0xFF, (cold >> 16) & 0xFF) / 255f,
                    Mth.lerp(blend, (warm >> 8) & 0xFF, (cold >> 8) & 0xFF) / 255f,
                    Mth.lerp(blend, warm & 0xFF, cold & 0xFF) / 255f);
            }
        }

        @Override
        public void extract(QuadParticleRenderState state, Camera camera, float partial) {
            // Fading toward the camera: a particle that walks into it must not clip its quad.
            final Vec3 cam = camera.position();
            // Uses the position interpolated between ticks, so the fade matches what is actually
            // drawn.
            final double dx = Mth.lerp(partial, xo, x) - cam.x;
            final double dy = Mth.lerp(partial, yo, y) - cam.y;
            final double dz = Mth.lerp(partial, zo, z) - cam.z;
            final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            final float real = alpha;
            // Example: with quadSize 2.5 the mote is invisible within 2.0 blocks of the camera and
            // fully visible from 6.0 blocks out, since alpha = (distance − 2) / 4.
            alpha = real * (float) Mth.clamp((distance - quadSize * 0.8) / (quadSize * 1.6), 0.0, 1.0);
            if (alpha > 0.01f) super.extract(state, camera, partial);
            // The true alpha is restored after drawing so the next `tick` doesn't build on the
            // faded value.
            alpha = real;
        }

        @Override
        protected int getLightCoords(float partial) {
            // 0xF000F0 packs maximum block and sky light, so glowing motes ignore the darkness
            // around them.
            return glow ? 0xF000F0 : super.getLightCoords(partial);
        }

        /**
         * Translucent rendering lets the fading alpha blend smoothly instead of cutting off.
         */
        protected SingleQuadParticle.Layer getLayer() {
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }
    }

    /** A shard of the ground itself, tumbling straight out of a hit. */
    private static final class Chunk extends SingleQuadParticle {

        /**
         * The render layer is chosen to match the atlas that the block's sprite comes from.
         */
        private final SingleQuadParticle.Layer layer;
        /**
         * The offsets lie in [0, 3), so the window `[uo/4, (uo+1)/4]` always shows a quarter-wide
         * slice that stays inside the sprite.
         */
        private final float uo;
        private final float vo;
        private float fall = 0.05f;

        /**
         * Uses the block's own particle sprite, the same texture `groundColor` averages.
         */
        Chunk(ClientLevel level, double x, double y, double z, BlockState state, BlockPos pos) {
            super(level, x, y, z, Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet().getParticleMaterial(state).sprite());
            this.layer = SingleQuadParticle.Layer.bySprite(sprite);
            this.quadSize = 0.07f + random.nextFloat() * 0.07f;
            this.uo = random.nextFloat() * 3;
            this.vo = random.nextFloat() * 3;
            this.lifetime = 30 + random.nextInt(25);
            // Physics is on, so `move` collides with blocks and sets `onGround`.
            this.hasPhysics = true;
            this.gravity = 0;
            this.friction = 1;
            final float shade = 0.75f + random.nextFloat() * 0.2f;
            setColor(shade, shade, shade);
        }

        /**
         * The gravity passed in replaces the default per-tick `fall` of 0.05.
         */
        void toss(double vx, double vy, double vz, float gravity) {
            setParticleSpeed(vx, vy, vz);
            fall = gravity;
        }

        @Override
        public void tick() {
            this.xo = x;
            this.yo = y;
            this.zo = z;
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            // Moves with collision first, then applies gravity and damping for the next tick.
            this.move(xd, yd, zd);
            yd -= fall;
            // Fragments on the ground are damped hard (0.6) while airborne ones keep 98% of their
            // speed. Flipping the vertical speed at 30% makes a landed fragment bounce a little
            // lower each time.
            xd *= onGround ? 0.6 : 0.98;
            zd *= onGround ? 0.6 : 0.98;
            if (onGround) yd *= -0.3;
        }

        /**
         * The four texture getters pick a quarter-by-quarter window of the sprite at the random
         * offset, so each fragment shows a different patch of the block.
         */
        protected float getU0() {
            return sprite.getU((uo + 1) / 4.0f);
        }

        protected float getU1() {
            return sprite.getU(uo / 4.0f);
        }

        protected float getV0() {
            return sprite.getV(vo / 4.0f);
        }

        protected float getV1() {
            return sprite.getV((vo + 1) / 4.0f);
        }

        /**
         * Returns the layer matched to the block's sprite in the constructor.
         */
        protected SingleQuadParticle.Layer getLayer() {
            return layer;
        }
    }
}
