package me.welbevik.unbound.client.weather;

import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** A sprite-based weather particle driven by one of the drift motions. */
public final class DriftParticle extends SingleQuadParticle {
    private static final int FADE = 6;

    private final WeatherLooks.Look look;
    private final WorldEvent.Drift.Motion motion;
    private final List<TextureAtlasSprite> frames;
    private final float fullAlpha;
    private final float baseSize;
    private final float swayPhase;
    private final float swaySpeed;
    private final Vector3f along = new Vector3f();
    private double axisX;
    private double axisZ;
    private float angle;
    private float radius;
    private float spin;
    private float rise;
    private double driftX;
    private double driftZ;
    private float drop;
    private final int frameOffset;
    private boolean sheltered;
    private int wait;
    private boolean flat;
    private float turn;
    private boolean lull;
    private double lullX, lullZ, lullRadius2;
    private double flowX, flowZ;
    private float calm = 1.0f;
    private WeatherLooks.@Nullable Look settle;

    DriftParticle(ClientLevel level, double x, double y, double z, WeatherLooks.Look look, WorldEvent.Drift.Motion motion, float alphaScale) {
        // The superclass needs a sprite before the frames list exists, so it takes the look's
        // first sprite directly.
        super(level, x, y, z, sprite(look, 0));
        this.look = look;
        this.motion = motion;
        this.frames = look.sprites().stream()
            .map(Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES)::getSprite)
            .toList();
        this.fullAlpha = look.alpha() * alphaScale;
        this.baseSize = look.size() * (0.75f + random.nextFloat() * 0.5f);
        this.quadSize = baseSize;
        // Adds up to half the base lifetime again: 40 gives 40..59. The max keeps the nextInt
        // bound positive for lifetimes under 2.
        this.lifetime = look.lifetime() + random.nextInt(Math.max(1, look.lifetime() / 2));
        this.gravity = 0.0f;
        this.friction = 1.0f;
        this.alpha = 0.0f;
        this.swayPhase = random.nextFloat() * (float) (Math.PI * 2.0);
        this.swaySpeed = 0.08f + random.nextFloat() * 0.08f;
        // Only falling particles collide with blocks; the onGround check in tick relies on this.
        this.hasPhysics = motion == WorldEvent.Drift.Motion.FALL;
        setSprite(look.frameTicks() > 0 ? frames.getFirst() : frames.get(random.nextInt(frames.size())));
        // Gives each animated particle a random start frame so they don't flip in step. This also
        // staggers the every-fourth-tick shelter check. Sparks always start at the first frame.
        this.frameOffset = look.frameTicks() > 0 && motion != WorldEvent.Drift.Motion.SPARK
            ? random.nextInt(look.frameTicks() * frames.size()) : 0;
    }

    private static TextureAtlasSprite sprite(WeatherLooks.Look look, int index) {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES).getSprite(look.sprites().get(index));
    }

    /** Removes it once it is no longer under open sky. */
    void outdoors() {
        this.sheltered = true;
    }

    /** Sets its velocity and the heading of its streak from the wind. */
    void stream(Vec3 wind) {
        setParticleSpeed(wind.x, wind.y, wind.z);
        along.set((float) wind.x, 0, (float) wind.z);
        // Skips normalising a near-zero wind, which would give a non-finite heading.
        if (along.lengthSquared() > 1.0e-8f) {
            along.normalize();
        }
    }

    /**
     * Steers it around a calm circle of the given radius; with a settle look it breaks
     * into particles of that look when the flow stalls.
     */
    void around(double x, double z, double radius, WeatherLooks.@Nullable Look calmLook) {
        this.lull = true;
        this.settle = calmLook;
        this.lullX = x;
        this.lullZ = z;
        this.lullRadius2 = radius * radius;
        // Snapshots the current velocity as the incoming flow, so stream or toss must be called
        // before this.
        this.flowX = xd;
        this.flowZ = zd;
    }

    /**
     * Deflects the stored flow around the calm circle like potential flow past a cylinder.
     * Returns false when the particle was removed, either inside the circle or when the
     * flow stalls with a settle look.
     */
    private boolean flow() {
        double rx = x - this.lullX;
        double rz = z - this.lullZ;
        double distance2 = rx * rx + rz * rz;
        // Removes it once it is inside about 0.89 of the radius (0.8 of the squared radius), where
        // the deflection formula would blow up.
        if (distance2 < this.lullRadius2 * 0.8) {
            remove();
            return false;
        }
        // Potential flow past a cylinder: the flow is scaled by 1 + R²/d² and its radial part
        // removed twice. Where the flow points at the centre with d = R, X becomes 2U − 2U = 0, so
        // it stalls; at the side, dot is 0 and the speed doubles to 2U before the cap.
        double turn2 = this.lullRadius2 / distance2;
        double dot = (this.flowX * rx + this.flowZ * rz) / distance2;
        double turnedX = this.flowX * (1.0 + turn2) - 2.0 * turn2 * dot * rx;
        double turnedZ = this.flowZ * (1.0 + turn2) - 2.0 * turn2 * dot * rz;
        // cap the deflected speed at 1.5 times the incoming speed
        double entering = Math.sqrt(this.flowX * this.flowX + this.flowZ * this.flowZ);
        double turned = Math.sqrt(turnedX * turnedX + turnedZ * turnedZ);
        if (entering > 1.0e-6 && turned > entering * 1.5) {
            turnedX *= entering * 1.5 / turned;
            turnedZ *= entering * 1.5 / turned;
        }
        this.xd = turnedX;
        this.zd = turnedZ;
        // the incoming flow slowly dies down
        this.flowX *= 0.98;
        this.flowZ *= 0.98;
        // fades the particle where the flow slows down against the circle
        this.calm = entering < 1.0e-6 ? 1.0f : (float) Mth.clamp(turned / entering / 0.5, 0.0, 1.0);
        // With a settle look it breaks up once the turned speed drops under 0.15 of the incoming
        // speed.
        if (this.settle != null && this.calm < 0.3f) {
            scatter();
            remove();
            return false;
        }
        if (turned > 1.0e-6) {
            this.along.set((float) (turnedX / turned), 0, (float) (turnedZ / turned));
        }
        return true;
    }

    /** Breaks into two or three floating particles of the settle look. */
    private void scatter() {
        int count = 2 + this.random.nextInt(2);
        for (int i = 0; i < count; i++) {
            if (Quality.particle(this.random)) {
                DriftParticle particle = new DriftParticle(this.level,
                    this.x + (this.random.nextDouble() - 0.5) * 0.8,
                    this.y + (this.random.nextDouble() - 0.5) * 0.6,
                    this.z + (this.random.nextDouble() - 0.5) * 0.8,
                    this.settle, WorldEvent.Drift.Motion.FLOAT, 1.0f);
                particle.toss(this.xd * 0.6 + (this.random.nextDouble() - 0.5) * 0.03,
                    -0.004 - this.random.nextDouble() * 0.006,
                    this.zd * 0.6 + (this.random.nextDouble() - 0.5) * 0.03, 0.0003f);
                particle.outdoors();
                Minecraft.getInstance().particleEngine.add(particle);
            }
        }
    }

    /** Stays hidden for the given number of ticks before it starts. */
    void later(int delayTicks) {
        this.wait = delayTicks;
    }

    /** Draws it lying flat, turned by the given angle around the vertical. */
    void flat(float radians) {
        this.flat = true;
        this.turn = radians;
    }

    /**
     * Moves it with the given velocity, placed so that its tip reaches the target after
     * the given number of ticks, and lets it live just that long.
     */
    void dart(Vec3 hull, Vec3 wind, int aheadTicks) {
        setParticleSpeed(wind.x, wind.y, wind.z);
        this.along.set((float) wind.x, (float) wind.y, (float) wind.z);
        if (this.along.lengthSquared() > 1.0e-8f) {
            this.along.normalize();
        }
        double tail = this.quadSize * 0.9;
        // Starts it aheadTicks of velocity back from the target, plus 0.9 of the quad size along
        // the heading. This way its leading part, not its centre, arrives at the target.
        setPos(hull.x - wind.x * aheadTicks - this.along.x * tail,
            hull.y - wind.y * aheadTicks - this.along.y * tail,
            hull.z - wind.z * aheadTicks - this.along.z * tail);
        // Syncs the previous position so the first frame doesn't interpolate from where it was
        // spawned.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.setLifetime(aheadTicks + 1);
    }

    /** Moves it with the given velocity, speeding its climb by the given amount each tick. */
    void soar(Vec3 wind, float rise) {
        setParticleSpeed(wind.x, wind.y, wind.z);
        this.along.set((float) wind.x, (float) wind.y, (float) wind.z);
        if (this.along.lengthSquared() > 1.0e-8f) {
            this.along.normalize();
        }
        // The default motion subtracts drop from yd each tick, so a negative drop makes it climb
        // faster.
        this.drop = -rise;
    }

    /** Sets its velocity and the per-tick drop. */
    void toss(double xd, double yd, double zd, float drop) {
        setParticleSpeed(xd, yd, zd);
        this.drop = drop;
    }

    /** Circles it around a vertical axis, widening and rising each tick. */
    void swirl(double centerX, double centerZ, float angle, float radius, float spin, float rise) {
        this.axisX = centerX;
        this.axisZ = centerZ;
        this.angle = angle;
        this.radius = radius;
        this.spin = spin;
        this.rise = rise;
    }

    /** Adds wind drift, except to particles that already move with the wind. */
    void blow(Vec3 wind) {
        if (this.motion != WorldEvent.Drift.Motion.WIND) {
            // Drift is four times the wind scaled by the look. Wind particles are skipped because
            // their velocity already is the wind.
            this.driftX = wind.x * this.look.drift() * 4.0;
            this.driftZ = wind.z * this.look.drift() * 4.0;
        }
    }

    @Override
    public void tick() {
        // Records the previous position even while waiting, so the first drawn frame doesn't
        // interpolate from a stale spot.
        xo = x; yo = y; zo = z;

        // Returns before age++, so the delay doesn't use up lifetime.
        if (wait > 0) {
            wait--;
            alpha = 0;
            return;
        }
        if (age++ >= lifetime) {
            remove();
            return;
        }

        switch (motion) {
            case FALL -> {
                float sway = look.sway() * Mth.sin(age * swaySpeed + swayPhase);
                move(xd + driftX + sway, -look.fall(), zd + driftZ + sway * 0.6f);
                // Also removes it once it has sunk half a block below the motion-blocking surface.
                if (onGround || y < level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z)) - 0.5) {
                    remove();
                    return;
                }
            }
            case VIRGA -> {
                setPos(x + xd + driftX, y - look.fall(), z + zd + driftZ);
                float grown = (float) age / lifetime;
                quadSize = baseSize * (1.0f - 0.6f * grown);
            }
            case SWIRL -> {
                angle += spin;
                radius += 0.012f;
                double nextY = y + this.rise;
                // Position is set from the axis each tick, so velocity and wind drift have no
                // effect here.
                setPos(axisX + Mth.cos(angle) * radius, nextY, axisZ + Mth.sin(angle) * radius);
            }
            default -> {
                if (lull && !flow()) {
                    return;
                }
                setPos(x + xd + driftX, y + yd, z + zd + driftZ);
                xd *= 0.98;
                yd = yd * 0.98 - drop;
                zd *= 0.98;
            }
        }

        // outdoor-only particles are removed once they leave open sky, checked every fourth tick
        if (sheltered && (age + frameOffset) % 4 == 0
                && motion != WorldEvent.Drift.Motion.SWIRL
                && motion != WorldEvent.Drift.Motion.GROUND
                && motion != WorldEvent.Drift.Motion.SPARK
                && !Pelting.open(level, BlockPos.containing(x, y, z))) {
            remove();
            return;
        }

        int remain = lifetime - age;
        // Fades in and out over at most 6 ticks, or half the life when shorter. With lifetime 8
        // the fade lasts 4 ticks; with lifetime 40, age 3 gives alpha 0.5.
        float fadeTicks = Math.min(FADE, Math.max(1, lifetime / 2));
        float fade = Math.min(1.0f, Math.min(age, remain) / fadeTicks);
        if (motion == WorldEvent.Drift.Motion.VIRGA) {
            fade = Math.min(fade, 1.0f - (float) age / lifetime);
        } else if (flat) {
            // flat ones fade out over the last 65% of their life
            fade = Math.min(1.0f, remain / (lifetime * 0.65f));
        } else if (motion == WorldEvent.Drift.Motion.SPARK) {
            // Fades over its last two ticks only.
            fade = Math.min(1.0f, remain / 2.0f);
        }
        alpha = fullAlpha * fade * calm;

        if (look.frameTicks() > 0) {
            int step = (age + frameOffset) / look.frameTicks();
            // Sparks play their frames once and hold the last one; other animations loop.
            int frame = motion == WorldEvent.Drift.Motion.SPARK ? Math.min(step, frames.size() - 1) : step % frames.size();
            setSprite(frames.get(frame));
        }
    }

    @Override
    public void extract(QuadParticleRenderState out, Camera camera, float partialTick) {
        // Alpha is persistent state, and extract runs every frame between ticks. Each exit
        // restores it so the camera fades don't compound from frame to frame.
        float spawnAlpha = alpha;
        // fade out particles that come too close to the camera
        if (look.size() > 0.5f || motion != WorldEvent.Drift.Motion.SPARK) {
            Vec3 camera_pos = camera.position();
            double cx = Mth.lerp(partialTick, xo, x) - camera_pos.x;
            double cy = Mth.lerp(partialTick, yo, y) - camera_pos.y;
            double cz = Mth.lerp(partialTick, zo, z) - camera_pos.z;
            double distance = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // Large looks are invisible within 1.5 sizes and full beyond 3.5 sizes: for size 2,
            // that is 3 to 7 blocks. Small ones fade between 5 and 12 quad sizes away.
            alpha *= look.size() > 0.5f
                ? (float) Mth.clamp((distance - look.size() * 1.5) / (look.size() * 2.0), 0.0, 1.0)
                : (float) Mth.clamp((distance / Math.max(0.01f, quadSize) - 5.0) / 7.0, 0.0, 1.0);
            // small ground particles also fade within a few blocks of the camera
            if (motion == WorldEvent.Drift.Motion.GROUND && look.size() <= 0.5f) {
                alpha *= (float) Mth.clamp((distance - 1.6) / 2.6, 0.0, 1.0);
            }
            if (alpha < 0.02f) {
                alpha = spawnAlpha;
                return;
            }
        }
        if (flat) {
            extractRotatedQuad(out, camera, new Quaternionf().rotationY(turn).rotateX(-Mth.HALF_PI), partialTick);
            alpha = spawnAlpha;
            return;
        }
        if (motion != WorldEvent.Drift.Motion.WIND) {
            super.extract(out, camera, partialTick);
            alpha = spawnAlpha;
            return;
        }

        // wind streaks fade out within a few blocks of the camera
        Vec3 eye = camera.position();
        double toLeaf = Math.sqrt((x - eye.x) * (x - eye.x) + (y - eye.y) * (y - eye.y) + (z - eye.z) * (z - eye.z));
        // Invisible within 5 blocks, full beyond 11.
        alpha *= (float) Mth.clamp((toLeaf - 5.0) / 6.0, 0.0, 1.0);
        if (alpha < 0.02f) {
            alpha = spawnAlpha;
            return;
        }

        // turn the billboard so the streak follows its heading on screen
        Quaternionf rotation = new Quaternionf(camera.rotation());
        Vector3f right = new Vector3f(1, 0, 0).rotate(rotation);
        Vector3f up = new Vector3f(0, 1, 0).rotate(rotation);
        float side = along.dot(right);
        float toward = along.dot(up);
        // Length of the heading projected onto the screen plane; 1 means it lies fully across the
        // view.
        float leaning = (float) Math.sqrt(side * side + toward * toward);

        // skipped when heading almost straight toward or away from the camera
        if (leaning < 0.3f) {
            alpha = spawnAlpha;
            return;
        }
        // Rotates the quad so its x axis follows the projected heading.
        rotation.rotateZ((float) Math.atan2(toward, side));
        // Reaches full alpha once the projected heading is about 0.71 or more.
        alpha *= Mth.clamp(leaning * 1.4f, 0.15f, 1.0f);
        extractRotatedQuad(out, camera, rotation, partialTick);
        alpha = spawnAlpha;
    }

    @Override
    protected int getLightCoords(float partialTick) {
        if (!look.glow()) {
            return super.getLightCoords(partialTick);
        }
        // large faint glowing looks keep at least block light 9; other glowing looks are full bright
        if (look.size() >= 3.0f && look.alpha() < 0.7f) {
            int lit = super.getLightCoords(partialTick);
            // Keeps the sky light but raises block light to at least 9.
            return LightCoordsUtil.withBlock(lit, Math.max(LightCoordsUtil.block(lit), 9));
        }
        // Full bright: block and sky light both at 15.
        return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }
}
