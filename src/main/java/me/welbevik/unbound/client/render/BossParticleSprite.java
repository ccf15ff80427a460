package me.welbevik.unbound.client.render;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.OuterMoonsClient;
import me.welbevik.unbound.client.flight.FlashFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A billboard built from {@link BossParticle} data and the boss atlas sprites.
 */
public final class BossParticleSprite extends SingleQuadParticle {
    /** Ticks over which most kinds fade out at the end of their life. */
    private static final int FADE = 4;

    /** Ticks a SEEP particle hangs in place, growing, before it moves. */
    private static final int SEEP_HANG = 40;
    /** Billboard cloud kinds, which fade out as the camera gets inside them. */
    private static final Set<BossParticle.Kind> CLOUDS = EnumSet.of(BossParticle.Kind.FUME, BossParticle.Kind.STEAM,
            BossParticle.Kind.WISP, BossParticle.Kind.DUST, BossParticle.Kind.WAX,
            BossParticle.Kind.EDDY, BossParticle.Kind.MIST, BossParticle.Kind.PUFF,
            BossParticle.Kind.SHAFT, BossParticle.Kind.HALO, BossParticle.Kind.INK, BossParticle.Kind.SAND,
            BossParticle.Kind.SMOKE, BossParticle.Kind.FLASH);
    private static final Set<BossParticle.Kind> SOFT = EnumSet.of(BossParticle.Kind.SHAFT, BossParticle.Kind.HALO);

    private final BossParticle.Kind kind;
    private final List<TextureAtlasSprite> frames;
    /** How many frames are read as motion — the rest are the landed afterimage. */
    private final int flying;
    private final int picked;
    private float spin;
    private final float fullAlpha;
    private boolean landed;
    private int resting = -1;
    /** The spawn size, for kinds that scale it over their life. */
    private float startSize;
    private static final Set<BossParticle.Kind> MOTES = EnumSet.of(BossParticle.Kind.MOTE, BossParticle.Kind.EMBER,
            BossParticle.Kind.SPARK, BossParticle.Kind.FROST);
    /** A mote-like kind spawned in a star place; fades near the camera while riding a ship. */
    private final boolean stellar;

    private BossParticleSprite(ClientLevel level, double x, double y, double z,
                               double xd, double yd, double zd,
                               BossParticle particle, List<TextureAtlasSprite> frames, RandomSource random) {
        // Frames must hold at least one sprite, since getFirst and nextInt(flying) both fail on an
        // empty list.
        super(level, x, y, z, frames.getFirst());
        this.kind = particle.kind();
        this.stellar = MOTES.contains(this.kind) && StarPlaces.is(level);
        this.frames = frames;
        // SPLAT and SMOKE kinds keep their last frame for landing, if they have more than one.
        this.flying = (this.kind.landing() != BossParticle.Landing.SPLAT && this.kind != BossParticle.Kind.SMOKE
                || frames.size() <= 1) ? frames.size() : frames.size() - 1;
        // Picked from the motion frames only. It also offsets CYCLE and the shaft's sway.
        this.picked = random.nextInt(this.flying);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.gravity = this.kind.gravity();
        this.friction = this.kind.friction();
        this.hasPhysics = this.kind.landing() != BossParticle.Landing.THROUGH;
        // A base lifetime of 20 gives 20 to 29 ticks; a base of 1 gives exactly 1.
        this.lifetime = this.kind.lifetime() + random.nextInt(Math.max(1, this.kind.lifetime() / 2));
        // Scale is floored at 0.05 and jittered by 15% either way.
        this.quadSize = this.kind.size() * Math.max(0.05F, particle.scale())
                * (0.85F + random.nextFloat() * 0.3F);
        // BEAT and FLASH take their lifetime and scale as sent, without random variation.
        if (this.kind == BossParticle.Kind.BEAT || this.kind == BossParticle.Kind.FLASH) {
            this.lifetime = this.kind.lifetime();
            this.quadSize = this.kind.size() * Math.max(0.05F, particle.scale());
        }
        this.startSize = this.quadSize;
        if (this.kind == BossParticle.Kind.FLASH) {
            FlashFx.flash(level, x, y, z, particle.color(), this.quadSize);
        }
        // Per-tick spin lies anywhere within plus or minus the kind's spin, from a random start
        // angle. Non-spinning kinds stay upright.
        this.spin = this.kind.spin() == 0.0F ? 0.0F : (random.nextFloat() * 2.0F - 1.0F) * this.kind.spin();
        this.roll = this.kind.spin() == 0.0F ? 0.0F : random.nextFloat() * (float) (Math.PI * 2);
        // Keeps the first frame from interpolating from a roll of 0.
        this.oRoll = this.roll;
        int rgb = particle.color();
        // INK is drawn darker than its tint.
        float bleed = this.kind == BossParticle.Kind.INK ? 0.26F : 1.0F;
        // Unpacks 0xRRGGBB, so 0xFF8000 gives 1, about 0.5 and 0. INK scales each channel by 0.26.
        this.setColor(bleed * ((rgb >> 16) & 0xFF) / 255.0F, bleed * ((rgb >> 8) & 0xFF) / 255.0F,
                bleed * (rgb & 0xFF) / 255.0F);
        this.fullAlpha = this.kind == BossParticle.Kind.SHAFT ? 0.72F
                : this.kind == BossParticle.Kind.HALO ? 0.7F : 1.0F;
        this.alpha = SOFT.contains(this.kind) ? 0.0F : this.fullAlpha; // soft kinds fade in over their life
        this.setSprite(frame());
    }

