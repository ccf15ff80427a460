package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.creature.boss.BossBeam;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A boss's beam, drawn from {@link BossBeam}'s own eased endpoints, with
 * optional prism fans and point lights along its length.
 */
public class BossBeamRenderer extends EntityRenderer<BossBeam, BossBeamRenderer.State> {

    /**
     * How far past the tip, in blocks, the prism walk looks for an open cell. The culling box is
     * padded by the same amount.
     */
    private static final float THROUGH = 4.0F;

    public static final class State extends EntityRenderState {
        public Vec3 start = Vec3.ZERO;
        public final Vector3f bend = new Vector3f();
        public final Vector3f end = new Vector3f();
        public boolean bent;
        public BeamStyles.Style style = BeamStyles.of("plain");
        public int color;
        public float width = 1.0F;
        public float power;

        /** Live length fraction 0..1 = how much of the bolt is out (grow). */
        public float fired;
        public float charge;
        public int flags;
        public int seed;
        public float time;
        /** Sky brightness at the channel, 0 in the dark .. 1 in the open day. */
        public float daylight;
        /**
         * Where the prism fan starts, null if the beam does not pass through a
         * prism; {@code fanDir} is the fan's direction.
         */
        public @Nullable Vec3 fanFrom;
        public final Vector3f fanDir = new Vector3f();

        /** A copy of this state in another colour, at unit width and without its end points. */
        State recolored(int color) {
            // Bend, bent, charge and fanFrom also stay at their defaults, so the copy has no fan
            // start.
            State g = new State();
            g.start = this.start;
            g.style = this.style;
            g.color = color;
            g.width = 1.0F;
            g.power = this.power;
            g.fired = this.fired;
            g.flags = this.flags;
            g.seed = this.seed;
            g.time = this.time;
            g.daylight = this.daylight;
            return g;
        }
    }

