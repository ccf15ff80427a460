/*
 * Spawns client-side debris particles around the camera in the solar system dimension. set stores
 * the belt patches received from the server. tick picks the patch whose enlarged weight at the eye
 * is highest and spawns rock chips and dust motes drifting with it. It also sheds dust and spall
 * trails behind nearby moving DriftRock entities. Chip draws a small, randomly offset window of a
 * block's particle texture, and Dust draws a tinted dust sprite; both fade in, fade out and fade
 * when close to the camera.
 */
package me.welbevik.unbound.client.space;

import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.network.BeltFieldsPayload;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.belt.DriftRock;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeltDebris {
    /**
     * A shared unseeded generator for spawn positions, counts and picks, so debris is not
     * reproducible, unlike the sky band.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final int CHIPS = 5;
    private static final int DUST = 2;
    private static final double REACH = 34.0;

    /**
     * Latest patches from the server; while this list is empty, tick does nothing.
     */
    private static List<BeltFieldsPayload.Patch> fields = List.of();
    private static List<TextureAtlasSprite> dust = List.of();

    private BeltDebris() {
    }

    public static void set(BeltFieldsPayload payload) {
        fields = payload.fields();
    }

    public static List<BeltFieldsPayload.Patch> fields() {
        return fields;
    }

    public static void tick(ClientLevel level) {
        if (fields.isEmpty() || !SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 eye = minecraft.gameRenderer.mainCamera().position();
        BeltFieldsPayload.Patch close = null;
        double weight = 0;
        for (BeltFieldsPayload.Patch patch : fields) {
            // Weight is measured against a copy with radius ×1.25 and thickness ×1.4, so debris
            // begins just outside a patch. Only a weight above 0 selects a patch, and on a tie the
            // earlier patch is kept.
            double w = new BeltFieldsPayload.Patch(patch.x(), patch.y(), patch.z(), patch.radius() * 1.25f,
                    patch.thick() * 1.4f, 0, 0, 0, 0).weight(eye.x, eye.y, eye.z);
            if (w > weight) {
                weight = w;
                close = patch;
            }
        }
        // Dust sprites are looked up on the first tick with fields and kept until the atlas changes.
        TextureAtlas atlas = minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
        if (dust.isEmpty() || atlas.getSprite(ModCommon.id("solar/dust_0")) != dust.get(0)) {
            dust = List.of(
                    atlas.getSprite(ModCommon.id("solar/dust_0")),
                    atlas.getSprite(ModCommon.id("solar/dust_1")),
                    atlas.getSprite(ModCommon.id("solar/dust_2")));
        }
        // Trails run even when the eye is in no patch, but only after the sprite lookup they
        // depend on.
        trails(minecraft, level, eye);
        if (close == null) {
            return;
        }
        // Spawn strength: weight 0.5 gives 0.75, so round(5·0.75)=4 chips and round(2·0.75)=2
        // motes before Quality.particles scales them. Any weight of 0.75 or more caps it at 1.
        double amount = Math.min(1.0, 0.25 + weight);
        // Patch drift scaled down to a per-tick particle velocity.
        Vec3 drift = new Vec3(close.driftX(), close.driftY(), close.driftZ()).scale(0.05);
        Block material = material(close.kind());
        for (int i = 0, n = Quality.particles((int) Math.round(CHIPS * amount)); i < n; i++) {
            Vec3 at = around(eye, drift);
            Chip chip = new Chip(level, at.x, at.y, at.z, material);
            // Each chip follows the drift with small Gaussian jitter; the motes below move 15%
            // faster horizontally and have no jitter.
            chip.setParticleSpeed(drift.x + RANDOM.nextGaussian() * 0.01,
                    drift.y + RANDOM.nextGaussian() * 0.01,
                    drift.z + RANDOM.nextGaussian() * 0.01);
            minecraft.particleEngine.add(chip);
        }
        for (int i = 0, n = Quality.particles((int) Math.round(DUST * amount)); i < n; i++) {
            Vec3 at = around(eye, drift);
            Dust mote = new Dust(level, at.x, at.y, at.z, dust.get(RANDOM.nextInt(dust.size())), close.kind());
            mote.setParticleSpeed(drift.x * 1.15, drift.y, drift.z * 1.15);
            minecraft.particleEngine.add(mote);
        }
    }

    /**
     * Sheds dust behind moving DriftRock entities within Quality.far(96) of the eye, sometimes
     * with a chip of the rock's own material.
     */
    private static void trails(Minecraft minecraft, ClientLevel level, Vec3 eye) {
        double range = Quality.far(96);
        for (DriftRock rock : level.getEntitiesOfClass(DriftRock.class, new AABB(eye, eye).inflate(range))) {
            // Per-tick displacement; rocks that barely moved (squared length under 1e-5) leave no
            // trail.
            Vec3 v = rock.position().subtract(rock.xo, rock.yo, rock.zo);
            if (v.lengthSqr() < 1e-5) {
                continue;
            }
            // Small rocks shed on only about a quarter of ticks.
            if (!rock.big() && RANDOM.nextFloat() > 0.25f) {
                continue;
            }
            // Emission chance falls with distance, from 1 at the eye to 0.35 at the edge of range,
            // and applies only once Quality.particle passes.
            double near = 1 - Math.min(1.0, rock.position().distanceTo(eye) / range);
            if (!Quality.particle(RANDOM) || RANDOM.nextDouble() > 0.35 + 0.65 * near) {
                continue;
            }
            Vec3 heading = v.normalize();
            double width = Math.max(rock.sizeX(), rock.sizeZ()) * 0.5;
            // The start point is scattered across the rock's footprint and height, then pushed
            // behind the rock, against its heading, by its half-width plus 0.3.
            Vec3 at = rock.position().add(RANDOM.nextGaussian() * width * 0.5,
                    rock.boxHeight() * RANDOM.nextDouble(),
                    RANDOM.nextGaussian() * width * 0.5).subtract(heading.scale(width + 0.3));
            Dust mote = new Dust(level, at.x, at.y, at.z, dust.get(RANDOM.nextInt(dust.size())), -1);
            // The mote carries 55% of the rock's velocity plus slight jitter, so it lags and falls
            // away behind.
            mote.setParticleSpeed(v.x * 0.55 + RANDOM.nextGaussian() * 0.006,
                    v.y * 0.55 + RANDOM.nextGaussian() * 0.006,
                    v.z * 0.55 + RANDOM.nextGaussian() * 0.006);
            minecraft.particleEngine.add(mote);
            if (RANDOM.nextFloat() < 0.4f) {
                // Samples a random cell of the rock's bottom layer (y 0); Math.max guards a zero
                // size, and air cells fall back to chondrite.
                BlockState chunk = rock.cell(RANDOM.nextInt(Math.max(1, rock.sizeX())), 0,
                        RANDOM.nextInt(Math.max(1, rock.sizeZ())));
                Chip spall = new Chip(level, at.x, at.y, at.z,
                        chunk.isAir() ? ModBlocks.CHONDRITE.get() : chunk.getBlock());
                spall.setParticleSpeed(v.x * 0.7, v.y * 0.7, v.z * 0.7);
                minecraft.particleEngine.add(spall);
            }
        }
    }

    /**
     * Random point 8 to 34 blocks from the eye; the vertical part is squashed by 0.6 before
     * normalising, so spawns favour the horizontal.
     */
    private static Vec3 around(Vec3 eye, Vec3 drift) {
        Vec3 a = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian())
                .normalize().scale(8 + RANDOM.nextDouble() * 26);
        // Bias spawns upstream so particles drift past the eye
        if (drift.lengthSqr() > 1e-6 && RANDOM.nextFloat() < 0.6f) {
            a = a.subtract(drift.normalize().scale(17));
        }
        return eye.add(a);
    }

    /**
     * Maps a kind ordinal to its block, clamping out-of-range values: -1 maps to the first kind,
     * and anything too large maps to the last.
     */
    private static Block material(int kind) {
        AsteroidField.Kind[] kinds = AsteroidField.Kind.values();
        AsteroidField.Kind k = kinds[Math.min(Math.max(kind, 0), kinds.length - 1)];
        Supplier<Block> supplier = switch (k) {
            case METAL -> ModBlocks.NICKEL_IRON::get;
            case CARBON -> ModBlocks.CARBONACEOUS_CHONDRITE::get;
            case PALLASITE -> ModBlocks.PALLASITE::get;
            case TROJAN -> ModBlocks.TROJAN_REGOLITH::get;
            case ICE -> ModBlocks.COMET_ICE::get;
            default -> ModBlocks.CHONDRITE::get;
        };
        return supplier.get();
    }

    /**
     * A chip of a block's particle texture that drifts in a straight line, spins slowly and fades.
     */
    private static final class Chip extends SingleQuadParticle {
        /**
         * Field initialisers run after the super constructor, so sprite already holds the block's
         * sprite here.
         */
        private final Layer layer = Layer.bySprite(sprite);
        private final float uo;
        private final float vo;
        private final float size;
        private final float spin;

        Chip(ClientLevel level, double x, double y, double z, Block block) {
            super(level, x, y, z,
                    Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                            .getParticleMaterial(block.defaultBlockState()).sprite());
            // Size runs from 0.035 to 0.195, skewed small by multiplying two uniform values.
            size = 0.035f + random.nextFloat() * random.nextFloat() * 0.16f;
            this.quadSize = size;
            // uo and vo pick a quarter-wide window of the sprite at a random offset, which getU0
            // through getV1 read.
            uo = random.nextFloat() * 3;
            vo = random.nextFloat() * 3;
            lifetime = 140 + random.nextInt(120);
            // No collisions, gravity or drag, so motion comes purely from the velocity set at
            // spawn.
            hasPhysics = false;
            gravity = 0;
            friction = 1;
            // Starts invisible; tick fades it in.
            alpha = 0;
            spin = (random.nextFloat() - 0.5f) * 0.12f;
            roll = random.nextFloat() * Mth.TWO_PI;
            oRoll = roll;
            float shade = 0.65f + random.nextFloat() * 0.35f;
            setColor(shade, shade, shade);
        }

        @Override
        public void tick() {
            // Stores the previous position and roll before moving, so extract can interpolate
            // between them.
            xo = x;
            yo = y;
            zo = z;
            oRoll = roll;
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            setPos(x + xd, y + yd, z + zd);
            roll += spin;
            float life = (float) age / lifetime;
            // Fades in over 20 ticks and out over the last fifth of life; lifetime 200 at age 180
            // gives 1·0.5 = 0.5.
            alpha = Math.min(1, age / 20f) * Math.min(1, (1 - life) * 5);
        }

        @Override
        public void extract(QuadParticleRenderState out, Camera camera, float partialTicks) {
            Vec3 eye = camera.position();
            double gap = Math.sqrt(
                    Math.pow(Mth.lerp(partialTicks, xo, x) - eye.x, 2) +
                            Math.pow(Mth.lerp(partialTicks, yo, y) - eye.y, 2) +
                            Math.pow(Mth.lerp(partialTicks, zo, z) - eye.z, 2));
            float keep = alpha;
            // Extra fade near the camera: invisible within 1.2 blocks, full from 3.2.
            alpha *= (float) Mth.clamp((gap - 1.2) / 2, 0, 1);
            if (alpha > 0.02f) {
                super.extract(out, camera, partialTicks);
            }
            // Restores the tick alpha so that this camera fade is not compounded across frames.
            alpha = keep;
        }

        @Override
        protected int getLightCoords(float partialTicks) {
            // Same light value every frame, whatever the particle's surroundings.
            return 15728880;
        }

        protected float getU0() {
            return sprite.getU((uo + 1) / 4);
        }

        protected float getU1() {
            return sprite.getU(uo / 4);
        }

        protected float getV0() {
            return sprite.getV(vo / 4);
        }

        protected float getV1() {
            return sprite.getV((vo + 1) / 4);
        }

        protected Layer getLayer() {
            return layer;
        }
    }

    /**
     * A tinted translucent mote drawn from the dust sprites. Any kind other than ice or Trojan,
     * including -1 from trails, gets the default tone.
     */
    private static final class Dust extends SingleQuadParticle {
        private final float peak;

        Dust(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite, int kind) {
            super(level, x, y, z, sprite);
            quadSize = 0.25f + random.nextFloat() * 0.45f;
            lifetime = 120 + random.nextInt(100);
            hasPhysics = false;
            gravity = 0;
            friction = 1;
            alpha = 0;
            // Peak alpha runs from 0.18 to 0.34.
            peak = 0.18f + random.nextFloat() * 0.16f;
            roll = random.nextFloat() * Mth.TWO_PI;
            oRoll = roll;
            int tint = kind == AsteroidField.Kind.ICE.ordinal() ? 0xCFE6FF
                    : kind == AsteroidField.Kind.TROJAN.ordinal() ? 0xE0A088 : 0xE6D8C2;
            setColor(((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f, (tint & 255) / 255f);
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            oRoll = roll;
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            setPos(x + xd, y + yd, z + zd);
            // Fixed slow spin, unlike the random spin of chips.
            roll += 0.004f;
            float life = (float) age / lifetime;
            // Fades in over 25 ticks, then eases out quadratically; a peak of 0.3 at half life
            // gives 0.3·1·0.75 = 0.225.
            alpha = peak * Math.min(1, age / 25f) * (1 - life * life);
        }

        @Override
        public void extract(QuadParticleRenderState out, Camera camera, float partialTicks) {
            Vec3 eye = camera.position();
            double gap = Math.sqrt(
                    Math.pow(Mth.lerp(partialTicks, xo, x) - eye.x, 2) +
                            Math.pow(Mth.lerp(partialTicks, yo, y) - eye.y, 2) +
                            Math.pow(Mth.lerp(partialTicks, zo, z) - eye.z, 2));
            float keep = alpha;
            // The near fade scales with the mote's size: zero within quadSize, full from three
            // times quadSize.
            alpha *= (float) Mth.clamp((gap - quadSize) / (quadSize * 2), 0, 1);
            if (alpha > 0.01f) {
                super.extract(out, camera, partialTicks);
            }
            alpha = keep;
        }

        @Override
        protected int getLightCoords(float partialTicks) {
            return 15728880;
        }

        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }
}