    private TextureAtlasSprite frame() {
        if (landed) return this.frames.getLast();
        if (resting >= 0) return this.frames.get(resting);
        int index = switch (this.kind.mode()) {
            // LIFE spreads the motion frames over the lifetime: 4 frames over 20 ticks show frame
            // 2 at age 10. The index is capped at the last motion frame.
            case LIFE -> Math.min(this.flying - 1, this.age * this.flying / Math.max(1, this.lifetime));
            // CYCLE advances one frame every step ticks, starting from the picked frame.
            case CYCLE -> (this.picked + this.age / Math.max(1, this.kind.step())) % this.flying;
            case PICK -> this.picked;
        };
        return this.frames.get(index);
    }

    @Override
    public void tick() {
        // Skipping super.tick also skips the lifetime check. A SEEP with a lifetime of 40 or less
        // is therefore removed on its first tick after hanging.
        if (this.kind == BossParticle.Kind.SEEP && this.age < SEEP_HANG) {
            // SEEP hangs in place on its first frame for its first ticks.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.age++;
            this.setSprite(this.frames.get(0));
            return;
        }
        this.oRoll = this.roll;
        this.roll += this.spin;
        super.tick();
        if (this.removed) return;
        // On first ground contact the frame freezes and sideways drift and spin stop. Life is cut
        // to at most 5 more ticks for a splat, or 8 otherwise.
        if (this.hasPhysics && this.onGround && !this.landed) {
            this.landed = this.kind.landing() == BossParticle.Landing.SPLAT;
            // Read after landed is set, so a splat rests on its last frame.
            this.resting = this.frames.indexOf(frame());
            this.xd = 0.0D;
            this.zd = 0.0D;
            this.spin = 0.0F;
            this.lifetime = Math.min(this.lifetime, this.age + (this.landed ? 5 : 8));
        }
        this.setSprite(frame());
        int left = this.lifetime - this.age;
        // SOFT kinds rise and fall as a sine over their life, and FLASH fades quadratically from
        // spawn. SMOKE fades over its last third, but over at least 4 ticks, so a lifetime of 30
        // fades over 10. The rest fade over the last FADE ticks.
        this.alpha = SOFT.contains(this.kind)
                ? this.fullAlpha * Mth.sin(Mth.PI * Mth.clamp((float) this.age / Math.max(1, this.lifetime), 0.0F, 1.0F))
                : this.kind == BossParticle.Kind.STARLET ? this.fullAlpha // holds its light until it is gone
                : this.kind == BossParticle.Kind.FLASH ? this.fullAlpha * Mth.square(Mth.clamp((float) left / Math.max(1, this.lifetime), 0.0F, 1.0F))
                : this.fullAlpha * Mth.clamp((float) left / (this.kind == BossParticle.Kind.SMOKE ? Math.max(4, this.lifetime / 3) : FADE), 0.0F, 1.0F);
        if (this.kind == BossParticle.Kind.SHAFT) {
            // A shaft sways gently instead of spinning.
            this.oRoll = this.roll;
            // The picked offset keeps shafts from swaying in step. The sway is 0.045 radians
            // either way.
            this.roll = 0.045F * Mth.sin((this.age + this.picked * 40) * 0.035F);
        }
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float a) {
        // TEAR and HOAR fade out within a few blocks of the camera.
        if (this.kind == BossParticle.Kind.TEAR || this.kind == BossParticle.Kind.HOAR) {
            Vec3 cam = camera.position();
            double dx = Mth.lerp(a, this.xo, this.x) - cam.x;
            double dy = Mth.lerp(a, this.yo, this.y) - cam.y;
            double dz = Mth.lerp(a, this.zo, this.z) - cam.z;
            // Alpha is dimmed only for this extract and restored afterwards, so the fade never
            // compounds across frames.
            float base = this.alpha;
            // Invisible within 2 blocks, full from 4.
            this.alpha = base * (float) Mth.clamp((Math.sqrt(dx * dx + dy * dy + dz * dz) - 2.0) / 2.0, 0.0, 1.0);
            // Quads under 0.02 alpha are not submitted at all.
            if (this.alpha >= 0.02F) super.extract(state, camera, a);
            this.alpha = base;
            return;
        }
        // Clouds fade out as the camera gets inside them, measured in particle sizes.
        if (CLOUDS.contains(this.kind)) {
            float base = this.alpha;
            Vec3 cam = camera.position();
            double dx = Mth.lerp(a, this.xo, this.x) - cam.x;
            double dy = Mth.lerp(a, this.yo, this.y) - cam.y;
            double dz = Mth.lerp(a, this.zo, this.z) - cam.z;
            // Distance measured in particle sizes. The floor keeps a tiny quad from dividing by
            // near zero.
            double depth = Math.sqrt(dx * dx + dy * dy + dz * dz) / Math.max(0.01F, this.quadSize);
            // Within 1.5 blocks horizontally a shaft is invisible; it is full from 6.5.
            if (this.kind == BossParticle.Kind.SHAFT) {
                // A shaft fades by the horizontal distance only.
                this.alpha = base * (float) Mth.clamp((Math.sqrt(dx * dx + dz * dz) - 1.5) / 5.0, 0.0, 1.0);
            } else {
                // HALO and FLASH vanish within 0.8 sizes and are full from 2.4. Other clouds
                // vanish within 4 sizes and are full from 10.
                this.alpha = base * (float) Mth.clamp((this.kind == BossParticle.Kind.HALO
                        || this.kind == BossParticle.Kind.FLASH ? depth - 0.8 : depth - 4.0)
                        / (this.kind == BossParticle.Kind.HALO || this.kind == BossParticle.Kind.FLASH ? 1.6 : 6.0), 0.0, 1.0);
            }
            if (this.alpha >= 0.02F) super.extract(state, camera, a);
            this.alpha = base;
            return;
        }
        // Stellar motes fade out close to the camera while the player rides a ship.
        if (this.stellar && Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.getVehicle() instanceof ShipEntity) {
            Vec3 me = camera.position();
            double dx = Mth.lerp(a, this.xo, this.x) - me.x;
            double dy = Mth.lerp(a, this.yo, this.y) - me.y;
            double dz = Mth.lerp(a, this.zo, this.z) - me.z;
            float base = this.alpha;
            // Invisible within 1.5 blocks, full from 3.
            this.alpha = base * (float) Mth.clamp((Math.sqrt(dx * dx + dy * dy + dz * dz) - 1.5) / 1.5, 0.0, 1.0);
            if (this.alpha >= 0.02F) super.extract(state, camera, a);
            this.alpha = base;
            return;
        }
        super.extract(state, camera, a);
    }