    public BossBeamRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BossBeam entity, State s, float partialTick) {
        super.extractRenderState(entity, s, partialTick);
        Vec3 start = entity.start(partialTick);
        s.start = start;
        // The state's position is the beam start. End and bend are offsets from it, as glass shows
        // by adding them to start.
        s.x = start.x; s.y = start.y; s.z = start.z;
        s.end.set(entity.end(partialTick));
        s.flags = entity.flags();
        // Flag bit 8 marks a bent beam. A straight beam's bend is zeroed so no earlier value stays
        // behind.
        s.bent = (s.flags & 8) != 0;
        s.bend.set(s.bent ? entity.bend(partialTick) : new Vector3f());
        s.style = BeamStyles.of(entity.look());
        s.color = entity.color();
        s.width = entity.width();
        s.power = entity.power(partialTick);
        s.fired = entity.fired(partialTick);
        s.charge = entity.charge(partialTick);
        s.seed = entity.getId();
        s.time = entity.tickCount + partialTick;
        s.daylight = daylight(entity.level(), BlockPos.containing(start));
        // Cleared every time. Only glass sets it, and only when it finds an open cell past a
        // prism.
        s.fanFrom = null;
        if (s.style.fan() != null && (s.flags & 1) != 0) {
            glass(entity.level(), s);
        }
    }

    /** Sky brightness along the channel (0 dark .. 1 open day). */
    public static float daylight(Level level, BlockPos mouth) {
        // Sky light 0..15, less the sky darkening, less 4, over 11. Light 15 with no darkening
        // gives 1, light 10 gives 6/11, and 4 or below gives 0.
        return Mth.clamp((level.getBrightness(LightLayer.SKY, mouth) - level.getSkyDarken() - 4) / 11F, 0.0F, 1.0F);
    }

    /**
     * Checks whether the beam's tip enters a prism block. If so, walks on
     * through the prism cells; the fan starts at the first open cell past
     * them, and no fan grows if a solid block comes first.
     */
    private static void glass(Level level, State s) {
        // Direction of the last leg: bend to end when bent, else start to end.
        Vector3f dir = s.bent ? new Vector3f(s.end).sub(s.bend) : new Vector3f(s.end);
        // A zero-length leg has no direction to normalize.
        if (dir.lengthSquared() < 1.0E-6F) return;
        dir.normalize();
        Vec3 end = s.start.add(s.end.x, s.end.y, s.end.z);
        // Nudged 0.05 along the leg so a tip lying on a block face samples the block it points
        // into.
        BlockPos at = BlockPos.containing(end.x + dir.x * 0.05, end.y + dir.y * 0.05, end.z + dir.z * 0.05);
        if (!prism(level, at, s.style.fan())) return;
        // Samples every 0.2 blocks out to THROUGH. If every sample is a prism cell, no fan grows.
        for (float t = 0.2F; t <= THROUGH; t += 0.2F) {
            Vec3 p = end.add(dir.x * t, dir.y * t, dir.z * t);
            BlockPos cell = BlockPos.containing(p);
            if (!prism(level, cell, s.style.fan())) {
                if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) return;
                s.fanFrom = p;
                s.fanDir.set(dir);
                return;
            }
        }
    }

    private static boolean prism(Level level, BlockPos at, BeamStyles.Fan fan) {
        return fan.blocks().contains(BuiltInRegistries.BLOCK.getKey(level.getBlockState(at).getBlock()).toString());
    }

    @Override
    protected AABB getBoundingBoxForCulling(BossBeam entity, float partialTick) {
        // Ray + bend, then pad for width and the fan that only grows past the tip.
        Vec3 start = entity.start(partialTick);
        Vector3f end = entity.end(partialTick);
        AABB box = new AABB(start, start.add(end.x, end.y, end.z));
        if ((entity.flags() & 8) != 0) {
            Vector3f bend = entity.bend(partialTick);
            box = box.minmax(new AABB(start, start.add(bend.x, bend.y, bend.z)));
        }
        BeamStyles.Style style = BeamStyles.of(entity.look());
        // Pads 1.5 for width. A fan can start up to THROUGH past the tip and reach its length
        // beyond that, so a fan of length 6 pads by 11.5.
        return box.inflate(1.5F + (style.fan() != null ? THROUGH + style.fan().length() : 0.0F));
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (RenderCompat.shadowPass()) return; // not drawn into the shadow pass
        BeamPainter.paint(s, pose, collector, camera);
        glow(s);
    }

    /**
     * Point lights down the lit length, when glow is enabled: one near the
     * tip once the beam is fully out, plus up to four spread along it.
     */
    private static void glow(State s) {
        if ((s.flags & 4) != 0 || s.power < 0.15F || !Quality.glow()) return;
        float length = s.bent ? s.bend.length() + new Vector3f(s.end).sub(s.bend).length() : s.end.length();
        if (length < 0.5F) return;
        // With no grow time the beam is lit at once. Grow 0.5 with fired 0.25 lights half the
        // length.
        float lit = s.style.grow() <= 0.0F ? 1.0F : Mth.clamp(s.fired / s.style.grow(), 0.0F, 1.0F);
        float scale = (float) Math.sqrt(Math.max(0.4F, s.width));

        if (lit >= 1.0F && (s.flags & 3) != 0) {
            // Near the live tip.
            Stage.light(along(s, length, 0.97F),
                    5.5F * scale, s.color, 0.6F * s.power);
        }
        // One light per 5 lit blocks, at most four, spaced evenly inside the lit part. 18 blocks
        // fully lit give three, at 1/4, 2/4 and 3/4.
        int spans = Math.min(4, (int) (length * lit / 5.0F));
        for (int i = 1; i <= spans; i++) {
            float t = i / (spans + 1F) * lit;
            Stage.light(along(s, length, t),
                    4.2F * scale, s.color, 0.3F * s.power);
        }
    }

    /** The point at fraction f of the drawn path's length, through the bend when bent. */
    private static Vec3 along(State s, float length, float f) {
        float d = f * length;
        float first = s.bent ? s.bend.length() : 0.0F;
        Vector3f p;
        if (d < first) {
            p = new Vector3f(s.bend).mul(d / first);
        } else {
            Vector3f from = s.bent ? new Vector3f(s.bend) : new Vector3f();
            Vector3f leg = new Vector3f(s.end).sub(from);
            p = from.add(leg.mul((d - first) / (length - first)));
        }
        return s.start.add(p.x, p.y, p.z);
    }
}
