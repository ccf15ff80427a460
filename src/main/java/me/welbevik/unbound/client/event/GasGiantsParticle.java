package me.welbevik.unbound.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** A gravity-free textured quad particle with configurable size, fading,
 *  facing and frame animation. Frames come from the particles atlas. */
public final class GasGiantsParticle extends SingleQuadParticle {
    /**
     * How extract() orients the quad.
     */
    public enum Facing { CAMERA, FLAT, UPRIGHT }

    /** Lies flat, facing up. */
    private static final Quaternionf FLAT = new Quaternionf().rotationX(-Mth.HALF_PI);

    private final List<TextureAtlasSprite> frames;
    private float startSize, endSize, fullAlpha = 1, turn;
    private int fadeIn = 3, fadeOut = 6, frameTicks, frameOffset;
    private boolean glow, nearFade, outdoors;
    private float drag = 0.96f, lift, flicker;
    private Facing facing = Facing.CAMERA;
    private final String look;
    /**
     * Only looks in DECOR or CUES are subject to the quality roll in spawn().
     */
    private static final java.util.Set<String> DECOR = java.util.Set.of("ring_ice", "comet_soot",
        "spoke_dust", "frost_glint", "elf_spark", "ember");
    private static final java.util.Set<String> CUES = java.util.Set.of("comet_fire", "storm_puff",
        "frost_wisp", "ice_shard", "scooter_puff", "spoke_haze");

    /**
     * Loads sprites giants/<prefix>_0 to _(frameCount-1); frameCount must be at least 1, because
     * getFirst throws on an empty list.
     */
    public GasGiantsParticle(ClientLevel level, double x, double y, double z, String atlasPrefix, int frameCount) {
        this(level, x, y, z, sprites("giants/" + atlasPrefix, frameCount), atlasPrefix);
    }

    public static GasGiantsParticle weather(ClientLevel level, double x, double y, double z, String prefix, int count) {
        return new GasGiantsParticle(level, x, y, z, sprites("weather/" + prefix, count), prefix);
    }

    private GasGiantsParticle(ClientLevel level, double x, double y, double z, List<TextureAtlasSprite> frames, String look) {
        // The superclass needs a sprite up front; the setSprite calls below replace it.
        super(level, x, y, z, frames.getFirst());
        this.look = look;
        this.frames = frames;
        this.gravity = 0;
        this.friction = 1;
        this.hasPhysics = false;
        this.lifetime = 20;
        this.startSize = this.endSize = 0.2f;
        this.quadSize = this.startSize;
        // Starts invisible so nothing shows before the first tick applies the fade.
        this.alpha = 0;
        // Random animation phase so neighbouring particles don't animate in step.
        frameOffset = random.nextInt(64);
        // Random starting frame; frames() and pick() override it.
        setSprite(frames.get(random.nextInt(frames.size())));
        setParticleSpeed(0, 0, 0);
    }

    private static List<TextureAtlasSprite> sprites(String prefix, int count) {
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
        List<TextureAtlasSprite> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(atlas.getSprite(ModCommon.id(prefix + "_" + i)));
        return list;
    }

    /**
     * Clamped to at least one tick.
     */
    public GasGiantsParticle life(int ticks) { this.lifetime = Math.max(1, ticks); return this; }

    public GasGiantsParticle size(float s) { return size(s, s); }

    /**
     * quadSize is set now so the first frame drawn before any tick has the right size.
     */
    public GasGiantsParticle size(float start, float end) {
        this.startSize = start;
        this.endSize = end;
        this.quadSize = start;
        return this;
    }

    public GasGiantsParticle alpha(float a) { this.fullAlpha = a; return this; }

    /** Hold at full opacity between the fades; both are in ticks. */
    public GasGiantsParticle fade(int inTicks, int outTicks) {
        // A zero or negative value turns that fade off; see tick().
        this.fadeIn = inTicks;
        this.fadeOut = outTicks;
        return this;
    }

    /** Render at full brightness. */
    public GasGiantsParticle glow() { this.glow = true; return this; }

    /** Lie flat, turned about the vertical axis by `turn` radians. */
    public GasGiantsParticle flat(float turn) {
        this.facing = Facing.FLAT;
        this.turn = turn;
        return this;
    }

    /** Set how the quad is oriented. */
    public GasGiantsParticle facing(Facing facing) { this.facing = facing; return this; }

    public GasGiantsParticle motion(double x, double y, double z) {
        this.setParticleSpeed(x, y, z);
        return this;
    }

    /** Per-tick speed factor; below 1 slows the particle down. */
    public GasGiantsParticle drag(float d) { this.drag = d; return this; }

    /** Constant vertical acceleration added each tick. */
    public GasGiantsParticle lift(float a) { this.lift = a; return this; }

    /** Advance one frame every `ticksPerFrame` ticks; a negative value plays
     *  the frames once over the lifetime. */
    public GasGiantsParticle frames(int ticksPerFrame) {
        // Zero holds the current frame, as pick() does.
        this.frameTicks = ticksPerFrame;
        setSprite(frames.getFirst());
        return this;
    }

