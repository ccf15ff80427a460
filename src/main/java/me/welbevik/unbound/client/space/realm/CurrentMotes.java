/*
 * Spawns light particles that drift along the realm currents near the camera and plays a sound
 * when the player's ship enters a current. Each client tick, tick() samples random points on every
 * current tube within REACH of the camera and adds a Mote for each point that lies within that
 * sphere. Each Mote then carries its own tube and angle, and recomputes its position from them
 * every tick. The static carried flag remembers between calls whether the ship was in a current,
 * so the sound fires only on entry.
 */
package me.welbevik.unbound.client.space.realm;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.realm.RealmCurrents;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Streaks of light riding the realm currents. The client reads the same {@link RealmCurrents} web
 * and spawns short-lived motes near the camera.
 */
public final class CurrentMotes {
    private static final RandomSource RANDOM = RandomSource.create();

    /** Particles stand only this close to the camera — the flow reads from there. */
    private static final double REACH = 64.0;

    /**
     * Base number of motes tried per tube each tick, scaled by Quality.particles before use.
     */
    private static final int PER_TUBE = 4;

    /**
     * Colours are picked uniformly by index, so repeated entries are proportionally more likely.
     */
    private static final int[] VOID = {0x6EF0C0, 0x6EF0C0, 0x6EF0C0, 0x3CC8A8, 0x3CC8A8, 0xC8FFE8, 0xB89CFF};
    private static final int[] MAGMA = {0xFFA030, 0xFFA030, 0xFFA030, 0xFF6A20, 0xFF6A20, 0xFFD870, 0xFF3C10};

    /**
     * Whether the player's ship was held by a current on the previous call; compared in enter() to
     * detect the moment of entry.
     */
    private static boolean carried;

    /** Client switch for the particles. */
    public static boolean enabled = true;

    private CurrentMotes() {
    }

