/*
 * A client particle that flies in a straight line at its starting velocity, with no gravity, drag
 * or collision. It is removed when its lifetime runs out or when it enters the hull box grown by
 * 0.6. The constructor picks streak or dot from speed and the hot flag, then sets lifetime, size,
 * target alpha and colour. Each tick fades alpha in and out, and drawing turns a streak along its
 * on-screen direction.
 */
package me.welbevik.unbound.client.space.aboard;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single flake of vapour outside the hull, client-only and purely visual.
 * <p>
 * A fast or hot flake is drawn as a streak turned along its own flight; a
 * slow one as a dot. Fades in and out over its first and last few ticks, and
 * is removed once it reaches the hull.
 */
public final class DeckDust extends SingleQuadParticle {

    /**
     * Ticks spent fading in at the start and fading out at the end.
     */
    private static final int FADE = 5;

    private final AABB hull;
    private final boolean streak;
    /**
     * Unit flight direction, used to orient streaks.
     */
    private final Vector3f along;
    private final float fullAlpha;

    DeckDust(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
             AABB hull, int color, boolean hot) {
        // The sprite is replaced once the kind is known, because that choice uses the random
        // source set up by the superclass.
        super(level, x, y, z, sprite("flight/mote_0"));
        this.hull = hull;
        setParticleSpeed(vx, vy, vz);

        double v = Math.sqrt(vx * vx + vy * vy + vz * vz);
        this.streak = hot || v > 0.7;
        this.along = new Vector3f((float) vx, (float) vy, (float) vz);
        // A zero velocity leaves the vector at zero rather than normalising it.
        if (along.lengthSquared() > 1.0e-8f) along.normalize();

        setSprite(sprite(streak ? "flight/streak" : "flight/mote_" + random.nextInt(3)));
        this.gravity = 0.0f;
        this.friction = 1.0f;
        this.hasPhysics = false;
        // Faster flakes live shorter: speed 0.5 gives 72, clamped to 70; speed 3 gives 14; below
        // 0.2 counts as 0.2. Up to 9 random ticks are then added.
        this.lifetime = (int) Mth.clamp(36.0 / Math.max(0.2, v), 14.0, 70.0) + random.nextInt(10);
        if (streak) {
            // Streaks grow with their speed.
            this.quadSize = (float) Mth.clamp(v * 0.35, 0.18, 1.4);
        } else {
            this.quadSize = 0.05f + random.nextFloat() * 0.05f;
        }
        this.fullAlpha = hot ? 0.95f : 0.55f + random.nextFloat() * 0.35f;
        // The flake starts invisible, and tick raises alpha toward fullAlpha.
        this.alpha = 0.0f;
        // The low three bytes of the packed colour are red, green and blue; any top byte is
        // ignored.
        setColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
    }

    private static TextureAtlasSprite sprite(String name) {
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.PARTICLES)
                .getSprite(ModCommon.id(name));
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // Age is compared before it is incremented.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        setPos(x + xd, y + yd, z + zd);
        // The position is checked after moving, so a flake never draws inside the hull.
        if (hull.inflate(0.6).contains(x, y, z)) {
            remove();
            return;
        }
        int left = lifetime - age;
        // With lifetime 40, ages 2 and 38 both give 2/5, so 40% of fullAlpha; the middle ticks
        // stay at full.
        alpha = fullAlpha * Math.min(1.0f, Math.min(age, left) / (float) FADE);
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        if (!streak) {
            super.extract(state, camera, partialTick);
            return;
        }

        // The quad's x axis is rolled onto the flight direction projected onto the screen plane.
        Quaternionf rotation = new Quaternionf(camera.rotation());
        Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rotation);
        Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rotation);
        float sx = along.dot(right);
        float sy = along.dot(up);
        rotation.rotateZ((float) Math.atan2(sy, sx));

        float saved = alpha;
        // Flakes flying toward or away from the camera have a short projection and are dimmed:
        // length 0.5 gives 0.7, down to a floor of 0.2.
        alpha = saved * Mth.clamp((float) Math.sqrt(sx * sx + sy * sy) * 1.4f, 0.2f, 1.0f);
        extractRotatedQuad(state, camera, rotation, partialTick);
        // Restoring alpha keeps the dimming out of the next tick's fade.
        alpha = saved;
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Maximum packed block and sky light, so flakes ignore world lighting.
        return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }
}