    @Override
    protected int getLightCoords(float a) {
        // Glowing kinds use full block and sky light, whatever the world's light.
        return this.kind.glowing() ? 0xF000F0 : super.getLightCoords(a);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public float getQuadSize(float partialTick) {
        if (this.kind == BossParticle.Kind.BEAT) {
            // A beat shrinks over its life.
            float e = Mth.clamp((this.age + partialTick) / Math.max(1, this.lifetime), 0.0F, 1.0F);
            // Ends at a tenth of its spawn size.
            return this.startSize * (1.0F - 0.9F * e);
        }
        if (this.kind == BossParticle.Kind.SEEP && this.age < SEEP_HANG) {
            // Grows from 35% to full size over the hang.
            float ripe = Mth.clamp((this.age + partialTick) / SEEP_HANG, 0.0F, 1.0F);
            return this.startSize * (0.35F + 0.65F * ripe);
        }
        if (this.kind == BossParticle.Kind.SMOKE || this.kind == BossParticle.Kind.FLASH) {
            // SMOKE and FLASH grow over their life.
            float life = Mth.clamp((this.age + partialTick) / Math.max(1, this.lifetime), 0.0F, 1.0F);

            // FLASH grows linearly from 55% to 115%. SMOKE grows from 75% to 145%, fastest early
            // because of the square root.
            return this.startSize * (this.kind == BossParticle.Kind.FLASH ? 0.55F + 0.6F * life : 0.75F + 0.7F * Mth.sqrt(life));
        }

        return super.getQuadSize(partialTick);
    }

    @Override
    public FacingCameraMode getFacingCameraMode() {
        // A shaft stays upright, turning only around the vertical axis.
        return this.kind == BossParticle.Kind.SHAFT ? FacingCameraMode.LOOKAT_Y : super.getFacingCameraMode();
    }

    /** Maps vanilla's typed particle options into Unbound's boss particle renderer. */
    public static final class Provider implements ParticleProvider<BossParticle> {
        /** Kinds that are always shown, regardless of quality settings and distance. */
        private static final Set<BossParticle.Kind> WARNINGS = EnumSet.of(
                BossParticle.Kind.MOTE, BossParticle.Kind.WAVE, BossParticle.Kind.RUNE,
                BossParticle.Kind.RING, BossParticle.Kind.HEAL, BossParticle.Kind.SHIELD,
                BossParticle.Kind.SLASH, BossParticle.Kind.STARLET, BossParticle.Kind.PULSE,
                BossParticle.Kind.MARK, BossParticle.Kind.SEEP, BossParticle.Kind.BEAT,
                BossParticle.Kind.FLASH);
        /** Kinds thinned by the particle quality setting; the others by the cue setting. */
        private static final Set<BossParticle.Kind> AMBIENT = EnumSet.of(
                BossParticle.Kind.GLEAM, BossParticle.Kind.MOLTEN_GLINT, BossParticle.Kind.MOLTEN_DROP,
                BossParticle.Kind.SPECK, BossParticle.Kind.SILT, BossParticle.Kind.DRIP,
                BossParticle.Kind.MIST, BossParticle.Kind.CINDER, BossParticle.Kind.FLICKER,
                BossParticle.Kind.SEA_SNOW, BossParticle.Kind.SHAFT, BossParticle.Kind.HALO,
                BossParticle.Kind.FRY, BossParticle.Kind.MEDUSA, BossParticle.Kind.SMOKE);
        /** Kinds exempt from distance culling. */
        private static final Set<BossParticle.Kind> DISTANT = EnumSet.of(
                BossParticle.Kind.SMOKE, BossParticle.Kind.JET);

        @Override
        public @Nullable Particle createParticle(BossParticle options, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            BossParticle.Kind kind = options.kind();
            if (kind == BossParticle.Kind.CUE) {
                // A cue spawns no particle; it is handed on instead.
                OuterMoonsClient.cue(level,
                        options.color(), options.scale(), x, y, z, xd, yd, zd);
                // Returning null adds no particle.
                return null;
            }
            // Warning kinds skip both thinning and distance culling.
            if (!WARNINGS.contains(kind)) {
                // Cheap sources thin out...
                if (AMBIENT.contains(kind) ? !Quality.particle(random) : !Quality.cue(random)) return null;
                // ...and sources beyond the reduced particle distance are dropped.
                float reach = (float) Quality.far(64.0);
                // Culls only when the reach has been cut below 64. Distances are compared squared.
                if (reach < 64.0F && !DISTANT.contains(kind)
                        && Minecraft.getInstance().gameRenderer.mainCamera().position()
                        .distanceToSqr(x, y, z) > reach * reach) {
                    return null;
                }
            }
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            List<TextureAtlasSprite> frames = new ArrayList<>(kind.frames());

            for (int i = 0; i < kind.frames(); i++) {
                // Sprites are named from the kind id plus _0, _1 and so on. A kind needs at least
                // one frame, or the constructor fails.
                frames.add(atlas.getSprite(ModCommon.id(kind.id() + "_" + i)));
            }

            return new BossParticleSprite(level, x, y, z, xd, yd, zd, options, frames, random);
        }
    }
}