    /** Hold one frame for its whole life. */
    public GasGiantsParticle pick(int frame) {
        this.frameTicks = 0;
        // floorMod wraps any index; -1 with 4 frames gives frame 3.
        setSprite(frames.get(Math.floorMod(frame, frames.size())));
        return this;
    }

    /** Multiply the frame's own colour by an `RRGGBB` tint. */
    public GasGiantsParticle tint(int rgb) {
        this.setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
        return this;
    }

    /** Random per-tick dimming, up to this depth. */
    public GasGiantsParticle flicker(float depth) { this.flicker = depth; return this; }

    /** Remove the particle once it is no longer open to the sky. */
    public GasGiantsParticle outdoors() { this.outdoors = true; return this; }

    /** Fade out as the camera gets close to the quad. */
    public GasGiantsParticle nearFade() { this.nearFade = true; return this; }

    /** Decorative and cue looks are skipped at random according to the quality settings. */
    public void spawn() {
        boolean decor = DECOR.contains(look);
        // A look in neither set always spawns.
        if (decor && !Quality.particle(random)) return;
        if (CUES.contains(look) && !Quality.cue(random)) return;
        Minecraft.getInstance().particleEngine.add(this);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Packed block and sky light of 15 each, i.e. full brightness.
        return glow ? 0xf000f0 : super.getLightCoords(partialTick);
    }

    @Override
    public void extract(QuadParticleRenderState submit, Camera camera, float partialTicks) {
        switch (facing) {
            case FLAT -> extractRotatedQuad(submit, camera,
                turn == 0 ? FLAT : new Quaternionf().rotationY(turn).rotateX(-Mth.HALF_PI), partialTicks);
            case UPRIGHT -> {
                Quaternionf face = new Quaternionf();
                // Turns only about the vertical axis, so the quad stays upright.
                SingleQuadParticle.FacingCameraMode.LOOKAT_Y.setRotation(face, camera, partialTicks);
                extractRotatedQuad(submit, camera, face.normalize(), partialTicks);
            }
            default -> {
                if (!nearFade) {
                    super.extract(submit, camera, partialTicks);
                    break;
                }
                // Alpha is scaled only for this draw and then restored, so the fade is not
                // compounded across frames.
                float opaque = alpha;
                Vec3 to = camera.position();
                double dx = Mth.lerp(partialTicks, xo, x) - to.x;
                double dy = Mth.lerp(partialTicks, yo, y) - to.y;
                double dz = Mth.lerp(partialTicks, zo, z) - to.z;
                double blocks = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Fade in between six and sixteen quad sizes from the camera.
                double reach = Math.max(0.01f, quadSize);
                float eased = (float) Mth.clamp((blocks / reach - 6.0) / 10.0, 0, 1);
                alpha = opaque * eased;
                if (alpha >= 0.02f) super.extract(submit, camera, partialTicks);
                alpha = opaque;
            }
        }
    }

    @Override
    public void tick() {
        // Previous position, used to interpolate between ticks.
        xo = x;
        yo = y;
        zo = z;
        // Age is compared before it is incremented.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        // Moves before drag is applied, so the speed set by motion() counts in full on the first
        // step.
        setPos(x + xd, y + yd, z + zd);
        // Every fourth tick, particles that have ended up sheltered are removed.
        if (outdoors && age % 4 == 0 && !Pelting.open(this.level, BlockPos.containing(x, y, z))) {
            remove();
            return;
        }
        xd *= drag;
        yd = yd * drag + lift;
        zd *= drag;
        float progress = (float) age / this.lifetime;
        this.quadSize = Mth.lerp(progress, startSize, endSize);
        int left = this.lifetime - age;
        // For example, fadeIn 3, fadeOut 6 and lifetime 20 give 0.33 at age 1, 1 from age 3 to 14,
        // and 0.5 at age 17.
        float solid = Math.min(fadeIn <= 0 ? 1 : (float) age / fadeIn,
            fadeOut <= 0 ? 1 : (float) left / fadeOut);
        // Random dimming, rolled anew each tick.
        float jitter = flicker > 0 ? 1 - flicker * random.nextFloat() : 1;
        this.alpha = fullAlpha * Math.min(1, solid) * jitter;
        if (frameTicks > 0) {
            // Loops the frames, shifted by this particle's random phase.
            setSprite(frames.get(((age + frameOffset) / frameTicks) % frames.size()));
        } else if (frameTicks < 0) {
            // Plays the frames once; the min keeps progress 1 on the last frame.
            setSprite(frames.get(Math.min(frames.size() - 1, (int) (progress * frames.size()))));
        }
    }

    /**
     * Translucent because alpha changes with the fades, flicker and near-fade.
     */
    @Override
    protected Layer getLayer() { return Layer.TRANSLUCENT; }
}
