package me.welbevik.unbound.client.weather;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** A single weather particle - one textured quad moving at its spawn velocity. */
public final class WeatherParticle extends SingleQuadParticle {
    /** Ticks over which a particle fades in from and out to invisibility. */
    private static final int FADE_TICKS = 6;

    private final List<TextureAtlasSprite> frames;
    private final int ticksPerFrame;
    private final boolean glowing;
    private final float fullAlpha;

    private WeatherParticle(ClientLevel level, double x, double y, double z,
            double xd, double yd, double zd, Look look, RandomSource random) {
        // Frames must not be empty, because getFirst and the random pick below both fail on an
        // empty list.
        super(level, x, y, z, look.frames().getFirst());

        this.frames = look.frames();
        this.ticksPerFrame = look.ticksPerFrame();
        this.glowing = look.glowing();
        this.fullAlpha = look.alpha();

        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.gravity = 0.0f; // no gravity: motion comes only from the spawn velocity
        this.friction = 1.0f; // velocity is kept, never slowed
        this.hasPhysics = look.stopsAtBlocks(); // only some flavours collide with blocks
        this.quadSize = look.size() * (0.7f + random.nextFloat() * 0.6f);
        // Lifetime gains up to half again, so 7 becomes 7 to 9. nextInt needs a positive bound, so
        // a look lifetime below 2 throws here.
        this.lifetime = look.lifetime() + random.nextInt(look.lifetime() / 2);
        // The particle starts invisible until the first tick sets the faded alpha.
        this.alpha = 0.0f;

        // Unanimated looks keep this random frame for their whole life.
        this.setSprite(frames.get(random.nextInt(frames.size())));
    }

    @Override
    public void tick() {
        super.tick();
        // Particles that collide with blocks vanish once they land
        if (this.hasPhysics && this.onGround) {
            this.remove();
            return;
        }
        // Soft fades keep spawn-in and despawn from popping
        int remaining = this.lifetime - this.age;
        // Alpha ramps over the first and last six ticks. With full alpha 0.9, age 3 gives 0.45 and
        // the final tick gives 0.
        this.alpha = this.fullAlpha * Math.min(1.0f, Math.min(this.age, remaining) / (float) FADE_TICKS);
        if (this.ticksPerFrame > 0) {
            // The frame index is (age / ticksPerFrame) mod frame count, so 4 frames at 5 ticks
            // each repeat every 20 ticks. This replaces the random starting frame from the first
            // tick on.
            this.setSprite(this.frames.get((this.age / this.ticksPerFrame) % this.frames.size()));
        }
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        // A particle the camera touches blots into a near transparent square,
        // so they fade out as they pass the eye
        float restingAlpha = this.alpha;
        Vec3 eye = camera.position();
        double lerpedX = Mth.lerp(partialTick, this.xo, this.x);
        double lerpedY = Mth.lerp(partialTick, this.yo, this.y);
        double lerpedZ = Mth.lerp(partialTick, this.zo, this.z);
        double distance = lerpedX - eye.x;
        distance = distance * distance
                + (lerpedY - eye.y) * (lerpedY - eye.y)
                + (lerpedZ - eye.z) * (lerpedZ - eye.z);
        // Closeness is measured in quad sizes: the particle is hidden within 5 sizes of the eye
        // and fully opaque beyond 12. A 0.1 quad vanishes under 0.5 blocks and is opaque past 1.2,
        // and the 0.01 floor keeps the divisor above zero.
        double tooClose = Mth.clamp((Math.sqrt(distance) / Math.max(0.01f, this.quadSize) - 5.0) / 7.0, 0.0, 1.0);
        this.alpha *= (float) tooClose;
        if (this.alpha >= 0.02f) {
            super.extract(state, camera, partialTick);
        }
        // Restoring the tick-set alpha stops the distance fade from compounding. extract may run
        // several times between ticks, and each call would otherwise multiply the alpha again.
        this.alpha = restingAlpha;
    }

    @Override
    protected int getLightCoords(float tickProgress) {
        // Emissive flavours (glowing dust, lunar glints) shine at full brightness
        return this.glowing ? 15728880 : super.getLightCoords(tickProgress);
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    /** The resolved look a particle is built from, with its sprites already looked up. */
    public record Look(List<TextureAtlasSprite> frames, float size, int lifetime,
            int ticksPerFrame, float alpha, boolean glowing, boolean stopsAtBlocks) {}

    /** Creates weather particles from one flavour's look. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final List<Identifier> sprites;
        private final float size;
        private final int lifetime;
        private final int ticksPerFrame;
        private final float alpha;
        private final boolean glowing;
        private final boolean stopsAtBlocks;

        public Provider(List<Identifier> sprites, float size, int lifetime,
                int ticksPerFrame, float alpha, boolean glowing, boolean stopsAtBlocks) {
            this.sprites = sprites;
            this.size = size;
            this.lifetime = lifetime;
            this.ticksPerFrame = ticksPerFrame;
            this.alpha = alpha;
            this.glowing = glowing;
            this.stopsAtBlocks = stopsAtBlocks;
        }

        @Override
        public Particle createParticle(SimpleParticleType type,
                ClientLevel level, double x, double y, double z,
                double xv, double yv, double zv, RandomSource random) {
            // Sprites are looked up in the particle atlas each time a particle is made
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            List<TextureAtlasSprite> frames = this.sprites.stream().map(atlas::getSprite).toList();
            Look look = new Look(frames, this.size, this.lifetime,
                    this.ticksPerFrame, this.alpha, this.glowing, this.stopsAtBlocks);
            return new WeatherParticle(level, x, y, z, xv, yv, zv, look, random);
        }
    }
}
