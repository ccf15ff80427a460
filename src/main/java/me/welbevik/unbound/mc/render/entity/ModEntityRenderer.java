package me.welbevik.unbound.mc.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Entity renderer split in two phases: the entity is first read into a reusable frame, then
 * {@code draw} receives that frame and a {@link Draw} for the current buffers.
 * The base class also handles the frame's shadow radius, culling and {@link #getBoundingBoxForCulling}.
 *
 * @param <T> type of entities
 * @param <S> the {@link EntityFrame} type passed to {@code draw}
 * @see me.welbevik.unbound.mc.render.Draw
 */
public abstract class ModEntityRenderer<T extends Entity, S extends EntityFrame> extends EntityRenderer<T> {

    private S reused;
    private T current;
    private float yaw;
    private float partialTick;
    private MultiBufferSource buffers;
    /**
     * The renderer's {@code shadowRadius}, captured on the first frame, after subclass constructors have set it.
     */
    private float baseShadow = -1F;

    protected ModEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    protected abstract S newFrame();

    /** Collects values from the entity that the subclass will need. */
    protected void extract(T entity, S frame, float partialTick) {
    }

    /**
     * Fills the common part of {@link EntityFrame} from the entity.
     */
    private void fill(T entity, S frame, float partialTick) {
        // Captured once. Later changes to shadowRadius do not reach the frames.
        if (baseShadow < 0F) baseShadow = shadowRadius;
        frame.entityType = entity.getType();
        frame.x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        frame.y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        frame.z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        frame.isInvisible = entity.isInvisible();
        frame.ageInTicks = entity.tickCount + partialTick;
        frame.boundingBoxWidth = entity.getBbWidth();
        frame.boundingBoxHeight = entity.getBbHeight();
        frame.eyeHeight = entity.getEyeHeight();
        frame.isDiscrete = entity.isDiscrete();
        frame.displayFireAnimation = entity.displayFireAnimation();
        frame.distanceToCameraSq = entityRenderDispatcher.distanceToSqr(entity);
        frame.lightCoords = getPackedLightCoords(entity, partialTick);
        // Reset to the captured base on every frame, so a change made in extract lasts one frame
        // and does not accumulate.
        frame.shadowRadius = baseShadow;
    }

    /**
     * Draws the frame; by default falls back to the vanilla render.
     */
    protected void draw(S frame, PoseStack pose, Draw draw, Eye eye) {
        super.render(current, yaw, partialTick, pose, buffers, frame.lightCoords);
    }

    @Override
    public final void render(T entity, float entityYaw, float partialTick, PoseStack pose,
                             MultiBufferSource buffer, int lightCoords) {
        S frame = reused == null ? reused = newFrame() : reused;
        fill(entity, frame, partialTick);
        extract(entity, frame, partialTick);
        // extract sees the light computed by fill. Draw sees the value passed to render, which
        // replaces it here.
        frame.lightCoords = lightCoords;
        this.current = entity;
        this.yaw = entityYaw;
        this.partialTick = partialTick;
        this.buffers = buffer;
        draw(frame, pose, Draw.of(buffer), Eye.current());
        this.current = null;
        this.buffers = null;
    }

    /** The shadow radius is taken from the last frame, so it may change from frame to frame. */
    protected float getShadowRadius(T entity) {
        S frame = reused;
        // Before the first render this falls back to the renderer's own radius. Since one frame is
        // shared, the value comes from whichever entity rendered last.
        return frame != null ? frame.shadowRadius : shadowRadius;
    }

    /**
     * The box used for frustum culling; subclasses can widen it for parts that stick out of the entity.
     */
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBoxForCulling();
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        if (!entity.shouldRender(camX, camY, camZ)) {
            return false;
        }
        if (entity.noCulling) {
            return true;
        }
        // Half a block of margin on every side.
        AABB bb = getBoundingBoxForCulling(entity, partialTick).inflate(0.5);
        // A NaN or zero-size box is replaced by a 4-block cube centred on the entity, so culling
        // still has a volume to test.
        if (bb.hasNaN() || bb.getSize() == 0) {
            bb = new AABB(entity.getX() - 2D, entity.getY() - 2D, entity.getZ() - 2D, entity.getX() + 2D, entity.getY() + 2D, entity.getZ() + 2D);
        }
        return frustum.isVisible(bb);
    }

    /** Forwards to the partial-tick variant with the current partial tick. */
    public final boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return shouldRender(entity, frustum, camX, camY, camZ, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
    }

    public ResourceLocation getTextureLocation(T entity) {
        // Default texture is the block atlas.
        return TextureAtlas.LOCATION_BLOCKS;
    }

}