    public static void tick(ClientLevel level) {
        ResourceKey<Level> dimension = level.dimension();
        if (!RealmSpaces.isRealm(dimension)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Runs before the enabled check, so the entry sound still plays with particles switched
        // off.
        enter(mc, level, dimension);
        if (!enabled) {
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // Outside this vertical band no motes spawn at all.
        if (camera.y < -232.0 || camera.y > 231.0) {
            return;
        }

        List<RealmCurrents.Tube> nearby = RealmCurrents.near(dimension, camera.x, camera.z, REACH);
        if (nearby.isEmpty()) {
            return;
        }

        TextureAtlas particles = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
        TextureAtlasSprite[] sprites = {
                particles.getSprite(ModCommon.id("realm/current_0")),
                particles.getSprite(ModCommon.id("realm/current_1")),
                particles.getSprite(ModCommon.id("realm/current_2")),
        };
        int[] palette = RealmSpaces.DEPTHS.equals(dimension) ? MAGMA : VOID;
        // The camera's angle around the world origin; samples are taken around this angle on each
        // tube.
        double bearing = Math.atan2(camera.z, camera.x);
        double[] where = new double[3];

        for (RealmCurrents.Tube tube : nearby) {
            // Half-width, in radians, of the sampled angle range; for a tube of radius 640 it is
            // 0.1, so samples fall within about ±0.1 rad of the camera's bearing.
            double span = REACH / tube.radius();
            for (int i = 0, n = Quality.particles(PER_TUBE); i < n; i++) {
                double angle = bearing + (RANDOM.nextDouble() * 2 - 1) * span;
                tube.at(angle, where);
                double dx = where[0] - camera.x;
                double dy = where[1] - camera.y;
                double dz = where[2] - camera.z;
                // Samples farther than REACH from the camera are dropped rather than retried, so
                // fewer than n motes may spawn per tube.
                if (dx * dx + dy * dy + dz * dz > REACH * REACH) {
                    continue;
                }

                // Offset from the tube's centre line, always non-negative and mostly within a few
                // blocks; passed to Mote as its reach.
                double spiral = Math.abs(RANDOM.nextGaussian()) * 2.2;
                // Kind 2 has an 8% chance; otherwise kind 1 has 45% of the remaining 92%, about
                // 41.4%, and kind 0 takes the other 50.6%.
                int kind = RANDOM.nextFloat() < 0.08F ? 2 : RANDOM.nextFloat() < 0.45F ? 1 : 0;
                mc.particleEngine.add(new Mote(
                        level, tube, angle, spiral, sprites[kind], kind, palette[RANDOM.nextInt(palette.length)]
                ));
            }
        }
    }

    /** Plays the current sound once when the player's ship is caught by a current. */
    private static void enter(Minecraft mc, ClientLevel level, ResourceKey<Level> dimension) {
        // True only while the player rides a ShipEntity whose position a current holds.
        boolean riding = mc.player != null && mc.player.getVehicle() instanceof ShipEntity ship && RealmCurrents.hold(dimension, ship.position()) != null;
        if (riding && !carried) {
            String theme = RealmSpaces.DEPTHS.equals(dimension) ? "depths" : "interrift";
            Vec3 at = mc.player.position();
            level.playLocalSound(at.x, at.y, at.z, SoundEvent.createVariableRangeEvent(ModCommon.id("realm." + theme + ".current")), SoundSource.AMBIENT, 1.0F, 1.0F, false);
        }
        // Updated on every call, so leaving a current and entering again plays the sound again.
        carried = riding;
    }

    private static final class Mote extends SingleQuadParticle {
        private final RealmCurrents.Tube tube;
        private final double step;
        private final double reach;
        private final float turn;
        private final float peak;
        private double theta;
        private float angle;
        private final double[] point = new double[3];

        Mote(ClientLevel level, RealmCurrents.Tube tube, double theta, double reach, TextureAtlasSprite sprite, int kind, int color) {
            super(level, 0, 0, 0, sprite);
            this.tube = tube;
            this.theta = theta;
            this.reach = reach;
            // Angular step shrinks as the tube radius grows, so motes move at a similar pace along any tube.
            double speed = tube.flow() * (1.15 - 0.12 * reach + random.nextDouble() * 0.15) / tube.radius();
            // A larger reach lowers the factor: at reach 0 it is 1.15 to 1.30, at reach 2.2 it is
            // 0.886 to 1.036, so outer motes trail slightly.
            this.step = speed;
            // The spin follows the sign of the flow and turns 0.0225 to 0.045 radians per tick.
            this.turn = (float) ((random.nextFloat() * 0.5 + 0.5) * 0.045 * Math.signum(tube.flow()));
            this.angle = random.nextFloat() * Mth.TWO_PI;

            // Three sprite kinds, each with its own size range.
            this.quadSize = switch (kind) {
                case 1 -> 0.06F + random.nextFloat() * 0.06F;
                case 2 -> 0.14F + random.nextFloat() * 0.08F;
                default -> 0.10F + random.nextFloat() * 0.12F;
            };
            // Only kind 0 gets a random peak opacity; the other kinds always reach 0.85.
            this.peak = kind == 0 ? 0.55F + random.nextFloat() * 0.30F : 0.85F;
            // 80 to 149 ticks.
            this.lifetime = 80 + random.nextInt(70);
            this.hasPhysics = false;
            this.gravity = 0.0F;
            this.friction = 1.0F;
            // Starts invisible; tick() ramps opacity up.
            this.alpha = 0.0F;

            // Splits the packed 0xRRGGBB value into channels scaled to 0..1.
            this.setColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
            // Setting the previous position to the first placed position keeps the first frame
            // from interpolating from the origin.
            this.place();
            this.xo = x;
            this.yo = y;
            this.zo = z;
        }

        /**
         * Places the mote on a circle of radius reach around the tube point at theta, in the plane
         * of the outward (cos, sin) direction and the vertical; stepping both theta and angle
         * gives a spiral.
         */
        private void place() {
            this.tube.at(this.theta, this.point);
            double ox = Math.cos(this.theta);
            double oz = Math.sin(this.theta);
            double spread = Math.cos(this.angle) * this.reach;
            double lift = Math.sin(this.angle) * this.reach;
            this.setPos(this.point[0] + ox * spread, this.point[1] + lift, this.point[2] + oz * spread);
        }

        @Override
        public void tick() {
            // Previous position is saved before moving, for interpolation in extract().
            this.xo = x;
            this.yo = y;
            this.zo = z;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }

            this.theta += this.step;
            this.angle += this.turn;
            this.place();

            // Opacity ramps up over the first 15 ticks and fades over the last quarter; with
            // lifetime 100 at age 90, t is 0.9, fade is 0.4 and alpha is peak times 0.4.
            float t = (float) this.age / this.lifetime;
            float swell = Math.min(1.0F, this.age / 15.0F);
            float fade = Math.min(1.0F, (1.0F - t) * 4.0F);
            this.alpha = this.peak * swell * fade;
        }

        @Override
        public void extract(QuadParticleRenderState states, Camera camera, float partialTick) {
            // Motes right at the camera thin out instead of filling the view.
            Vec3 eye = camera.position();
            double dx = Mth.lerp(partialTick, this.xo, this.x) - eye.x;
            double dy = Mth.lerp(partialTick, this.yo, this.y) - eye.y;
            double dz = Mth.lerp(partialTick, this.zo, this.z) - eye.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            float base = this.alpha;
            // Zero within 0.8 blocks, full from 2.8 blocks; at 1.8 blocks the factor is 0.5.
            this.alpha *= (float) Mth.clamp((distance - 0.8) / 2.0, 0.0, 1.0);
            // Nearly transparent motes are not drawn at all.
            if (this.alpha > 0.02F) {
                super.extract(states, camera, partialTick);
            }
            // Restores the tick-computed opacity so the distance factor is not applied again next
            // frame.
            this.alpha = base;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Full brightness.
            return 15728880;
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            // Translucent so the changing alpha blends.
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }
    }
}
